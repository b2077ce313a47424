package com.soldetra.soldetra.net;

import android.content.Context;

import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.util.VersionManager;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.io.File;
import java.util.HashMap;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Uploads the cached portal pages (the .html files in htmlDir) like LogUploader does the logs, and
 * deletes each file the server accepted. Runs only on Wi-Fi.
 */
public class CacheUploader {

    private final String TAG = getClass().getName();

    private String cacheUploadUrl = "https://server.vendor.example:8443/app/cache";

    public void uploadCachedFiles(Context ctx) {
        if (!WifiHelper.getInstance(ctx).isWifiConnected()) {
            return;
        }
        File[] files = new File(MyBaseFragmentActivity.htmlDir).listFiles();
        if (files == null) {
            return;
        }
        VersionManager.init(ctx);
        HashMap<String, String> map = new HashMap<>();
        map.put("u9Uid", "" + UserManager.getInstance(ctx).getId());
        map.put("u9GuestId", "" + UserManager.getInstance(ctx).getGuestId());
        map.put("u9Mac", "" + WifiHelper.getInstance(ctx).getMacAddress());
        map.put("u9VersionCode", "" + VersionManager.getInstance().u9VersionCode);
        map.put("versionCode", "" + VersionManager.getInstance().versionCode);
        map.put("u9LocalTime", AppUtils.formatTime(AppUtils.getTime()));
        map.put("u9Product", "wifi");
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".html")) {
                postCacheFile(map, file);
            }
        }
    }

    private void postCacheFile(HashMap<String, String> map, final File cacheFile) {
        HttpManager.getInstance().upload(cacheUploadUrl, map, cacheFile, new ResponseCallback() {
            @Override
            public void onResponse(Response respond) {
                if (respond == null || respond.body() == null) {
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(respond.body().string());
                    if (obj.has("result") && obj.getInt("result") == 0) {
                        cacheFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
