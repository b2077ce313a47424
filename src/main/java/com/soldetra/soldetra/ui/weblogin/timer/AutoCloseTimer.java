package com.soldetra.soldetra.ui.weblogin.timer;

import android.os.CountDownTimer;

import com.soldetra.soldetra.ui.weblogin.WebLoginView;

import java.lang.ref.WeakReference;

/**
 * Holds the view weakly, so a running countdown does not keep it alive. Callbacks are skipped once
 * the view is gone.
 */
public class AutoCloseTimer extends CountDownTimer {

    /**
     * UI to show the countdown.
     */
    private WeakReference<WebLoginView> viewRef;

    public AutoCloseTimer(WebLoginView view, long millisInFuture, long countDownInterval) {

        super(millisInFuture, countDownInterval);

        viewRef = new WeakReference<>(view);

        if (view != null) {
            // Show the text.
            view.showLoggedInGroup();
        }
    }

    /**
     * On countdown finish.
     */
    @Override
    public void onFinish() {

        WebLoginView view = viewRef.get();

        if (view != null) {

            // hide() runs first, then onAutoCloseFinished.
            view.hide();

            view.onAutoCloseFinished();
        }
    }

    /**
     * On countdown progress. The function takes as argument the remaining time in milliseconds.
     * @param val
     *      The remaining time in milliseconds.
     */
    @Override
    public void onTick(long val) {

        // seconds to show.
        int countdown = (int) val / 1000;

        WebLoginView view = viewRef.get();

        if (view != null) {
            view.updateCountdown(countdown);
        }
    }
}
