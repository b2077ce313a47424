/*
 * Shows a themed text input dialog built from a custom layout with a title, one input field, and
 * OK and cancel buttons. The Builder gathers resolved strings and listeners. Its create() shows
 * the dialog first, which runs onCreate and binds the views, and applies each setting only
 * afterwards, since the dialog's setters write straight into those views. Whenever the dialog
 * starts it focuses the input and forces the soft keyboard open, and when it stops it hides the
 * keyboard again.
 */
package com.soldetra.soldetra.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soldetra.release.R;

public class EditDialog extends AlertDialog {
    /**
     * Kept to look up the input method service when the keyboard is shown or hidden.
     */
    private Context context;

    private TextView titleView;
    private EditText inputView;
    private Button okButton, cancelButton;
    private View divider;

    public EditDialog(Context context) {
        super(context, R.style.U9DialogTheme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_u9_dialog_edit);

        titleView = (TextView) findViewById(R.id.tv_title);
        inputView = (EditText) findViewById(R.id.et_input);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        divider = findViewById(R.id.divider_button);

        // allow the soft keyboard to show for the input field
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Takes a String, so it overloads rather than overrides AlertDialog.setTitle(CharSequence);
     * only this version writes into the layout's title view.
     */
    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setInputText(String text) {
        inputView.setText(text);
    }

    public String getInput() {
        return inputView.getText().toString();
    }

    public void setInputHint(String hint) {
        inputView.setHint(hint);
    }

    public void setInputType(int type) {
        inputView.setInputType(type);
    }

    /**
     * The listener is attached to a plain button, so a click does not dismiss the dialog; the
     * listener has to do that itself.
     */
    public void setOkButton(String label, View.OnClickListener listener) {
        okButton.setText(label);
        okButton.setOnClickListener(listener);
    }

    /**
     * Also makes the cancel button and the button divider visible, so the cancel side appears only
     * when this is called.
     */
    public void setCancelButton(String label, View.OnClickListener listener) {
        cancelButton.setText(label);
        cancelButton.setOnClickListener(listener);
        cancelButton.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Focus goes to the input first so that the forced keyboard types into it.
        inputView.requestFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The focused view supplies the window token; without any focus there is nothing to hide
        // the keyboard from.
        if (getCurrentFocus() != null) {
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static class Builder {

        private Context context;
        private EditDialog dialog;

        private String title;
        private String inputText;
        private String hintText;
        /**
         * Passed to setInputType by create() even when the caller never sets one.
         */
        private int inputType = 1;
        /**
         * Defaults to false, so a dialog from this builder cannot be cancelled with back or an
         * outside touch unless setCancelable(true) is called.
         */
        private boolean cancelable;
        private DialogInterface.OnDismissListener dismissListener;
        private String okText;
        private String cancelText;
        private View.OnClickListener okListener;
        private View.OnClickListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }


        /**
         * String resources are resolved right away with the builder's context; create() later
         * treats empty strings as unset.
         */
        public Builder setTitle(@StringRes int titleId) {
            this.title = context.getString(titleId);
            return this;
        }

        public Builder setInputText(String text) {
            this.inputText = text;
            return this;
        }

        public Builder setHint(@StringRes int hintId) {
            this.hintText = context.getString(hintId);
            return this;
        }

        public Builder setInputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public Builder setOkButton(@StringRes int okId, View.OnClickListener listener) {
            this.okText = context.getString(okId);
            this.okListener = listener;
            return this;
        }

        public Builder setCancelButton(@StringRes int cancelId, View.OnClickListener listener) {
            this.cancelText = context.getString(cancelId);
            this.cancelListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancel) {
            cancelable = cancel;
            return this;
        }

        public EditDialog create() {
            // Every call builds and shows a new dialog and replaces the stored reference.
            dialog = new EditDialog(context);
            dialog.show();

            if (title != null && !title.isEmpty()) {
                dialog.setTitle(title);
            }

            dialog.setInputType(inputType);

            if (!TextUtils.isEmpty(hintText)) {
                dialog.setInputHint(hintText);
            }

            // Preset text is fully selected, so the first keystroke replaces it.
            if (!TextUtils.isEmpty(inputText)) {
                dialog.setInputText(inputText);
                dialog.inputView.setSelection(0, inputText.length());
            }

            if (okText != null && !okText.isEmpty()) {
                dialog.setOkButton(okText, okListener);
            }

            if (cancelText != null && !cancelText.isEmpty()) {
                dialog.setCancelButton(cancelText, cancelListener);
            }

            dialog.setCancelable(cancelable);

            dialog.setOnDismissListener(dismissListener);

            return dialog;
        }

        /**
         * Creating here also shows the dialog, just as create() does.
         */
        public EditDialog getDialog() {
            if (dialog == null) {
                create();
            }
            return dialog;
        }

        /**
         * Needs create() or getDialog() to have run first; before that the dialog field is null.
         */
        public void dismiss() {
            dialog.dismiss();
        }

        public String getInput() {
            return dialog.getInput();
        }
    }
}
