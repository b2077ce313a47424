/*
 * Fills in location data for Wi-Fi entries and loads stored entries, through one shared instance.
 * locate asks LocationHelper for the current position. On success it copies the address, latitude
 * and longitude onto the entry, saves the entry to the Wi-Fi store unless its ownership is 1, and
 * caches it by SSID. loadLocalWifis queries the store for nearby entries with fixed arguments and
 * passes a non-empty result to the callback.
 */
package com.soldetra.soldetra.ui.usewifi.wifimap;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.support.WifiListCallback;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiLocationManager {

    private final boolean enabled = false;
    private final String TAG = this.getClass().getName();

    private static WifiLocationManager instance = null;
    private WifiHelper wifiHelper = null;
    private LocationHelper locationHelper = null;
    private Map<String, U9LocalWifi> localWifis = new HashMap<>();

    private WifiLocationManager(WifiHelper wifiHelper) {
        this.wifiHelper = wifiHelper;
        this.locationHelper = LocationHelper.getInstance();
    }

    /**
     * Only the first call's helper is used; once the instance exists, later arguments are ignored
     * until reset.
     */
    public static synchronized WifiLocationManager getInstance(@NonNull WifiHelper wifiHelper) {
        if (instance == null) {
            instance = new WifiLocationManager(wifiHelper);
        }

        return instance;
    }

    /**
     * Null until getInstance(WifiHelper) has run, or after reset.
     */
    @Nullable
    public static synchronized WifiLocationManager getInstance() {
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * @param wifi
     * @desc 通过定位接口获取wifi地址
     */
    public synchronized void locate(final U9LocalWifi wifi) {
        // With no braces, this condition guards the whole startLocation call, so an SSID that is
        // already cached starts no new lookup.
        if (!localWifis.containsKey(wifi.getSsid()))
        locationHelper.startLocation(new LocationCallback() {
            @Override
            public void onLocationResult(boolean success, LocationPoint locationPoint) {
                // A failed lookup, or the ignore flag on MainActivity, leaves the entry unchanged
                // and uncached.
                if (!success || MainActivity.ignoreWifiLocation)
                    return;
                wifi.setAddress(locationPoint.getAddress());
                wifi.setLatitude(locationPoint.getLatitude());
                wifi.setLongitude(locationPoint.getLongitude());
                log(2, "updateNetworkLoad", "startLocation, ssid is " + wifi.getSsid() + ", latitude is " + wifi.getLatitude() + ", longitude is " + wifi.getLongitude() + ", address is " + wifi.getAddress());
                // A failure while saving is only printed, so the entry is still cached below.
                try {
                    if (wifi.getOwnership() != 1) {
                        saveToStore(wifi);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The first entry stored for an SSID is kept; later ones with the same SSID are
                // not put.
                if (!localWifis.containsKey(wifi.getSsid()))
                localWifis.put(wifi.getSsid(), wifi);
            }
        });
    }

    synchronized void loadLocalWifis(final WifiListCallback callback) {
        wifiHelper.getWifiStore().queryNearbyWifis(40.0, 116.0, 20.0, new WifiHelper.LocationCallback() {
            @Override
            public void onResult(boolean success, ArrayList<U9LocalWifi> wifis) {
                // On a null or empty result the callback is never called, so callers get no signal
                // for an empty list.
                if (wifis == null || wifis.isEmpty())
                    return;
                // The callback gets its own list, separate from the one the store passed in.
                List<U9LocalWifi> mWifis = new ArrayList<>();
                mWifis.addAll(wifis);
                log(1, "loadLocalWifiLocationMap", "loadLocalWifiLocationMap, get local wifi size is " + mWifis.size());

                if (callback != null)
                callback.onWifiListScanned(mWifis);
                return;
            }
        });
    }

    private synchronized void saveToStore(U9LocalWifi localWifi) {
        wifiHelper.getWifiStore().saveWifiLocation(localWifi.getSsid(),
                localWifi.getBssid(),
                localWifi.getEncryptionType(),
                localWifi.getAddress(),
                localWifi.getLatitude(),
                localWifi.getLongitude());
    }

    // Logging is switched off.
    private void log(int level, String msg1, String msg2) {
    }

}
