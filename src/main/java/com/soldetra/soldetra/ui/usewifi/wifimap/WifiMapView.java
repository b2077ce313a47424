/*
 * Actions WifiMapHandler calls on a map fragment: turn location on or off, and show Wi-Fi markers.
 */
package com.soldetra.soldetra.ui.usewifi.wifimap;

import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;

import java.util.List;

public interface WifiMapView {

    void startLocation();

    void stopLocation();

    void showWifis(List<U9LocalWifi> localWifiList);
}
