/*
 * Login screen that checks the typed account and password, stores them in UserManager and starts a
 * login request behind a cancellable progress dialog. On success it either opens MainActivity or
 * returns RESULT_OK to its caller. Accounts cached by UserManager are reloaded on every resume and
 * shown in a drop-down ListPopupWindow, built on first use. A row fills the account field, and
 * onDelete can remove a cached user after confirmation. Typing in the account field toggles the
 * clear button and shows a cached user's avatar when the text matches a stored phone. Registration
 * runs as a child activity under request code 10, and its success ends this screen the same way a
 * login does.
 */
package com.soldetra.soldetra.ui.account;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.account.LocalUser;
import com.soldetra.soldetra.account.ResultCallback;
import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.account.adapter.AccountListAdapter;
import com.soldetra.soldetra.ui.common.BitmapUtils;
import com.soldetra.soldetra.ui.common.DisplayUtils;
import com.soldetra.soldetra.ui.common.KeyboardUtils;
import com.soldetra.soldetra.ui.common.U9Dialog;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.widget.listener.SimpleTextWatcher;
import com.soldetra.soldetra.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityLogin extends MyBaseFragmentActivity
        implements AccountListAdapter.OnAccountDeleteListener {

    private EditText accountInput, passwordInput;
    private ImageButton selectAccountButton, deleteButton;
    private ListPopupWindow accountPopup;
    private AccountListAdapter accountAdapter;
    private ImageView avatarView;

    /**
     * 2 means a normal launch that opens MainActivity after success. startForResult passes 1,
     * which makes success only set RESULT_OK and finish.
     */
    private int loginType = 2;

    /**
     * False from the moment the popup is shown until its dismiss listener runs, so another tap
     * cannot open it again while it is open.
     */
    private boolean canShowPopup = true;
    /**
     * Time of the last dismissal in milliseconds, used for the 300 ms guard in onClick.
     */
    private long lastPopupDismissTime = 0L;

    /**
     * One list object for the whole activity: it is cleared and refilled in place and handed to
     * the popup adapter, and the field is never reassigned.
     */
    private List<LocalUser> cachedUsers = new ArrayList<>();

    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityLogin.class);
        intent.putExtra("Type", 1);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (getIntent() != null) {
            loginType = getIntent().getIntExtra("Type", 2);
        }
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the cached list and the account field are read
        // again from UserManager each time.
        loadCachedUsers();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ib_back:
                onBackPressed();
                break;
            case R.id.ib_delete:
                clearAccount();
                break;
            case R.id.ib_select_account:
                // 对比上次PopupWindow消失的时间和当前点击时的时间，
                // 如果隔的时间太短，则不显示PopupWindow；
                // 同时需要记录PopupWindow是否已消失。
                if (lastPopupDismissTime + 300 < System.currentTimeMillis()) {
                    if (canShowPopup) {
                        showAccountPopup();
                    }
                }
                break;
            case R.id.btn_login:
                doLogin();
                // The keyboard is hidden after the attempt whether or not validation passed.
                KeyboardUtils.hideSoftInputForActivity(this);
                break;
            case R.id.btn_register:
                goRegister();
                break;
            case R.id.btn_forget_pwd:
                goForgetPwd();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 10 is the registration request from goRegister. Only RESULT_OK counts, so
            // backing out of registration leaves this screen open.
            case 10:
                if (resultCode == RESULT_OK) {
                    goToMainOrFinish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDelete(final LocalUser user) {
        // The cached user is removed only from the OK button; both buttons close the dialog
        // through the builder.
        final U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(this);
        builder.setMessage(R.string.label_delete_cached_user)
                .setOkButton(R.string.btn_common_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteCachedUser(user);
                        builder.dismiss();
                    }
                })
                .setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                });
        builder.getDialog();
    }

    private void deleteCachedUser(LocalUser user) {
        // The user leaves the other manager (by id) and the in-memory list only when UserManager
        // reports the removal; otherwise the only change is a toast.
        if (UserManager.getInstance(this).removeLocalUser(user)) {
            getSoldeTraManager().removeUser(user.getId());
            cachedUsers.remove(user);
            accountAdapter.notifyDataSetChanged();
            // An empty list leaves nothing to pick, so the popup closes, which in turn runs
            // onPopupDismissed.
            if (cachedUsers.isEmpty()) {
                accountPopup.dismiss();
            }
        } else {
            ToastUtils.getInstance().showToastRes(R.string.toast_delete_cached_user_failed);
        }
    }

    private void initViews() {
        setOnClick(R.id.ib_back);

        avatarView = (ImageView) findById(R.id.iv_avatar);
        deleteButton = (ImageButton) setOnClick(R.id.ib_delete);
        selectAccountButton = (ImageButton) setOnClick(R.id.ib_select_account);

        accountInput = (EditText) findById(R.id.et_account);
        accountInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // Clearing the field hides the clear button and restores the default avatar.
                if (s.length() == 0) {
                    deleteButton.setVisibility(View.GONE);
                    resetAvatar();
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                    // Compares the text with each cached phone. A match shows that user's avatar
                    // and stops the loop; with cached users and no match the default avatar ends
                    // up shown, and with no cached users the avatar is left as it is.
                    for (LocalUser cachedUser : cachedUsers) {
                        if (TextUtils.equals(cachedUser.getPhone(), s)) {
                            showAvatar(cachedUser);
                            return;
                        } else {
                            resetAvatar();
                        }
                    }
                }
            }
        });

        passwordInput = (EditText) findById(R.id.et_password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action logs in and is consumed; other editor actions return false
                // so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doLogin();
                    KeyboardUtils.hideSoftInput(v);
                    return true;
                }
                return false;
            }
        });

        setOnClick(R.id.btn_login);
        setOnClick(R.id.btn_register);
        setOnClick(R.id.btn_forget_pwd);
    }

    private void loadCachedUsers() {
        UserManager userManager = UserManager.getInstance(this);
        cachedUsers.clear();
        cachedUsers.addAll(userManager.listLocalUsers());
        String account = userManager.getPhone();
        // setText fires the text watcher, so the clear button and avatar follow the stored phone.
        accountInput.setText(account);
    }

    private void fillAccount(LocalUser user) {
        accountInput.setText(user.getPhone());
    }

    private void showAvatar(LocalUser cachedUser) {
        String picPath = cachedUser.getHeadPath();
        Bitmap bitmap = null;
        // With no path, or a file that fails to decode, the current avatar stays. A decoded image
        // is first scaled to 42 dp converted to pixels.
        if (!TextUtils.isEmpty(picPath)) {
            bitmap = BitmapUtils.decodeFile(new File(picPath));
        }
        if (bitmap != null) {
            bitmap = BitmapUtils.scaleBitmap(bitmap, DisplayUtils.dp2px(42));
            if (avatarView != null) {
                avatarView.setImageBitmap(bitmap);
            }
        }
    }

    private void resetAvatar() {
        if (avatarView != null) {
            avatarView.setImageResource(R.drawable.icon_login_user);
        }
    }

    private void doLogin() {
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();

        // Checks run in order: empty account, empty password, then account format. The first
        // failure shows its toast and no request is sent.
        if ("".equals(account)) {
            ToastUtils.getInstance().showToastRes(R.string.toast_login_error_no_login_id);
        } else if ("".equals(password)) {
            ToastUtils.getInstance().showToastRes(R.string.toast_login_error_no_password);
        } else {
            // An 11-character phone number is stored as the phone, otherwise a valid email as the
            // email. Anything else stops here, before the password is stored.
            if (account.length() == 11 && AppUtils.isPhoneNumber(account)) {
                UserManager.getInstance(getApplicationContext()).setPhone(account);
            } else if (AppUtils.isEmail(account)) {
                UserManager.getInstance(getApplicationContext()).setEmail(account);
            } else {
                ToastUtils.getInstance().showToastRes(R.string.toast_login_error_login_id_format_error);
                return;
            }

            UserManager.getInstance(getApplicationContext()).setPassword(password);

            // The id from login is kept so that cancelling the progress dialog cancels this same
            // request. The callback closes the dialog before acting on the code.
            final long requestId = UserManager.getInstance(getApplicationContext()).login(new ResultCallback() {
                @Override
                public void callBack(int resultCode) {
                    dismissProgressDialog();
                    handleLoginResult(resultCode);
                }
            });

            showProgressDialog(R.string.label_login_doing_login,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            UserManager.cancelRequest(requestId);
                        }
                    });
        }
    }

    private void handleLoginResult(int resultCode) {
        // 0 is success; 1020 and 1021 each get their own toast, and any other code gets the
        // generic error toast.
        switch (resultCode) {
            case 0:
                goToMainOrFinish();
                break;
            case 1020:
                ToastUtils.getInstance().showToastRes(R.string.toast_login_error_user_not_exist);
                break;
            case 1021:
                ToastUtils.getInstance().showToastRes(R.string.toast_login_error_password_wrong);
                break;
            default:
                ToastUtils.getInstance().showToastRes(R.string.toast_login_error_unknown_exception);
                break;
        }
    }

    private void goToMainOrFinish() {
        // Launched normally, the screen opens the main activity; launched through startForResult,
        // it reports RESULT_OK to the caller. Either way it closes.
        if (loginType == 2) {
            MainActivity.start(this);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    private void clearAccount() {
        if (accountInput != null) {
            accountInput.setText(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showAccountPopup() {
        // Built once on first show and reused. It is anchored to the clear button, spans the
        // screen width and, from KitKat on, aligns to the end side.
        if (accountPopup == null) {
            accountPopup = new ListPopupWindow(this);
            accountPopup.setWidth(DisplayUtils.getScreenSize(this).x);
            accountAdapter = new AccountListAdapter(cachedUsers);
            accountAdapter.setDeleteListener(this);
            accountPopup.setAdapter(accountAdapter);
            accountPopup.setAnchorView(deleteButton);
            if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
                accountPopup.setDropDownGravity(Gravity.END);
            }
            accountPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    onPopupDismissed();
                }
            });

            accountPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a row fills the account field, which updates the avatar through the
                    // text watcher, and then closes the popup.
                    LocalUser account = accountAdapter.getAccount(position);
                    fillAccount(account);
                    accountPopup.dismiss();
                }
            });
        }

        UserManager.getInstance(this);

        // While the popup is open, the arrow button is disabled and points up; onPopupDismissed
        // undoes both.
        canShowPopup = false;
        accountPopup.show();

        if (selectAccountButton != null) {
            selectAccountButton.setEnabled(false);
            selectAccountButton.setImageResource(R.drawable.icon_login_arrow_up);
        }
    }

    private void onPopupDismissed() {
        canShowPopup = true;
        // Runs from the dismiss listener; the isShowing check keeps it from dismissing a popup
        // that is already gone.
        if (accountPopup != null && accountPopup.isShowing()) {
            accountPopup.dismiss();
        }

        if (selectAccountButton != null) {
            selectAccountButton.setEnabled(true);
            selectAccountButton.setImageResource(R.drawable.icon_login_arrow_down);
        }
        // Stamped last, so the guard in onClick measures from the moment the popup closed.
        lastPopupDismissTime = System.currentTimeMillis();
    }

    private void goRegister() {
        // Request code 10 is matched in onActivityResult.
        startActivityForResult(new Intent(this, ActivityRegister.class),
                10);
    }

    private void goForgetPwd() {
        // Passes the typed account so the recovery screen starts with it filled in.
        ActivityForgetPwd.start(this, accountInput.getText().toString());
    }
}
