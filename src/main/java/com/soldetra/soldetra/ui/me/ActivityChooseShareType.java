/*
 * Offers two ways to share the app: copying the invite URL shown in tv_url to the clipboard, or a
 * face-to-face share handled by ActivityQuickShareApk. Face-to-face needs the system
 * write-settings permission. When it is missing, a non-cancelable dialog sends the user to the
 * settings screen with request code 100. On return, onActivityResult checks the permission again
 * and either starts the share or shows a long toast.
 */
package com.soldetra.soldetra.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.PermissionUtils;
import com.soldetra.soldetra.ui.common.TextViewUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.common.U9Dialog;

public class ActivityChooseShareType extends MyBaseFragmentActivity {

    private TextView urlView;

    public static void start(Context context) {
        Intent intent = new Intent(context, ActivityChooseShareType.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_share_type);
        initViews();
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; only the three ids registered in initViews are
        // handled here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_url:
                copyInviteUrl();
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.group_face_to_face:
                startFaceToFace();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                // Only the permission's current state decides the outcome; resultCode is not
                // consulted.
                if (PermissionUtils.canWriteSettings(this)) {
                    ActivityQuickShareApk.start(this);
                } else {
                    ToastUtils.getInstance().showToastResWithDuration(
                            R.string.toast_permission_error_no_permission_to_quick_share, Toast.LENGTH_LONG);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void initViews() {
        setOnClick(R.id.btn_back);
        setOnClick(R.id.group_face_to_face);

        // setOnClick returns the view it registered, so the URL view is both clickable and kept
        // for copying its text.
        urlView = (TextView) setOnClick(R.id.tv_url);
    }

    private void copyInviteUrl() {
        TextViewUtils.copyToClipboard(urlView);
        ToastUtils.getInstance().showToastRes(R.string.toast_invite_url_copied);
    }

    private void startFaceToFace() {
        if (PermissionUtils.canWriteSettings(this)) {
            ActivityQuickShareApk.start(this);
        } else {
            // Both buttons dismiss through the builder. Because setCancelable(false) is applied,
            // those two buttons are the only way to close the dialog.
            U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(this);
            builder.setMessage(R.string.label_invite_need_write_settings)
                    .setOkButton(R.string.btn_invite_go_to_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Request code 100 routes the return from the settings screen to the
                            // first case of onActivityResult.
                            startActivityForResult(PermissionUtils.createWriteSettingsIntent(ActivityChooseShareType.this), 100);
                            builder.dismiss();
                        }
                    })
                    .setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.dismiss();
                        }
                    }).setCancelable(false);
            // Called last, after the message, both buttons and cancelability have been set.
            builder.getDialog();
        }
    }
}
