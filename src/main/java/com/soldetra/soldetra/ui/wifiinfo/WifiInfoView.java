/*
 * Callbacks the presenter uses to drive the network status card: state switching, texts and icons,
 * hotspot button control, usage figures and the shrink transition. isFragmentAdded lets the
 * presenter skip calls while no view is attached, and getSoldeTraManager supplies the Wi-Fi
 * manager it reads.
 */
package com.soldetra.soldetra.ui.wifiinfo;

import android.net.wifi.WifiConfiguration;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.WifiNetwork;

public interface WifiInfoView {
    boolean isFragmentAdded();

    void setWifiInfoType(int type);

    void showSignalIcon(@DrawableRes int iconRes);

    void showStatusText(@StringRes int res);

    void showConnectFailedIcon();

    WifiHelper getSoldeTraManager();

    void showWifiEntry(final WifiNetwork wifiEntry);

    void showWifiConfiguration(final WifiConfiguration config);

    void hideTypeIcon();

    void enableSelfApButton();

    void disableSelfApButton();

    void showMobileDataUsage(long totalData);

    void showSelfApDataUsage(long totalData);

    void updateTransition(int current, int total);
}
