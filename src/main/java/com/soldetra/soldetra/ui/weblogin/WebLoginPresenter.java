/*
 * Mediates between the web login view and the host controller. The host calls the public methods
 * to reach the WebView, toggle the finish button, start the auto-close countdown or clear the
 * page. View actions come in through finishLogin, reloadWeb and hide, which call the host.
 */
package com.soldetra.soldetra.ui.weblogin;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldetra.soldetra.ui.WifiStatusController;
import com.soldetra.soldetra.ui.weblogin.timer.AutoCloseTimer;

public class WebLoginPresenter {

    private WifiStatusController host;

    private WebLoginView view;

    /**
     * Timer for auto-close.
     */
    private AutoCloseTimer timer;

    WebLoginPresenter(WifiStatusController host, WebLoginView view) {

        this.host = host;
        host.setWebViewListener(this);

        this.view = view;
    }

    //region [Interface]

    public WebView getWebView() {

        WebView webview = null;

        if (view != null) {
            webview = view.getWebView();
        }

        return webview;
    }

    public void setFinishButtonVisible(boolean isVisible) {

        if (view != null) {

            if (isVisible) {
                view.showFinishButton();
            } else {
                view.hideFinishButton();
            }
        }
    }

    /**
     * Start the timer to auto-close.
     */
    public void startAutoClose() {

        // Cancelling an earlier timer keeps one countdown running at a time; the new one runs 4000
        // ms with 1000 ms ticks, and a tick with 2500 ms left shows 2.
        if (timer != null) {
            timer.cancel();
        }

        if (view != null) {

            timer = new AutoCloseTimer(view, 4 * 1000, 1 * 1000);
            timer.start();
        }
    }

    @Deprecated
    public void releaseLegacy() {
    }

    /**
     * Clear last page.
     */
    public void clearWebView() {

        WebView wb = getWebView();

        if (wb != null) {
            wb.stopLoading();
            wb.getSettings().setJavaScriptEnabled(false);
            wb.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            // A plain WebViewClient replaces the previous client, so that client's callbacks no
            // longer receive this view's events.
            wb.setWebViewClient(new WebViewClient());
            wb.loadUrl("");
        }
    }

    //endregion

    //region [Internal Logic]

    /**
     * Finish login process.
     */
    public void finishLogin() {
        if (host != null) {
            host.onBillingClicked();
        }
    }

    void reloadWeb() {

        if (host != null) {
            host.reconnectWithSsid();
        }
    }

    void hide() {

        // Cancelling first keeps a pending countdown from calling hide on the view again later.
        if (timer != null) {
            timer.cancel();
        }

        if (host != null) {
            host.onInfoClicked();
        }
    }
    //endregion

}
