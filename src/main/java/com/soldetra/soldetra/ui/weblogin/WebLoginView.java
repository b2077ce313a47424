package com.soldetra.soldetra.ui.weblogin;

import android.webkit.WebView;

/**
 * Passive view driven by WebLoginPresenter and AutoCloseTimer. updateCountdown receives whole
 * seconds remaining, and onAutoCloseFinished follows hide().
 */
public interface WebLoginView {

    /**
     * Hide the web view itself with all its decor.
     */
    void hide();

    /**
     * Get the WebView itself.
     * @return
     *      WebView inside this Fragment.
     */
    WebView getWebView();

    /**
     * Show the text informing user that he is now logged in.
     */
    void showLoggedInGroup();

    /**
     * Update the number shown in the text informing user that he is now logged in.
     */
    void updateCountdown(int countdown);

    /**
     * On countdown end.
     */
    void onAutoCloseFinished();

    /**
     * Show the "Finish" button.
     */
    void showFinishButton();

    /**
     * Hide the "Finish" button.
     */
    void hideFinishButton();
}
