package com.soldetra.soldetra;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {

    @Test
    public void startEntersMainScreenWithTheWifiList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.getSharedPreferences("InstallInfo", Context.MODE_PRIVATE).edit().putInt("lastVersion", 604).commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>();
        results.add(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50));
        results.add(scan("HomeNet", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60));
        shadowOf(wifi).setScanResults(results);

        Start start = Robolectric.buildActivity(Start.class).setup().get();
        Thread.sleep(1900);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView nearby = main.findViewById(R.id.rv_nearby_wifi);
        assertTrue(nearby.getAdapter().getItemCount() > 0);
    }

    static ScanResult scan(String ssid, String bssid, String caps, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = caps;
        r.level = level;
        r.frequency = 2437;
        return r;
    }
}
