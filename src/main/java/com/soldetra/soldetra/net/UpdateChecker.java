/*
 * Checks a release channel for a newer app build, and for permitted users a test channel as well.
 * It then downloads the APK through the system DownloadManager and launches its installer when the
 * download is done. checkUpdate first asks the server for the user's permission bits and then
 * always continues to checkReleaseUpdate. If the release offers nothing newer and permission bit 2
 * is set, checkTestUpdate runs and its answer is reported instead. parseVersionInfo fills the
 * shared version fields and apkFileName that startDownload later uses, so a check must finish
 * before a download starts.
 */
package com.soldetra.soldetra.net;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.common.DialogUtils;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.util.FileUtils;
import com.soldetra.soldetra.util.VersionManager;

import java.io.BufferedReader;
import java.io.File;

import okhttp3.Response;

import org.json.JSONObject;

public class UpdateChecker {

    private final String TAG = getClass().getName();

    /**
     * Public and created lazily in getInstance, so the parsed fields persist across checks.
     */
    public static UpdateChecker instance = null;

    private final String releaseCheckUrl = "http://www.vendor.example/download/check/wifi_release";
    private final String testCheckUrl = "http://www.vendor.example/download/check/wifi_release_test";
    private final String downloadBaseUrl = "http://www.vendor.example/download/";
    /**
     * Set by parseVersionInfo; empty until a check has read an "apk" line.
     */
    private String apkFileName = "";
    private String permissionUrl = "https://server.vendor.example:8443/app/update/permission";
    private final String permissionKey = "permission";
    private final String uidKey = "uid";
    private final int flagBase1 = 1;
    private final int flagBase2 = 1 << 1;
    private final int flagBase4 = 1 << 2;
    private final int flagBase8 = 1 << 3;
    private final int flagBase2Copy = 1 << 1;

    private Activity activity;
    private DownloadManager downloadManager;
    private long downloadId;

    /**
     * Holds the whole result value from the permission reply, of which only the bit in flagBase2
     * is tested.
     */
    private int permission = 0;
    private boolean hasUpdatePermission = false;

    private int versionCode = 0;
    public int latestVersionCode = 0;
    public String versionName = "";
    public String readme = null;
    public String releaseDate = null;

    private UpdateChecker() {
    }

    public static synchronized UpdateChecker getInstance() {
        if (instance == null) {
            instance = new UpdateChecker();
        }
        return instance;
    }

