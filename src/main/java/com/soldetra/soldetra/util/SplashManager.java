package com.soldetra.soldetra.util;

import android.content.SharedPreferences;

import com.soldetra.soldetra.net.HttpManager;
import com.soldetra.soldetra.net.ResponseCallback;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.AppPrefs;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.Response;

/**
 * The special splash Start shows instead of its default image, kept in AppPrefs' "SpecialSplash".
 */
public class SplashManager {
    private static final String splashUrl = "https://server.vendor.example:8443/app/splash";

    public static boolean isSplashActive() {
        AppPrefs prefs = AppPrefs.getInstance();
        long now = System.currentTimeMillis();
        return prefs.getSplashId() != -1 && prefs.getSplashStartTime() <= now && now <= prefs.getSplashEndTime();
    }

    /**
     * The local file of the downloaded splash image, "" when there is none.
     */
    public static String getSplashFilePath() {
        return AppPrefs.getInstance().getSplashFilePath();
    }

    public static String getSplashBgColor() {
        return AppPrefs.getInstance().getSplashBgColor();
    }

    /**
     * Asks the server for the current splash, a JSON object with id, url, bgColor, startTime and endTime
     * (ms), downloads a new image into the data folder and saves it.
     */
    public static void fetchSplashInfo() {
        HttpManager.getInstance().get(splashUrl, new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (response == null) {
                    return;
                }
                try {
                    final JSONObject obj = new JSONObject(response.body().string());
                    final int id = obj.getInt("id");
                    if (id == AppPrefs.getInstance().getSplashId()) {
                        return;
                    }
                    HttpManager.getInstance().get(obj.getString("url"), new ResponseCallback() {
                        @Override
                        public void onResponse(Response image) {
                            if (image == null) {
                                return;
                            }
                            FileUtils.ensureDirectory(MyBaseFragmentActivity.dataDir);
                            String path = MyBaseFragmentActivity.dataDir + "splash_" + id;
                            InputStream in = image.body().byteStream();
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(path);
                                IoUtil.copyStream(in, out);
                                SharedPreferences.Editor editor = AppPrefs.getInstance().getSplashEditor();
                                AppPrefs.saveSplash(editor, id, path, obj.optString("bgColor"),
                                        obj.getLong("startTime"), obj.getLong("endTime"));
                                editor.apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                IoUtil.closeQuietly(in);
                                IoUtil.closeQuietly(out);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
