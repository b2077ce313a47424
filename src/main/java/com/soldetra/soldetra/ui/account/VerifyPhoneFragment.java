/*
 * Runs the phone-verification step by SMS code for both sign-up and password reset. The host
 * activity must implement VerifySuccessListener, which onAttach enforces, and it is called once a
 * code checks out. The code button first asks UserManager whether the number is registered; the
 * type field decides which answer allows sending, then SmsVerifier sends the code and a countdown
 * keeps the button locked. The next button sends the phone and code to SmsVerifier.checkCode.
 * Network callbacks post their view changes to the UI thread through the activity.
 */
package com.soldetra.soldetra.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.soldetra.release.R;
import com.soldetra.soldetra.account.ResultCallback;
import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.net.SmsVerifier;
import com.soldetra.soldetra.ui.BaseFragment;
import com.soldetra.soldetra.ui.common.ToastUtils;

/** 手机验证页面，用于注册和找回密码
 */

public class VerifyPhoneFragment extends BaseFragment
{
    //-- 验证成功回调接口
    public interface VerifySuccessListener
    {
        /**
         * Called on the UI thread after the entered code passes SmsVerifier.checkCode.
         */
        void onVerifySuccess();
    }

    private View mRootView;
    private EditText phoneEdit;
    private EditText codeEdit;
    private Button   codeButton;

    /**
     * Created anew on each successful send and kept so onDestroyView can cancel the running
     * countdown.
     */
    private CodeCountDownTimer countDownTimer;
    private VerifySuccessListener listener;

    /**
     * Selects the flow: 1 requests a code only for a number that is not yet registered (sign-up),
     * and any other value only for a registered one (password reset). It is set through setType
     * before the code button is used and kept across recreation through the instance state.
     */
    private  int  type=1;

