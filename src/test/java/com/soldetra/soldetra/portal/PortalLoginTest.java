package com.soldetra.soldetra.portal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.CaptivePortal;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Telephony;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.AppPrefs;
import com.soldetra.soldetra.webauth.WebAuthBroadcasts;
import com.soldetra.soldetra.webauth.engine.U9WebviewListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the check loop finds the portal stand-in, the web-login panel shows its page, the user's login is recorded and
 * replayed on the next visit. The WebView neither fetches nor runs scripts here: the test calls the page's bridge
 * (U9_OBJ) as the engine's scripts would, and posts the forms the WebView would post.
 */
public class PortalLoginTest extends PortalBase {

    @Test
    public void portalFoundLoginRecordedAndReplayed() throws Exception {
        connectedTo("CoffeeShop", "00:11:22:33:44:01", -50);
        MainActivity main = startMain();
        waitFor("web login panel", main::isWebLoginShown);
        ShadowWebView web = shadowOf(main.getWebView());
        waitFor("portal page", () -> web.getLastLoadDataWithBaseURL() != null);
        String page = base + "portal/login";
        assertEquals(page, web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("action=\"/portal/login\""));
        TextView state = main.findViewById(R.id.tv_current_state);
        assertEquals(main.getString(R.string.label_connect_progress_need_web_log_in), state.getText().toString());

        // the user logs in on the page, a wrong password first: the recorder script reports the form, the WebView posts it
        U9WebviewListener bridge = pageLoaded(main, page);
        bridge.recordRedo("username,password", "{\"username\":\"test\",\"password\":\"wrong\"}");
        post(page, "username=test&password=wrong");
        bridge.recordRedo("username,password", "{\"username\":\"test\",\"password\":\"test\"}");
        post(page, "username=test&password=test");
        WebAuthBroadcasts.sendFire(app); // the tick loop's next check
        waitFor("online", () -> main.getString(R.string.label_connect_progress_network_good).equals(state.getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(main.isWebLoginShown());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals(main.getString(R.string.label_notify_web_ok), shadowOf(n).getContentText().toString());

        // next visit: the portal asks again, the recorded form is filled and submitted without the panel
        ShadowWebView.LoadDataWithBaseURL firstVisit = web.getLastLoadDataWithBaseURL();
        portal.setOnline(false);
        WebAuthBroadcasts.sendFire(app);
        waitFor("login page again", () -> main.getString(R.string.label_connect_progress_need_web_log_in).equals(state.getText().toString())
                || main.getString(R.string.label_connect_progress_auto_web_login).equals(state.getText().toString()));
        waitFor("the page again", () -> web.getLastLoadDataWithBaseURL() != firstVisit);
        pageLoaded(main, page).handleResult(page, "username,password", 0, "<form></form>");
        waitFor("replayed login", () -> String.valueOf(web.getLastLoadedUrl()).contains("\"password\":"));
        String js = web.getLastLoadedUrl(); // the first replay: the last submit, not the wrong one
        assertTrue(js, js.startsWith("javascript:") && js.contains("\"password\":\"test\"") && js.contains("u9submit(f)"));
        assertFalse(main.isWebLoginShown());
        post(page, "username=test&password=test");
        waitFor("online after replay", () -> main.getString(R.string.toast_connect_wifi_auto_web_logged_in).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, portal.logins);
        // The replay checks again 2 s later on a thread of its own; that check is awaited so that it stays in this test.
        int checks = portal.checks;
        waitFor("the check after the replay", () -> portal.checks > checks);
    }

    @Test
    public void smsCodeFillsIn() throws Exception {
        portal.loginPage = "portal/sms";
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        connectedTo("Airport", "00:11:22:33:44:05", -50);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        UserManager.getInstance(main).setPhone("13800000000");
        waitFor("web login panel", main::isWebLoginShown);
        ShadowWebView web = shadowOf(main.getWebView());
        String page = base + "portal/sms";
        waitFor("sms portal page", () -> web.getLastLoadDataWithBaseURL() != null && page.equals(web.getLastLoadDataWithBaseURL().baseUrl));

        // phone page, while the user is in another app: the engine fills in the account's phone and asks for the SMS
        // permissions for the first time
        screen.pause();
        pageLoaded(main, page, "phone").handleResult(page, "phone", 1, "<form><input name=\"phone\"></form>");
        waitFor("phone filled", () -> String.valueOf(web.getLastLoadedUrl()).contains("13800000000"));
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECEIVE_SMS));
        screen.resume();
        post(page, "phone=13800000000");
        String code = portal.outbox.get(0).split(" ")[1];

        // code page, then the portal's SMS arrives
        U9WebviewListener bridge = pageLoaded(main, page, "phone,code");
        bridge.handleResult(page, "phone,code", 2, "<form></form>");
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[]{pdu("10086", "【机场WiFi】您的验证码 " + code + "，5分钟内有效")});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        idle();
        bridge.handleResult(page, "phone,code", 2, "<form></form>");
        idle();
        String js = web.getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:") && js.contains("\"" + code + "\"") && js.contains("u9submit(f)"));
        post(page, "phone=13800000000&code=" + code);
        assertTrue(portal.isOnline());
    }

    @Test
    public void captivePortalHandOffOpensTheLogin() throws Exception {
        AppPrefs.getInstance().setWebLoginIntroRead(false); // no panel from the app's own check
        connectedTo("Hotel", "00:11:22:33:44:06", -50);
        MainActivity main = startMain();
        TextView state = main.findViewById(R.id.tv_current_state);
        waitFor("portal found", () -> main.getString(R.string.label_connect_progress_need_web_log_in).equals(state.getText().toString()));
        assertFalse(main.isWebLoginShown());

        final List<Integer> system = new ArrayList<>();
        Binder connectivity = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                system.add(code);
                return true;
            }
        };
        Intent handOff = new Intent(ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN);
        handOff.putExtra(ConnectivityManager.EXTRA_CAPTIVE_PORTAL, CaptivePortal.class.getConstructor(IBinder.class).newInstance(connectivity));
        main.onNewIntent(handOff); // MainActivity is singleTask: the host delivers the hand-off here
        idle();
        assertTrue(main.isWebLoginShown());
        ShadowWebView web = shadowOf(main.getWebView());
        String page = base + "portal/login";
        waitFor("portal page", () -> web.getLastLoadDataWithBaseURL() != null && page.equals(web.getLastLoadDataWithBaseURL().baseUrl));

        post(page, "username=test&password=test");
        WebAuthBroadcasts.sendFire(app);
        waitFor("dismissed to the system", () -> main.captivePortal == null);
        assertEquals(1, system.size());
    }

    @Test
    public void portalThatNeverLogsInKeepsThePanelAndRecordsNothing() throws Exception {
        portal.neverOnline = true;
        connectedTo("Library", "00:11:22:33:44:07", -50);
        MainActivity main = startMain();
        waitFor("web login panel", main::isWebLoginShown);
        ShadowWebView web = shadowOf(main.getWebView());
        waitFor("portal page", () -> web.getLastLoadDataWithBaseURL() != null);
        String page = base + "portal/login";
        pageLoaded(main, page, "username,password").recordRedo("username,password", "{\"username\":\"test\",\"password\":\"test\"}");
        post(page, "username=test&password=test");
        int checks = portal.checks;
        WebAuthBroadcasts.sendFire(app);
        waitFor("re-checked", () -> portal.checks > checks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(main.isWebLoginShown());
        TextView state = main.findViewById(R.id.tv_current_state);
        assertNotEquals(main.getString(R.string.label_connect_progress_network_good), state.getText().toString());
        File[] records = new File(MyBaseFragmentActivity.htmlDir).listFiles((dir, name) -> name.startsWith("Content_"));
        assertEquals(0, records == null ? 0 : records.length);
    }

    /** The page finished loading: the engine's scripts report the page through the bridge. */
    private U9WebviewListener pageLoaded(MainActivity main, String page) {
        return pageLoaded(main, page, "username,password");
    }

    private U9WebviewListener pageLoaded(MainActivity main, String page, String feature) {
        WebView view = main.getWebView();
        U9WebviewListener bridge = (U9WebviewListener) shadowOf(view).getJavascriptInterface("U9_OBJ");
        bridge.setCurrentPage(page, feature);
        idle();
        return bridge;
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body. */
    static byte[] pdu(String from, String body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 4, (byte) from.length(), (byte) 0x81});
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(new byte[]{0, 8, 0x62, 0x10, 0x10, 0x21, 0x43, 0x65, 0});
        byte[] text = body.getBytes("UTF-16BE");
        out.write(text.length);
        out.write(text);
        return out.toByteArray();
    }

    static void post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        c.getResponseCode();
        c.disconnect();
    }
}
