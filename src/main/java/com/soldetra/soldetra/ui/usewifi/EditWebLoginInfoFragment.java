/*
 * Lets the user view, edit or clear the stored web-login account and password. onCreateView binds
 * the views, then onViewCreated pulls the input parameters from AuthManager and fills the account
 * field from entry 0 and the password field from entry 1. Save and clear both write into that same
 * array and hand it back to AuthManager.saveInputParams. The order matters: initViews must run
 * before loadInputParams, because loading writes straight into the two fields.
 */
package com.soldetra.soldetra.ui.usewifi;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.webauth.U9InputParam;
import com.soldetra.soldetra.ui.BaseFragment;
import com.soldetra.soldetra.ui.common.KeyboardUtils;
import com.soldetra.soldetra.ui.common.TextViewUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.usewifi.cache.LoginDialog;
import com.soldetra.soldetra.webauth.engine.AuthManager;

public class EditWebLoginInfoFragment extends BaseFragment {
    /**
     * Array obtained from AuthManager.pollInputParams and edited in place; index 0 is the account
     * and index 1 the password, so saveInputs and clearInputs depend on loadInputParams having
     * run.
     */
    private U9InputParam[] inputParams;
    private EditText accountEdit;
    private EditText passwordEdit;

    public static EditWebLoginInfoFragment newInstance() {
        return new EditWebLoginInfoFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_edit_web_login_info, container, false);
        initViews();
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading here, after onCreateView has run initViews, ensures accountEdit and passwordEdit
        // are assigned before setText is called on them.
        loadInputParams();
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before super.onDestroyView tears the view down.
        KeyboardUtils.hideSoftInput(mRootView);
        super.onDestroyView();
    }

    private void initViews() {
        accountEdit = (EditText) findById(R.id.et_account);
        passwordEdit = (EditText) findById(R.id.et_password);
        setOnClick(R.id.btn_back);
        setOnClick(R.id.tv_clear);
        setOnClick(R.id.btn_save);

        CheckBox box = (CheckBox) findById(R.id.cb_show_pwd);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked box means "show password", so the hidden flag is its inverse.
                TextViewUtils.setPasswordHidden(passwordEdit, !isChecked);
            }
        });
    }

    private void loadInputParams() {
        inputParams = AuthManager.pollInputParams();
        // The array is assumed to hold at least two entries.
        accountEdit.setText(inputParams[0].stringValue);
        passwordEdit.setText(inputParams[1].stringValue);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_save:
                KeyboardUtils.hideSoftInputForActivity(getActivity());
                saveInputs();
                break;
            case R.id.tv_clear:
                clearInputs();
                break;
            default:
                break;
        }
    }

    private void saveInputs() {
        String account = accountEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // Only the first two entries are changed, and the whole array is persisted, so any other
        // entries are saved back as they were loaded.
        inputParams[0].stringValue = account;
        inputParams[1].stringValue = password;

        AuthManager.saveInputParams(inputParams);
        ToastUtils.getInstance().showToastRes(R.string.toast_web_login_data_save_successful);
        mActivity.onBackPressed();
    }

    private void clearInputs() {
        // Unlike saving, clearing persists at once and stays on this screen; LoginDialog.recycle
        // runs only after the empty values are saved.
        inputParams[0].stringValue = "";
        inputParams[1].stringValue = "";
        accountEdit.setText("");
        passwordEdit.setText("");
        AuthManager.saveInputParams(inputParams);
        LoginDialog.recycle();
        ToastUtils.getInstance().showToastRes(R.string.toast_web_login_data_clear_successful);
    }
}
