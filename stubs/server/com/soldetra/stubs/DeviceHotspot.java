/*
 * Stand-in for the device's hotspot, which Robolectric's Wi-Fi service doesn't run: a shadow of WifiManager whose
 * startSoftAp/stopSoftAp turn a hotspot on and off (starting one turns Wi-Fi off, turning Wi-Fi on stops it), and
 * whose isWifiApEnabled/getWifiApState report it. Registered for every test in robolectric.properties.
 */
package com.soldetra.stubs;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class DeviceHotspot extends ShadowWifiManager {

    public static volatile boolean enabled;

    @Implementation
    protected boolean startSoftAp(WifiConfiguration config) {
        if (config != null) {
            setWifiApConfiguration(config);
        }
        super.setWifiEnabled(false);
        enabled = true;
        return true;
    }

    @Implementation
    protected boolean stopSoftAp() {
        enabled = false;
        return true;
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        return enabled;
    }

    @Implementation
    protected int getWifiApState() {
        return enabled ? 13 : 11;
    }

    @Implementation
    protected boolean setWifiEnabled(boolean on) {
        if (on) {
            enabled = false;
        }
        return super.setWifiEnabled(on);
    }
}
