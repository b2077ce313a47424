package com.soldetra.soldetra.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.wifi.WifiHelper;

/**
 * Base for fragments hosted by a MyBaseFragmentActivity. The dialog helpers pass through to that
 * activity and do nothing while detached.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    protected String TAG = getClass().getSimpleName();
    protected MyBaseFragmentActivity mActivity;
    protected View mRootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host activity makes attach throw ClassCastException.
        if (context instanceof MyBaseFragmentActivity) {
            mActivity = (MyBaseFragmentActivity) context;
        } else {
            throw new ClassCastException("the activity must extend MyBaseActivity.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mRootView is assigned by subclasses. A clickable root takes touches that would otherwise
        // reach views beneath the fragment.
        if (mRootView != null) {
            mRootView.setClickable(true);
        }
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick id=" + view.getId());
    }

    public WifiHelper getSoldeTraManager() {
        if (mActivity != null) {
            return mActivity.getSoldeTraManager();
        } else {
            // While detached, logs and uploads the current stack trace and returns null, so
            // callers must handle null.
            String e = AppUtils.getStackTraceString();
            Log.w(TAG, e);
            LogUploader.error(getContext(), TAG, "getU9WifiManager", "Activity is null \n" + e);
            return null;
        }
    }

    protected View findViewById(@IdRes int id) {
        // Valid only after a subclass has set mRootView; before that it throws.
        if (mRootView == null) {
            throw new RuntimeException("The fragment root view has not initialized");
        }
        return mRootView.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findById(@IdRes int id) {
        return (T) findViewById(id);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T setOnClick(@IdRes int resId) {
        // An id not found in the view returns null and registers no listener.
        View v = findById(resId);
        if (v != null) {
            v.setOnClickListener(this);
        }
        return (T) v;
    }

    /**
     * Show message and progress dialog with message.
     *
     * @param message   The message shows in dialog.
     * @param onShow    Dialog onShow listener.
     * @param onCancel  Dialog onCancel listener.
     * @param onDismiss Dialog onDismiss listener.
     * @param check     Passed on to the activity.
     */
    public void showDialog(String message, DialogInterface.OnShowListener onShow,
                           DialogInterface.OnCancelListener onCancel, DialogInterface.OnDismissListener onDismiss,
                           boolean check) {
        if (mActivity != null) {
            mActivity.showProgressDialog(message, onShow, onCancel, onDismiss,check);
        }
    }

    /**
     * Show message and progress dialog with message.
     *
     * @param message   The message shows in dialog.
     * @param onShow    Dialog onShow listener.
     * @param onCancel  Dialog onCancel listener.
     * @param onDismiss Dialog onDismiss listener.
     */
    public void showDialog(String message, DialogInterface.OnShowListener onShow,
                           DialogInterface.OnCancelListener onCancel, DialogInterface.OnDismissListener onDismiss) {
        // check defaults to true.
        showDialog(message, onShow, onCancel, onDismiss, true);
    }

    /**
     * Show message in dialog.
     *
     * @param message The message shows in dialog.
     */
    public void showMessage(String message) {
        showDialog(message, null, null, null);
    }


    /**
     * Show message in dialog with string resource id.
     *
     * @param id The string resource id.
     */
    public void showMessageRes(@StringRes int id) {
        showMessage(getString(id));
    }

    /**
     * Hide dialog.
     *
     */
    public void dismissDialog() {
        if (mActivity != null) {
            mActivity.dismissProgressDialog();
        }
    }
}
