/*
 * Lets a nearby device download this app's APK over a local hotspot. onCreate checks the
 * write-settings permission (required from API 23). startSelfAp then either reuses the running
 * hotspot's SSID and key, or opens one with a default SSID and no password, and saves the earlier
 * hotspot configuration in apConfig. The hotspot callback posts to the static ShareHandler, which
 * on success copies the APK, starts an HttpServer and pushes the resulting URL and credentials to
 * the info and share fragments. exit stops the server and turns the hotspot off only if this
 * screen turned it on; onDestroy restores apConfig if it is still set.
 */
package com.soldetra.soldetra.ui.me;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.soldetra.release.R;
import com.soldetra.soldetra.crypto.AesCipher;
import com.soldetra.soldetra.net.ServerSettings;
import com.soldetra.soldetra.sharefiles.http.HttpServer;
import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.DialogUtils;
import com.soldetra.soldetra.ui.common.PermissionUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.util.FileUtils;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActivityQuickShareApk extends MyBaseFragmentActivity {

    private InfoFragment infoFragment;
    private ShareFragment shareFragment;
    private FragmentPagerAdapter pagerAdapter;
    private List<Fragment> mFragments = new ArrayList<>();
    private ViewPager viewPager;

    /**
     * Shared statically and holding the activity only weakly. It is set to null on destroy or when
     * the closing dialog is cancelled, and every callback checks for null, so late results are
     * dropped.
     */
    private static ShareHandler handler;

    private String ssid;
    private String bssid;
    private String password;
    /**
     * The hotspot configuration found before this screen changed anything. It is written back on
     * destroy or after a successful close, and the close clears it so it is not applied twice.
     */
    private WifiConfiguration apConfig;

    private String baseUrl;
    private HttpServer fileServer;
    /**
     * True when a hotspot was already running on entry; exit then leaves it on and only finishes.
     */
    private boolean hotspotActive = false;

    public static void start(Context context) {
        Intent intent = new Intent(context, ActivityQuickShareApk.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_share_apk);
        handler = new ShareHandler(this);

        initViews();

        if (hasPermission()) {
            startSelfAp();
        } else {
            requestPermission();
        }
    }

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);

        infoFragment = InfoFragment.newInstance();
        shareFragment = ShareFragment.newInstance();
        mFragments.add(infoFragment);
        mFragments.add(shareFragment);

        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                // Fixed at two pages: 0 is the info page and 1 the share page, which onBackPressed
                // and showShareFragment rely on.
                return 2;
            }
        };
        viewPager = (ViewPager) findViewById(R.id.vp_info);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onDestroy() {
        // Restores the earlier hotspot settings unless closeSelfAp already did and cleared
        // apConfig.
        if (apConfig != null) {
            getSoldeTraManager().setHotspotConfig(apConfig);
        }

        if (fileServer != null) {
            fileServer.stopServer();
            fileServer = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                exit();
                break;
            default:
                break;
        }
    }

    private void updateShareInfo() {
        // For example, ssid "Abc" with no password gives "ssid=Abc&psw=null", since Java
        // concatenation turns a null string into "null". That text is encrypted to hex and sent as
        // query parameter a.
        String keyValue = "ssid=" + ssid + "&psw=" + password;
        String cypherValue = AesCipher.encryptHex(keyValue, "filefile");
        String shareUrl = ServerSettings.rewrite(baseUrl + "/index.html?a=" + cypherValue);
        // Called once with the initial base URL and again after message 1 supplies the server's
        // real port.
        if (infoFragment != null) {
            infoFragment.setWifiInfo(ssid, password);
        }
        if (shareFragment != null) {
            shareFragment.setInfo(shareUrl);
        }
    }

    private void startSelfAp() {
        if (!hasPermission()) {
            requestPermission();
        } else {
            // Captured before openHotspot changes anything, so it can be restored later.
            apConfig = getSoldeTraManager().getHotspotConfig();
            if (getSoldeTraManager().isWifiApEnabled()) {
                hotspotActive = true;
                // An existing hotspot keeps its own SSID, BSSID and key, with surrounding quotes
                // stripped.
                ssid = WifiHelper.stripQuotes(apConfig.SSID);
                bssid = WifiHelper.stripQuotes(apConfig.BSSID);
                password = apConfig.preSharedKey;
            } else {
                hotspotActive = false;
                ssid = getString(R.string.label_quick_share_apk_self_ap_ssid);
                // bssid is not set on this path and keeps its earlier value, which is null on
                // first run.
                password = null;
            }
            // Initial base URL; message 1 replaces the port with the file server's once it is
            // running.
            baseUrl = "http://192.168.43.1:8080";

            updateShareInfo();

            // Not cancelable; only handler message 1 or 2 dismisses it.
            showProgressDialog(R.string.SEND_FILE_SETUPING_SELF_AP, false);
            getSoldeTraManager().openHotspot(ssid, bssid, password, new MyGeneralBooleanCallBack() {
                @Override
                public void callBack(boolean result) {
                    if (handler != null) {
                        if (result) {
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    }
                }
            });
        }
    }

    private void closeSelfAp() {
        if (!hasPermission()) {
            // Without the permission the hotspot is left as it is, and the screen finishes with a
            // long toast.
            ToastUtils.getInstance().showToastResWithDuration(
                    R.string.toast_permission_error_no_permission_to_close_self_ap, Toast.LENGTH_LONG);
            finish();
        } else {
            // Cancelling drops the handler so the pending stop result is ignored, then finishes at
            // once.
            showProgressDialog(R.string.toast_common_recover, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                        handler = null;
                    }
                    finish();
                }
            });
            WifiHelper.getInstance(getApplicationContext()).stopHotspotAndCallBack(true, new MyGeneralBooleanCallBack() {
                @Override
                public void callBack(boolean result) {
                    if (handler != null) {
                        if (result) {
                            // On success the saved configuration is restored here and apConfig is
                            // cleared. Message 3 then just finishes, while message 4 shows the
                            // scan-denied dialog and finishes.
                            if (apConfig != null) {
                                getSoldeTraManager().setHotspotConfig(apConfig);
                                apConfig = null;
                            }
                            handler.sendEmptyMessage(3);
                        } else {
                            handler.sendEmptyMessage(4);
                        }
                    }
                }
            });
        }
    }

    private void startFileServer() {
        // Any earlier server is stopped first so that only one runs.
        if (fileServer != null) {
            fileServer.stopServer();
            fileServer = null;
        }
        if (prepareApk()) {
            // HttpServer.getActivePort chooses the port; message 1 reads it back through getPort
            // to build the URL.
            int port = HttpServer.getActivePort();
            fileServer = HttpServer.createServer(port);
            fileServer.setPermission(1);
            fileServer.setGuestAllowed(true);
        } else {
            // If the APK copy fails, the screen leaves through exit, and fileServer stays null so
            // message 1 stops before building a URL.
            exit();
        }
    }

    private boolean prepareApk() {
        boolean ok = false;
        // Copies the installed APK into MainActivity.dataDir under a fixed name. Returns false if
        // the path is null, the file is missing or the copy fails.
        String srcFile = FileUtils.getApkPath(this);
        if (srcFile != null && FileUtils.fileExists(srcFile)) {
            ok = FileUtils.copyFileToDir(srcFile, MainActivity.dataDir, "soldetra.apk");
        }

        return ok;
    }

    private void stopFileServer() {
        if (fileServer != null) {
            fileServer.stopServer();
            fileServer = null;
        }
    }

    private static class ShareHandler extends Handler {

        private WeakReference<ActivityQuickShareApk> activityRef;

        public ShareHandler(ActivityQuickShareApk activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityQuickShareApk activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        activity.dismissProgressDialog();
                        activity.startFileServer();
                        // startFileServer may have exited because the APK copy failed, leaving no
                        // server.
                        if (activity.fileServer == null) break;
                        activity.baseUrl = "http://192.168.43.1:" + activity.fileServer.getPort();
                        activity.updateShareInfo();
                        break;
                    case 2:
                        activity.dismissProgressDialog();
                        ToastUtils.getInstance().showToastRes(R.string.toast_common_self_ap_open_failed);
                        activity.finish();
                        break;
                    case 3:
                        activity.dismissProgressDialog();
                        activity.finish();
                        break;
                    case 4:
                        activity.dismissProgressDialog();
                        DialogUtils.showWifiScanDenied(activity);
                        activity.finish();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

    public void exit() {
        stopFileServer();
        // Turns the hotspot off only when this screen opened it.
        if (!hotspotActive) {
            closeSelfAp();
        } else {
            finish();
        }
    }

    public void showShareFragment() {
        // Moves from the info page to the share page; on page 1 it does nothing.
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1);
        }
    }

    private boolean hasPermission() {
        boolean ok = true;
        // Before API 23 the permission counts as granted.
        if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.M) {
            ok = PermissionUtils.canWriteSettings(this);
        }
        return ok;
    }

    private void requestPermission() {
        // Request code 10 routes the return to onActivityResult, which retries startSelfAp or
        // finishes.
        DialogUtils.showWriteSettingsDialog(this, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10:
                if (hasPermission()) {
                    startSelfAp();
                } else {
                    ToastUtils.getInstance().showToastResWithDuration(
                            R.string.toast_permission_error_no_permission_to_quick_share, Toast.LENGTH_LONG);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns from the share page to the info page; only from the info page does it
        // leave through exit.
        if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(0);
        } else {
            exit();
        }
    }
}