    /**
     * The number travels in the arguments bundle under "Phone", so it survives fragment
     * recreation; initViews reads it back into the phone field.
     */
    public static VerifyPhoneFragment newInstance(String phone)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Phone", phone);
        VerifyPhoneFragment fragment = new VerifyPhoneFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public VerifyPhoneFragment() {}

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        //-- 获取到界面中的控制回调函数
        try
        {
            // Fails at attach time if the host activity does not implement VerifySuccessListener,
            // rethrowing the cast failure with a message.
            setListener((VerifySuccessListener)getActivity());
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("The Activity must implement FragmentVerifyPhone.Controllable interface...");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment keeps the flow its host set.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("Type", type);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with onCreate; without this a recreated fragment would fall back to the default
        // type 1.
        outState.putInt("Type", type);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.fragment_verify_phone, container, false);
        initViews();
        return mRootView;
    }

    private void initViews()
    {
        phoneEdit = (EditText)mRootView.findViewById(R.id.et_phone);
        if (getArguments() != null)
        {
            phoneEdit.setText(getArguments().getString("Phone"));
            // Places the cursor after the prefilled number.
            phoneEdit.setSelection(phoneEdit.getText().toString().length());
        }

        codeEdit = (EditText)mRootView.findViewById(R.id.et_code);
        codeButton = (Button)mRootView.findViewById(R.id.btn_code);
        // Both buttons route to onClick, which switches on the view id.
        codeButton.setOnClickListener(this);
        mRootView.findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            //-- 点击获取验证码
            case R.id.btn_code:
            {
                // The button is disabled before the async check so repeated taps cannot start
                // parallel requests. Every failure path below re-enables it, and on success the
                // countdown keeps it disabled until it finishes.
                if (isPhoneValid())
                {
                    //-- 获取验证码不能被点击
                    codeButton.setEnabled(false);
                    //-- 检查手机是否已注册
                    if(type==1){
                        requestRegisterCode();
                    }else{
                        requestResetCode();
                    }

                }
            }
            break;

            //-- 点击下一步
            case R.id.btn_next:
            {
                if (isPhoneValid() && isCodeValid())
                {
                    verifyCode();
                }
            }
            break;
        }
    }
    /**
     * Only onClick and onSaveInstanceState read this value, so it must be set before the user
     * requests a code.
     */
    public  void  setType(int  type){
        this.type=type;
    }

    /**
     *	手机号是否有效
     */
    private boolean isPhoneValid()
    {
        boolean isValid = true;

        // Only the length is checked: an empty field gives one message, and anything other than
        // exactly 11 characters gives another. For example, a 10-digit entry shows the wrong-phone
        // toast and returns false.
        if (phoneEdit.getText().length() == 0)
        {
            ToastUtils.getInstance().showToastRes(R.string.toast_code_error_input_phone);
            isValid = false;
        }
        else if (phoneEdit.getText().length() != 11)
        {
            ToastUtils.getInstance().showToastRes(R.string.toast_code_error_wrong_phone);
            isValid = false;
        }

        return isValid;
    }

    private boolean isCodeValid()
    {
        boolean isValid = true;

        if (codeEdit.getText().length() == 0)
        {
            ToastUtils.getInstance().showToastRes(R.string.toast_code_error_input_code);
            isValid = false;
        }

        return isValid;
    }

    /**
     *	请求注册验证码，在检查手机号已被注册过确认手机可用后
     */
    private void  requestRegisterCode(){
        // Opens a progress dialog; every branch of the callbacks below ends with dismissDialog on
        // the UI thread.
        showMessageRes(R.string.label_verify_phone_requesting_code);

        // checkRegister is given no number, so the entered number is stored with setPhone first.
        UserManager.getInstance(getActivity()).setPhone(phoneEdit.getText().toString());
        // Result codes: 0 means the number is free, 1010 means it is already registered, and
        // anything else is shown as a network failure. Sign-up continues only on 0.
        UserManager.getInstance(getActivity()).checkRegister(new ResultCallback() {
            @Override
            public void callBack(int code) {
                //-- 检查手机号可用，发送验证码请求
                if (code == 0)
                {
                    sendSmsCode();
                }
                //-- 检查手机号注册错误，弹出提示
                else
                {
                    if (code == 1010)
                    {
                        ToastUtils.getInstance().showToastRes(R.string.toast_register_error_phone_registered);
                    }
                    else
                    {
                        ToastUtils.getInstance().showToastRes(R.string.label_common_network_fail);
                    }

                    //-- 恢复可以获取验证码
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            codeButton.setEnabled(true);
                            dismissDialog();
                        }
                    });
                }
            }
        });
    }

    /**
     *	请求重置密码验证码，在检查手机号已被注册过确认手机可用后
     */
    private void  requestResetCode(){
        showMessageRes(R.string.label_verify_phone_requesting_code);

        UserManager.getInstance(getActivity()).setPhone(phoneEdit.getText().toString());
        // The inverse of the sign-up check: reset continues only on 1010 (registered), while 0 or
        // any error both show the user-not-found toast.
        UserManager.getInstance(getActivity()).checkRegister(new ResultCallback() {
            @Override
            public void callBack(int code) {
                //-- 手机号已注册，发送验证码请求
                if (code == 1010)
                {
                    sendSmsCode();
                }
                else
                {
                    ToastUtils.getInstance().showToastRes(R.string.toast_set_password_error_user_not_exist);
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            codeButton.setEnabled(true);
                            dismissDialog();
                        }
                    });
                }
            }
        });
    }

    /**
     *	发送验证码请求并开始倒计时
     */
    private void  sendSmsCode(){
        //-- 发送验证码请求
        SmsVerifier.requestCode(phoneEdit.getText().toString(), new SmsVerifier.SmsResultCallback()
        {
            @Override
            public void callBack(int code)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //-- 获取验证码成功之后开始倒计时
                        if (code == 0)
                        {
                            // Assigned to the field so onDestroyView can cancel it. The
                            // constructor greys out and disables the button before start.
                            countDownTimer = new CodeCountDownTimer(61 * 1000, 1000);
                            countDownTimer.start();
                        }
                        //-- 获取验证码失败
                        else
                        {
                            ToastUtils.getInstance().showToastRes(R.string.label_common_network_fail);
                            codeButton.setEnabled(true);
                        }
                        // Runs on both branches and closes the dialog opened in
                        // requestRegisterCode or requestResetCode.
                        dismissDialog();
                    }
                });
            }
        });
    }

    /**
     *	验证码的倒计时
     */
    private class CodeCountDownTimer extends CountDownTimer
    {
        public CodeCountDownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
            // Locks and greys the button at construction, before start, so it stays locked for the
            // whole countdown.
            codeButton.setEnabled(false);
            codeButton.setBackgroundResource(R.drawable.rectgl_grey_small);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String text = getString(R.string.btn_verify_phone_get_new_code);
            // Integer division truncates the remaining time: 45300 ms left shows as (45s).
            text += "(" + millisUntilFinished / 1000 + "s)";
            codeButton.setText(text);
        }

        @Override
        public void onFinish()
        {
            // Restores the original label, the blue background and the enabled state so a new code
            // can be requested.
            codeButton.setText(R.string.btn_verify_phone_get_code);
            codeButton.setBackgroundResource(R.drawable.rectgl_blue_small);
            codeButton.setEnabled(true);
        }
    }

    /**
     *	检查验证码是否正确
     */
    private void verifyCode()
    {
        // Captured before the async call, so the nickname set on success is the number that was
        // checked even if the field changes in the meantime.
        final String phone = phoneEdit.getText().toString();

        SmsVerifier.checkCode(phone, codeEdit.getText().toString(), new SmsVerifier.SmsResultCallback()
        {
            @Override
            public void callBack(int code)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (code == 0)
                        {
                            //-- 设置昵称为手机号
                            if(TextUtils.isEmpty(UserManager.getInstance(getContext()).getNick())){
                                UserManager.getInstance(getActivity()).setNick(phone);
                            }
                            //-- 回调控制接口
                            if (listener != null)
                            {
                                listener.onVerifySuccess();
                            }
                        }
                        else
                        {
                            ToastUtils.getInstance().showToastRes(R.string.toast_verify_phone_code_error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the listener set in onAttach. Null is allowed and just suppresses the success
     * callback.
     */
    public void setListener(@Nullable VerifySuccessListener listener) {
        this.listener = listener;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a running countdown so it no longer updates the button of a destroyed view; the
        // field is null when no code was ever sent.
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
    }
}
