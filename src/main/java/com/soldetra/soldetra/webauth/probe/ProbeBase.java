package com.soldetra.soldetra.webauth.probe;

import android.content.Context;
import android.webkit.WebSettings;

public class ProbeBase {
    /**
     * The page the probes and the login engines load; a title containing "WiFi" means online.
     */
    public static String testUrl = "http://test.portal.example/test/";

    private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    public static String getUserAgent(Context context) {
        if (context != null) {
            try {
                return WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return DEFAULT_USER_AGENT;
    }
}
