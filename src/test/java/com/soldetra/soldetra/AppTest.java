package com.soldetra.soldetra;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.wifi.WifiHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for tests that run the app in its host: permissions granted, the intro already seen, the host's
 * Wi-Fi with scan results and a connection, the app's server setting pointed at the loopback stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    protected Application app;
    protected WifiManager wifi;
    protected ConnectivityManager connectivity;

    /** The app's singletons, which would otherwise keep an earlier test's application and state. */
    private static final String[] SINGLETONS = {"util.VersionManager", "util.AnchorStatistic", "net.UpdateChecker",
            "net.WebCookieJar", "net.HttpManager", "ui.PermissionChecker", "ui.common.ToastUtils", "ui.common.AppPrefs",
            "ui.WifiNotifier", "ui.usewifi.guestwifi.GuestWifiController", "ui.usewifi.cache.LoginDialog",
            "ui.usewifi.wifimap.LocationHelper", "ui.usewifi.wifimap.WifiLocationManager", "ui.usewifi.selfap.SelfApManager",
            "ui.usewifi.message.ServerManager", "ui.usewifi.message.ClientManager", "ui.WifiSessionHolder",
            "wifi.WifiTableStore", "wifi.WifiHelper",
            "wifi.WifiStatistic", "connect.WifiAutoConnectManager", "account.UserManager", "account.ConfigStore",
            "location.LocationHelper", "monitor.MotionDetector", "temp.TempWifiManager", "webauth.probe.InternetChecker"};

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        app.getSharedPreferences("InstallInfo", Context.MODE_PRIVATE).edit().putInt("lastVersion", 604).commit();
        // A thread an earlier test left running waits here, then gets this test's WifiHelper, not one of its host.
        synchronized (WifiHelper.class) {
            for (String name : SINGLETONS) {
                Class<?> c = Class.forName("com.soldetra.soldetra." + name);
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            WifiHelper.getInstance(app);
        }
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifi.setWifiEnabled(true);
    }

    /** Points every address prefix given at the stand-in's base URL (the app's "U9_SERVERS" setting). */
    protected void pointAt(String base, String... prefixes) {
        for (String prefix : prefixes) {
            app.getSharedPreferences("U9_SERVERS", Context.MODE_PRIVATE).edit().putString(prefix, base).commit();
        }
    }

    protected static final String[] BACKEND = {"https://server.netapp.example:8443/", "https://server.hotspot.example:8443/",
            "https://server.vendor.example:8443/", "http://www.vendor.example/"};

    protected void scanResults(ScanResult... results) {
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(results)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    protected static ScanResult scan(String ssid, String bssid, String caps, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = caps;
        r.level = level;
        r.frequency = 2437;
        return r;
    }

    /** The host reports a completed connection to ssid, and broadcasts it. */
    protected void connectedTo(String ssid, String bssid, int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setFrequency(2437);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        networkState(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
    }

    /** The host reports that Wi-Fi is disconnected, and broadcasts it. */
    protected void disconnected() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(info);
        networkState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
    }

    /** The host reports a network state for Wi-Fi, and broadcasts it. */
    protected void networkState(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        NetworkInfo ni = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
        shadowOf(connectivity).setActiveNetworkInfo(state == NetworkInfo.State.CONNECTED ? ni : null);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
        app.sendBroadcast(intent);
        idle();
    }

    /** The main screen, as Start enters it. */
    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Sets a static field, e.g. clears a singleton the app would otherwise carry from an earlier test in this JVM. */
    protected static void setStatic(Class<?> type, String field, Object value) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on other threads, e.g. HTTP calls, may be needed). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
