package com.soldetra.soldetra.support;

import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;

import java.util.List;

public interface WifiListCallback {
    void onWifiListScanned(List<U9LocalWifi> wifis);
}
