/*
 * Shows and edits one saved Wi-Fi network, identified by the SSID extra passed to start. onCreate
 * loads the record from the wifi store, wires the views and then fills them; refreshUi needs both
 * the record and the views, so that order matters. The nickname, the favorite flag and the forget
 * action each write through to the store. The web-login editor is shown as a fragment over the
 * page, only for SSIDs that WifiPortalConfig.isPkuWifi accepts. Forgetting either clears web-auth
 * state and finishes, or on failure offers the system Wi-Fi picker.
 */
package com.soldetra.soldetra.ui.me;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.KeyboardUtils;
import com.soldetra.soldetra.ui.common.TextViewUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.usewifi.EditWebLoginInfoFragment;
import com.soldetra.soldetra.ui.usewifi.cache.LoginDialog;
import com.soldetra.soldetra.ui.widget.listener.SimpleTextWatcher;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.webauth.WifiPortalConfig;
import com.soldetra.soldetra.webauth.engine.AuthManager;
import com.soldetra.soldetra.wifi.WifiHelper;

public class ActivityLocalWifiDetails extends MyBaseFragmentActivity {

    private TextView titleView;
    private TextView nicknameView;
    private TextView loginTypeView;
    private CheckBox favoriteCheckBox;
    private CoordinatorLayout rootLayout;

    private WifiHelper.WifiStore wifiStore;

    private String ssid;
    /**
     * Null when the extra is missing or empty or the store has no entry for the SSID. Each use
     * below checks for that, except saveNickname, which is reached only through the dialog that
     * already requires it.
     */
    private U9LocalWifi localWifi;

