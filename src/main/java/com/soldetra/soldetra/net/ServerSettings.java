package com.soldetra.soldetra.net;

import android.content.Context;

import com.soldetra.soldetra.ui.MyApplication;

import java.util.Map;

/**
 * Where the servers the code names are reached. Each entry of the "U9_SERVERS" settings maps an address
 * prefix that the code uses (a backend host, the portal test URL, the campus gateway, a speed-test host,
 * the hotspot gateway address) to the prefix used instead, e.g. a server on this machine. With no entry,
 * the code's own addresses are used.
 */
public class ServerSettings {

    public static String rewrite(String url) {
        Context context = MyApplication.getAppContext();
        if (url == null || context == null) {
            return url;
        }
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("U9_SERVERS", Context.MODE_PRIVATE).getAll().entrySet()) {
            if (url.startsWith(entry.getKey())) {
                return entry.getValue() + url.substring(entry.getKey().length());
            }
        }
        return url;
    }
}
