/*
 * Shows toasts from any thread by posting the work to the main looper. It reuses one Toast, so a
 * new message replaces the text and duration of the first toast created instead of stacking
 * another one.
 */
package com.soldetra.soldetra.ui.common;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.Toast;

import com.soldetra.soldetra.ui.MyApplication;

public class ToastUtils {
    private static volatile ToastUtils instance = null;

    /**
     * Read and written only inside runnables that run on the main thread, so it needs no locking.
     */
    private Toast toast = null;

    protected Handler handler = new Handler(Looper.getMainLooper());

    public static ToastUtils getInstance() {
        if (instance == null) {
            synchronized (ToastUtils.class) {
                if (instance == null) {
                    instance = new ToastUtils();
                }
            }
        }
        return instance;
    }

    public void showToast(final String msg) {
        showToastWithDuration(msg, Toast.LENGTH_SHORT);
    }

    public void showToastRes(@StringRes final int msgResId) {
        showToastResWithDuration(msgResId, Toast.LENGTH_SHORT);
    }

    public void showToastWithDuration(final String msg, final int duration) {
        // Null or empty text shows nothing; the resource variant has no such check.
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first toast is built with the application context and kept; later messages
                // reuse it through setText and setDuration.
                if (toast == null) {
                    toast = Toast.makeText(MyApplication.getAppContext(), msg, duration);
                    toast.show();
                } else {
                    toast.setText(msg);
                    toast.setDuration(duration);
                    toast.show();
                }
            }
        });
    }

    public void showToastResWithDuration(@StringRes final int msgResId, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(MyApplication.getAppContext(), msgResId, duration);
                    toast.show();
                } else {
                    toast.setText(msgResId);
                    toast.setDuration(duration);
                    toast.show();
                }
            }
        });
    }
}
