/*
 * Settings screen for the "me" section: it shows the app version, a set of toggles stored through
 * ConfigStore, and entries for the password page, the update check, and exit or logout. onCreate
 * inflates the layout and calls initViews, which binds every row and reads the stored Settings
 * once to set the checkboxes. After that, each checkbox listener reloads the Settings, changes one
 * field and saves it. onResume refreshes the update red spot, which relies on initViews having
 * already assigned redSpotView. The bind dialog starts register or login with request codes 100
 * and 106, and onActivityResult closes this page when either returns RESULT_OK.
 */
package com.soldetra.soldetra.ui.me;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.account.ConfigStore;
import com.soldetra.soldetra.account.ConfigStore.Settings;
import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.net.UpdateChecker;
import com.soldetra.soldetra.ui.DialogHelper;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.MyApplication;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.WifiNotifier;
import com.soldetra.soldetra.ui.account.ActivityLogin;
import com.soldetra.soldetra.ui.account.ActivityRegister;
import com.soldetra.soldetra.ui.common.SafeClickListener;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.common.U9Dialog;
import com.soldetra.soldetra.ui.common.U9VerticalDialog;
import com.soldetra.soldetra.util.VersionManager;

/*
 * 我的——配置   优化版
 */
public class PageConfig extends MyBaseFragmentActivity {
    private final String TAG = "PageConfig";
    LinearLayout returnButton;

    CheckBox autoWebAuthCheck;
    CheckBox showNotificationCheck;
    CheckBox autoDisconnectCheck;
    CheckBox autoCheckUpdateCheck;
    CheckBox favoriteCheck;
    RelativeLayout autoWebAuthLayout;
    RelativeLayout showNotificationLayout;
    RelativeLayout autoDisconnectLayout;
    RelativeLayout favoriteLayout;
    RelativeLayout versionLayout;
    LinearLayout exitButton;
    TextView versionText;

    LinearLayout secureLayout;
    View redSpotView;

