/*
 * Keeps app settings in two private SharedPreferences files, each opened lazily through the
 * application context on first use: "UserConfig" holds user flags and the self AP settings, and
 * "SpecialSplash" holds splash data. The feature intro flags read false until set, and their
 * setters write only when the stored value differs. The user setters share one cached editor and
 * call apply() after each put. Splash values go through a separate editor that saveSplash fills
 * but does not apply or commit, so the caller has to do that.
 */
package com.soldetra.soldetra.ui.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldetra.soldetra.ui.MyApplication;

public class AppPrefs {
    private static volatile AppPrefs instance = null;

    /**
     * Synchronized, so concurrent first calls still create one instance; the preference files are
     * opened later, not here.
     */
    public static synchronized AppPrefs getInstance() {
        if (instance == null) {
            instance = new AppPrefs();
        }
        return instance;
    }

    private SharedPreferences userPrefs;
    private SharedPreferences.Editor editor;

    public SharedPreferences getUserPrefs() {
        if (userPrefs == null) {
            // Requires the application context to be available by the time the first user
            // preference is read or written.
            userPrefs = MyApplication.getAppContext().getSharedPreferences("UserConfig", Context.MODE_PRIVATE);
        }
        return userPrefs;
    }

    public SharedPreferences.Editor getEditor() {
        if (editor == null) {
            // Created once and reused by every user setter, so puts from different setters go
            // through the same editor object.
            editor = getUserPrefs().edit();
        }
        return editor;
    }

    public boolean isRecommendWifiIntroRead() {
        return getUserPrefs().getBoolean("ReadFuncIntroRecommendWifi", false);
    }

    public void setRecommendWifiIntroRead(boolean read) {
        if (isRecommendWifiIntroRead() != read) {
            // getEditor() runs first so the editor field is set before apply() reads it directly;
            // calling editor.apply() alone on a fresh instance would hit a null field.
            getEditor().putBoolean("ReadFuncIntroRecommendWifi", read);
            editor.apply();
        }
    }

    public boolean isNetworkManageIntroRead() {
        return getUserPrefs().getBoolean("ReadFuncIntroNetworkManage", false);
    }

    public void setNetworkManageIntroRead(boolean read) {
        if (isNetworkManageIntroRead() != read) {
            getEditor().putBoolean("ReadFuncIntroNetworkManage", read);
            editor.apply();
        }
    }

    public boolean isFavoriteWifiIntroRead() {
        return getUserPrefs().getBoolean("ReadFuncIntroFavoriteWifi", false);
    }

    public void setFavoriteWifiIntroRead(boolean read) {
        if (isFavoriteWifiIntroRead() != read) {
            getEditor().putBoolean("ReadFuncIntroFavoriteWifi", read);
            editor.apply();
        }
    }

    public boolean isWebLoginIntroRead() {
        return getUserPrefs().getBoolean("ReadFuncIntroWebLogin", false);
    }

    public void setWebLoginIntroRead(boolean read) {
        if (isWebLoginIntroRead() != read) {
            getEditor().putBoolean("ReadFuncIntroWebLogin", read);
            editor.apply();
        }
    }

    public boolean isGuestWifiIntroRead() {
        return getUserPrefs().getBoolean("ReadFuncIntroGuestWifi", false);
    }

    public void setGuestWifiIntroRead(boolean read) {
        if (isGuestWifiIntroRead() != read) {
            getEditor().putBoolean("ReadFuncIntroGuestWifi", read);
            editor.apply();
        }
    }

    public boolean isWifiMapIntroRead() {
        return getUserPrefs().getBoolean("ReadFuncIntroWifiMap", false);
    }

    /**
     * Unlike the intro flags, the self AP setters write every time, even when the value is
     * unchanged.
     */
    public void setOpenSelfApSsid(String ssid) {
        getEditor().putString("OpenSelfApSsid", ssid);
        editor.apply();
    }

    public String getOpenSelfApSsid() {
        return getUserPrefs().getString("OpenSelfApSsid", "");
    }

    public void setOpenSelfApPwd(String apPwd) {
        getEditor().putString("OpenSelfApPwd", apPwd);
        editor.apply();
    }

    public String getOpenSelfApPwd() {
        return getUserPrefs().getString("OpenSelfApPwd", "");
    }

    public void setOpenSelfApUsePwd(boolean apUsePwd) {
        getEditor().putBoolean("OpenSelfApUsePwd", apUsePwd);
        editor.apply();
    }

    public boolean isOpenSelfApUsePwd() {
        // Defaults to true, while the stored SSID and password default to an empty string.
        return getUserPrefs().getBoolean("OpenSelfApUsePwd", true);
    }

    private SharedPreferences splashPrefs;

    public SharedPreferences getSplashPrefs() {
        if (splashPrefs == null) {
            splashPrefs = MyApplication.getAppContext().getSharedPreferences("SpecialSplash", Context.MODE_PRIVATE);
        }
        return splashPrefs;
    }

    public int getSplashId() {
        // -1 for the id and times, and an empty string for the path and colour, are what the
        // getters return when nothing has been saved.
        return getSplashPrefs().getInt("SplashId", -1);
    }

    public String getSplashFilePath() {
        return getSplashPrefs().getString("SplashFilePath", "");
    }

    public String getSplashBgColor() {
        return getSplashPrefs().getString("SplashBgColor", "");
    }

    public long getSplashStartTime() {
        return getSplashPrefs().getLong("SplashStartTime", -1L);
    }

    public long getSplashEndTime() {
        return getSplashPrefs().getLong("SplashEndTime", -1L);
    }

    public SharedPreferences.Editor getSplashEditor() {
        // Returns a new editor on every call, separate from the user editor; its changes reach the
        // file only after apply() or commit().
        return getSplashPrefs().edit();
    }

    public static void saveSplash(SharedPreferences.Editor editor, int splashId, String path,
                                  String bgColor, long startTime, long endTime) {
        // A null editor makes this a no-op; nothing is persisted here either way.
        if (editor != null) {
            editor.putInt("SplashId", splashId);
            editor.putString("SplashFilePath", path);
            editor.putString("SplashBgColor", bgColor);
            editor.putLong("SplashStartTime", startTime);
            editor.putLong("SplashEndTime", endTime);
        }
    }
}