    /**
     * Stops silently, without calling back, when the context or the bt code is missing. The
     * callback is also skipped when a later response is null.
     */
    public void checkUpdate(final Context context, final MyGeneralBooleanCallBack callback) {
        if (context == null) {
            return;
        }
        String url = permissionUrl + "?bt=";
        String bt = AppUtils.getBtCode(context);
        if (TextUtils.isEmpty(bt)) {
            return;
        }
        url += bt;
        HttpManager httpManager = HttpManager.getInstance();
        RequestParams params = new RequestParams();
        params.setUrl(url);
        params.putParam("cmd", "permission");
        int uid = UserManager.getInstance(context).getId();
        params.putParam("uid", uid);
        httpManager.send(params, new ResponseCallback() {
            @Override
            public void onResponse(Response respond) {
                if (respond != null) {
                    try {
                        String res = respond.body().string();
                        JSONObject obj = new JSONObject(res);
                        // A null response, a missing result or a parse failure leaves
                        // hasUpdatePermission at its previous value. For example, result 6 (binary
                        // 110) sets it, and result 5 (binary 101) clears it.
                        if (obj.has("result")) {
                            permission = obj.getInt("result");
                            if ((permission & flagBase2) != 0) {
                                hasUpdatePermission = true;
                            } else {
                                hasUpdatePermission = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Called in every case, so the release check never depends on the permission
                // request succeeding.
                checkReleaseUpdate(context, callback);
            }
        });
    }

    private void checkReleaseUpdate(final Context context, final MyGeneralBooleanCallBack callback) {
        if (context == null) {
            return;
        }
        final String bt = AppUtils.getBtCode(context);
        if (TextUtils.isEmpty(bt)) {
            return;
        }
        String url = releaseCheckUrl + "?bt=" + bt;
        HttpManager.getInstance().get(url, new ResponseCallback() {
            @Override
            public void onResponse(Response respond) {
                if (respond == null || callback == null) {
                    return;
                }
                boolean hasUpdate = parseVersionInfo(bt, respond);
                // Falls through to the test channel only when the release is not newer. A newer
                // release is reported directly, even for permitted users.
                if (!hasUpdate && hasUpdatePermission) {
                    checkTestUpdate(context, callback);
                } else {
                    callback.callBack(hasUpdate);
                }
            }
        });
    }

    /**
     * Reads "key=value" lines. hasUpdate becomes true if versionCode exceeds VersionManager's
     * versionCode or VERSION_CODE exceeds its u9VersionCode. Other keys are ignored. Results are
     * stored in instance fields, so a later test-channel parse overwrites the release values.
     */
    private boolean parseVersionInfo(String btCode, Response respond) {
        boolean hasUpdate = false;
        BufferedReader reader = new BufferedReader(respond.body().charStream());
        String line;
        try {
            line = reader.readLine();
        } catch (Exception e) {
            // An unreadable first line skips the loop and gives false.
            line = null;
        }

        while (line != null) {
            String[] strs = line.split("=");
            if ("versionCode".equals(strs[0])) {
                versionCode = Integer.parseInt(strs[1]);
                if (versionCode > VersionManager.getInstance().versionCode) {
                    hasUpdate = true;
                }
            } else if ("VERSION_CODE".equals(strs[0])) {
                latestVersionCode = Integer.parseInt(strs[1]);
                if (latestVersionCode > VersionManager.getInstance().u9VersionCode) {
                    hasUpdate = true;
                }
            } else if ("versionName".equals(strs[0])) {
                versionName = strs[1];
            } else if ("apk".equals(strs[0])) {
                // Inserts the bt code before the extension, so "app.apk" with bt "x1" becomes
                // "app_x1.apk". The value must contain ".apk".
                apkFileName = strs[1].substring(0, strs[1].indexOf(".apk"))
                        + "_" + btCode + ".apk";
            } else if ("readme".equals(strs[0])) {
                readme = strs[1];
            } else if ("date".equals(strs[0])) {
                releaseDate = strs[1];
            }

            try {
                line = reader.readLine();
            } catch (Exception e) {
                e.printStackTrace();
                line = null;
            }
        }
        try {
            // Closing the reader releases the response body's character stream.
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasUpdate;
    }

    private void checkTestUpdate(final Context context, final MyGeneralBooleanCallBack callback) {
        if (context == null) {
            return;
        }
        final String bt = AppUtils.getBtCode(context);
        if (TextUtils.isEmpty(bt)) {
            return;
        }
        String url = testCheckUrl + "?bt=" + bt;
        HttpManager.getInstance().get(url, new ResponseCallback() {
            @Override
            public void onResponse(Response respond) {
                if (respond == null || callback == null) {
                    return;
                }
                // The test channel result is reported as it is, even when false.
                boolean hasUpdate = parseVersionInfo(bt, respond);
                callback.callBack(hasUpdate);
            }
        });
    }

    /**
     * Must follow a check that set apkFileName. The APK is saved in the app data directory as
     * soldetra.apk, which is where the receiver later looks for it.
     */
    public void startDownload(final Activity activity) {
        this.activity = activity;
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadReceiver = new DownloadCompleteReceiver();
        Uri uri = Uri.parse(ServerSettings.rewrite(downloadBaseUrl + apkFileName));
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setDestinationUri(Uri.fromFile(new File(MainActivity.dataDir + "soldetra.apk")));
        // The id is kept so the receiver reacts only to this download's completion.
        downloadId = downloadManager.enqueue(request);

        // Registration and the progress dialog run on the UI thread, and their failures are only
        // printed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.registerReceiver(downloadReceiver,
                            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    showDownloadProgress(downloadId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Kept in a field so the receiver can unregister itself after the matching download completes.
     */
    private DownloadCompleteReceiver downloadReceiver;

    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Broadcasts for other downloads are ignored by comparing against the id saved in
                // startDownload.
                long getDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (getDownloadId == downloadId) {
                    try {
                        Intent i = FileUtils.createInstallIntent(MainActivity.dataDir + "soldetra.apk");
                        // A null intent skips installation but still reaches the cleanup below.
                        if (i != null) {
                            UpdateChecker.this.activity.startActivity(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A separate try block makes sure the receiver is unregistered and the dialog
                    // is closed even if building or starting the install intent failed.
                    try {
                        if (downloadReceiver != null) {
                            UpdateChecker.this.activity.unregisterReceiver(downloadReceiver);
                        }
                        DialogUtils.dismissProgressDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void showDownloadProgress(long downloadId) {
        DialogUtils.showProgressDialog(activity, downloadId);
    }
}
