package com.soldetra.soldetra.use;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.soldetra.soldetra.task.MinuteTask;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.wifi.WifiHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 24: a network joined with a temporary password (as a guest QR join marks it) is forgotten by the minute sweep
 * once 30 minutes have passed, unless it is still in use; leaving the app forgets every temporary network.
 */
public class TempWifiTest extends UseBase {

    private void save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifi.addNetwork(config);
    }

    private boolean saved(String ssid) {
        return WifiHelper.getInstance(app).getWifiStore().findNativeWifi(ssid) != null;
    }

    private void markedMinutesAgo(String ssid, int minutes) {
        app.getSharedPreferences("TempWifi", Context.MODE_PRIVATE).edit()
                .putLong(ssid, System.currentTimeMillis() - minutes * 60 * 1000L).commit();
    }

    @Test
    public void aTemporaryPasswordExpiresInTheMinuteSweep() {
        save("Guest");
        save("Visitor");
        save("HomeNet");
        WifiHelper.getInstance(app).getPasswordStore().markTemp("Guest");
        WifiHelper.getInstance(app).getPasswordStore().markTemp("Visitor");
        markedMinutesAgo("Guest", 31);
        markedMinutesAgo("Visitor", 29);
        MinuteTask sweep = new MinuteTask(app);

        // In use and fresh: its time is renewed and nothing is swept.
        connectedTo("Visitor", "00:11:22:33:44:0a", -50);
        sweep.execute();
        assertTrue(saved("Guest"));
        assertTrue(app.getSharedPreferences("TempWifi", Context.MODE_PRIVATE).getLong("Visitor", 0) > System.currentTimeMillis() - 60000);
        markedMinutesAgo("Guest", 31);

        connectedTo("HomeNet", "00:11:22:33:44:02", -50);
        sweep.execute();
        assertFalse(saved("Guest"));
        assertTrue(saved("Visitor"));
        assertTrue(saved("HomeNet"));

        markedMinutesAgo("Visitor", 31);
        disconnected();
        sweep.execute();
        assertFalse(saved("Visitor"));
        assertTrue(saved("HomeNet"));
        assertTrue(app.getSharedPreferences("TempWifi", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void leavingTheAppForgetsTemporaryNetworks() {
        save("Guest");
        save("HomeNet");
        connectedTo("Guest", "00:11:22:33:44:0b", -50);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        WifiHelper.getInstance(app).getPasswordStore().markTemp("Guest");
        main.pause().stop().destroy();
        assertNull(WifiHelper.getInstance(app).getWifiStore().findNativeWifi("Guest"));
        assertNotNull(WifiHelper.getInstance(app).getWifiStore().findNativeWifi("HomeNet"));
    }
}
