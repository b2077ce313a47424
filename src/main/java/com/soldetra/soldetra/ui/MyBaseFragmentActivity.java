package com.soldetra.soldetra.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.soldetra.soldetra.nativemethod.U9NativeMethod;
import com.soldetra.soldetra.ui.widget.progress.ProgressExpireTimerTask;
import com.soldetra.soldetra.ui.widget.progress.U9ProgressDialog;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.Timer;

/**
 * Base of the app's screens: view helpers, the shared progress dialog and the app folders.
 */
public class MyBaseFragmentActivity extends FragmentActivity implements View.OnClickListener {
    public static String dataDir = Environment.getExternalStorageDirectory().getPath() + "/.SoldeTra/";
    public static String htmlDir = dataDir + "html/";
    public static String usersDir = dataDir + "users/";
    public static boolean initialized = false;
    public static boolean loaded = false;

    protected String TAG = getClass().getSimpleName();
    protected MyApplication myApplication;
    protected WifiHelper soldeTraManager;
    public volatile boolean destroyed = false;

    private ProgressDialog progressDialog;
    private Timer expireTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApplication = (MyApplication) getApplication();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        closeProgressDialog(false);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick id=" + v.getId());
    }

    public WifiHelper getSoldeTraManager() {
        if (soldeTraManager == null) {
            soldeTraManager = WifiHelper.getInstance(getApplicationContext());
        }
        return soldeTraManager;
    }

    public U9NativeMethod getNativeMethod() {
        return U9NativeMethod.getInstance();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findById(@IdRes int id) {
        return (T) findViewById(id);
    }

    public <T extends View> T setOnClick(@IdRes int id) {
        return setOnClick(id, this);
    }

    public <T extends View> T setOnClick(@IdRes int id, View.OnClickListener onClick) {
        T view = findById(id);
        if (view != null) {
            view.setOnClickListener(onClick);
        }
        return view;
    }

    public void showProgressMessage(@StringRes int resId) {
        showProgressDialog(getString(resId), null, null, null, true);
    }

    public void showProgressDialog(@StringRes int resId, boolean cancelable) {
        showProgressDialog(getString(resId), cancelable, null, null, null, true);
    }

    public void showProgressDialog(@StringRes int resId, DialogInterface.OnCancelListener onCancel) {
        showProgressDialog(getString(resId), true, null, onCancel, null, true);
    }

    /**
     * @param check when true the dialog is dismissed after U9ProgressDialog.DEFAULT_EXPIRED_TIME.
     */
    public void showProgressDialog(String message, DialogInterface.OnShowListener onShow,
                                   DialogInterface.OnCancelListener onCancel,
                                   DialogInterface.OnDismissListener onDismiss, boolean check) {
        showProgressDialog(message, true, onShow, onCancel, onDismiss, check);
    }

    private void showProgressDialog(final String message, final boolean cancelable,
                                    final DialogInterface.OnShowListener onShow,
                                    final DialogInterface.OnCancelListener onCancel,
                                    final DialogInterface.OnDismissListener onDismiss, final boolean check) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed || isFinishing()) {
                    return;
                }
                closeProgressDialog(false);
                progressDialog = new ProgressDialog(MyBaseFragmentActivity.this);
                progressDialog.setMessage(message);
                progressDialog.setCancelable(cancelable);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnShowListener(onShow);
                progressDialog.setOnCancelListener(onCancel);
                progressDialog.setOnDismissListener(onDismiss);
                progressDialog.show();
                if (check) {
                    expireTimer = new Timer(true);
                    expireTimer.schedule(new ProgressExpireTimerTask(MyBaseFragmentActivity.this),
                            U9ProgressDialog.DEFAULT_EXPIRED_TIME);
                }
            }
        });
    }

    /**
     * May be called from any thread.
     */
    public void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog(false);
            }
        });
    }

    /**
     * Like dismissProgressDialog, but the dialog's OnCancelListener runs. May be called from any thread.
     */
    public void cancelProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog(true);
            }
        });
    }

    public Dialog getProgressDialog() {
        return progressDialog;
    }

    private void closeProgressDialog(boolean cancel) {
        if (expireTimer != null) {
            expireTimer.cancel();
            expireTimer = null;
        }
        if (progressDialog != null) {
            Dialog dialog = progressDialog;
            progressDialog = null;
            if (dialog.isShowing()) {
                if (cancel) {
                    dialog.cancel();
                } else {
                    dialog.dismiss();
                }
            }
        }
    }
}
