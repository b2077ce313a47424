package com.soldetra.soldetra.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldetra.soldetra.ui.MyApplication;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * One cookie store for the OkHttp clients and, once installed, for HttpURLConnection. Cookies are
 * kept in the preferences "U9_COOKIES", so a session lasts across restarts until it expires.
 */
public class WebCookieJar implements CookieJar {
    private static WebCookieJar instance = null;
    private final List<Cookie> cookies = new ArrayList<>();
    private SharedPreferences prefs;

    public static synchronized WebCookieJar getInstance() {
        if (instance == null) {
            instance = new WebCookieJar();
        }
        return instance;
    }

    private WebCookieJar() {
        Context context = MyApplication.getAppContext();
        if (context != null) {
            prefs = context.getSharedPreferences("U9_COOKIES", Context.MODE_PRIVATE);
            // each entry is "domain|Set-Cookie value"
            for (String entry : prefs.getStringSet("cookies", new HashSet<String>())) {
                int split = entry.indexOf('|');
                HttpUrl url = HttpUrl.parse("http://" + entry.substring(0, split) + "/");
                Cookie cookie = url == null ? null : Cookie.parse(url, entry.substring(split + 1));
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
        }
    }

    /**
     * Makes HttpURLConnection read and write the same store.
     */
    public synchronized void install() {
        if (!(CookieHandler.getDefault() instanceof UrlConnectionCookies)) {
            CookieHandler.setDefault(new UrlConnectionCookies());
        }
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
        if (received.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Cookie cookie : received) {
            for (Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
                Cookie old = it.next();
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                        && old.path().equals(cookie.path())) {
                    it.remove();
                }
            }
            // an expiry in the past deletes the cookie
            if (cookie.expiresAt() > now) {
                cookies.add(cookie);
            }
        }
        if (prefs != null) {
            Set<String> entries = new HashSet<>();
            for (Cookie cookie : cookies) {
                entries.add(cookie.domain() + "|" + cookie);
            }
            prefs.edit().putStringSet("cookies", entries).apply();
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            if (cookie.expiresAt() <= now) {
                it.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    private class UrlConnectionCookies extends CookieHandler {
        @Override
        public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
            HttpUrl url = HttpUrl.get(uri);
            StringBuilder header = new StringBuilder();
            if (url != null) {
                for (Cookie cookie : loadForRequest(url)) {
                    if (header.length() > 0) {
                        header.append("; ");
                    }
                    header.append(cookie.name()).append('=').append(cookie.value());
                }
            }
            if (header.length() == 0) {
                return Collections.emptyMap();
            }
            return Collections.singletonMap("Cookie", Collections.singletonList(header.toString()));
        }

        @Override
        public void put(URI uri, Map<String, List<String>> responseHeaders) {
            HttpUrl url = HttpUrl.get(uri);
            if (url == null) {
                return;
            }
            List<Cookie> received = new ArrayList<>();
            for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String value : header.getValue()) {
                        Cookie cookie = Cookie.parse(url, value);
                        if (cookie != null) {
                            received.add(cookie);
                        }
                    }
                }
            }
            saveFromResponse(url, received);
        }
    }
}
