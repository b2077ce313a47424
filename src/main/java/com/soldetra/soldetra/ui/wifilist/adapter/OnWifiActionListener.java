/*
 * Receives clicks from the Wi‑Fi list rows: a chosen network, or the show-nearby footer.
 */
package com.soldetra.soldetra.ui.wifilist.adapter;

import com.soldetra.soldetra.wifi.WifiNetwork;

public interface OnWifiActionListener {

    void onWifiClick(WifiNetwork item);

    void onShowNearbyClick();
}
