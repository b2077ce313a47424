package com.soldetra.soldetra.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;

import org.json.JSONArray;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private static final String LETTERS_AND_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new SecureRandom();

    public static long getTime() {
        return System.currentTimeMillis();
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void runInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Makes a file name of the same length: characters other than letters, digits, '.', '_' and '-' become '_'.
     */
    public static String encodeName(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static boolean isHttpUrl(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }

    /**
     * The build code sent to the update server and put into the apk name: the distribution channel.
     */
    public static String getBtCode(Context context) {
        return getChannel(context);
    }

    /**
     * The distribution channel from the manifest meta-data "CHANNEL", "soldetra" when it is not set.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("CHANNEL") != null) {
                return info.metaData.getString("CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
        return "soldetra";
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The number of the local calendar day of the time.
     */
    public static long getDayIndex(long time) {
        return (time + TimeZone.getDefault().getOffset(time)) / DAY_MS;
    }

    /**
     * Milliseconds from the local midnight of that day until the time.
     */
    public static long getTimeOfToday(long time) {
        return (time + TimeZone.getDefault().getOffset(time)) % DAY_MS;
    }

    public static String getStackTraceString() {
        return Log.getStackTraceString(new Throwable());
    }

    /**
     * Whether this app's process is in the foreground. Any thread, any context.
     */
    public static boolean isForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static boolean isPhoneNumber(String text) {
        return text.matches("^1\\d{10}$");
    }

    public static boolean isEmail(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static String randomDigits(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(LETTERS_AND_DIGITS.charAt(random.nextInt(LETTERS_AND_DIGITS.length())));
        }
        return sb.toString();
    }

    public static void removeJsonArrayItem(JSONArray array, int index) {
        array.remove(index);
    }
}
