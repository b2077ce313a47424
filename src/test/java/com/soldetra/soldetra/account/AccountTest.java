package com.soldetra.soldetra.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.account.ActivityForgetPwd;
import com.soldetra.soldetra.ui.account.ActivityLogin;
import com.soldetra.soldetra.ui.account.ActivityRegister;
import com.soldetra.soldetra.ui.me.PageConfig;
import com.soldetra.soldetra.util.FileUtils;
import com.soldetra.soldetra.wifi.WifiHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 18: log in (with the cached accounts and their delete), register with an SMS code, forgot password, guest
 * session and log out, against the backend stand-in.
 */
public class AccountTest extends BackendBase {


    @Before
    public void setUp() throws Exception {
        FileUtils.deleteRecursively(MyBaseFragmentActivity.usersDir);
    }

    @Test
    public void guestRegistersWithAnSmsCodeAndAPassword() throws Exception {
        MainActivity main = startMain();
        final UserManager user = UserManager.getInstance(app);
        waitFor("a guest id", () -> user.getState() == 4 && user.getGuestId() > 0);
        assertTrue(backend.received().contains("POST /netapp/user REQUEST_GUEST"));

        main.findViewById(R.id.group_header).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_option1).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityRegister.class.getName(), next.getComponent().getClassName());
        ActivityController<ActivityRegister> controller = Robolectric.buildActivity(ActivityRegister.class, next).setup();
        final ActivityRegister register = controller.get();

        type(register, R.id.et_phone, "13800000011");
        register.findViewById(R.id.btn_code).performClick();
        waitFor("the SMS code", () -> backend.lastCode("13800000011") != null);
        type(register, R.id.et_code, backend.lastCode("13800000011"));
        register.findViewById(R.id.btn_next).performClick();
        waitFor("the password step", () -> register.findViewById(R.id.et_pwd) != null);
        // A rotation keeps the one password step and its title.
        final ActivityRegister rotated = controller.recreate().get();
        assertEquals(1, steps(rotated));
        assertEquals(app.getString(R.string.title_set_password), text(rotated, R.id.tv_title));
        type(rotated, R.id.et_pwd, "secret12");
        type(rotated, R.id.et_pwd_confirm, "secret12");
        rotated.findViewById(R.id.btn_save).performClick();
        waitFor("the registration", rotated::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(rotated).getResultCode());
        assertEquals(2, user.getState());
        assertTrue(user.getId() >= 1000);
        assertEquals(app.getString(R.string.toast_register_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(MyBaseFragmentActivity.usersDir + user.getId() + "/data").exists());
    }

    @Test
    public void logInLogOutAndLogInAgainFromTheCachedAccounts() throws Exception {
        backend.addAccount("13800000021", "secret21", "Ann");
        loggedOut();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        UserManager user = UserManager.getInstance(app);

        main.findViewById(R.id.group_header).performClick();
        ActivityLogin login = startedLogin(main);
        type(login, R.id.et_account, "13800000021");
        logIn(login, "secret21");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(2, user.getState());
        controller.pause().resume();
        idle();
        assertEquals("Ann", ((TextView) main.findViewById(R.id.fragment_me).findViewById(R.id.tv_nickname)).getText().toString());

        main.findViewById(R.id.group_settings).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        PageConfig config = Robolectric.buildActivity(PageConfig.class, settings).setup().get();
        config.findViewById(R.id.exitButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.logoutText).performClick();
        idle();
        assertTrue(config.isFinishing());
        assertFalse(user.isRegistered());
        waitFor("the logout", () -> backend.received().contains("POST /netapp/user LOGOUT"));

        login = startedLogin(main);
        login.findViewById(R.id.ib_delete).performClick();
        assertEquals("", text(login, R.id.et_account));
        login.findViewById(R.id.ib_select_account).performClick();
        ListPopupWindow accounts = shadowOf(app).getLatestListPopupWindow();
        assertTrue(accounts.isShowing());
        accounts.performItemClick(rowOf(accounts, "13800000021"));
        idle();
        assertEquals("13800000021", text(login, R.id.et_account));
        logIn(login, "secret21");
        assertEquals(2, user.getState());

        login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.findViewById(R.id.ib_select_account).performClick();
        accounts = shadowOf(app).getLatestListPopupWindow();
        row(accounts, rowOf(accounts, "13800000021")).findViewById(R.id.ib_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle();
        assertFalse(accounts.isShowing());
        assertFalse(new File(MyBaseFragmentActivity.usersDir + user.getId()).exists());
    }

    @Test
    public void forgotPasswordSetsANewPasswordForTheVerifiedPhone() throws Exception {
        backend.addAccount("13800000031", "oldpass1", "Bo");
        loggedOut();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(login, R.id.et_account, "13800000031");
        login.findViewById(R.id.btn_forget_pwd).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        ActivityController<ActivityForgetPwd> controller = Robolectric.buildActivity(ActivityForgetPwd.class, next).setup();
        // Rotations on either step keep that one step, its title and the reset flow.
        final ActivityForgetPwd forget = controller.recreate().get();
        assertEquals(1, steps(forget));

        assertEquals("13800000031", text(forget, R.id.et_phone));
        forget.findViewById(R.id.btn_code).performClick();
        waitFor("the SMS code", () -> backend.lastCode("13800000031") != null);
        type(forget, R.id.et_code, backend.lastCode("13800000031"));
        forget.findViewById(R.id.btn_next).performClick();
        waitFor("the password step", () -> forget.findViewById(R.id.et_pwd) != null);
        final ActivityForgetPwd reset = controller.recreate().get();
        assertEquals(1, steps(reset));
        assertEquals(app.getString(R.string.title_set_password), text(reset, R.id.tv_title));
        type(reset, R.id.et_pwd, "newpass1");
        type(reset, R.id.et_pwd_confirm, "newpass1");
        reset.findViewById(R.id.btn_save).performClick();
        waitFor("the reset", reset::isFinishing);
        assertEquals(app.getString(R.string.toast_set_password_successful), ShadowToast.getTextOfLatestToast());

        logIn(login, "newpass1");
        assertEquals(2, UserManager.getInstance(app).getState());
    }

    @Test
    public void loginRefusesAWrongPasswordAndAnUnknownPhone() throws Exception {
        backend.addAccount("13800000041", "secret41", "Cy");
        loggedOut();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();

        type(login, R.id.et_account, "13800000041");
        failedLogIn(login, "wrong-one", R.string.toast_login_error_password_wrong);
        type(login, R.id.et_account, "13800000049");
        failedLogIn(login, "secret41", R.string.toast_login_error_user_not_exist);
        assertEquals(0, UserManager.getInstance(app).getState());
    }

    @Test
    public void emailLoginSendsTheTypedEmailNotThePhoneOfTheLastAccount() throws Exception {
        backend.addAccount("13800000061", "secret61", "Ed");
        backend.addAccount("eve@example.com", "secret62", "Eve");
        loggedOut();
        app.getSharedPreferences("U9_USER", Context.MODE_PRIVATE).edit().putString("phone", "13800000061").commit();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();

        type(login, R.id.et_account, "fay@example.com");
        failedLogIn(login, "secret61", R.string.toast_login_error_user_not_exist);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(login, R.id.et_account, "eve@example.com");
        logIn(login, "secret62");
        assertEquals("Eve", UserManager.getInstance(app).getNick());
    }

    @Test
    public void registerRefusesATakenPhoneAndAWrongCode() throws Exception {
        backend.addAccount("13800000051", "secret51", "Di");
        final ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();

        type(register, R.id.et_phone, "13800000051");
        register.findViewById(R.id.btn_code).performClick();
        waitFor("the refusal", () -> app.getString(R.string.toast_register_error_phone_registered).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the code button back", () -> register.findViewById(R.id.btn_code).isEnabled());
        assertTrue(backend.outbox.isEmpty());

        type(register, R.id.et_phone, "13800000052");
        register.findViewById(R.id.btn_code).performClick();
        waitFor("the SMS code", () -> backend.lastCode("13800000052") != null);
        String wrong = backend.lastCode("13800000052").equals("123456") ? "654321" : "123456";
        type(register, R.id.et_code, wrong);
        register.findViewById(R.id.btn_next).performClick();
        waitFor("the code error", () -> app.getString(R.string.toast_verify_phone_code_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, register.findViewById(R.id.et_pwd));
    }

    /** A user who logged out earlier (so no guest session is asked for). */
    private void loggedOut() {
        app.getSharedPreferences("U9_USER", Context.MODE_PRIVATE).edit().putInt("state", 0).putInt("guestId", 7).commit();
    }

    private ActivityLogin startedLogin(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
    }

    private void logIn(final ActivityLogin login, String password) throws Exception {
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the login", login::isFinishing);
    }

    private void failedLogIn(ActivityLogin login, String password, final int toast) throws Exception {
        ShadowToast.reset();
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the toast", () -> app.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    private static int rowOf(ListPopupWindow popup, String phone) {
        for (int i = 0; i < popup.getListView().getAdapter().getCount(); i++) {
            if (phone.equals(((TextView) row(popup, i).findViewById(R.id.tv_account)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private static View row(ListPopupWindow popup, int position) {
        return popup.getListView().getAdapter().getView(position, null, popup.getListView());
    }

    private static void type(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        assertNotNull(edit);
        edit.setText(text);
    }

    private static int steps(Activity activity) {
        return ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildCount();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
