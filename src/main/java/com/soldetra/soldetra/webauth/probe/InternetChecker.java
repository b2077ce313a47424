package com.soldetra.soldetra.webauth.probe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.soldetra.soldetra.net.ServerSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;

/**
 * Results of doCheck: 0 online, 1 no answer, 2 answered by something else than the test page
 * (a portal), 100 no answer while a VPN is up.
 */
public class InternetChecker extends ProbeBase {
    private static InternetChecker instance;

    public static synchronized InternetChecker getInstance() {
        if (instance == null) {
            instance = new InternetChecker();
        }
        return instance;
    }

    public int doCheck(Context context, long current, int timeoutMs, String ssid) {
        HttpURLConnection conn = null;
        try {
            conn = open(context, testUrl, timeoutMs);
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                String title = Jsoup.parse(conn.getInputStream(), null, testUrl).title();
                if (title.contains("WiFi")) {
                    return 0;
                }
            }
            return 2;
        } catch (IOException e) {
            return isVpnActive(context) ? 100 : 1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public int checkUrl(Context context, String url, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = open(context, url, timeoutMs);
            conn.getResponseCode();
            return 0;
        } catch (IOException e) {
            return 1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection open(Context context, String url, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(ServerSettings.rewrite(url)).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestProperty("User-Agent", getUserAgent(context));
        return conn;
    }

    private boolean isVpnActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }
}
