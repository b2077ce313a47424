/*
 * Maps small numeric message codes to string resources, reads colors across SDK levels, and opens
 * raw resources or image files. Instance methods use the application context fetched from
 * MyApplication in the constructor; the static ones take their own context.
 */
package com.soldetra.soldetra.ui.common;

import android.content.Context;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceUtils {
    private Context mContext;

    public ResourceUtils() {
        mContext = MyApplication.getAppContext();
    }

    @StringRes
    public static int getMessageRes(int type) {
        // Unknown codes return 0, which is never a valid resource id, so callers must check before
        // passing it on.
        int message = 0;
        switch (type) {
            case 1:
                message = R.string.label_guest_user_nickname;
                break;
            case 10:
                message = R.string.toast_web_login_error_not_support;
                break;
            case 20:
                message = R.string.toast_smart_wifi_auto_switch_wifi;
                break;
            case 30:
                message = R.string.toast_download_public_succeed;
                break;
            case 31:
                message = R.string.toast_download_public_failed;
                break;
            default:
                break;
        }

        return message;
    }

    @ColorInt
    public static int getColor(@NonNull Context context, @ColorRes int id) {
        // Context.getColor exists from API 23; older releases fall back to the Resources call.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(id);
        }

        return context.getResources().getColor(id);
    }

    public InputStream openRawAsset(String asset) {
        // Any name other than the two listed falls back to the u9apk raw resource; a null name
        // throws NullPointerException in the string switch.
        int resId = R.raw.u9apk;
        switch (asset) {
            case "u9apk.html":
                resId = R.raw.u9apk;
                break;
            case "favicon.ico":
                resId = R.raw.favicon;
                break;
        }

        return mContext.getResources().openRawResource(resId);
    }

    /**
     * Opens the image at path under root, or null when it is missing or lies outside root.
     */
    public InputStream getResourceImage(String root, String path) {
        try {
            // Both paths are canonicalized so dot-dot segments and links resolve before the prefix
            // check; appending the separator stops a sibling like root2 passing for root, and root
            // itself never matches.
            File base = new File(root).getCanonicalFile();
            File file = new File(base, path).getCanonicalFile();
            if (!file.getPath().startsWith(base.getPath() + File.separator) || !file.isFile()) {
                return null;
            }
            // The caller owns the returned stream and must close it.
            return new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
