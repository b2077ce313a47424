/*
 * A themed AlertDialog with a title, message, two stacked option buttons and a cancel button, plus
 * a builder that stores text and listeners and applies them after showing. Like U9Dialog, views
 * are bound in onCreate on the first show(), so setters work only once the dialog is shown.
 * setOption2 and setCancelButton switch their buttons and their own dividers to visible; the title
 * and option 1 keep the visibility the layout gives them.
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

public class U9VerticalDialog extends AlertDialog {
    private TextView titleView;
    private TextView messageView;
    private Button option1Button;
    private Button option2Button;
    private Button cancelButton;
    private View dividerOption;
    private View dividerCancel;

    public U9VerticalDialog(Context context) {
        super(context, R.style.U9DialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, or findViewById returns null for every
        // field.
        setContentView(R.layout.common_u9_dialog_vertical);

        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_msg);
        option1Button = (Button) findViewById(R.id.btn_option1);
        option2Button = (Button) findViewById(R.id.btn_option2);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        dividerOption = findViewById(R.id.divider_option);
        dividerCancel = findViewById(R.id.divider_cancel);
    }

    /**
     * Only sets text; unlike U9Dialog it leaves the title view's visibility unchanged.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Option 1 gets text and a listener only; whether it shows depends on the layout.
     */
    public void setOption1(String title, View.OnClickListener listener) {
        option1Button.setText(title);
        option1Button.setOnClickListener(listener);
    }

    /**
     * Reveals option 2 together with the option divider.
     */
    public void setOption2(String title, View.OnClickListener listener) {
        option2Button.setText(title);
        option2Button.setOnClickListener(listener);
        option2Button.setVisibility(View.VISIBLE);
        dividerOption.setVisibility(View.VISIBLE);
    }

    /**
     * Reveals the cancel button together with its own divider, separate from the option divider.
     */
    public void setCancelButton(String title, View.OnClickListener listener) {
        cancelButton.setText(title);
        cancelButton.setOnClickListener(listener);
        cancelButton.setVisibility(View.VISIBLE);
        dividerCancel.setVisibility(View.VISIBLE);
    }

    /**
     * No method here sets title or dismissListener, so create passes them on as null and never
     * calls setTitle.
     */
    public static class U9VerticalDialogBuilder {
        private Context context;
        private String title;
        private String message;
        private String option1Text;
        private View.OnClickListener option1Listener;
        private String option2Text;
        private View.OnClickListener option2Listener;
        private String cancelText;
        private View.OnClickListener cancelListener;
        private DialogInterface.OnDismissListener dismissListener;
        private U9VerticalDialog dialog;
        /**
         * Defaults to false, so built dialogs are not cancelable unless setCancelable(true) is
         * called.
         */
        private boolean cancelable;

        public U9VerticalDialogBuilder(Context context) {
            this.context = context;
        }

        public U9VerticalDialogBuilder setMessage(@StringRes int textId) {
            this.message = context.getString(textId);
            return this;
        }

        public U9VerticalDialogBuilder setOption1(@StringRes int textId, View.OnClickListener clickListener) {
            this.option1Text = context.getString(textId);
            option1Listener = clickListener;
            return this;
        }

        public U9VerticalDialogBuilder setOption2(@StringRes int textId, View.OnClickListener clickListener) {
            this.option2Text = context.getString(textId);
            option2Listener = clickListener;
            return this;
        }

        public U9VerticalDialogBuilder setCancelButton(@StringRes int textId, View.OnClickListener clickListener) {
            this.cancelText = context.getString(textId);
            cancelListener = clickListener;
            return this;
        }

        public U9VerticalDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Shows first so the views exist, then applies only non-null, non-empty strings; anything
         * unset keeps the layout's default.
         */
        public U9VerticalDialog create() {
            dialog = new U9VerticalDialog(context);
            dialog.show();

            if (null != title && !title.isEmpty()) {
                dialog.setTitle(title);
            }

            if (null != message && !message.isEmpty()) {
                dialog.setMessage(message);
            }

            if (null != option1Text && !option1Text.isEmpty()) {
                dialog.setOption1(option1Text, option1Listener);
            }

            if (null != option2Text && !option2Text.isEmpty()) {
                dialog.setOption2(option2Text, option2Listener);
            }

            if (null != cancelText && !cancelText.isEmpty()) {
                dialog.setCancelButton(cancelText, cancelListener);
            }

            dialog.setCancelable(cancelable);
            dialog.setOnDismissListener(dismissListener);

            return dialog;
        }

        /**
         * Creates at most once; later calls return the same dialog even after it was dismissed.
         */
        public U9VerticalDialog getDialog() {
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
