/*
 * A themed AlertDialog with a custom layout of title, message, OK and cancel buttons, plus a
 * builder that stores text and listeners and applies them after showing. Views are bound in
 * onCreate, which runs on the first show(), so every setter needs the dialog already shown or it
 * hits a null field. setTitle and setCancelButton also switch their views to visible, so those
 * parts appear once set.
 */
package com.soldetra.soldetra.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soldetra.release.R;

public class U9Dialog extends AlertDialog {
    private TextView titleView;
    private TextView messageView;
    private Button okButton;
    private Button cancelButton;
    private View dividerView;
    private Context mContext;

    public U9Dialog(Context context) {
        super(context, R.style.U9DialogTheme);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must follow super.onCreate and come before the lookups, or findViewById
        // returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_u9_dialog);

        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_msg);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        dividerView = findViewById(R.id.divider_button);
    }

    /**
     * An overload taking String, so String calls land here: it writes the custom title view, not
     * the window title, and makes it visible.
     */
    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setOkButton(String title, View.OnClickListener listener) {
        okButton.setText(title);
        okButton.setOnClickListener(listener);
    }

    public void setOkButton(@StringRes int textId, View.OnClickListener listener) {
        okButton.setText(textId);
        okButton.setOnClickListener(listener);
    }

    /**
     * Also reveals the divider between the buttons along with the cancel button.
     */
    public void setCancelButton(String title, View.OnClickListener listener) {
        cancelButton.setText(title);
        cancelButton.setOnClickListener(listener);
        cancelButton.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
    }

    public void setCancelButton(@StringRes int textId, View.OnClickListener listener) {
        cancelButton.setText(textId);
        cancelButton.setOnClickListener(listener);
        cancelButton.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
    }

    /**
     * Holds text and listeners only; no dialog exists until create() runs.
     */
    public static class U9DialogBuilder {
        private Context context;
        private String title;
        private String message;
        private String okText;
        private View.OnClickListener okListener;
        private String cancelText;
        private View.OnClickListener cancelClickListener;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnDismissListener dismissListener;
        private U9Dialog dialog;
        /**
         * Defaults to false, so built dialogs are not cancelable unless setCancelable(true) is
         * called.
         */
        private boolean cancelable;

        public U9DialogBuilder(Context context) {
            this.context = context;
        }

        public U9DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The string is resolved at once through the builder's context.
         */
        public U9DialogBuilder setTitle(@StringRes int textId) {
            this.title = this.context.getString(textId);
            return this;
        }

        public U9DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public U9DialogBuilder setMessage(@StringRes int textId) {
            this.message = this.context.getString(textId);
            return this;
        }

        public U9DialogBuilder setOkButton(@StringRes int textId, View.OnClickListener clickListener) {
            this.okText = context.getString(textId);
            okListener = clickListener;
            return this;
        }

        public U9DialogBuilder setCancelButton(@StringRes int textId, View.OnClickListener clickListener) {
            this.cancelText = context.getString(textId);
            cancelClickListener = clickListener;
            return this;
        }

        public U9DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Shows first so the views exist, then applies only non-null, non-empty strings, leaving
         * the layout's own text and hidden cancel button in place otherwise.
         */
        public U9Dialog create() {
            dialog = new U9Dialog(context);
            dialog.show();

            if (null != title && !title.isEmpty()) {
                dialog.setTitle(title);
            }

            if (null != message && !message.isEmpty()) {
                dialog.setMessage(message);
            }

            if (null != okText && !okText.isEmpty()) {
                dialog.setOkButton(okText, okListener);
            }

            if (null != cancelText && !cancelText.isEmpty()) {
                dialog.setCancelButton(this.cancelText, cancelClickListener);
            }

            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            dialog.setOnDismissListener(dismissListener);

            return dialog;
        }

        /**
         * Creates at most once; later calls return the same dialog even after it was dismissed.
         */
        public U9Dialog getDialog() {
            if (null == dialog) {
                dialog = create();
            }

            return dialog;
        }

        /**
         * Throws NullPointerException if called before create or getDialog, since dialog is still
         * null.
         */
        public void dismiss() {
            dialog.dismiss();
        }

    }
}
