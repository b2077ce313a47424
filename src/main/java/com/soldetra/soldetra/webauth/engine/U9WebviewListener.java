package com.soldetra.soldetra.webauth.engine;

import android.webkit.JavascriptInterface;

/**
 * The JavaScript bridge of the portal page (U9_OBJ); the scripts of U9WebviewRecord call it on a
 * WebView thread.
 */
public class U9WebviewListener {

    private final WebAuthEngine engine;

    public U9WebviewListener(WebAuthEngine engine) {
        this.engine = engine;
    }

    @JavascriptInterface
    public void saveContent(String html) {
        engine.saveContent(html);
    }

    @JavascriptInterface
    public void setCurrentPage(String url, String account) {
        engine.setCurrentPage(url, account);
    }

    @JavascriptInterface
    public void handleResult(String firstUrl, String firstData, int stage, String html) {
        engine.handleResult(firstUrl, firstData, stage, html);
    }

    @JavascriptInterface
    public void recordRedo(String formData, String postData) {
        engine.recordRedo(formData, postData);
    }
}
