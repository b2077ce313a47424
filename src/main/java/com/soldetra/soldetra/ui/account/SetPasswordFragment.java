/*
 * Password entry step shared by registration and password recovery. On save the two fields are
 * checked, then type picks the request. Type 1 stores the password in UserManager and registers;
 * any other value asks UserManager to reset the password. Each request shows a progress dialog
 * whose id is kept in a field so the result handler can close it. The result code becomes a toast
 * and, on success, ends the host activity. The host sets type before adding the fragment, and it
 * is saved with the instance state so a recreated fragment keeps it.
 */
package com.soldetra.soldetra.ui.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soldetra.release.R;
import com.soldetra.soldetra.account.ResultCallback;
import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.ui.BaseFragment;
import com.soldetra.soldetra.ui.DialogHelper;
import com.soldetra.soldetra.ui.common.ToastUtils;

public class SetPasswordFragment extends BaseFragment {

    private EditText passwordInput, confirmInput;

    /**
     * Id from DialogHelper for the dialog of the current request, closed again in the result
     * handlers.
     */
    private int loadingDialogId;

    /**
     * 1 registers; any other value resets the password.
     */
    private int type = 1;
    private View mRootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_set_password, container, false);
        // A recreated fragment keeps the flow its host set.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("Type", type);
        }
        initViews();
        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Type", type);
    }

    private void initViews() {
        passwordInput = (EditText) mRootView.findViewById(R.id.et_pwd);
        confirmInput = (EditText) mRootView.findViewById(R.id.et_pwd_confirm);

        View saveBtn = mRootView.findViewById(R.id.btn_save);
        saveBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                if (validateInput()) {
                    if (type == 1) {
                        registerAccount();
                    } else {
                        resetPassword();
                    }
                }
                break;
        }
    }

    /**
     * Call before the fragment is shown. The value is read when save is pressed and is kept across
     * recreation through the saved state.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * 直接使用Fragment中的UM注册用户
     */
    private void registerAccount() {
        // 3600 * 1000 is 3,600,000 ms, one hour, given as the dialog timeout. Both listener
        // methods are empty, so neither a timeout nor a cancel touches the request.
        loadingDialogId = DialogHelper.showProgressDialog(getActivity(),
                getString(R.string.label_register_registering),
                3600 * 1000, new DialogHelper.ProgressListener() {
                    @Override
                    public void onTimeout() {
                    }

                    @Override
                    public void onCancel() {

                    }
                });
        // The password is stored in UserManager before register runs.
        UserManager.getInstance(getActivity()).setPassword(passwordInput.getText().toString());
        UserManager.getInstance(getActivity()).register(new ResultCallback() {
            @Override
            public void callBack(int resultCode) {
                onRegisterResult(resultCode);
            }
        });
    }

    private void resetPassword() {
        loadingDialogId = DialogHelper.showProgressDialog(getActivity(),
                getString(R.string.label_set_password_requesting_new_pwd),
                3600 * 1000, new DialogHelper.ProgressListener() {
                    @Override
                    public void onTimeout() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        // Unlike registration, the new password is passed straight into the reset call.
        UserManager.getInstance(getActivity()).resetPassword(passwordInput.getText().toString(), new ResultCallback() {
            @Override
            public void callBack(int resultCode) {
                onResetPasswordResult(resultCode);
            }
        });
    }

    /**
     * Checks in order and stops at the first failure with its toast: empty password, length
     * outside 6 to 20 inclusive, empty confirmation, then a mismatch. Example: a 5-character
     * password fails the length check before the confirmation is read.
     */
    private boolean validateInput() {
        boolean result = false;
        String pwd = passwordInput.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.getInstance().showToastRes(R.string.toast_set_password_error_empty_new);
        } else if (pwd.length() < 6 || pwd.length() > 20) {
            ToastUtils.getInstance().showToastRes(R.string.toast_set_password_error_length_illegal);
        } else {
            String confirm = confirmInput.getText().toString();
            if (TextUtils.isEmpty(confirm)) {
                ToastUtils.getInstance().showToastRes(R.string.toast_set_password_error_empty_confirm);
            } else if (!pwd.equals(confirm)) {
                ToastUtils.getInstance().showToastRes(R.string.toast_set_password_error_different);
            } else {
                result = true;
            }
        }
        return result;
    }

    private void onRegisterResult(int resultCode) {
        // Closing the dialog is posted to the UI thread so it works on whichever thread the
        // callback arrives.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.cancelDialog(loadingDialogId);
            }
        });

        switch (resultCode) {
            case 0:
                ToastUtils.getInstance().showToastRes(R.string.toast_register_success);
                // RESULT_OK lets the activity that started registration react; the login screen
                // does so for its request code 10.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
            // 1000 and 1010 get their own toasts; any other nonzero code gets the network failure
            // toast.
            case 1000:
                ToastUtils.getInstance().showToastRes(R.string.toast_register_error_format_phone);
                break;
            case 1010:
                ToastUtils.getInstance().showToastRes(R.string.toast_register_error_account_exist);
                break;
            default:
                ToastUtils.getInstance().showToastRes(R.string.label_common_network_fail);
                break;
        }
    }

    private void onResetPasswordResult(int resultCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.cancelDialog(loadingDialogId);
            }
        });

        switch (resultCode) {
            case 0:
                ToastUtils.getInstance().showToastRes(R.string.toast_set_password_successful);
                // Success only closes the host; no result is set.
                getActivity().finish();
                break;
            // 1020 has its own toast; any other nonzero code gets the network failure toast.
            case 1020:
                ToastUtils.getInstance().showToastRes(R.string.toast_set_password_error_user_not_exist);
                break;
            default:
                ToastUtils.getInstance().showToastRes(R.string.label_common_network_fail);
                break;
        }
    }
}
