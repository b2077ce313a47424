package com.soldetra.soldetra.portal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.usewifi.ActivityNetworkManage;
import com.soldetra.soldetra.ui.usewifi.cache.LoginDialog;
import com.soldetra.soldetra.ui.wifishare.CampusWifiMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: the campus gateway stand-in, logged into from the Use tab's campus controls and the login dialog.
 */
public class CampusGatewayTest extends PortalBase {

    private static final String HERE = "127.0.0.1";
    private com.soldetra.stubs.PortalStub.CampusAccount account;
    private final List<Throwable> crashes = new ArrayList<>();

    @Before
    public void campusAccount() {
        account = portal.addCampusAccount("student", "secret");
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
    }

    @After
    public void noCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void loginShowDetailsAndDisconnectThisDevice() throws Exception {
        MainActivity main = onCampusWifi();
        LoginDialog dialog = openLogin(main);
        submit(dialog, "student", "secret", false);
        waitFor("free login", () -> account.sessions.containsKey(HERE) && !dialog.isShowing());
        assertTrue(account.sessions.get(HERE).startsWith("免费"));

        click(main, R.id.btn_pku_details);
        waitFor("details", () -> main.findViewById(R.id.tv_range) != null);
        assertEquals(main.getString(R.string.label_pku_details_free_range), text(main, R.id.tv_range));
        assertEquals(main.getString(R.string.label_pku_details_account_balance_value, "12.50"), text(main, R.id.tv_account_balance));
        assertEquals(main.getString(R.string.label_pku_connected_time, 0), text(main, R.id.tv_rest_time));
        waitFor("session list", () -> main.getString(R.string.label_pku_details_connection_count, 1).equals(text(main, R.id.tv_current_connections)));
        main.onBackPressed();
        idle();

        click(main, R.id.group_pku_log_in_out);
        waitFor("disconnected", () -> account.sessions.isEmpty() && !portal.isOnline());
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void failuresShowTheirDialogThenFeeLogin() throws Exception {
        MainActivity main = onCampusWifi();
        LoginDialog dialog = openLogin(main);
        submit(dialog, "student", "wrong", false);
        waitForError(main, dialog, R.string.label_pku_error_verify);

        account.blocked = true;
        submit(dialog, "student", "secret", false);
        waitForError(main, dialog, R.string.label_pku_error_overdue);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.group_top_up).getVisibility());

        account.blocked = false;
        account.feeAllowed = false;
        submit(dialog, "student", "secret", true);
        waitForError(main, dialog, R.string.label_pku_error_no_fee_permission);

        account.feeAllowed = true;
        account.loggedInTooLong = true;
        submit(dialog, "student", "secret", true);
        waitForError(main, dialog, R.string.label_pku_error_too_much_times);

