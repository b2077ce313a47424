/*
 * A dialog fragment that shows a progress indicator and carries an expiry time. newInstance stores
 * the given arguments. onCreate hands them to parseArgs or dismisses at once when there are none.
 * onCreateDialog then builds a platform ProgressDialog from the message and cancelable fields
 * unless a custom view is in use, in which case the base dialog is used. getExpiredTime and
 * setExpiredTime read and write mExpiredTime.
 */
package com.soldetra.soldetra.ui.widget.progress;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldetra.soldetra.ui.widget.BaseDialogFragment;

/**
 * 封装了U9的Progress, 继承U9的Dialog
 */
public class U9ProgressDialog extends BaseDialogFragment {
    /**
     * 30 * 1000 = 30000.
     */
    public static final int DEFAULT_EXPIRED_TIME = 30 * 1000;
    protected static final String KEY_DIALOG_EXPIRED_TIME = "DialogExpiredTime";
    private int mExpiredTime; // 当前Progress到期的时间


    // 新建一个实例
    public static U9ProgressDialog newInstance(Bundle args) {
        U9ProgressDialog dialog = new U9ProgressDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // parseArgs is not declared in this class, so it comes from BaseDialogFragment; with no
        // arguments the fragment dismisses itself during creation.
        if (getArguments() != null) {
            parseArgs(getArguments());
        } else {
            dismiss();
        }
    }

    // 不使用自定义View时，使用系统的ProgressDialog
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        // mUseCustomerView, mMessage and mCancelable are not declared here, so they are inherited
        // from BaseDialogFragment and are expected to be set before the dialog is built.
        if (!mUseCustomerView) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            dialog = progressDialog;
            progressDialog.setMessage(mMessage);
            progressDialog.setCancelable(mCancelable);
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public int getExpiredTime() {
        return mExpiredTime;
    }

    /**
     * Returns this, so the call can be chained after newInstance.
     */
    public U9ProgressDialog setExpiredTime(final int expiredTime) {
        mExpiredTime = expiredTime;
        return this;
    }
}
