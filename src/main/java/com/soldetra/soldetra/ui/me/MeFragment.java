/*
 * Drives the "me" tab: it shows the current user's nickname, avatar and a hint line, shows a red
 * spot when a newer version code is known, and sends each menu row to another screen, dialog or
 * share flow. The avatar runs from UserManager's head path through BitmapUtils.decodeFile and
 * scaleBitmap into avatarBitmap. That cached bitmap is reused by refreshUserInfo until loadAvatar
 * or reloadAvatar replaces it. refreshUserInfo runs on every onResume and in onActivityReady, and
 * its null checks let it run safely before initViews has bound the views. Every click, whether or
 * not its id is handled, ends by notifying the host activity 300 ms later.
 */
package com.soldetra.soldetra.ui.me;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldetra.release.R;
import com.soldetra.soldetra.account.HeadCallback;
import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.net.UpdateChecker;
import com.soldetra.soldetra.ui.BaseMainFragment;
import com.soldetra.soldetra.ui.FAQActivity;
import com.soldetra.soldetra.ui.account.ActivityRegister;
import com.soldetra.soldetra.ui.common.BitmapUtils;
import com.soldetra.soldetra.ui.common.PermissionUtils;
import com.soldetra.soldetra.ui.common.SafeClickListener;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.common.U9VerticalDialog;
import com.soldetra.soldetra.ui.favoritewifi.ActivityFavoriteWifi;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.util.FileUtils;
import com.soldetra.soldetra.util.VersionManager;

import java.io.File;

public class MeFragment extends BaseMainFragment {

    protected final String TAG = "MeV4";

    /**
     * Encoded into the About dialog's QR code and opened by its website link; forumUrl is used
     * only by the forum link.
     */
    private final String homeUrl = "http://www.appsite.example";
    private final String forumUrl = "http://www.appsite.example/forum";

    private ImageView avatarImage;
    private TextView nicknameText;
    private TextView tipText;
    /**
     * Scaled avatar owned by this fragment. loadAvatar recycles the old instance and, in the same
     * step, hands the new one to avatarImage, so the view is never left showing a recycled bitmap.
     */
    private Bitmap avatarBitmap = null;
    /**
     * Bound last in initViews. updateRedSpot relies on it and swallows the exception if it is
     * still null.
     */
    private View redSpot;

    public MeFragment() {
        // Required empty public constructor
    }

