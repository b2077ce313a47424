package com.soldetra.soldetra.use;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.task.StatusSyncTask;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.usewifi.ActivityNetworkManage;
import com.soldetra.soldetra.webauth.SpecialWifiPrefs;
import com.soldetra.soldetra.webauth.engine.AuthManager;
import com.soldetra.soldetra.wifi.WifiHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: network management, entered from the connection card; its results return to the main screen.
 */
public class NetworkManageTest extends UseBase {

    private MainActivity main;
    private ShadowActivity.IntentForResult started;

    private ActivityNetworkManage openFromCard() {
        if (main == null) {
            main = startMain();
        }
        main.findViewById(R.id.group_wifi_info).performClick();
        idle();
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityNetworkManage.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(120, started.requestCode);
        return Robolectric.buildActivity(ActivityNetworkManage.class, started.intent).setup().get();
    }

    /** The closed screen's result reaches the main screen, as the system hands it back. */
    private void returnResult(ActivityNetworkManage manage) {
        assertTrue(manage.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(manage).getResultIntent());
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int saveNetwork(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int id = wifi.addNetwork(config);
        wifi.enableNetwork(id, true);
        return id;
    }

    @Test
    public void cardOpensManagementAndItsResultsReturn() throws Exception {
        connectedTo("CoffeeShop", "00:11:22:33:44:01", -50);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        main = screen.get();
        // A new install: 1 MB on this network since the status task's first sample, then the app is paused, which
        // saves the statistic, and comes back, then 2 MB more: 3 MB today.
        wifiDataUsed(1000);
        wifiDataUsed(1000 + 1024 * 1024);
        screen.pause().resume();
        idle();
        wifiDataUsed(1000 + 3 * 1024 * 1024);
        final ActivityNetworkManage manage = openFromCard();
        assertEquals("CoffeeShop", text(manage, R.id.tv_title));
        assertEquals(manage.getString(R.string.label_network_info_encode_open), text(manage, R.id.tv_encode));
        waitFor("today's usage", () -> "3.00".equals(text(manage, R.id.tv_saved_data)));
        assertEquals(manage.getString(R.string.label_common_unit_mb), text(manage, R.id.tv_data_unit));

        assertEquals(manage.getString(R.string.label_wifi_nickname_not_set), text(manage, R.id.tv_nickname));
        manage.findViewById(R.id.group_nickname).performClick();
        Dialog nick = lastDialog();
        EditText nickEdit = nick.findViewById(R.id.nickEdit);
        nickEdit.setText("Corner cafe, 2nd floor\uD83D\uDE00"); // 26 UTF-8 bytes, 24 allowed: the emoji goes whole
        assertEquals("Corner cafe, 2nd floor", nickEdit.getText().toString());
        nickEdit.setText("  Corner cafe ");
        click(nick, R.id.btn_ok);
        assertEquals("Corner cafe", text(manage, R.id.tv_nickname));
        assertEquals("Corner cafe", WifiHelper.getInstance(app).getWifiStore().findRemark("CoffeeShop"));

        ((CheckBox) manage.findViewById(R.id.cb_favorite)).performClick();
        assertTrue(WifiHelper.getInstance(app).getWifiStore().findWifi("CoffeeShop").isFavorite());

        manage.findViewById(R.id.group_manual_web_login).performClick();
        Dialog url = lastDialog();
        ((EditText) url.findViewById(R.id.et_url)).setText("http://127.0.0.1:1/portal/login");
        click(url, R.id.btn_ok);
        assertEquals("http://127.0.0.1:1/portal/login", SpecialWifiPrefs.getSpecialWifiUrl(app, "CoffeeShop"));
        returnResult(manage);
        assertTrue(main.isWebLoginShown());
        assertEquals(main.getString(R.string.btn_use_wifi_unset_favorite), text(main, R.id.btn_set_favorite));

        // The stored portal URL is web-login data the screen now offers to delete.
        ActivityNetworkManage again = openFromCard();
        assertTrue(shown(again.findViewById(R.id.group_delete_web_login_data)));
        again.findViewById(R.id.group_delete_web_login_data).performClick();
        click(lastDialog(), R.id.btn_ok);
        assertNull(SpecialWifiPrefs.getSpecialWifiUrl(app, "CoffeeShop"));
        assertFalse(shown(again.findViewById(R.id.group_delete_web_login_data)));
    }

    /** Moving to another network before any save keeps what the first one used today. */
    @Test
    public void usageBeforeAMoveToAnotherNetworkIsKept() throws Exception {
        connectedTo("Bakery", "00:11:22:33:44:0b", -50);
        main = startMain();
        wifiDataUsed(1000);
        wifiDataUsed(1000 + 2 * 1024 * 1024);
        connectedTo("Library", "00:11:22:33:44:03", -50);
        wifiDataUsed(1000 + 2 * 1024 * 1024);
        connectedTo("Bakery", "00:11:22:33:44:0b", -50);
        wifiDataUsed(1000 + 2 * 1024 * 1024);
        final ActivityNetworkManage manage = openFromCard();
        waitFor("today's usage", () -> "2.00".equals(text(manage, R.id.tv_saved_data)));
    }

    /** The host's Wi-Fi byte counter stands at bytes when the background service's status task samples it. */
    private void wifiDataUsed(long bytes) {
        ShadowTrafficStats.setTotalRxBytes((int) bytes);
        ShadowTrafficStats.setTotalTxBytes(0);
        new StatusSyncTask(app).execute();
    }

    @Test
    public void disconnectAndForget() throws Exception {
        saveNetwork("CoffeeShop");
        connectedTo("CoffeeShop", "00:11:22:33:44:01", -50);
        ActivityNetworkManage manage = openFromCard();
        manage.findViewById(R.id.group_disconnect).performClick();
        assertTrue(manage.getProgressDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(manage.isFinishing());

        manage = openFromCard();
        manage.findViewById(R.id.grout_forget).performClick();
        click(lastDialog(), R.id.btn_ok);
        assertNull(WifiHelper.getInstance(app).getWifiStore().findNativeWifi("CoffeeShop"));
        assertEquals(manage.getString(R.string.toast_delete_wifi_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(manage.isFinishing());
    }

    /** The host refuses to remove a network this app did not save (API 23 and later). */
    @Implements(WifiManager.class)
    public static class RefusingWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean removeNetwork(int netId) {
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingWifiManager.class)
    public void aRefusedForgetOffersTheSystemPicker() throws Exception {
        saveNetwork("CoffeeShop");
        connectedTo("CoffeeShop", "00:11:22:33:44:01", -50);
        ActivityNetworkManage manage = openFromCard();
        manage.findViewById(R.id.grout_forget).performClick();
        click(lastDialog(), R.id.btn_ok);
        assertFalse(manage.isFinishing());
        assertTrue(WifiHelper.getInstance(app).getWifiStore().findNativeWifi("CoffeeShop") != null);
        manage.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", picker.intent.getAction());
        assertEquals(10, picker.requestCode);
        shadowOf(manage).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(manage.isFinishing());
    }

    @Test
    public void campusLoginInfoIsEditedOnItsOwnPage() throws Exception {
        connectedTo("Wireless PKU", "00:11:22:33:44:07", -50);
        ActivityNetworkManage manage = openFromCard();
        assertTrue(shown(manage.findViewById(R.id.group_edit_web_login_info)));
        manage.findViewById(R.id.group_edit_web_login_info).performClick();
        idle();
        ((EditText) manage.findViewById(R.id.et_account)).setText("2001234567");
        ((EditText) manage.findViewById(R.id.et_password)).setText("secret");
        manage.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("2001234567", AuthManager.pollInputParams()[0].stringValue);
        assertEquals("secret", AuthManager.pollInputParams()[1].stringValue);
        assertFalse(shown(manage.findViewById(R.id.fragment_container)));
    }
}