    public static void start(Context context, String ssid) {
        Intent intent = new Intent(context, ActivityLocalWifiDetails.class);
        intent.putExtra("SSID", ssid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_wifi_details);

        loadWifiFromIntent(getIntent());
        initViews();
        refreshUi();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.group_edit_web_login_info:
                showWebLoginInfo();
                break;
            case R.id.group_nickname:
                showNicknameDialog();
                break;
            case R.id.group_favorite:
                // Clicking the whole row flips the checkbox, which fires its change listener and
                // so saves the new value.
                favoriteCheckBox.setChecked(!favoriteCheckBox.isChecked());
                break;
            case R.id.btn_forget_wifi:
                forgetWifi();
                break;
            case R.id.ib_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadWifiFromIntent(Intent intent) {
        wifiStore = getSoldeTraManager().getWifiStore();

        if (intent != null) {
            ssid = intent.getStringExtra("SSID");
            // An empty or missing SSID skips the lookup and leaves localWifi null.
            if (!TextUtils.isEmpty(ssid)) {
                localWifi = wifiStore.findNativeWifi(ssid);
            }
        }
    }

    private void refreshUi() {
        titleView.setText(ssid);
        // Without a record, the nickname, login type and favorite views keep their layout
        // defaults, but the title and web-login row are still updated.
        if (localWifi != null) {
            if (TextUtils.isEmpty(localWifi.getRemark())) {
                nicknameView.setText(R.string.label_wifi_nickname_not_set);
            } else {
                nicknameView.setText(localWifi.getRemark());
            }
            if (localWifi.getEncryptionType() != 0) {
                loginTypeView.setText(R.string.label_wifi_info_password);
            } else {
                loginTypeView.setText(R.string.label_wifi_info_no_password);
            }
            // initViews has already attached the change listener. This call fires it only when the
            // stored flag differs from the box's current state, and the listener then writes the
            // same flag back to the store.
            favoriteCheckBox.setChecked(localWifi.isFavorite());
        }

        if (WifiPortalConfig.isPkuWifi(getApplicationContext(), ssid)) {
            // setOnClick both registers the click and returns the row, so the row is clickable
            // only when it is shown.
            setOnClick(R.id.group_edit_web_login_info).setVisibility(View.VISIBLE);
        } else {
            findById(R.id.group_edit_web_login_info).setVisibility(View.GONE);
        }
    }

    private void initViews() {
        setOnClick(R.id.ib_back);
        titleView = (TextView) findById(R.id.tv_title);
        nicknameView = (TextView) findById(R.id.tv_nickname);
        setOnClick(R.id.group_nickname);
        loginTypeView = (TextView) findById(R.id.tv_web_login_type);
        setOnClick(R.id.group_favorite);
        favoriteCheckBox = (CheckBox) findById(R.id.cb_favorite);
        favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The in-memory record and the store are updated together so this screen stays
                // consistent with what was saved; the store is written even when no record was
                // found.
                if (localWifi != null) {
                    localWifi.setFavorite(isChecked);
                }
                getSoldeTraManager().getWifiStore().setFavorite(ssid, isChecked);
            }
        });
        setOnClick(R.id.btn_forget_wifi);

        rootLayout = (CoordinatorLayout) findById(R.id.container);
    }

    private void showNicknameDialog() {
        // Without the network's record there is no nickname to edit.
        if (localWifi == null) {
            return;
        }
        // A network with ownership 1 is refused with a toast; any other value opens the edit
        // dialog.
        if (localWifi.getOwnership() == 1) {
            ToastUtils.getInstance().showToastRes(R.string.toast_network_info_can_not_edit_public_wifi);
        } else {
            final Dialog dialog = new Dialog(this, R.style.U9DialogTheme);
            LayoutInflater inflater = LayoutInflater.from(this);

            View contentView = inflater.inflate(R.layout.dialog_remwifi_nick_edit, null);
            final EditText nickEdit = (EditText) contentView.findViewById(R.id.nickEdit);
            TextView okButton = (TextView) contentView.findViewById(R.id.btn_ok);
            TextView cancelButton = (TextView) contentView.findViewById(R.id.btn_cancel);
            nickEdit.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Input whose utf8Length is over 24 is cut back with truncateUtf8 to 24. The
                    // caret is then moved to the end because setText resets the selection. That
                    // setText also fires this watcher again with the shortened text.
                    if (TextViewUtils.utf8Length(s.toString()) > 24) {
                        ToastUtils.getInstance().showToastRes(R.string.toast_network_info_error_length_to_long);
                        nickEdit.setText(TextViewUtils.truncateUtf8(s.toString(), 24));
                        nickEdit.setSelection(nickEdit.getText().length());
                    }
                }
            });
            // Preloading the stored nickname goes through the watcher above, so an over-long
            // remark is cut down before the user types.
            nickEdit.setText(localWifi.getRemark());
            nickEdit.setSelection(localWifi.getRemark().length());

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimmed, so a nickname of only spaces is saved as empty and then shown as
                    // not set.
                    String nickname = nickEdit.getText().toString().trim();
                    saveNickname(nickname);
                    dialog.dismiss();
                }
            });

            dialog.setContentView(contentView);
            dialog.show();
            // Opens the keyboard for the edit field; saveNickname hides it again when OK is
            // pressed.
            KeyboardUtils.toggleSoftInput(this);
        }
    }

    /**
     * Requires localWifi to be non-null. Records a rename event, then updates the record, the
     * label and the store in that order.
     */
    private void saveNickname(String nickName) {
        KeyboardUtils.hideSoftInputForActivity(this);
        AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_NETWORK_MANAGE_RENAME, 0L);
        localWifi.setRemark(nickName);
        nicknameView.setText(nickName);
        if (TextUtils.isEmpty(nickName)) {
            nicknameView.setText(R.string.label_wifi_nickname_not_set);
        } else {
            nicknameView.setText(nickName);
        }
        getSoldeTraManager().getWifiStore().setNick(ssid, nickName);
        ToastUtils.getInstance().showToastRes(R.string.toast_network_info_save_nickname);
    }

    private void showWebLoginInfo() {
        // The container is made visible before the fragment is added into it. The back-stack entry
        // lets the back key remove the fragment again.
        rootLayout.setVisibility(View.VISIBLE);
        EditWebLoginInfoFragment fragment = EditWebLoginInfoFragment.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(rootLayout.getId(), fragment);
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        ft.addToBackStack("WebLoginInfo");
        ft.commit();
    }

    private void forgetWifi() {
        // On failure the Snackbar text differs between API 23 and later and earlier versions.
        if (!getSoldeTraManager().deleteWifi(ssid)) {
            Snackbar snackbar;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                snackbar = Snackbar.make(rootLayout, R.string.toast_delete_wifi_failed_sdk23, Snackbar.LENGTH_LONG);
            } else {
                snackbar = Snackbar.make(rootLayout, R.string.toast_delete_wifi_failed_other, Snackbar.LENGTH_LONG);
            }
            snackbar.setAction(R.string.btn_common_goto_setting, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                    // Request code 10 goes to onActivityResult, which passes it straight to the
                    // base class, so nothing here reacts to the return.
                    startActivityForResult(intent, 10);
                }
            });
            snackbar.show();
        } else {
            ToastUtils.getInstance().showToastRes(R.string.toast_delete_wifi_successful);
            // Web-auth state is cleared and LoginDialog recycled before the screen finishes.
            resetWebAuth();
            finish();
        }

        // Logged whether or not the delete succeeded.
        LogUploader.debug(this, "ActivityNetworkManage", "remove", "removeAndSaveNetwork " + ssid);
    }

    private void resetWebAuth() {
        // Any exception from the reset is printed and swallowed, so finish still runs afterwards.
        try {
            AuthManager.getManager().clearAuthRecord(getApplicationContext());
            LoginDialog.recycle();
            refreshUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
