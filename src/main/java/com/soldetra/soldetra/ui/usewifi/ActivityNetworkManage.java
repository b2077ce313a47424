/*
 * Shows details of the currently connected Wi-Fi network and offers actions on it: disconnect,
 * forget, rename, set a manual web-login URL, and edit or delete web-login data. onCreate runs
 * enableMonitor, then initNetworkInfo, which fills networkInfo, creates the main-thread handler
 * and starts StatsPollThread, then initViews and updateWebLoginButtons. Every 10 seconds the poll
 * thread sends a what=3 message with today's formatted usage. handleMessage shows that usage and
 * starts a once-only Timer that advances the connected-time label each second. User choices build
 * up in resultIntent, which onBackPressed returns to the caller, and the static helpers read those
 * extras back from the caller's result data.
 */
package com.soldetra.soldetra.ui.usewifi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.connect.WifiAutoConnectManager;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.KeyboardUtils;
import com.soldetra.soldetra.ui.common.TextViewUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.common.U9Dialog;
import com.soldetra.soldetra.ui.usewifi.cache.LoginDialog;
import com.soldetra.soldetra.ui.widget.listener.SimpleTextWatcher;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.webauth.SpecialWifiPrefs;
import com.soldetra.soldetra.webauth.WifiPortalConfig;
import com.soldetra.soldetra.webauth.engine.AuthManager;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.WifiNetwork;
import com.soldetra.soldetra.wifi.WifiStatistic;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityNetworkManage extends MyBaseFragmentActivity implements Handler.Callback{
    /**
     * Compared in initViews against the value from getSecurity() to pick the label; any other
     * value shows the unknown-encoding label.
     */
    private final int encodeOpen = 0;                                 // 开放
    private final int encodeWep = 1;                                  // WEP
    private final int encodeWpa = 2;                                  // WPA
    private final int encodeEap = 3;                                  // EAP

    /**
     * Snapshot of the connected network, rebuilt by initNetworkInfo and changed in place when the
     * user edits the nickname.
     */
    private WifiNetwork networkInfo = new WifiNetwork();

    private TextView nicknameText;
    private TextView savedDataText;
    private TextView connectedTimeText;
    private TextView dataUnitText;
    private CheckBox favoriteCheckBox;
    private FrameLayout fragmentContainer;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Read on the UI thread by TimeTickTask: while paused, the label is not redrawn, but the tick
     * count still advances, so the time is correct on resume.
     */
    private boolean resumed = true;
    /**
     * Created in initNetworkInfo on the main thread, so poll-thread messages reach handleMessage
     * on the UI thread, and only after onCreate has assigned the views.
     */
    private Handler handler;
    private StatsPollThread statsThread;
    private Timer timer;
    private TimeTickTask timeTickTask;
    /**
     * Two fixed decimals, used by formatData, e.g. 1.5 becomes "1.50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    private final String speedKey = "speed";
    private final String unitKey = "unit";
    private final String toastKey = "toast";
    /**
     * Bundle keys shared by StatsPollThread, which writes the bundle, and handleMessage, which
     * reads it; both sides must use the same key.
     */
    private final String todayDataKey = "today_data";
    private final String todayTimeKey = "today_time";
    private final String todayTotalDataKey = "today_total_data";
    private final String todayTotalTimeKey = "today_total_time";
    private final String speedNumKey = "speed_num";
    private final String todayTimeLongKey = "today_time_long";

    private U9LocalWifi savedWifi;
    /**
     * Set in onResume and subtracted in onPause, so statistic 101 records how long the screen was
     * visible each time.
     */
    public long resumeTimeMillis = 0;

    /**
     * Collects the extras the caller reads through the static helpers; it is handed back only
     * through setResult in onBackPressed.
     */
    private Intent resultIntent = new Intent();

    /**
     * The caller later receives resultIntent in its onActivityResult under the same requestCode.
     */
    public static void start(Activity activity, boolean networkError, int requestCode) {
        Intent intent = new Intent(activity, ActivityNetworkManage.class);
        intent.putExtra("NetworkError", networkError);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * True when the manual web-login dialog was confirmed; null data gives false.
     */
    public static boolean isSetWebLoginType (Intent data) {
        if (data != null) {
            return data.getBooleanExtra("SetWebLoginType", false);
        } else {
            return false;
        }
    }

    /**
     * A missing extra defaults to 2, so it counts as false; the manual dialog is the only code
     * here that writes "Type", and it writes 2.
     */
    public static boolean isTypeOne (Intent data) {
        if (data != null) {
            return data.getIntExtra("Type", 2) == 1;
        } else {
            return false;
        }
    }

    /**
     * May be an empty string when the user confirmed the dialog with only the hint prefix or
     * nothing typed; null data gives null.
     */
    public static String getUrl (Intent data) {
        if (data != null) {
            return data.getStringExtra("Url");
        } else {
            return null;
        }
    }

    /**
     * Set whenever the favorite checkbox is toggled, even if it ends up back at its first state.
     */
    public static boolean isChangeFavorite (Intent data) {
        if (data != null) {
            return data.getBooleanExtra("ChangeFavorite", false);
        } else {
            return false;
        }
    }

    public static boolean isFavorite (Intent data) {
        if (data != null) {
            return data.getBooleanExtra("Favorite", false);
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turned on here and off again in onDestroy, so the auto-connect flag holds for this
        // screen's whole lifetime.
        enableMonitor();

        setContentView(R.layout.activity_network_manage);
        // Must run before initViews, which reads networkInfo and uses the handler-driven stats.
        initNetworkInfo();
        initViews();
        updateWebLoginButtons();
    }

    @Override
    protected void onResume() {
        resumeTimeMillis = System.currentTimeMillis();
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        AnchorStatistic.getInstance().record(101, System.currentTimeMillis() - resumeTimeMillis);
    }

    @Override
    protected void onDestroy() {
        disableMonitor();
        stopTimer();
        if (getProgressDialog() != null && getProgressDialog().isShowing()) {
            dismissProgressDialog();
        }
        // The poll thread notices this only after its current sleep, up to 10 seconds later.
        // Clearing the handler drops messages already queued, so handleMessage does not run on a
        // destroyed screen.
        statsThread.setActive(false);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Ids reach this switch only after setOnClick has registered them in initViews or
        // updateWebLoginButtons.
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;

            case R.id.group_disconnect:
                AnchorStatistic.getInstance().record(402, 0);
                disconnect();
                break;

            case R.id.grout_forget:
                showForgetDialog();
                break;

            case R.id.group_nickname:
                showNicknameDialog();
                break;

            case R.id.group_manual_web_login:
                showManualWebLoginDialog();
                break;

            case R.id.group_edit_web_login_info:
                openWebLoginInfo();
                break;

            case R.id.group_delete_web_login_data:
                showDeleteWebLoginDialog();
                break;

            default:
                break;
        }
    }

    public WifiNetwork getNetworkInfo() {
        return networkInfo;
    }

    private void initNetworkInfo() {
        WifiHelper soldetraManager = getSoldeTraManager();
        // Clearing first means a network with no saved entry keeps the cleared favorite value
        // rather than data from an earlier network.
        networkInfo.clear();
        networkInfo.setSsid(soldetraManager.getCurrentSsid());
        savedWifi = soldetraManager.getLocalWifiManager().getLocalWifi(soldetraManager.getCurrentSsid());
        if (savedWifi != null) {
            networkInfo.setRemark(savedWifi.getRemark());
            networkInfo.setOwnership(savedWifi.getOwnership());
            networkInfo.setFavorite(savedWifi.isFavorite());
        } else {
            networkInfo.setRemark("");
            networkInfo.setOwnership(0);
        }
        networkInfo.setBssid(soldetraManager.getCurrentBssid());
        networkInfo.setSecurity(soldetraManager.getCurrentSecurity());
        networkInfo.setType(1);
        handler = new Handler(this);
        statsThread = new StatsPollThread();
        statsThread.setActive(true);
        statsThread.start();
    }

    private void initViews() {
        fragmentContainer = (FrameLayout) findById(R.id.fragment_container);
        coordinatorLayout = (CoordinatorLayout) findById(R.id.container);
        TextView titleText = (TextView) findById(R.id.tv_title);
        titleText.setText(networkInfo.getSsid());
        savedDataText = (TextView) findById(R.id.tv_saved_data);
        connectedTimeText = (TextView) findById(R.id.tv_connected_time);
        dataUnitText = (TextView) findById(R.id.tv_data_unit);
        nicknameText = (TextView) findById(R.id.tv_nickname);
        if (TextUtils.isEmpty(networkInfo.getRemark())) {
            nicknameText.setText(R.string.label_wifi_nickname_not_set);
        } else {
            nicknameText.setText(networkInfo.getRemark());
        }
        favoriteCheckBox = (CheckBox) findById(R.id.cb_favorite);
        // Toggling persists the favorite at once through the local Wi-Fi manager and also marks
        // resultIntent, so the caller can refresh its list.
        boolean isFavorite = networkInfo != null && networkInfo.isFavorite();
        favoriteCheckBox.setChecked(isFavorite);
        favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (networkInfo != null) {
                    getSoldeTraManager().getLocalWifiManager().setFavorite(networkInfo.getSsid(), isChecked);
                }
                resultIntent.putExtra("ChangeFavorite", true);
                resultIntent.putExtra("Favorite", isChecked);
            }
        });

        TextView encodeText = (TextView) findById(R.id.tv_encode);
        switch (getNetworkInfo().getSecurity()) {
            case encodeOpen:
                encodeText.setText(R.string.label_network_info_encode_open);
                break;
            case encodeWep:
                encodeText.setText(R.string.label_network_info_encode_wep);
                break;
            case encodeWpa:
                encodeText.setText(R.string.label_network_info_encode_wpa);
                break;
            case encodeEap:
                encodeText.setText(R.string.label_network_info_encode_eap);
                break;
            default:
                encodeText.setText(R.string.label_network_info_encode_unknown);
                break;
        }

        WifiHelper.WifiDetail wifiInfo = getSoldeTraManager().getWifiDetail();
        TextView ipText = (TextView) findById(R.id.tv_ip);
        ipText.setText(String.format(Locale.getDefault(), "%s", wifiInfo.getIpAddress()));
        TextView macText = (TextView) findById(R.id.tv_device_mac);
        macText.setText(String.format(Locale.getDefault(), "%s", getSoldeTraManager().getMacAddress().toUpperCase()));
        TextView bssidText = (TextView) findById(R.id.tv_ap_mac);
        bssidText.setText(String.format(Locale.getDefault(), "%s", wifiInfo.getBssid().toUpperCase()));
        // Channel and frequency are shown only on API 21 and above; on older versions both rows
        // are hidden.
        if (AppUtils.getSdkVersion() >= 21) {
            TextView chanelText = (TextView) findById(R.id.tv_chanel);
            chanelText.setText(getString(R.string.label_network_info_chanel_value, wifiInfo.getChannel()));
            TextView frequencyText = (TextView) findById(R.id.tv_frequency);
            frequencyText.setText(getString(R.string.label_network_info_frequency_value, wifiInfo.getFrequency()));
        } else {
            findById(R.id.group_chanel).setVisibility(View.GONE);
            findById(R.id.group_frequency).setVisibility(View.GONE);
        }
        TextView linkSpeedText = (TextView) findById(R.id.tv_link_speed);
        linkSpeedText.setText(getString(R.string.label_network_info_link_speed_value, wifiInfo.getLinkSpeed()));

        setOnClick(R.id.group_nickname);
        setOnClick(R.id.group_disconnect);
        setOnClick(R.id.grout_forget);
        setOnClick(R.id.btn_back);
    }

    /**
     * Called from onCreate and again after web-login data is deleted, so row visibility matches
     * the current auth state.
     */
    private void updateWebLoginButtons() {
        View webLoginInfoView;
        // The edit-login-info row is shown only for SSIDs that WifiPortalConfig.isPkuWifi accepts.
        if (WifiPortalConfig.isPkuWifi(getApplicationContext(), networkInfo.getSsid())) {
            webLoginInfoView = setOnClick(R.id.group_edit_web_login_info);
            webLoginInfoView.setVisibility(View.VISIBLE);
        } else {
            findById(R.id.group_edit_web_login_info).setVisibility(View.GONE);
        }
        View manualWebLoginView = setOnClick(R.id.group_manual_web_login);
        manualWebLoginView.setVisibility(View.VISIBLE);
        TextView urlText = (TextView) findById(R.id.tv_manual_web_login);
        urlText.setText(R.string.btn_use_wifi_manual_set_url);
        View deleteWebLoginDataView;
        try {
            // If needsAuth throws, the delete row keeps whatever visibility it already had.
            if (AuthManager.getManager().needsAuth(getApplicationContext())) {
                deleteWebLoginDataView = setOnClick(R.id.group_delete_web_login_data);
                deleteWebLoginDataView.setVisibility(View.VISIBLE);
            } else {
                findById(R.id.group_delete_web_login_data).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // When the edit fragment is on the back stack, the container is hidden and super pops the
        // fragment instead of finishing. setResult still runs first, so the result is current
        // whenever the activity does finish.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            fragmentContainer.setVisibility(View.GONE);
        }

        setResult(RESULT_OK, resultIntent);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 10 is the system Wi-Fi picker opened from removeNetwork's snackbar; on
            // return, disconnect runs whatever the result code.
            case 10:
                disconnect();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void openWebLoginInfo() {
        // The container must be visible before the add, and the back-stack entry lets
        // onBackPressed pop the fragment.
        fragmentContainer.setVisibility(View.VISIBLE);
        EditWebLoginInfoFragment editFragment = EditWebLoginInfoFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragmentContainer.getId(), editFragment);
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.addToBackStack("WebLoginInfo");
        transaction.commit();
    }

    /* 断开Wifi连接 */
    private void disconnect() {
        // Only a successful disconnect shows the progress dialog. After 1000 ms it is dismissed
        // and onBackPressed closes the screen with resultIntent.
        if (getSoldeTraManager().disconnect(networkInfo.getSsid(), networkInfo.getBssid())) {
            showProgressMessage(R.string.label_wifi_manage_disconnecting);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    onBackPressed();
                }
            }, 1000);
        } else {
            ToastUtils.getInstance().showToastRes(R.string.toast_disconnect_wifi_failed);
        }
    }

    /**
     * On confirm, statistic 403 is recorded and removeNetwork runs; cancel or an outside tap only
     * closes the dialog.
     */
    private void showForgetDialog() {
        U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(this);
        builder.setMessage(R.string.message_network_manage_forget);
        builder.setOkButton(R.string.btn_network_manage_forget, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnchorStatistic.getInstance().record(403, 0);
                removeNetwork();
                builder.dismiss();
            }
        });
        builder.setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.getDialog();
    }

    private void removeNetwork() {
        // On failure, a snackbar with wording for API 23 and above or for older versions offers
        // the system Wi-Fi picker, started with request code 10 so onActivityResult disconnects on
        // return. On success, the network's web-login data is also cleared and the screen closes.
        // The log line is written in both cases.
        if (!getSoldeTraManager().deleteWifi(networkInfo.getSsid())) {
            Snackbar snackBar;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                snackBar = Snackbar.make(coordinatorLayout, R.string.toast_delete_wifi_failed_sdk23, Snackbar.LENGTH_LONG);
            } else {
                snackBar = Snackbar.make(coordinatorLayout, R.string.toast_delete_wifi_failed_other, Snackbar.LENGTH_LONG);
            }
            snackBar.setAction(R.string.btn_common_goto_setting, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                    startActivityForResult(intent, 10);
                }
            });
            snackBar.show();
        } else {
            ToastUtils.getInstance().showToastRes(R.string.toast_delete_wifi_successful);
            deleteWebLoginData();
            onBackPressed();
        }
        LogUploader.debug(this, "ActivityNetworkManage", "remove","removeAndSaveNetwork "+networkInfo.getSsid());
    }

    private void showDeleteWebLoginDialog() {
        U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(this);
        builder.setMessage(R.string.label_web_login_confirm_delete);
        builder.setOkButton(R.string.btn_common_delete, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clears the data and then closes the confirmation dialog.
                deleteWebLoginData();
                builder.dismiss();
            }
        });
        builder.setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
            @Override public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.getDialog();
    }

    /**
     * Clears the stored auth record, recycles LoginDialog and refreshes the rows, so the delete
     * row can disappear. An exception skips the remaining steps.
     */
    private void deleteWebLoginData() {
        try {
            AuthManager.getManager().clearAuthRecord(getApplicationContext());
            LoginDialog.recycle();
            updateWebLoginButtons();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNicknameDialog() {
        // Wifi备注名编辑
        boolean ownershipPublic = networkInfo.getOwnership() == 1;
        if (ownershipPublic) {
            ToastUtils.getInstance().showToastRes(R.string.toast_network_info_can_not_edit_public_wifi);
        } else {
            final Dialog dialog = new Dialog(this, R.style.U9DialogTheme);
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_remwifi_nick_edit, null);
            final EditText nickEdit = (EditText) contentView.findViewById(R.id.nickEdit);
            TextView btnOk = (TextView) contentView.findViewById(R.id.btn_ok);
            TextView btnCancel = (TextView) contentView.findViewById(R.id.btn_cancel);

            // Text whose UTF-8 length exceeds 24 is cut back with truncateUtf8, and the cursor
            // moves to the end. The setText call fires this watcher again, but the text is then
            // within the limit, so it does not loop. The watcher is added before the saved remark
            // is filled in, so an over-long saved remark is cut too.
            nickEdit.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    int wifiNicknameLimit = 24;
                    if (TextViewUtils.utf8Length(s.toString()) > wifiNicknameLimit) {
                        ToastUtils.getInstance().showToastRes(R.string.toast_network_info_error_length_to_long);
                        nickEdit.setText(TextViewUtils.truncateUtf8(s.toString(), wifiNicknameLimit));
                        nickEdit.setSelection(nickEdit.getText().length());
                    }
                }
            });

            nickEdit.setText(networkInfo.getRemark());
            nickEdit.setSelection(networkInfo.getRemark().length());

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The trimmed text is saved even when empty; an empty remark brings back the
                    // not-set placeholder. Statistic 404 is recorded on each save.
                    String remark = nickEdit.getText().toString().trim();
                    AnchorStatistic.getInstance().record(404, 0);
                    networkInfo.setRemark(remark);
                    nicknameText.setText(remark);
                    if (TextUtils.isEmpty(remark)) {
                        nicknameText.setText(R.string.label_wifi_nickname_not_set);
                    } else {
                        nicknameText.setText(remark);
                    }
                    getSoldeTraManager().getLocalWifiManager().setRemark(networkInfo.getSsid(), remark);
                    ToastUtils.getInstance().showToastRes(R.string.toast_network_info_save_nickname);
                    dialog.dismiss();
                }
            });

            dialog.setContentView(contentView);
            dialog.show();
            KeyboardUtils.toggleSoftInput(this);
        }
    }

    /* 判断流量数据大小并做相应显示 */
    private String formatData(long data) {
        double BILLION = 1024.0 * 1024.0 * 1024.0;
        double MILLION = 1024.0 * 1024.0;
        double THOUSAND = 1024.0;
        if (data > BILLION) {
            return decimalFormat.format(data /  BILLION);
        } else if (data > MILLION) {
            return decimalFormat.format(data /  MILLION);
        } else if (data > THOUSAND) {
            return decimalFormat.format(data /  THOUSAND);
        } else {
            return data + "";
        }
    }

    /* 判断流量数据单位 */
    private String dataUnit(long data) {
        double BILLION = 1024.0 * 1024.0 * 1024.0;
        double MILLION = 1024.0 * 1024.0;
        double THOUSAND = 1024.0;
        if (data > BILLION) {
            return getString(R.string.label_common_unit_gb);
        } else if (data > MILLION) {
            return getString(R.string.label_common_unit_mb);
        } else if (data > THOUSAND) {
            return getString(R.string.label_common_unit_kb);
        } else {
            return getString(R.string.label_common_unit_b);
        }
    }

    /**
     * Takes milliseconds despite the parameter name. For example, 3723000 ms becomes 3723 s and is
     * shown as 01:02:03. Hours are not wrapped at 24 and take more than two digits past 99.
     */
    private String formatTime(long second) {
        second = second / 1000;
        long hour = second / 3600;
        long min = second % 3600 / 60;
        long sec = second % 3600 % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, sec);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        // Only what=3, today's usage, is handled. The what=2 message sent when Wi-Fi is
        // disconnected returns false and changes nothing.
        switch (msg.what) {
            case 3: {
                Bundle bundle = msg.getData();
                savedDataText.setText(bundle.getString(todayDataKey));
                dataUnitText.setText(bundle.getString(unitKey));
                // Only the first message starts the ticker; later polls update the data text but
                // leave the running second count as it is.
                startTimer(bundle.getLong(todayTimeLongKey));
                handled = true;
            }
            break;
        }
        return handled;
    }

    private void showManualWebLoginDialog() {
        final Dialog dialog = new Dialog(this, R.style.U9DialogTheme);
        View contentView = View.inflate(this, R.layout.dialog_usewifi_manual_set_url, null);
        final EditText urlEdit = (EditText) contentView.findViewById(R.id.et_url);
        // On focus, an empty field is pre-filled with the hint prefix; on losing focus, a field
        // holding only that prefix is cleared, so an untouched prefix is never mistaken for a URL.
        urlEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (TextUtils.isEmpty(urlEdit.getText())) {
                        urlEdit.setText(R.string.hint_use_wifi_http);
                    }
                } else {
                    if (TextUtils.equals(getString(R.string.hint_use_wifi_http), urlEdit.getText().toString())) {
                        urlEdit.setText(null);
                    }
                }
            }
        });
        try {
            // Pre-fills any URL already stored for the current SSID; a lookup failure leaves the
            // field as it is.
            String currentSsid = WifiHelper.getInstance(this).getCurrentSsid();
            String url = SpecialWifiPrefs.getSpecialWifiUrl(this, currentSsid);
            if (!TextUtils.isEmpty(url)) {
                urlEdit.setText(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Button btnOk = (Button) contentView.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlEdit.getText().toString();
                // A field holding only the hint prefix is saved as an empty URL. The value is
                // stored per SSID and also returned in resultIntent before the screen closes.
                if (TextUtils.equals(url, getString(R.string.hint_use_wifi_http))) {
                    url = "";
                }
                try {
                    String currentSsid = WifiHelper.getInstance(ActivityNetworkManage.this).getCurrentSsid();
                    SpecialWifiPrefs.putSpecialWifiValue(ActivityNetworkManage.this, currentSsid, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                resultIntent.putExtra("SetWebLoginType", true);
                resultIntent.putExtra("Type", 2);
                resultIntent.putExtra("Url", url);
                dialog.dismiss();
                onBackPressed();
            }
        });
        Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(contentView);
        dialog.show();
    }


    /**
     * Background loop that reads today's usage for the current SSID every 10 seconds, formats it
     * off the UI thread and hands it to the handler.
     */
    private class StatsPollThread extends Thread {
        /**
         * Volatile so that setActive(false) called from onDestroy on the main thread is seen by
         * this thread.
         */
        private volatile boolean active = false;
        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void run() {
            while (active) {
                if (WifiHelper.getInstance(ActivityNetworkManage.this.getApplicationContext()).isWifiConnected()) {
                    String ssid = WifiHelper.getInstance(ActivityNetworkManage.this.getApplicationContext()).getCurrentSsid();
                    long[] stats = WifiStatistic.getInstance().getUsageSummary(ssid);
                    // A missing summary is treated as all zeros. Index 0 is used as connected
                    // milliseconds and index 1 as bytes.
                    if (stats == null) {
                        stats = new long[]{0, 0, 0, 0, 0, 0};
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString(todayTimeKey, formatTime(stats[0]));
                    bundle.putString(todayDataKey, formatData(stats[1]));
                    bundle.putString(unitKey, dataUnit(stats[1]));
                    bundle.putLong(todayTimeLongKey, stats[0]);
                    Message message = new Message();
                    message.what = 3;
                    message.setData(bundle);
                    handler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);
                }
                try {
                    // An interrupted sleep is only printed, and the loop continues while active is
                    // true.
                    Thread.sleep(10 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fired by the Timer thread, but the time field is read and changed only inside the UI-thread
     * runnable. The label shows the current value before adding 1000, so the first tick shows the
     * starting time.
     */
    private class TimeTickTask extends TimerTask {
        private long time;
        public TimeTickTask (long time) {
            this.time = time;
        }
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resumed) {
                        connectedTimeText.setText(formatTime(time));
                    }
                    time += 1000;
                }
            });
        }
    }

    /**
     * Later calls do nothing while a task exists; delay 0 and period 1000 ms give an immediate
     * first tick and then one tick per second.
     */
    private void startTimer (long time) {
        if (timeTickTask == null) {
            timeTickTask = new TimeTickTask(time);
            timer = new Timer();
            timer.schedule(timeTickTask,0,1000);
        }
    }

    /**
     * Resets both fields to null, so startTimer could build a fresh timer afterwards.
     */
    private void stopTimer () {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            timeTickTask.cancel();
            timeTickTask = null;
        }
    }

    /**
     * Skips the call when the auto-connect manager has no instance; disableMonitor undoes the flag
     * the same way.
     */
    private void enableMonitor() {
        if (WifiAutoConnectManager.getInstance() != null) {
            WifiAutoConnectManager.getInstance().setIgnoreUnsafe(true);
        }
    }

    private void disableMonitor() {
        if (WifiAutoConnectManager.getInstance() != null) {
            WifiAutoConnectManager.getInstance().setIgnoreUnsafe(false);
        }
    }

}