    public static MeFragment newInstance() {
        // The arguments bundle stays empty, and nothing shown here reads arguments back.
        Bundle args = new Bundle();
        MeFragment fragment = new MeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews looks its views up in the inflated layout, so it has to run after inflation
        // and before the root is returned.
        mRootView = inflater.inflate(R.layout.fragment_me_v4, container, false);
        initViews();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume makes login, logout or nickname changes made on other screens
        // show when the user comes back.
        refreshUserInfo();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick runs first, then the row is chosen by view id. An id not listed here still
        // reaches the delayed notification below.
        switch (v.getId()) {
            case R.id.group_header:
                onHeaderClicked();
                break;
            case R.id.group_my_wifi:
                AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_ME_MY_WIFI_LIST, 0L);

                // 启动本地Wifi界面
                if(getSoldeTraManager().isWifiEnabled()) {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, PageAdminLocalWifi.class);
                    startActivity(intent);
                } else {
                    ToastUtils.getInstance().showToastRes(R.string.toast_admin_wifi_error_wifi_closed);
                }
                break;
            case R.id.group_my_favorite_wifi:
                if(getSoldeTraManager().isWifiEnabled()) {
                    ActivityFavoriteWifi.start(getContext());
                } else {
                    ToastUtils.getInstance().showToastRes(R.string.toast_admin_wifi_favorite_error_wifi_closed);
                }
                break;
            case R.id.group_invite:
                AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_ME_SHARE_APK, 0L);

                openShareChooser();
                break;
            case R.id.group_faq:
                AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_ME_GUIDE_FEEDBACK, 0L);

                openFaq();
                break;
            case R.id.group_about:
                AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_ME_ABOUT_US, 0L);
                showAboutDialog();
                break;
            case R.id.group_settings:
                AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_ME_SETTINGS, 0L);
                Intent intent = new Intent();
                intent.setClass(mainActivity, PageConfig.class);
                startActivity(intent);
                break;
        }

        // A Handler created with no arguments posts to the current thread's looper. onClick is a
        // UI callback, so onMenuItemClicked runs on the main thread after 300 ms for every click.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mainActivity.onMenuItemClicked();
            }
        }, 300);
    }

    /**
     * Each row registered with setOnClick is told apart in onClick by the same id, so a new row
     * needs an entry in both places.
     */
    private void initViews() {
        avatarImage = (ImageView) findById(R.id.iv_avatar);
        nicknameText = (TextView) findById(R.id.tv_nickname);
        tipText = (TextView) findById(R.id.tv_tip);
        setOnClick(R.id.group_header);
        setOnClick(R.id.group_my_wifi);
        setOnClick(R.id.group_my_favorite_wifi);
        setOnClick(R.id.group_invite);
        setOnClick(R.id.group_faq);
        setOnClick(R.id.group_about);
        setOnClick(R.id.group_settings);
        redSpot = findById(R.id.v_red_spot);
    }

    @Override
    public void onActivityReady() {
        // Both views are refreshed once the host activity reports it is ready, because the version
        // and user state may not be known when the view is first created.
        updateRedSpot();
        refreshUserInfo();
    }

    /**
     * The cached head is shown at once. It is loaded again on the UI thread after fetchHead
     * answers, whatever the result, because the callback may arrive on another thread.
     */
    public void reloadAvatar() {
        if (avatarBitmap != null) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
        loadAvatar();
        UserManager.getInstance(getActivity()).fetchHead(
                new HeadCallback() {
                    @Override
                    public void callBack(int result) {
                        mainActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                loadAvatar();
                            }
                        });
                    }
                });
    }

    /**
     * An empty head path, or a file that decodes to null, falls back to the default icon and
     * clears the cache. Otherwise the image is scaled to the user_head_size dimension.
     * getDimension returns pixels as a float, which the int cast truncates, for example 56.7
     * becomes 56.
     */
    public void loadAvatar() {
        String headPath = UserManager.getInstance(getActivity()).getHeadPath();
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(headPath)) {
            bitmap = BitmapUtils.decodeFile(new File(headPath));
        }
        if (bitmap != null) {
            int width = (int) getResources().getDimension(R.dimen.user_head_size);
            if (avatarBitmap != null) {
                // The previous bitmap is recycled before the field is overwritten. The view gets
                // the replacement right after, so the recycled one is never drawn again.
                avatarBitmap.recycle();
            }
            avatarBitmap = BitmapUtils.scaleBitmap(bitmap, width);
            if (avatarImage != null) {
                avatarImage.setImageBitmap(avatarBitmap);
            }
        } else {
            avatarBitmap = null;
            if (avatarImage != null) {
                avatarImage.setImageResource(R.drawable.icon_head_default);
            }
        }
    }

    public void updateRedSpot() {
        try {
            // The red spot shows while u9VersionCode is below the latest known version code. Exceptions
            // are swallowed, for example when redSpot is not yet bound.
            if (VersionManager.getInstance().u9VersionCode < UpdateChecker.getInstance().latestVersionCode) {
                redSpot.setVisibility(View.VISIBLE);
            } else {
                redSpot.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isTemporary is checked before isLoggedOut, so a temporary account gets the bind or login
     * choice instead of going straight to login.
     */
    private void onHeaderClicked() {
        UserManager userManager = UserManager.getInstance(getContext());
        if (userManager.isTemporary()) {
            showGuestLoginDialog();
        } else if (userManager.isLoggedOut()) {
            mainActivity.openLogin();
        } else {
            // 已登录，打开我的信息界面
            Intent intent = new Intent();
            intent.setClass(mainActivity, PageMyInfo.class);
            // The request is started through the activity with code 105. Its result therefore
            // reaches the activity's onActivityResult, not this fragment's.
            getActivity().startActivityForResult(intent, 105);
        }
    }

    private void showGuestLoginDialog() {
        U9VerticalDialog.U9VerticalDialogBuilder builder = new U9VerticalDialog.U9VerticalDialogBuilder(getContext());
        builder.setMessage(R.string.label_guest_bind)
                .setOption1(R.string.btn_guest_bind_phone, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Started from this fragment with code 110. The result comes back to this
                        // fragment's onActivityResult, where 110 falls through to super.
                        ActivityRegister.startFromFragment(MeFragment.this, 110);
                        builder.dismiss();
                    }
                })
                .setOption2(R.string.btn_guest_login, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.openLogin();
                        builder.dismiss();
                    }
                })
                .setCancelButton(R.string.btn_common_cancel, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                })
                .setCancelable(true);
        // getDialog is called only after the message, all three options and cancelability have
        // been set on the builder.
        builder.getDialog();
    }

    private void showAboutDialog() {
        final Dialog dialog = new Dialog(mainActivity, R.style.U9DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(mainActivity);
        View contentView = inflater.inflate(R.layout.dialog_setting_about_soldetra_optm, null);
        TextView websiteText = (TextView) contentView.findViewById(R.id.websiteText);
        TextView forumText = (TextView) contentView.findViewById(R.id.forumText);
        ImageView websiteImage = (ImageView) contentView.findViewById(R.id.websiteImage);
        TextView cancelButton = (TextView) contentView.findViewById(R.id.btn_cancel);

        // 显示二维码
        Bitmap bitmap = FileUtils.createScreenQrCode(homeUrl);
        // If no QR bitmap can be made, only the image is hidden. The website and forum links still
        // work.
        if(bitmap != null) {
            websiteImage.setImageBitmap(bitmap);
        } else {
            websiteImage.setVisibility(View.GONE);
        }

        // 官网
        websiteText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick() {
                // The dialog is cancelled before the browser intent starts, so it is not left open
                // behind the new activity.
                dialog.cancel();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(homeUrl));
                startActivity(intent);
            }
        });
        // 论坛
        forumText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick() {
                dialog.cancel();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(forumUrl));
                startActivity(intent);
            }
        });
        cancelButton.setOnClickListener(new SafeClickListener() {
            public void onClick() {
                dialog.cancel();
            }
        });

        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * When logged out, the login label and default head are shown, the hint is hidden and the
     * cached bitmap reference is dropped. When logged in, the nickname is shown, and the avatar
     * comes from the cache or from disk.
     */
    private void refreshUserInfo() {
        UserManager userManager = UserManager.getInstance(getContext());
        if (userManager.isLoggedOut()) {
            if (nicknameText != null) {
                nicknameText.setText(R.string.label_me_login);
            }
            if (tipText != null) {
                tipText.setVisibility(View.GONE);
            }
            if (avatarImage != null) {
                avatarImage.setImageResource(R.drawable.icon_head_default);
            }
            if (avatarBitmap != null) {
                // Clearing the reference makes the next logged-in refresh reload the head from
                // disk instead of reusing the old user's image.
                avatarBitmap = null;
            }
        } else {
            if (nicknameText != null) {
                nicknameText.setText(UserManager.getInstance(mainActivity).getNick());
            }
            if (avatarImage != null) {
                // Temporary accounts always get the default head, even if a bitmap is cached. Disk
                // is read only when a real account has no cached bitmap.
                if (userManager.isTemporary()) {
                    avatarImage.setImageResource(R.drawable.icon_head_default);
                } else if (avatarBitmap != null) {
                    avatarImage.setImageBitmap(avatarBitmap);
                } else {
                    loadAvatar();
                }
            }
            if (tipText != null) {
                tipText.setVisibility(View.VISIBLE);
                // The hint asks temporary users to log in or sign up, and asks other users to edit
                // their account.
                if (userManager.isTemporary()) {
                    tipText.setText(R.string.label_me_login_or_sign_up);
                } else {
                    tipText.setText(R.string.label_me_edit_account);
                }
            }
        }
    }

    private void openFaq() {
        Intent intent = new Intent(mainActivity, FAQActivity.class);
        mainActivity.startActivity(intent);
    }

    private void openShareChooser() {
        ActivityChooseShareType.start(getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is handled here. Quick share starts only if the write-settings permission is
        // now granted; otherwise a long toast is shown. Every other code goes to super.
        switch (requestCode) {
            case 100:
                if (PermissionUtils.canWriteSettings(getActivity())) {
                    ActivityQuickShareApk.start(getContext());
                } else {
                    ToastUtils.getInstance().showToastResWithDuration(R.string.toast_permission_error_no_permission_to_quick_share, Toast.LENGTH_LONG);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
