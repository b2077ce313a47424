package com.soldetra.soldetra.rules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.connect.WifiAutoConnectManager;
import com.soldetra.soldetra.nativemethod.random.U9RandomTool;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.nativemethod.wifi.U9SmartWifi;
import com.soldetra.soldetra.wifi.WifiHelper;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Wi-Fi core's rules: the auto-join scan gate, the ranking of access points, the hourly key, and the connect
 * listener's contract (called once, on the main thread, with the final result).
 */
public class WifiRulesTest extends AppTest {

    @Test
    public void autoJoinScansOnTicksEndingIn6AtMostFourTimesPerSwitchOn() {
        shadowOf(wifi).setScanResults(new ArrayList<>(Collections.singletonList(scan("Cafe", "00:11:22:33:44:01", "[ESS]", -50))));
        final List<Integer> scans = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans.add(tick);
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        WifiAutoConnectManager gate = WifiHelper.getInstance(app).getConnectivityChecker();
        tick(gate, 10);
        assertEquals("no scans while auto-join is off", 0, scans.size());
        gate.setNetworkAutoJoin(true);
        tick(gate, 50);
        assertEquals(Arrays.asList(16, 26, 36, 46), scans);
        gate.setNetworkAutoJoin(true);
        tick(gate, 10);
        assertEquals(Arrays.asList(16, 26, 36, 46, 66), scans);
        gate.setNetworkAutoJoin(false);
        tick(gate, 20);
        assertEquals(5, scans.size());
    }

    private int tick;

    private void tick(WifiAutoConnectManager gate, int times) {
        for (int i = 0; i < times; i++) {
            tick++;
            gate.onTick();
            idle();
        }
    }

    @Test
    public void rankingFollowsSignalAndTheRecordedOutcomes() {
        U9SmartWifi smart = new U9SmartWifi();
        U9LocalWifi strong = ap("Strong", 80), middle = ap("Middle", 70), weak = ap("Weak", 55);
        List<U9LocalWifi> scanned = Arrays.asList(weak, strong, middle);
        assertEquals(Arrays.asList(strong, middle, weak), smart.getSmartApList(scanned, -1));
        assertEquals("the scan list itself stays as it was", weak, scanned.get(0));

        smart.updateCurrentAp(ap("Strong", 0), 2);
        assertEquals("a failed web check lowers an AP", Arrays.asList(middle, strong, weak), smart.getSmartApList(scanned, -1));
        smart.updateCurrentAp(ap("Weak", 0), 0);
        smart.updateCurrentAp(ap("Weak", 0), 3);
        assertEquals("good connections raise one", Arrays.asList(weak, middle, strong), smart.getSmartApList(scanned, -1));
        smart.updateCurrentAp(ap("Weak", 0), 1);
        assertEquals("the user leaving it sinks it", Arrays.asList(middle, strong, weak), smart.getSmartApList(scanned, -1));
        smart.updateCurrentAp(ap("Weak", 0), 4);
        assertEquals("choosing it again lifts it", weak, smart.getSmartApList(scanned, -1).get(0));

        assertEquals(-1, smart.updateCurrentAp(null, 0));
        assertEquals(-2, smart.updateCurrentAp(ap("Weak", 0), 9));
    }

    private static U9LocalWifi ap(String ssid, int level) {
        U9LocalWifi wifi = new U9LocalWifi();
        wifi.setSsid(ssid);
        wifi.setLevel(level);
        return wifi;
    }

    @Test
    public void theHourKeyIsTheSameWithinAnHourAndChangesWithIt() {
        long created = 1765800000000L;
        long slot = created / 1000 / 3600;
        String key = new U9RandomTool().getString(slot);
        assertEquals(key, new U9RandomTool().getString((created + 3599000L - created % 3600000L) / 1000 / 3600));
        assertNotEquals(key, new U9RandomTool().getString(slot + 1));
        assertNotEquals(key, new U9RandomTool().getString(slot - 1));
        assertTrue(key, key.matches("[\\x21-\\x7e]{16}"));
    }

    @Test
    public void theConnectListenerHearsOnceWithTheFinalResult() {
        WifiHelper helper = WifiHelper.getInstance(app);
        disconnected();
        final List<Integer> heard = new ArrayList<>();
        WifiHelper.ConnectStatusListener listener = new WifiHelper.ConnectStatusListener() {
            @Override
            public void onConnectStatus(U9LocalWifi wifi, int status) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                heard.add(status);
            }
        };

        helper.connectWithListener("HomeNet", "00:11:22:33:44:02", "secret12", 2, listener);
        connectedTo("HomeNet", "00:11:22:33:44:09", -55);
        connectedTo("HomeNet", "00:11:22:33:44:09", -55);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("connected", Collections.singletonList(0), heard);

        heard.clear();
        disconnected();
        helper.connectWithListener("Office", "00:11:22:33:44:03", "wrongpass", 2, listener);
        Intent refused = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        refused.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        app.sendBroadcast(refused);
        app.sendBroadcast(refused);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("wrong password", Collections.singletonList(2), heard);

        heard.clear();
        helper.connectWithListener("Office", "00:11:22:33:44:03", "password", 2, listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        connectedTo("Office", "00:11:22:33:44:09", -55);
        assertEquals("timeout", Collections.singletonList(3), heard);
    }
}
