package com.soldetra.soldetra.ui.usewifi.guestwifi;

import android.support.annotation.Nullable;

import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.List;

/**
 * Screen contract driven by GuestWifiPresenter2; showConfig takes the config presenter instead.
 */
public interface GuestWifiView {

    void attachPresenter(GuestWifiPresenter2 presenter);

    void showLoading();

    void showConfig(GuestWifiPresenter presenter);

    void showConnecting(String ssid, @Nullable String password, boolean operate);

    void showCredentials(String username, String password, boolean operate);

    void showGuests(List<GuestConnection> connections);

    void showQrCode(String content);

    void showStarted();

    void showStopped();

    void showGuestDisconnected(String info);

    void dismissDialog();

    WifiHelper getSoldeTraManager();
}
