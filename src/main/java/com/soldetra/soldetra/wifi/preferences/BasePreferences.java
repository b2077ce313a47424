/*
 * Keeps per-account key/value flags in private SharedPreferences files. Subclasses set NAME, and
 * every write, remove and clear goes through getPrefsFileName, which appends the current user id
 * from UserManager. Writes use apply, so they take effect in memory at once and reach disk
 * asynchronously.
 */
package com.soldetra.soldetra.wifi.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldetra.soldetra.account.UserManager;

/**
 * Preference操作基类
 */
public abstract class BasePreferences {
    /**
     * Subclass constructors must set this before any call, since every file name is built from it.
     */
    protected String NAME; // 文件名（不同的账户_XX）

    /**
     * Only Boolean and String values are written; any other type, or null, returns before apply
     * and stores nothing.
     */
    protected void putValue(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(this.getPrefsFileName(context), Context.MODE_PRIVATE).edit();

        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else {
            return;
        }

        editor.apply();
    }

    public void remove(Context context, String key) {

        SharedPreferences.Editor editor = context.getSharedPreferences(getPrefsFileName(context), Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.apply();
    }

    public void clear(Context context) {
        UserManager userManager = UserManager.getInstance(context);
        int currentUserId = userManager.getId();
        this.clearAll(context, currentUserId);
    }

    public void clearAll(Context context, int userId) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(this.getPrefsFileName(context), Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();

    }

    protected String getPrefsFileName(Context context) {
        final int id = UserManager.getInstance(context).getId();
        // A positive id gives a per-user file, e.g. id 7 with NAME U9_LAN_WIFI gives
        // U9_LAN_WIFI_7; an id of 0 or below falls back to the bare NAME.
        return (id > 0) ? (NAME + "_" + id) : NAME;
    }

}
