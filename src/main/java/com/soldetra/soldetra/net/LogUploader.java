/*
 * Collects error logs and usage statistics into files under the app data directory and uploads
 * them to a server. error and logException append entries to a growing "local_log" file under a
 * shared lock. uploadLogs later renames that file to "local_log.txt", appends an identity and
 * statistics block, writes the statistics header to "local_anc.txt", and posts each file with
 * identity fields. A file is deleted only when the server answers with result 0, so an unsent file
 * is resent on the next call.
 */
package com.soldetra.soldetra.net;

import android.content.Context;

import com.soldetra.soldetra.account.ConfigStore;
import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.crypto.ByteEncoder;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.MyApplication;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.util.FileUtils;
import com.soldetra.soldetra.util.VersionManager;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.WifiStatistic;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import okhttp3.Response;

import org.json.JSONObject;

public class LogUploader {

    private final String TAG = getClass().getName();

    private String logUploadUrl = "https://server.vendor.example:8443/app/log";
    private String anchorUploadUrl = "https://server.vendor.example:8443/app/anchor";
    /**
     * The file names are appended directly to this path, so it must end with a separator.
     */
    private static final String logDirectory = MainActivity.dataDir;

    /**
     * Every file step here synchronizes on this one static object, shared by instance and static
     * methods alike.
     */
    private static final Boolean writeLock = false;

    public void uploadLogs(Context ctx) {
        StringBuilder sb = new StringBuilder();

        final int uid = UserManager.getInstance(ctx).getId();
        final int guestId = UserManager.getInstance(ctx).getGuestId();
        final String nick = UserManager.getInstance(ctx).getNick();
        final String mac = WifiHelper.getInstance(ctx).getMacAddress();
        // Leading blank lines keep the appended block apart from the log entries before it.
        sb.append('\n').append('\n');
        sb.append("uid: ").append(uid).append('\n');
        sb.append("guestId: ").append(guestId).append('\n');
        sb.append("nick: ").append(nick).append('\n');
        sb.append("mac: ").append(mac).append('\n');

        long localTime = AppUtils.getTime();
        String time = AppUtils.formatTime(localTime);
        sb.append("local-time: ").append(time).append('\n');

        String header = buildLogHeader(ctx);
        sb.append(header);

        String content = sb.toString();

        File tmpFile = new File(logDirectory + "local_log");
        File logFile = new File(logDirectory + "local_log.txt");
        File ancFile = new File(logDirectory + "local_anc.txt");

        // A pending local_log.txt left by a failed upload is kept as it is, and new entries keep
        // collecting in local_log until that file has been sent and deleted.
        if (!logFile.exists()) {
            synchronized (writeLock) {
                // If local_log is missing, the rename fails silently, but appendToFile's "rw" mode
                // still creates local_log.txt holding just this block.
                tmpFile.renameTo(logFile);
                appendToFile(logFile, content);
            }
        }
        synchronized (writeLock) {
            // Written on every call, whether or not a log is pending.
            FileUtils.writeTextFile(ancFile.getPath(), header);
        }

        // Initialized before postLogFile reads version fields from VersionManager.getInstance().
        VersionManager.init(ctx);

        // upload diagnostic log
        if (logFile.exists()) {
            postLogFile(logUploadUrl, uid, guestId, nick, mac, logFile);
        }

        // upload anchors
        if (ancFile.exists()) {
            postLogFile(anchorUploadUrl, uid, guestId, nick, mac, ancFile);
        }
    }