    /**
     * The application and its main screen are read once in onCreate. mainActivity can be null, so
     * every use below checks it first.
     */
    MyApplication app = null;
    MainActivity mainActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this call comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_page_config_optm);

        app = (MyApplication) getApplication();
        mainActivity = app.getMainActivity();

        returnButton = (LinearLayout) findViewById(R.id.returnButton);
        returnButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        // initViews looks up views in the inflated layout, so it must run after setContentView.
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The red spot shows while u9VersionCode is lower than the latest version code UpdateChecker
        // holds. It is rechecked on every resume so it reflects a check made while this page was
        // away.
        if (VersionManager.getInstance().u9VersionCode < UpdateChecker
                .getInstance().latestVersionCode) {
            redSpotView.setVisibility(View.VISIBLE);
        } else {
            redSpotView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped without reaching super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Case 100 has no break and falls through to 106. A successful result from either
                // the register flow (100) or the login flow (106) finishes this page.
                case 100:
                    // 绑定成功
                case 106:
                    finish();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    public void initViews() {
        secureLayout = (LinearLayout) findViewById(R.id.secureLayout);
        // The action depends on account state. A temporary account is offered binding or login, a
        // logged-out user gets a toast, and any other user opens the password page.
        secureLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick() {
                UserManager um = UserManager.getInstance(PageConfig.this);
                if (um.isTemporary()) {
                    showBindGuestDialog();
                } else {
                    if (um.isLoggedOut()) {
                        ToastUtils.getInstance().showToastRes(R.string.toast_config_error_no_login);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(PageConfig.this, PageMyPassword.class);
                        startActivity(intent);
                    }
                }
            }
        });
        versionLayout = (RelativeLayout) findViewById(R.id.versionLayout);
        versionText = (TextView) findViewById(R.id.versionText);
        exitButton = (LinearLayout) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });
        // The version label shows the versionName of this package. If the lookup throws, the stack
        // trace is printed and the label keeps its layout text.
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            String version = info.versionName;
            versionText.setText(version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This object is read only to set the initial checkbox states. The listeners below load
        // their own copy instead of reusing it.
        Settings config = ConfigStore.getInstance(getApplicationContext()).loadConfig();

        autoWebAuthLayout = (RelativeLayout) findViewById(R.id.autoWebAuthLayout);
        // Tapping the whole row flips the checkbox, which fires its change listener and saves the
        // new value. autoWebAuthCheck is assigned a few lines below, before any click can arrive.
        autoWebAuthLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                autoWebAuthCheck.setChecked(!autoWebAuthCheck.isChecked());
            }
        });
        autoWebAuthCheck = (CheckBox) findById(R.id.tgl_btn_auto_web_auth);
        // The initial state is set before the listener is attached, so applying the stored value
        // does not trigger a save.
        autoWebAuthCheck.setChecked(config.isAutoWebAuth());
        autoWebAuthCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Loading fresh Settings here keeps changes that other toggles saved since
                        // initViews ran. Reusing the outer config would write their old values
                        // back.
                        Settings config = ConfigStore.getInstance(getApplicationContext())
                                .loadConfig();
                        config.setAutoWebAuth(isChecked);
                        ConfigStore.getInstance(getApplicationContext()).saveConfig(config);
                    }
                });

        showNotificationLayout = (RelativeLayout) findViewById(R.id.showNotificationWifiLayout);
        showNotificationLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNotificationCheck.setChecked(!showNotificationCheck.isChecked());
            }
        });
        showNotificationCheck = (CheckBox) findById(R.id.tb_show_notification);
        // This toggle starts from WifiNotifier.notificationsEnabled, not from the loaded Settings
        // like the others.
        showNotificationCheck.setChecked(WifiNotifier.notificationsEnabled);
        showNotificationCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Settings config = ConfigStore.getInstance(getApplicationContext())
                                .loadConfig();
                        config.setShowNotification(isChecked);
                        ConfigStore.getInstance(getApplicationContext()).saveConfig(config);
                        // Turning it off cancels the current notification and then all
                        // notifications. Turning it on asks WifiNotifier to refresh its
                        // notification.
                        if (!isChecked) {
                            WifiNotifier.getInstance(PageConfig.this).cancelNotification();
                            WifiNotifier.getInstance(PageConfig.this).cancelAllNotifications();
                        } else {
                            WifiNotifier.getInstance(PageConfig.this).refreshNotification();
                        }
                    }
                });

        autoDisconnectLayout = (RelativeLayout) findViewById(R.id.autoDisconnectLayout);
        autoDisconnectLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                autoDisconnectCheck.setChecked(!autoDisconnectCheck.isChecked());
            }
        });
        autoDisconnectCheck = (CheckBox) findById(R.id.tgl_btn_auto_disconnect);
        autoDisconnectCheck.setChecked(config.isSmartDisconnect());
        autoDisconnectCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Settings config = ConfigStore.getInstance(getApplicationContext())
                                .loadConfig();
                        config.setSmartDisconnect(isChecked);
                        ConfigStore.getInstance(getApplicationContext()).saveConfig(config);
                    }
                });
        versionLayout.setOnClickListener(new SafeClickListener() {

            @Override
            public void onClick() {
                // On Wi-Fi the check starts at once. Otherwise the user confirms first in
                // showDownloadConfirm, whose OK button calls the same startUpdateCheck.
                if (getSoldeTraManager().isWifiConnected()) {
                    startUpdateCheck();
                } else {
                    showDownloadConfirm();
                }
            }
        });
        // Looked up here so that onResume, which runs after onCreate, can set its visibility.
        redSpotView = findViewById(R.id.v_red_spot);
        autoCheckUpdateCheck = (CheckBox) findById(R.id.tgl_btn_auto_check_update);
        autoCheckUpdateCheck.setChecked(config.isAutoCheckVersion());
        autoCheckUpdateCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Settings config = ConfigStore.getInstance(getApplicationContext())
                                .loadConfig();
                        config.setAutoCheckVersion(isChecked);
                        ConfigStore.getInstance(getApplicationContext()).saveConfig(config);
                    }
                });
        favoriteCheck = (CheckBox) findById(R.id.cb_favorite);
        favoriteCheck.setChecked(config.isFavoriteConnect());
        favoriteCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Settings config = ConfigStore.getInstance(getApplicationContext())
                                .loadConfig();
                        config.setFavoriteConnect(isChecked);
                        ConfigStore.getInstance(getApplicationContext()).saveConfig(config);
                    }
                });
        // The view that setOnClick returns for the group_favorite row is kept as favoriteLayout.
        // Tapping that row flips favoriteCheck, like the rows above.
        favoriteLayout = (RelativeLayout) setOnClick(R.id.group_favorite, new OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteCheck.setChecked(!favoriteCheck.isChecked());
            }
        });

        // These two rows are bound above but hidden here, so the user cannot reach their toggles.
        autoWebAuthLayout.setVisibility(View.GONE);
        autoDisconnectLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showBindGuestDialog() {
        // builder is final because each option listener dismisses the dialog through it.
        final U9VerticalDialog.U9VerticalDialogBuilder builder = new U9VerticalDialog.U9VerticalDialogBuilder(
                PageConfig.this);
        builder.setMessage(R.string.label_guest_bind)
                .setOption1(R.string.btn_guest_bind_phone, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 100 and 106 are the request codes that onActivityResult matches in order
                        // to finish this page on success.
                        ActivityRegister.startFromActivity(PageConfig.this, 100);
                        builder.dismiss();
                    }
                }).setOption2(R.string.btn_guest_login, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ActivityLogin.startForResult(PageConfig.this, 106);
                        builder.dismiss();
                    }
                }).setCancelButton(R.string.btn_common_cancel, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                })
                .setCancelable(true);
        builder.getDialog();
    }

    /*
     * 退出对话框
     */
    private void showExitDialog() {
        // Logged-out and temporary accounts get a plain confirm-exit dialog. Other accounts get a
        // custom dialog that offers logout or exit.
        UserManager um = UserManager.getInstance(this);
        if (um.isLoggedOut() || um.isTemporary()) {
            U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(this);
            builder.setMessage(R.string.label_config_confirm_exit).setOkButton(R.string.btn_common_ok,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.dismiss();
                            // The main screen, if there is one, is finished first, then this page closes.
                            if (mainActivity != null) {
                                mainActivity.finishForRestart();
                            }
                            finish();
                        }
                    }).setCancelButton(R.string.btn_common_cancel, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                }
            });
            builder.getDialog();
        } else {
            // This dialog is built by hand from dialog_setting_exit with U9DialogTheme and shown
            // directly.
            final Dialog dialog = new Dialog(this, R.style.U9DialogTheme);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_setting_exit, null);
            TextView logoutButton = (TextView) view.findViewById(R.id.logoutText);
            TextView exitButton = (TextView) view.findViewById(R.id.exitText);
            logoutButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // The session is re-initialised right after logout, before the login screen is
                    // opened.
                    UserManager.getInstance(getApplicationContext()).logout();
                    UserManager.getInstance(getApplicationContext()).initSession();
                    // This page is finished after opening login, so back from login does not
                    // return here. Without a main screen this page opens login itself, which then
                    // opens the main screen.
                    if (mainActivity != null) {
                        mainActivity.openLogin();
                    } else {
                        startActivity(new Intent(PageConfig.this, ActivityLogin.class));
                    }
                    finish();
                }
            });
            exitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (mainActivity != null) {
                        mainActivity.finishForRestart();
                    }
                    finish();
                }
            });
            dialog.setContentView(view);
            dialog.show();
        }
    }

    /**
     * Shown when the version row is tapped without Wi-Fi. OK starts the check and then closes the
     * dialog; cancel only closes it.
     */
    private void showDownloadConfirm() {
        U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(PageConfig.this);
        builder.setMessage(R.string.label_download_new_confirm);
        builder.setOkButton(R.string.btn_download_new_go_on, new OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdateCheck();
                builder.dismiss();
            }
        });
        builder.setCancelButton(R.string.btn_common_cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.getDialog();
    }

    /*
     * 启动版本更新
     */
    public int updateRequestId = -1;

    /**
     * Shows a progress dialog limited to 12 * 1000L = 12000 ms, then asks VersionManager to check.
     * onTimeout posts its toast through runOnUiThread, so the toast is shown on the UI thread
     * whichever thread calls it.
     */
    private void startUpdateCheck() {
        this.updateRequestId = DialogHelper.showProgressDialog(this,
                getString(R.string.msg_version_update_checking), 12 * 1000L, new DialogHelper.ProgressListener() {
                    @Override
                    public void onTimeout() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.getInstance().showToastRes(R.string.msg_common_connect_failed);
                            }
                        });
                    }
                    // Cancelling the progress dialog does nothing here.
                    @Override
                    public void onCancel() {}
                });
        // 检测版本
        VersionManager.getInstance().checkVersionChangeLog(this);
    }
}
