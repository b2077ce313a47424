/*
 * Holds one shared login dialog that collects an account and password and drives the web
 * authentication engine reached through the owning MainActivity. getInstance creates or reuses the
 * shared instance, rebinds it to the latest activity through a weak reference and may refill the
 * two stored input values; onCreate then inflates the layout and copies those values into the edit
 * fields. The engine's outcomes come back through the public show methods, which open the dialog
 * if needed and switch between the login form and a three-row list of active connections to
 * disconnect. validateInput runs before every submit or disconnect and saves the on-screen
 * credentials to the engine first; resetState, run on hide and dismiss, returns the view to the
 * plain login form.
 */
package com.soldetra.soldetra.ui.usewifi.cache;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.webauth.U9InputParam;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.common.KeyboardUtils;
import com.soldetra.soldetra.ui.common.TextViewUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.webauth.engine.AuthManager;
import com.soldetra.soldetra.webauth.engine.U9AuthForPku;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * One instance serves the whole process, so the dialog, its views and its stored inputs outlive
 * any single call to getInstance.
 */
public class LoginDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Returned by every getInstance call; recycle clears it so the next call builds a new dialog.
     */
    private static LoginDialog instance;

    /**
     * Takes the input values pending in AuthManager and copies them into a new list; they replace
     * the stored ones only when exactly two values come back.
     */
    public static LoginDialog getInstance(MainActivity activity) {
        return getInstance(activity, new ArrayList<>(Arrays.asList(AuthManager.pollInputParams())));
    }

    /**
     * Built once and then reused; each call replaces the activity reference, so later engine calls
     * go through the most recently passed activity.
     */
    public static LoginDialog getInstance(MainActivity activity, @Nullable ArrayList<U9InputParam> inputParams) {
        //这个地方应该考虑多线程，否则容易双重实例化的。
        if (instance == null) {
            synchronized (LoginDialog.class) {
                instance = new LoginDialog(activity);
            }
        }
        // Weak so the shared dialog does not hold an activity in memory; every method reads it
        // back with get().
        instance.activityRef = new WeakReference<>(activity);

        // Only a list of exactly two entries, account then password, overwrites the stored values
        // and, once onCreate has built them, the edit fields; anything else keeps them.
        if (inputParams != null && inputParams.size() == 2) {
            instance.inputParams[0].stringValue = inputParams.get(0).stringValue;
            instance.inputParams[1].stringValue = inputParams.get(1).stringValue;
            if (instance.accountInput != null) {
                instance.accountInput.setText(instance.inputParams[0].stringValue);
                instance.passwordInput.setText(instance.inputParams[1].stringValue);
            }
        }

        return instance;
    }

    /**
     * Drops the shared instance and its input array; it does not dismiss the dialog.
     */
    public static void recycle() {
        if (instance != null) {
            instance.inputParams = null;
            instance = null;
        }
    }

    /**
     * Applies the dialog theme; the two-argument constructor allocates the two input slots that
     * onCreate and validateInput index.
     */
    protected LoginDialog(Context context) {
        this(context, R.style.U9DialogTheme);
    }

    //登录相关参数，第一个是账户，第二个是密码
    private U9InputParam inputParams[];

    private boolean fullConnections = false;

    private EditText accountInput, passwordInput;
    private CheckBox chargeRangeCheck;
    private TextView errorMessage;

    private ViewGroup groupLogin;
    private ViewGroup groupTopUp, groupConnections, groupFullConnection, groupMain;
    /**
     * Parallel arrays indexed by row 0 to 2: slot i of each refers to the same on-screen row, and
     * connections[i] is the entry shown in that row.
     */
    private CheckBox[] connectionChecks;
    private ViewGroup[] connectionGroups;
    private TextView[] connectionIpViews;
    private TextView[] connectionLocationViews;
    private U9AuthForPku[] connections;

    /**
     * Passed as the last argument to authWithList by both disconnect paths; fixed at zero.
     */
    private final int loginMode = 0;

    private WeakReference<MainActivity> activityRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_pku_login);

        // Clearing these window flags lets the edit fields take focus and bring up the soft input
        // method.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        groupLogin = findViewById(R.id.group_login);

        //登录信息
        accountInput = findViewById(R.id.et_account);
        // inputParams already holds two entries from the constructor; getInstance may have
        // refreshed their values before the dialog was first shown.
        accountInput.setText(inputParams[0].stringValue);
        passwordInput = findViewById(R.id.et_password);
        passwordInput.setText(inputParams[1].stringValue);
        ((CheckBox) findViewById(R.id.cb_show_pwd)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextViewUtils.setPasswordHidden(passwordInput, !isChecked);
            }
        });
        chargeRangeCheck = findViewById(R.id.cb_use_charge_range);
        errorMessage = findViewById(R.id.tv_error_message);

        //跳充值界面
        groupTopUp = findViewById(R.id.group_top_up);

        //选择连接
        groupConnections = findViewById(R.id.group_connections);
        // Three fixed rows; showFullConnections fills at most this many and hides the rest.
        connectionChecks = new CheckBox[]{
                (CheckBox) findViewById(R.id.cb_connection_1),
                (CheckBox) findViewById(R.id.cb_connection_2),
                (CheckBox) findViewById(R.id.cb_connection_3)
        };
        // Tapping anywhere on a row toggles that row's checkbox through onClick.
        ViewGroup connectionGroup1 = findViewById(R.id.group_connection_1);
        connectionGroup1.setOnClickListener(this);
        ViewGroup connectionGroup2 = findViewById(R.id.group_connection_2);
        connectionGroup2.setOnClickListener(this);
        ViewGroup connectionGroup3 = findViewById(R.id.group_connection_3);
        connectionGroup3.setOnClickListener(this);
        connectionGroups = new ViewGroup[]{connectionGroup1, connectionGroup2, connectionGroup3};
        connectionIpViews = new TextView[]{
                (TextView) findViewById(R.id.tv_ip_1),
                (TextView) findViewById(R.id.tv_ip_2),
                (TextView) findViewById(R.id.tv_ip_3)
        };
        connectionLocationViews = new TextView[]{
                (TextView) findViewById(R.id.tv_location_1),
                (TextView) findViewById(R.id.tv_location_2),
                (TextView) findViewById(R.id.tv_location_3)
        };

        groupFullConnection = findViewById(R.id.group_button_connection_full);
        findViewById(R.id.btn_disconnect).setOnClickListener(this);
        findViewById(R.id.btn_disconnect_all).setOnClickListener(this);
        findViewById(R.id.btn_cancel_full_connection).setOnClickListener(this);

        groupMain = findViewById(R.id.group_button_main);
        findViewById(R.id.btn_top_up).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves every button and row; an unknown id falls through to no action.
        switch (v.getId()) {
            case R.id.btn_ok:
                submitLogin();
                break;
            case R.id.btn_cancel:
            case R.id.btn_cancel_full_connection:
                dismiss();
                break;
            case R.id.btn_top_up:
                openTopUp();
                break;
            case R.id.group_connection_1:
                connectionChecks[0].setChecked(!connectionChecks[0].isChecked());
                break;
            case R.id.group_connection_2:
                connectionChecks[1].setChecked(!connectionChecks[1].isChecked());
                break;
            case R.id.group_connection_3:
                connectionChecks[2].setChecked(!connectionChecks[2].isChecked());
                break;
            case R.id.btn_disconnect:
                disconnectSelected();
                break;
            case R.id.btn_disconnect_all:
                disconnectAll();
                break;
            default:
                break;
        }
    }

    @Override
    public void hide() {
        resetState();
        super.hide();
    }

    @Override
    public void dismiss() {
        // Guarded so resetState runs only while the dialog is on screen; dismissing a dialog that
        // is not showing does nothing.
        if (isShowing()) {
            resetState();
            super.dismiss();
        }
    }

    public void resetState() {
        clearError();
        hideTopUp();
        hideFullConnections();
    }

    /**
     * Validation saves the typed credentials to the engine first; only then is the auth type
     * chosen, 1 when the charge-range box is checked and 0 otherwise, and a progress message
     * shown. The dialog is not closed here.
     */
    private void submitLogin() {
        MainActivity main = activityRef.get();
        if (validateInput()) {
            if (chargeRangeCheck.isChecked()) {
                main.getWebAuthEngine().selectAuthType(main, 1);
            } else {
                main.getWebAuthEngine().selectAuthType(main, 0);
            }

            // Clears any earlier error, the top-up link and the connection list before the new
            // attempt.
            resetState();

            //登录的时候让软键盘消失
            KeyboardUtils.hideSoftInput(accountInput);
            KeyboardUtils.hideSoftInput(passwordInput);


            main.showProgressMessage(R.string.toast_common_logging_in);
        }
    }

    /**
     * Collects, in row order, the IPs of rows that are both checked and backed by a non-null
     * entry, then passes exactly that many to authWithList. Example: rows 0 and 2 checked with
     * entries present gives count 2 and a two-element array of their IPs; nothing checked shows a
     * toast and leaves the list on screen.
     */
    private void disconnectSelected() {
        if (null != activityRef) {
            MainActivity main = activityRef.get();
            if (!validateInput()) {
                return;
            }
            // Sized three to match the row arrays; count records how many leading slots are
            // filled.
            String[] checkedIps = new String[3];
            int count = 0;
            for (int i = 0; i < connections.length; i++) {
                if (!connectionChecks[i].isChecked() || connections[i] == null) {
                    continue;
                }
                checkedIps[count] = connections[i].ip;
                count++;
            }
            if (count == 0) {
                ToastUtils.getInstance().showToastRes(R.string.btn_pku_choose_disconnect_ip);
            } else {
                AnchorStatistic.getInstance().record(207, 0L);

                fullConnections = false;
                // Trimmed copy so the unused trailing slots are not passed to the engine.
                String[] finalIps = new String[count];
                System.arraycopy(checkedIps, 0, finalIps, 0, count);
                main.getWebAuthEngine().authWithList(main, finalIps, loginMode);

                clearError();
                hideFullConnections();
            }

        }
    }

    /**
     * Sends a three-element array whose entries are all null, where disconnectSelected sends only
     * real IPs, then returns the dialog to the login form.
     */
    private void disconnectAll() {
        if (null != activityRef) {
            MainActivity main = activityRef.get();
            if (!validateInput()) {
                return;
            }
            main.getWebAuthEngine().authWithList(main, new String[3], loginMode);
            clearError();
            hideFullConnections();
        }
    }

    /**
     * Opens the top-up page in whichever app handles the VIEW intent, then hides the error and the
     * top-up link.
     */
    private void openTopUp() {
        MainActivity main = activityRef.get();
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("https://its.pku.edu.cn/epay.jsp");
        intent.setData(content_url);
        main.startActivity(intent);
        clearError();
        hideTopUp();
    }

    /**
     * Both mode methods show the dialog if needed and only set the checkbox; submitLogin reads it
     * to pick auth type 1 or 0.
     */
    public void showChargeRangeMode() {
        if (!isShowing()) {
            show();
        }
        chargeRangeCheck.setChecked(true);
    }

    public void showNormalMode() {
        if (!isShowing()) {
            show();
        }
        chargeRangeCheck.setChecked(false);
    }

    /**
     * Every error helper goes through here, so each of them also opens the dialog if it is not
     * already showing.
     */
    public void showError(@StringRes int error) {
        if (!isShowing()) {
            show();
        }
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }

    /**
     * The text is cleared as well as hidden so an old message cannot reappear if the view is made
     * visible without new text.
     */
    public void clearError() {
        errorMessage.setVisibility(View.GONE);
        errorMessage.setText(null);
    }
    
    /**
     * Moves focus to the password field so the user can retype it, then shows the verify error.
     */
    public void showVerifyError() {
        if (!isShowing()) {
            show();
        }

        passwordInput.setFocusable(true);
        passwordInput.setFocusableInTouchMode(true);
        passwordInput.requestFocus();
        passwordInput.requestFocusFromTouch();
        showError(R.string.label_pku_error_verify);
    }

    /**
     * Unlike the other errors this one also reveals the top-up group; resetState or openTopUp
     * hides it again.
     */
    public void showOverdueError() {
        if (!isShowing()) {
            show();
        }
        showError(R.string.label_pku_error_overdue);

        accountInput.setFocusable(true);
        accountInput.setFocusableInTouchMode(true);
        accountInput.requestFocus();
        accountInput.requestFocusFromTouch();

        groupTopUp.setVisibility(View.VISIBLE);
    }

    public void hideTopUp() {
        groupTopUp.setVisibility(View.GONE);
    }

    public void showNoFeeError() {
        if (!isShowing()) {
            show();
        }
        showError(R.string.label_pku_error_no_fee_permission);
    }

    public void showTooManyTimesError() {
        if (!isShowing()) {
            show();
        }
        showError(R.string.label_pku_error_too_much_times);
    }

    /**
     * Switches from the login form to the connection list: login fields and main buttons are
     * hidden and the three rows are refilled and unchecked. Row i is shown only when
     * activeConnections has a non-null entry at i; an array of two entries shows rows 0 and 1 and
     * hides row 2.
     */
    public void showFullConnections(U9AuthForPku[] activeConnections) {
        if (!isShowing()) {
            show();
        }
        showError(R.string.label_pku_error_connections_full);
        fullConnections = true;
        groupConnections.setVisibility(View.VISIBLE);
        groupFullConnection.setVisibility(View.VISIBLE);
        groupMain.setVisibility(View.GONE);
        groupLogin.setVisibility(View.GONE);

        // Kept so disconnectSelected can map checked rows back to their IPs; hideFullConnections
        // clears it.
        connections = activeConnections;

        for (int i = 0; i < connectionGroups.length; i++) {
            if (i < activeConnections.length) {
                U9AuthForPku connection = activeConnections[i];
                if (connection != null) {
                    connectionGroups[i].setVisibility(View.VISIBLE);
                    Context context = activityRef.get();
                    // The location is written only while the activity is still reachable;
                    // otherwise the row keeps whatever location text it had.
                    if (context != null) {
                        connectionLocationViews[i].setText(context.getString(R.string.label_pku_location, connection.location));
                    }
                    // The connection type is placed before the fixed IP label, followed by the
                    // address.
                    connectionIpViews[i].setText(String.format(Locale.getDefault(), "%sIP：%s", connection.type, connection.ip));

                    // Each refill starts with no row selected.
                    connectionChecks[i].setChecked(false);
                } else {
                    connectionGroups[i].setVisibility(View.GONE);
                }
            } else {
                connectionGroups[i].setVisibility(View.GONE);
            }

        }
    }

    /**
     * Reverse of showFullConnections; also run from resetState and after either disconnect
     * request.
     */
    public void hideFullConnections() {
        fullConnections = false;
        groupConnections.setVisibility(View.GONE);
        groupFullConnection.setVisibility(View.GONE);
        groupMain.setVisibility(View.VISIBLE);
        groupLogin.setVisibility(View.VISIBLE);

        connections = null;
    }

    /**
     * Returns false with a toast when either field is empty; otherwise stores both values in
     * inputParams and saves them through the engine, returning false if saving throws. Every
     * submit and disconnect path calls this first, so the engine receives the on-screen
     * credentials before any request.
     */
    private boolean validateInput() {
        MainActivity main = activityRef.get();
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            ToastUtils.getInstance().showToastRes(R.string.toast_pku_error_input_account_and_password);
            return false;
        }

        inputParams[0].stringValue = account;
        inputParams[1].stringValue = password;

        try {
            AuthManager authEngine = main.getWebAuthEngine();
            authEngine.saveInputParams(inputParams);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Allocates the two slots, account then password, each with type 0; their values stay at
     * U9InputParam's defaults until getInstance or validateInput fills them.
     */
    protected LoginDialog(Context context, int themeResId) {
        super(context, themeResId);
        inputParams = new U9InputParam[2];
        inputParams[0] = new U9InputParam();
        inputParams[0].type = 0;
        inputParams[1] = new U9InputParam();
        inputParams[1].type = 0;
    }
}
