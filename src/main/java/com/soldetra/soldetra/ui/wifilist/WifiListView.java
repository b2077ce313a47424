package com.soldetra.soldetra.ui.wifilist;

import android.support.annotation.UiThread;

import com.soldetra.soldetra.wifi.WifiNetwork;

public interface WifiListView {

    /** View is attached to container */
    boolean isViewAttached();

    /** Data set changed */
    void onWifiListChanged();

    /** No recommended WiFi in the list */
    void onNoWifiFound();

    /** Recommended WiFi available in the list */
    void onWifiListShown();

    /** Ui should respond to scanning state change */
    @UiThread
    void onScanStateChanged();

    /** WiFi disabled */
    void onWifiDisabled();

    /** WiFi enabled */
    void onWifiEnabled();

    void onWifiConnect(WifiNetwork item);

    void onWifiForget(WifiNetwork item);

    /**
     * The presenter passes 1 for recommended mode and 2 for nearby.
     */
    void onModeChanged(int mode);

    /**
     * position indexes the presenter's full list, recommended entries included.
     */
    void onItemChanged(int position);
}
