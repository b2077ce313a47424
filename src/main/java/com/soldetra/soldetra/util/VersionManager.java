/*
 * Singleton that holds the app's version data, read once from PackageManager, and starts update
 * checks through UpdateChecker. checkUpdate tells a MainActivity caller about a new version on the
 * UI thread. checkVersionChangeLog shows the change log in a dialog or shows a toast, then cancels
 * a PageConfig caller's pending dialog. checkUpdateIfDue limits automatic checks to one start per
 * six hours. It only starts one when auto-check is enabled in ConfigStore, Wi-Fi is connected and
 * MotionDetector reports state 0.
 */
package com.soldetra.soldetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.soldetra.release.R;
import com.soldetra.soldetra.account.ConfigStore;
import com.soldetra.soldetra.monitor.MotionDetector;
import com.soldetra.soldetra.net.UpdateChecker;
import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;
import com.soldetra.soldetra.ui.DialogHelper;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.common.Constants;
import com.soldetra.soldetra.ui.common.DialogUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.me.PageConfig;
import com.soldetra.soldetra.wifi.WifiHelper;

public class VersionManager {

    private static VersionManager instance = null;
    /**
     * 6*3600*1000 = 21,600,000 ms, six hours; the int product fits before it is widened to long.
     */
    private final long CHECK_INTERVAL = 6 * 3600 * 1000;
    public String versionName;
    public int versionCode;
    private String versionTag;
    public int u9VersionCode = Constants.requestCode;
    /**
     * Starting at 0 lets the first checkUpdateIfDue pass the interval test. It lives only in
     * memory, so every new process can check again right away.
     */
    private long lastCheckTime = 0;

    private VersionManager() {
    }

    public static synchronized VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
        }
        return instance;
    }

    /**
     * Runs only once, because it is skipped when versionName is already set. On failure
     * versionName stays null, so a later call retries. The tag reads "SOLDETRA-" + device id + "-" +
     * versionName.
     */
    public static void init(Context context) {
        if (context != null && getInstance().versionName == null) {
            try {
                PackageManager pm = context.getPackageManager();
                String packageName = context.getPackageName();
                PackageInfo packInfo = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
                getInstance().versionCode = packInfo.versionCode;
                getInstance().versionName = packInfo.versionName;
                String deviceId = AppUtils.getDeviceId(context);
                getInstance().versionTag = "SOLDETRA" + '-' + deviceId + '-' + packInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a MainActivity caller reacts to a found update, and onNewVersion is posted with
     * runOnUiThread. Any other activity, or no update, leads to nothing.
     */
    public void checkUpdate(final Activity activity) {
        UpdateChecker.getInstance().checkUpdate(activity, new MyGeneralBooleanCallBack() {
            @Override
            public void callBack(boolean hasUpdate) {
                if (hasUpdate && activity != null && activity instanceof MainActivity){
                    final MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.onNewVersion();
                        }
                    });
                }
            }
        });
    }

    /**
     * Unlike checkUpdate, activity is used here without a null check, so callers must pass a live
     * activity. The change-log text reads versionName, readme and releaseDate from UpdateChecker
     * after the callback reports an update.
     */
    public void checkVersionChangeLog(final Activity activity) {
        UpdateChecker.getInstance().checkUpdate(activity, new MyGeneralBooleanCallBack() {
            @Override
            public void callBack(boolean hasUpdate) {
                if (hasUpdate) {
                    UpdateChecker checker = UpdateChecker.getInstance();
                    final String changeLogStr = activity.getString(R.string.msg_version_change_log, checker.versionName, checker.readme, checker.releaseDate);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.showConfirmDialog(activity, activity.getString(R.string.title_version_has_new), changeLogStr);
                        }
                    });
                    // Set in the callback thread right after posting the dialog, so it may be true
                    // before the dialog appears.
                    MainActivity.newVersionAlerted = true;
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.getInstance().showToastRes(R.string.msg_version_already_least);
                        }
                    });
                }
                // Runs whatever the result, so a PageConfig caller's dialog tied to
                // updateRequestId is cancelled on both paths.
                if (activity instanceof PageConfig) {
                    PageConfig pageConfig = (PageConfig) activity;
                    DialogHelper.cancelDialog(pageConfig.updateRequestId);
                }
            }
        });
    }

    /**
     * Guards run in order: config, then interval, then Wi-Fi and motion. A call rejected by any
     * guard leaves lastCheckTime unchanged, so the next call may try again. Example: a check
     * starts at 0; a call at 5 hours returns early, and one at 6 hours starts a new check.
     */
    public void checkUpdateIfDue(Activity activity) {
        if (!ConfigStore.getInstance(activity).loadConfig().isAutoCheckVersion()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastCheckTime < CHECK_INTERVAL) {
            return ;
        }
        if (!WifiHelper.getInstance(activity).isWifiConnected() || MotionDetector.getState() != 0) {
            return ;
        }
        checkUpdate(activity);
        // Updated once the check has started, whatever its result, so the six-hour wait counts
        // from the attempt and not from a successful reply.
        lastCheckTime = now;
    }

    /**
     * Returns null until init has succeeded.
     */
    public String getVersionTag() {
        return versionTag;
    }

}