    /**
     * Sends one file with identity and version fields through HttpManager.upload. The callback
     * deletes the file only on a JSON reply whose result is 0. Any other reply, an unreadable body
     * or a null response keeps the file for the next attempt.
     */
    private void postLogFile(String uploadUrl, int uid, int guestId, String nick,
                             String mac, final File logFile) {
        HttpManager httpManager = HttpManager.getInstance();
        HashMap<String, String> map = new HashMap<>();
        map.put("u9Uid", "" + uid);
        map.put("u9GuestId", "" + guestId);
        map.put("u9Mac", mac);
        map.put("u9VersionCode", "" + VersionManager.getInstance().u9VersionCode);
        map.put("versionCode", "" + VersionManager.getInstance().versionCode);
        try {
            // If nick is null or encoding fails, the exception is printed and both u9Nick and
            // versionName are left out of the request.
            map.put("u9Nick", ByteEncoder.encode(nick.getBytes("utf-8")));
            map.put("versionName",
                    ByteEncoder.encode(VersionManager.getInstance().getVersionTag().getBytes("utf-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("u9LocalTime", AppUtils.formatTime(AppUtils.getTime()));
        map.put("u9Product", "wifi");
        httpManager.upload(uploadUrl, map, logFile, new ResponseCallback() {
            @Override
            public void onResponse(Response respond) {
                if (respond == null || respond.body() == null) {
                    return;
                }
                try {
                    String str = respond.body().string();
                    JSONObject obj = new JSONObject(str);
                    if (obj.has("result") && obj.getInt("result") == 0) {
                        // remove the log file
                        deleteFile(logFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens in "rw" mode, which creates the file if needed, and seeks to its end so the content
     * goes after the existing data.
     */
    private void appendToFile(File file, String content) {
        RandomAccessFile r = null;
        try {
            r = new RandomAccessFile(file, "rw");
            r.seek(r.length());
            r.write(content.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the statistics block shared by both uploads. It holds the anchor statistics, the wifi
     * and data time and byte counts from indices 2 to 5 of getUsageSummary, and four user settings
     * from indices 0 to 3 of the settings array, followed by identity and version lines.
     */
    private String buildLogHeader(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append('\n');
        sb.append(AnchorStatistic.getInstance().toString());
        long[] timeAndTraffic = WifiStatistic.getInstance().getUsageSummary(null);
        // The usage and settings lines are skipped when their source returns null, but the newline
        // after each is always written.
        if (timeAndTraffic != null) {
            sb.append("[TYPE_WIFI_AND_DATA_USE_TIME]:")
                    .append("\t\t")
                    .append("wifitime=")
                    .append(timeAndTraffic[2])
                    .append(",")
                    .append("\t\t")
                    .append("wifibytes=")
                    .append(timeAndTraffic[3])
                    .append(",")
                    .append("\t\t")
                    .append("datatime=")
                    .append(timeAndTraffic[4])
                    .append(",")
                    .append("\t\t")
                    .append("databytes=")
                    .append(timeAndTraffic[5]);
        }
        sb.append('\n');
        ConfigStore.Settings settings = ConfigStore.getInstance(MyApplication.getAppContext()).loadConfig();
        if (settings != null) {
            boolean[] configs = settings.toArray();
            sb.append("[TYPE_USER_CONFIGS]:")
                    .append("\t\t")
                    .append("isAutoWebAuth=")
                    .append(configs[0])
                    .append(",")
                    .append("\t\t")
                    .append("isSmartConnect=")
                    .append(configs[1])
                    .append(",")
                    .append("\t\t")
                    .append("isSmartDisconnect=")
                    .append(configs[2])
                    .append(",")
                    .append("\t\t")
                    .append("autoCheckVersion=")
                    .append(configs[3]);
        }
        sb.append('\n');
        final int uid = UserManager.getInstance(ctx).getId();
        final int guestId = UserManager.getInstance(ctx).getGuestId();
        final String nick = UserManager.getInstance(ctx).getNick();
        final String mac = WifiHelper.getInstance(ctx).getMacAddress();
        sb.append("uid: ").append(uid).append('\n');
        sb.append("guestId: ").append(guestId).append('\n');
        sb.append("nick: ").append(nick).append('\n');
        sb.append("mac: ").append(mac).append('\n');
        sb.append("versionName: ").append(VersionManager.getInstance().getVersionTag()).append('\n');
        sb.append("versionCode: ").append(VersionManager.getInstance().u9VersionCode).append('\n');

        return sb.toString();
    }

    /**
     * Level 1 is dropped by writeLog, so info writes nothing.
     */
    public static void info(Context context, String module, String func, String detail) {
        writeLog(context, 1, module, func, detail);
    }

    public static void error(Context context, String module, String func, String detail) {
        writeLog(context, 2, module, func, detail);
    }

    /**
     * Records the message followed by one stack frame per line at level 2, so the entry reaches
     * the file unless the write itself fails.
     */
    public static void logException(Context context, String module, String func, Exception e) {
        StringBuilder sb = new StringBuilder();
        sb.append(e.getMessage());
        sb.append("\n");
        StackTraceElement[] trace = e.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            sb.append(trace[i].toString());
            sb.append("\n");
        }
        String detail = sb.toString();
        writeLog(context, 2, module, func, detail);
    }

    /**
     * Level 0, which writeLog drops.
     */
    public static void debug(Context context, String module, String func, String detail) {
        writeLog(context, 0, module, func, detail);
    }

    // only level 2 entries are written
    private static void writeLog(Context context, int level, String module, String func, String detail) {
        if (2 == level) {
            int uid = 0;
            String ssid = "";
            try {
                // Without a context, the SSID becomes a placeholder, and a null SSID becomes
                // another placeholder, so the entry header always has a value.
                if (context != null) {
                    ssid = WifiHelper.getInstance(context).getCurrentSsid();
                } else {
                    ssid = "<i_dont_know>";
                }

                if (ssid == null) {
                    ssid = "<null>";
                }
                uid = UserManager.getInstance(context).getId();
                LogUploader.writeLogEntry(uid, ssid, level, module, func, detail);
            } catch (Exception e) {
                // Lookup and write failures are only printed; callers of the logging methods never
                // see these exceptions.
                e.printStackTrace();
            }
        }
    }

    /**
     * Each entry is a header line with level, time, uid, version, module and func, then the SSID
     * in brackets followed by the detail, then a blank line.
     */
    private static void writeLogEntry(int uid, String ssid, int level, String module,
                                      String func, String detail) {
        DataOutputStream dos = null;
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeStr = sdf.format(calendar.getTime());

            StringBuilder appender = new StringBuilder();
            appender.append("[").append(level).append("]:").append("\t")
                    .append(timeStr).append("\t").append("uid: ").append(uid)
                    .append("\t").append("versionName: ")
                    .append(VersionManager.getInstance().getVersionTag()).append("\t")
                    .append("versionCode: ").append(VersionManager.getInstance().u9VersionCode)
                    .append("\t").append("module: ").append(module)
                    .append("\t").append("func: ").append(func).append('\n')
                    .append("[").append(ssid).append("]:").append(detail)
                    .append('\n').append('\n');

            synchronized (writeLock) {
                File file = new File(logDirectory + "local_log");
                // length() is 0 for a missing file, so the first entry creates it.
                long fsLen = file.length();
                // stop writing once the log reaches 3 MB
                if (fsLen >= 3 * 1024 * 1024) {
                    // Returning here drops the entry; writing resumes only after uploadLogs
                    // renames the file away.
                    return;
                }

                // Opened in append mode inside the lock, so entries never interleave with each
                // other or with the rename in uploadLogs.
                dos = new DataOutputStream(new FileOutputStream(file,
                        true));
                dos.write(appender.toString().getBytes());
                dos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void deleteFile(File file) {
        synchronized (writeLock) {
            if (file.exists()) {
                // Deleting under the lock keeps it from racing the append to local_log.txt in
                // uploadLogs.
                file.delete();
            }
        }
    }

}