        account.loggedInTooLong = false;
        submit(dialog, "student", "secret", true);
        waitFor("fee login", () -> account.sessions.containsKey(HERE) && !dialog.isShowing());
        assertTrue(account.sessions.get(HERE).startsWith("收费"));
        assertTrue(account.sessions.size() == 1 && crashes.isEmpty());
    }

    @Test
    public void tooManyConnectionsListThenDisconnectOneAndAll() throws Exception {
        account.maxConnections = 1;
        portal.addSession("student", "10.0.0.9");
        MainActivity main = onCampusWifi();
        LoginDialog dialog = openLogin(main);
        submit(dialog, "student", "secret", false);
        waitFor("connections list", () -> dialog.findViewById(R.id.group_connections).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) dialog.findViewById(R.id.tv_ip_1)).getText().toString().contains("10.0.0.9"));
        dialog.findViewById(R.id.group_connection_1).performClick();
        dialog.findViewById(R.id.btn_disconnect).performClick();
        waitFor("other device off, this one on", () -> account.sessions.keySet().equals(java.util.Collections.singleton(HERE)) && !dialog.isShowing());

        account.maxConnections = 3;
        portal.addSession("student", "10.0.0.8");
        portal.addSession("student", "10.0.0.7");
        click(main, R.id.btn_pku_details);
        waitFor("three sessions", () -> main.getString(R.string.label_pku_details_connection_count, 3).equals(text(main, R.id.tv_current_connections)));
        RecyclerView list = main.findViewById(R.id.rv_connections);
        // The gateway refuses the first try: its failure is told, and the list stays.
        portal.nextGatewayReply = "<html><body><!--IPGWCLIENT_START SUCCESS=NO REASON=busy IPGWCLIENT_END--></body></html>";
        disconnectRow(list, "10.0.0.7");
        waitFor("failure toast", () -> main.getString(R.string.toast_pku_details_disconnect_all_failed).equals(ShadowToast.getTextOfLatestToast()));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_ip)).getText().toString().contains("10.0.0.8")) {
                row.findViewById(R.id.btn_disconnect).performClick();
            }
        }
        waitFor("one IP off", () -> portal.operations.contains("disconnectip 10.0.0.8"));
        assertEquals(java.util.Arrays.asList(HERE, "10.0.0.7"), new ArrayList<>(account.sessions.keySet()));
        main.findViewById(R.id.btn_disconnect_all).performClick();
        waitFor("all off", () -> portal.operations.contains("disconnectall") && !account.sessions.containsKey("10.0.0.7"));
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void loginInfoSavedInManagementFillsTheDialogShownAgain() throws Exception {
        MainActivity main = onCampusWifi();
        LoginDialog dialog = openLogin(main);
        submit(dialog, "student", "wrong", false);
        waitForError(main, dialog, R.string.label_pku_error_verify);
        dialog.findViewById(R.id.btn_cancel).performClick();

        // Network management's page for the campus login saves the right password.
        click(main, R.id.group_wifi_info);
        ActivityNetworkManage manage = Robolectric.buildActivity(ActivityNetworkManage.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        manage.findViewById(R.id.group_edit_web_login_info).performClick();
        idle();
        ((EditText) manage.findViewById(R.id.et_password)).setText("secret");
        manage.findViewById(R.id.btn_save).performClick();
        idle();

        // The next login uses it; the gateway blocks the account, and the dialog shows what was saved.
        account.blocked = true;
        click(main, R.id.group_pku_log_in_out);
        waitForError(main, dialog, R.string.label_pku_error_overdue);
        assertEquals("secret", ((EditText) dialog.findViewById(R.id.et_password)).getText().toString());
        account.blocked = false;
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor("login", () -> account.sessions.containsKey(HERE));
    }

    @Test
    public void malformedRepliesKeepTheWorkerAlive() throws Exception {
        MainActivity main = onCampusWifi();
        LoginDialog dialog = openLogin(main);
        String[] replies = {
                "<html><body>Service unavailable</body></html>",
                "<html><body><!--IPGWCLIENT_START SUCCESS=NO IPGWCLIENT_END--> REASON=</body></html>",
                "<html><body><!--IPGWCLIENT_START SUCCESS=YES BALANCE=1 IPGWCLIENT_END--></body></html>",
                "{\"error\":1}"};
        for (String reply : replies) {
            portal.nextGatewayReply = reply;
            submit(dialog, "student", "secret", false);
            waitFor("reply taken", () -> portal.nextGatewayReply == null);
            Thread.sleep(300);
            idle();
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    /** A scanned campus code logs in with its account; '&', '+' and '%' in the password reach the gateway as typed. */
    @Test
    public void aScannedCampusCodeLogsInWithItsAccount() throws Exception {
        com.soldetra.stubs.PortalStub.CampusAccount shared = portal.addCampusAccount("friend", "p&ss+w%rd");
        MainActivity main = onCampusWifi();
        main.startScanner(null);
        ShadowActivity.IntentForResult scanning = shadowOf(main).getNextStartedActivityForResult();
        String code = new CampusWifiMessage(2).setAccount("friend").setPassword("p&ss+w%rd").setType(0).sign().toString();
        shadowOf(main).receiveResult(scanning.intent, Activity.RESULT_OK, new Intent().putExtra("result", code));
        waitFor("login with the code's account", () -> shared.sessions.containsKey(HERE));
        waitFor("success shown", () -> main.getString(R.string.toast_guest_wifi_pku_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(crashes.isEmpty());
    }

    /** The host joins "Wireless PKU"; the check loop finds the gateway's portal. */
    private MainActivity onCampusWifi() throws Exception {
        connectedTo("Wireless PKU", "00:11:22:33:44:0a", -50);
        MainActivity main = startMain();
        waitFor("portal found", () -> main.getString(R.string.label_connect_progress_need_web_log_in).equals(text(main, R.id.tv_current_state)));
        return main;
    }

    private LoginDialog openLogin(MainActivity main) throws Exception {
        click(main, R.id.group_pku_log_in_out);
        waitFor("login dialog", () -> ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
        return (LoginDialog) ShadowDialog.getLatestDialog();
    }

    private static void submit(Dialog dialog, String account, String password, boolean fee) {
        ((EditText) dialog.findViewById(R.id.et_account)).setText(account);
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.cb_use_charge_range)).setChecked(fee);
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    private static void waitForError(MainActivity main, Dialog dialog, int error) throws Exception {
        waitFor(main.getString(error), () -> dialog.isShowing()
                && main.getString(error).equals(((TextView) dialog.findViewById(R.id.tv_error_message)).getText().toString()));
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private static void disconnectRow(RecyclerView list, String ip) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_ip)).getText().toString().contains(ip)) {
                row.findViewById(R.id.btn_disconnect).performClick();
            }
        }
    }

    private static String text(MainActivity main, int id) {
        TextView view = main.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
