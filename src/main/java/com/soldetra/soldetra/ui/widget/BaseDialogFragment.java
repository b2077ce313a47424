/*
 * Base for dialog fragments that must be hosted by a MyBaseFragmentActivity. Callers build an
 * argument Bundle with generateArgs, and subclasses read it back with parseArgs. Subclasses then
 * set mRootView so the findById and setOnClick helpers can look up views and route clicks to
 * onClick. The listener fields are kept for subclasses to use when they fire.
 */
package com.soldetra.soldetra.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.widget.progress.U9ProgressDialog;
import com.soldetra.soldetra.wifi.WifiHelper;

public abstract class BaseDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String EMPTY_TITLE = null;
    /**
     * Zero means no custom layout; it is also the default dialog id in generateArgs(String) and
     * parseArgs.
     */
    private static final int EMPTY_LAYOUT = 0;
    private static final boolean DEFAULT_CANCELABLE = true;


    protected static final String KEY_DIALOG_ID = "DialogId";
    protected static final String KEY_DIALOG_TITLE = "DialogTitle";
    protected static final String KEY_DIALOG_MESSAGE = "DialogMessage";
    protected static final String KEY_DIALOG_CANCELABLE = "DialogCancelable";
    protected static final String KEY_DIALOG_CUSTOMER_LAYOUT = "DialogCustomerLayout";

    protected String TAG = getClass().getSimpleName();
    protected MyBaseFragmentActivity mActivity;

    protected int mDialogId;
    protected String mTitle;
    protected String mMessage;
    protected boolean mCancelable;

    private int mCustomerLayoutRes;
    protected boolean mUseCustomerView;
    protected View mRootView;

    protected OnShowListener mOnShowListener;
    protected OnCancelListener mOnCancelListener;
    protected OnDismissListener mOnDismissListener;
    protected OnExpireListener mOnExpireListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host throws, so after attaching, mActivity is never null.
        if (context instanceof MyBaseFragmentActivity) {
            this.mActivity = (MyBaseFragmentActivity) context;
        } else {
            throw new ClassCastException("the activity must extend MyBaseActivity.");
        }
    }

    /**
     * Empty by default; subclasses override it to handle views registered with setOnClick(id).
     */
    @Override
    public void onClick(View v) {

    }


    /**
     * Each overload fills the next missing value with its default: generateArgs("Hi") gives id 0,
     * a null title, message Hi, cancelable true and layout 0.
     */
    public static Bundle generateArgs(String message) {
        return generateArgs(EMPTY_LAYOUT, message);
    }

    public static Bundle generateArgs(int id, String message) {
        return generateArgs(id, EMPTY_TITLE, message);
    }

    public static Bundle generateArgs(int id, String title, String message) {
        return generateArgs(id, title, message, DEFAULT_CANCELABLE);
    }

    public static Bundle generateArgs(int id, String title, String message, boolean cancelable) {
        return generateArgs(id, title, message, cancelable, EMPTY_LAYOUT);
    }

    public static Bundle generateArgs(int id, String title, String message, boolean cancelable, int customerLayout) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_DIALOG_ID, id);
        bundle.putString(KEY_DIALOG_TITLE, title);
        bundle.putString(KEY_DIALOG_MESSAGE, message);
        bundle.putBoolean(KEY_DIALOG_CANCELABLE, cancelable);
        bundle.putInt(KEY_DIALOG_CUSTOMER_LAYOUT, customerLayout);
        return bundle;
    }

    protected void parseArgs(@NonNull Bundle bundle) {
        mDialogId = bundle.getInt(KEY_DIALOG_ID, EMPTY_LAYOUT);
        // Bundle.getString returns the default for a missing key or a null value, so the null
        // title from generateArgs becomes an empty string.
        mTitle = bundle.getString(KEY_DIALOG_TITLE, "");
        mMessage = bundle.getString(KEY_DIALOG_MESSAGE, "");
        mCancelable = bundle.getBoolean(KEY_DIALOG_CANCELABLE, DEFAULT_CANCELABLE);
        mCustomerLayoutRes = bundle.getInt(KEY_DIALOG_CUSTOMER_LAYOUT, EMPTY_LAYOUT);
        // Only a positive resource id turns on the custom view; 0 or a negative value leaves it
        // off.
        mUseCustomerView = mCustomerLayoutRes > 0;
    }

    public WifiHelper getSoldeTraManager() {
        // Null before onAttach.
        return mActivity != null ? mActivity.getSoldeTraManager() : null;
    }

    public OnShowListener getOnShowListener() {
        return mOnShowListener;
    }

    public OnExpireListener getOnExpireListener() {
        return mOnExpireListener;
    }

    /**
     * Returns this so setters can be chained.
     */
    public BaseDialogFragment setOnShowListener(OnShowListener onShowListener) {
        this.mOnShowListener = onShowListener;
        return this;
    }

    public BaseDialogFragment setOnExpireListener(OnExpireListener onExpireListener) {
        this.mOnExpireListener = onExpireListener;
        return this;
    }

    protected View findViewById(@IdRes int id) {
        if (mRootView == null) {
            // Subclasses must set mRootView before using any view helper; calling one earlier
            // throws here.
            throw new RuntimeException("The fragment root view has not initialized");
        }
        return mRootView.findViewById(id);
    }

    protected <T extends View> T findById(@IdRes int id) {
        // Unchecked cast: a view of another type fails with ClassCastException where the caller
        // assigns the result.
        return (T) findViewById(id);
    }

    protected <T extends View> T setOnClick(@IdRes int id){
        T view = findById(id);
        // An id not in the layout gives null and sets no listener.
        if (view != null) {
            view.setOnClickListener(this);
        }
        return view;
    }

    protected <T extends View> T setOnClick(@IdRes int id, View.OnClickListener onClick){
        T view = findById(id);
        if (view != null) {
            view.setOnClickListener(onClick);
        }
        return view;
    }

    /**
     * Each listener type is handed a U9ProgressDialog.
     */
    public interface OnCancelListener {
        void onCancel(U9ProgressDialog dialog);
    }

    public interface OnDismissListener {
        void onDismiss(U9ProgressDialog dialog);
    }

    public interface OnShowListener {
        void onShow(U9ProgressDialog dialog);
    }

    public interface OnExpireListener {
        void onExpire(U9ProgressDialog dialog);
    }
}
