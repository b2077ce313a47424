package com.soldetra.soldetra.main;

import android.app.Dialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.soldetra.release.R;
import com.soldetra.soldetra.task.NetworkCheckTask;
import com.soldetra.soldetra.temp.TempWifiManager;
import com.soldetra.soldetra.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: connecting from the list (open, secured with a remembered password), its progress and failures, and the
 * background auto-connect.
 */
public class ConnectTest extends MainScreenBase {

    @Test
    public void tappingAnOpenNetworkConnectsAndShowsTheProgress() throws Exception {
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50));
        MainActivity main = startMain();

        tapRow((RecyclerView) main.findViewById(R.id.rv_recommend_wifi), "CoffeeShop");

        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"CoffeeShop\"", joined.SSID);
        assertEquals("CoffeeShop", text(main, R.id.tv_ssid));
        assertEquals(main.getString(R.string.label_select_wifi_connecting), text(main, R.id.tv_info));
        hostState(NetworkInfo.DetailedState.AUTHENTICATING);
        assertEquals(main.getString(R.string.label_select_wifi_authenticating), text(main, R.id.tv_info));
        hostState(NetworkInfo.DetailedState.OBTAINING_IPADDR);
        assertEquals(main.getString(R.string.label_select_wifi_obtaining_ip), text(main, R.id.tv_info));
        connectedTo("CoffeeShop", "00:11:22:33:44:01", -50);
        assertEquals(View.VISIBLE, main.findViewById(R.id.group_info_with_wifi).getVisibility());
        assertEquals("CoffeeShop", text(main, R.id.tv_ssid));
    }

    @Test
    public void aSecuredNetworkAsksForThePasswordAndRemembersIt() throws Exception {
        scanResults(scan("HomeNet", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60));
        MainActivity main = startMain();

        tapRow((RecyclerView) main.findViewById(R.id.rv_nearby_wifi), "HomeNet");
        Dialog dialog = lastDialog();
        assertEquals(main.getString(R.string.title_connect_wifi_dialog, "HomeNet"), text(dialog, R.id.tv_title));
        ((EditText) dialog.findViewById(R.id.et_password)).setText("short");
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(main.getString(R.string.toast_connect_wifi_dialog_password_too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_password)).setText("secret-pass");
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();

        assertFalse(dialog.isShowing());
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"HomeNet\"", joined.SSID);
        assertEquals("\"secret-pass\"", joined.preSharedKey);
        connectedTo("HomeNet", "00:11:22:33:44:02", -60);
        assertEquals("HomeNet", text(main, R.id.tv_ssid));
        assertEquals("secret-pass", TempWifiManager.getInstance(null).getPassword("HomeNet"));
    }

    @Test
    public void aWrongPasswordOrATimeoutShowsTheFailure() throws Exception {
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50),
                scan("HomeNet", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60));
        MainActivity main = startMain();

        tapRow((RecyclerView) main.findViewById(R.id.rv_nearby_wifi), "HomeNet");
        ((EditText) lastDialog().findViewById(R.id.et_password)).setText("wrong-pass");
        lastDialog().findViewById(R.id.btn_ok).performClick();
        idle();
        hostState(NetworkInfo.DetailedState.AUTHENTICATING);
        Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED);
        intent.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        app.sendBroadcast(intent);
        idle();

        Dialog failed = lastDialog();
        assertTrue(failed.isShowing());
        assertEquals(main.getString(R.string.label_connect_wifi_failed, "HomeNet"), text(failed, R.id.tv_msg));
        assertEquals(main.getString(R.string.btn_connect_wifi_forget_wifi), text(failed, R.id.btn_ok));
        assertEquals(main.getString(R.string.label_select_wifi_connect_failed), text(main, R.id.tv_info));
        failed.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(main.getString(R.string.toast_delete_wifi_successful), ShadowToast.getTextOfLatestToast());
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            assertFalse("\"HomeNet\"".equals(config.SSID));
        }

        main.findViewById(R.id.tab_select_wifi).performClick();
        idle();
        tapRow((RecyclerView) main.findViewById(R.id.rv_recommend_wifi), "CoffeeShop");
        hostState(NetworkInfo.DetailedState.CONNECTING);
        later(31000);
        assertEquals(main.getString(R.string.toast_use_wifi_connect_time_out), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.label_select_wifi_no_network), text(main, R.id.tv_status_without_wifi));
    }

    @Test
    public void autoConnectJoinsAStrongSavedNetworkButNotOneTheUserLeft() throws Exception {
        int office = saved("Office");
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -40),
                scan("Office", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -50));
        MainActivity main = startMain();
        try {
            // a weak signal is not joined, nor is a network that was never saved
            ShadowWifiManager.setSignalLevelInPercent(0.2f);
            ticks(11);
            assertNull(shadowOf(wifi).getLastEnabledNetwork());
            ShadowWifiManager.setSignalLevelInPercent(0.9f);
            ticks(10);
            assertEquals(office, (int) shadowOf(wifi).getLastEnabledNetwork().first);

            // the user leaves it from the card: it is not joined again
            connectedTo("Office", "00:11:22:33:44:03", -50);
            main.findViewById(R.id.group_disconnect_wifi).performClick();
            idle();
            assertFalse(shadowOf(wifi).isNetworkEnabled(office));
            disconnected();
            ticks(20);
            assertFalse(shadowOf(wifi).isNetworkEnabled(office));
        } finally {
            ShadowWifiManager.setSignalLevelInPercent(1f);
        }
    }

    private int saved(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return wifi.addNetwork(config);
    }

    /** The background service's ticks, one a second. */
    private void ticks(int count) {
        NetworkCheckTask task = new NetworkCheckTask(app);
        for (int i = 0; i < count; i++) {
            if (task.shouldRun(i)) {
                task.execute();
            }
            idle();
        }
    }

    /** The host reports a step of the connection in progress (its Wi-Fi is not up yet). */
    private void hostState(NetworkInfo.DetailedState state) {
        networkState(state, NetworkInfo.State.CONNECTING);
    }
}
