/*
 * Lists what the guest wifi screen offers its presenter: the loading, config, connecting,
 * credential, started and stopped states, the guest list, QR payload, disconnect notice and dialog
 * dismissal, plus the WifiHelper used to save passwords.
 */
package com.soldetra.soldetra.ui.usewifi.guestwifi;

import android.support.annotation.Nullable;

import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.List;

/**
 * Screen contract driven by GuestWifiScreenPresenter; showConfig takes the config instead.
 */
public interface GuestWifiView {

    void attachPresenter(GuestWifiScreenPresenter presenter);

    void showLoading();

    void showConfig(GuestWifiConfig config);

    /**
     * operate is true when refreshConnection opens the form for input and false when retryConnect
     * refills it.
     */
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
