/*
 * Decides which of the four card states applies and pushes it to the view. It also forwards user
 * actions such as disconnecting, closing the hotspot or changing the favorite flag to the host.
 * The constructor registers the presenter with the host and caches the current Wi-Fi entry.
 * Connection and network callbacks then mostly re-run updateInfo and set status texts and icons.
 * Most view calls are guarded by isFragmentAdded, so callbacks that arrive while the fragment is
 * detached leave the view untouched.
 */
package com.soldetra.soldetra.ui.wifiinfo;

import android.net.wifi.WifiConfiguration;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.WifiStatusController;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.WifiNetwork;

public class WifiInfoPresenter {

    private WifiStatusController host;

    private WifiNetwork wifiEntry;

    private WifiInfoView view;

    WifiInfoPresenter(final WifiStatusController host, final WifiInfoView view) {
        this.host = host;
        this.host.setMainListener(this);

        this.view = view;

        // The entry is cached and re-read only while it is null, so later changes do not replace
        // it here. onConnectStateChanged passes its own entry to the view instead.
        wifiEntry = host.getCurrentWifi();
    }

    public void notifyHostChanged() {
        if (host != null) {
            host.showPortalStatus();
        }
    }

    public void setFavorite(boolean favorite) {
        if (host != null) {
            host.setFavorite(favorite);
        }
    }

    /**
     * Unlike the other refreshers, this one calls the view without checking isFragmentAdded.
     */
    public void refreshWifiEntry() {
        if (wifiEntry == null) {
            wifiEntry = host.getCurrentWifi();
        }
        if (view != null) {
            view.showWifiEntry(wifiEntry);
        }
    }

    public void refreshInfo() {
        if (view != null && view.isFragmentAdded()) {
            updateInfo();
        }
    }

    /**
     * Order of precedence: Wi-Fi connected or connecting, then the device's hotspot, then mobile
     * data (a network type above 0), then no network. Nothing happens while the fragment is
     * not added.
     */
    private void updateInfo() {
        if (view != null && view.isFragmentAdded()) {
            // Whether Wi-Fi is enabled is read through the view's manager, while the hotspot and
            // network type are read through the host's.
            WifiHelper soldeTraManager = host.getSoldeTraManager();
            if (view.getSoldeTraManager().isWifiEnabled()
                    && (host.isConnected() || host.isConnecting())) {
                view.setWifiInfoType(2);

                if (wifiEntry == null) {
                    wifiEntry = host.getCurrentWifi();
                }
                view.showWifiEntry(wifiEntry);
            } else if (soldeTraManager.isWifiApEnabled()) {
                view.setWifiInfoType(3);

                view.enableSelfApButton();

                WifiConfiguration config = soldeTraManager.getHotspotConfig();

                view.showWifiConfiguration(config);
            } else {
                // Any network type above 0 counts as mobile data here.
                if (soldeTraManager.getNetworkType() > 0) {
                    showMobileDataState();
                } else {
                    showNoNetworkState();
                }
            }
        }
    }

    public void disconnectWifi() {
        // Needs a cached entry; without one the call does nothing. A connected network is disabled
        // by its current SSID and BSSID, with a toast on failure and a host notice on success.
        // Otherwise the SSID being connected to is disabled and the host is always notified.
        if (wifiEntry != null && view != null) {
            WifiHelper soldeTraManager = host.getSoldeTraManager();
            if (soldeTraManager.isWifiConnected()) {
                if (!soldeTraManager.disableWifi(soldeTraManager.getCurrentSsid(),
                        soldeTraManager.getCurrentBssid())) {
                    ToastUtils.getInstance().showToastRes(R.string.toast_disconnect_wifi_failed);
                } else if (host != null) {
                    host.notifyDisconnected();
                }
            } else {
                soldeTraManager.disableSsid(soldeTraManager.getConnectingSsid());
                if (host != null) {
                    host.notifyDisconnected();
                }
            }
        }
    }

    public void onConnecting() {
        if (view != null && view.isFragmentAdded()) {
            view.hideTypeIcon();
            view.showStatusText(R.string.label_select_wifi_connecting);
        }
        // updateInfo checks isFragmentAdded itself, so calling it outside the guard changes
        // nothing on a detached view.
        updateInfo();
    }

    public void onConnectStateChanged(WifiNetwork wifiEntry, int newState) {
        if (view != null && view.isFragmentAdded()) {
            switch (newState) {
                // States 10, 20 and 30 set the matching progress text. Any other state keeps the
                // current text but still refreshes the entry and the card.
                case 10:
                    view.showStatusText(R.string.label_select_wifi_connecting);
                    break;
                case 20:
                    view.showStatusText(R.string.label_select_wifi_authenticating);
                    break;
                case 30:
                    view.showStatusText(R.string.label_select_wifi_obtaining_ip);
                    break;
                default:
                    break;
            }
            view.showWifiEntry(wifiEntry);

            updateInfo();
        }
    }

    public void onConnectDone() {
        if (view != null && view.isFragmentAdded()) {
            view.hideTypeIcon();
        }
        updateInfo();
    }

    public void onConnectFailed() {
        // Unlike the other connection callbacks, a failure does not re-run updateInfo, so the card
        // keeps its current type while showing the failure text and icon.
        if (view != null && view.isFragmentAdded()) {
            view.hideTypeIcon();
            view.showStatusText(R.string.label_select_wifi_connect_failed);
            view.showConnectFailedIcon();
        }
    }

    public void onNetworkCheckResult(int result) {
        // Result 120 is ignored entirely, without even refreshing the card.
        if (result == 120) {
            return;
        }

        updateInfo();

        if (view != null && view.isFragmentAdded()) {
            // Only 160 and 161 show a signal icon and every other result hides it. Results missing
            // from the switch below also leave the status text unchanged.
            if (result == 160) {
                view.showSignalIcon(R.drawable.icon_network_good);
            } else if (result == 161) {
                view.showSignalIcon(R.drawable.icon_network_slow);
            } else {
                view.hideTypeIcon();
            }

            switch (result) {
                case 110:
                    view.showStatusText(R.string.label_select_wifi_checking);
                    break;
                case 140:
                    view.showStatusText(R.string.label_select_wifi_need_web_log_in);
                    break;
                case 141:
                    view.showStatusText(R.string.label_select_wifi_auto_web_logging_in);
                    break;
                case 142:
                    view.showStatusText(R.string.label_select_wifi_auto_web_login_timeout);
                    break;
                case 150:
                    view.showStatusText(R.string.label_select_wifi_network_exception);
                    break;
                case 160:
                    view.showStatusText(R.string.label_select_wifi_network_good);
                    break;
                case 161:
                    view.showStatusText(R.string.label_select_wifi_network_slow);
                    break;
                default:
                    break;
            }
        }
    }

    public void onNoNetwork() {
        showNoNetworkState();
    }

    public void onMobileDataOnly() {
        showMobileDataState();
    }

    public void onWifiStateChanged() {
        updateInfo();
    }

    public void onNetworkInfoChanged() {
        updateInfo();
    }

    public void onSupplicantChanged() {
        updateInfo();
    }

    public void onLinkChanged() {
        updateInfo();
    }

    public void setTransitionProgress(int current, int total) {
        if (view != null && view.isFragmentAdded()) {
            view.updateTransition(current, total);
        }
    }

    void closeSelfAp() {
        if (host != null) {
            host.closeSelfAp();
        }
    }

    private void showMobileDataState() {
        if (view != null && view.isFragmentAdded()) {
            view.setWifiInfoType(1);

            // The bottom button is enabled only while Wi-Fi is enabled; the no-network state
            // applies the same rule.
            if (host.getSoldeTraManager().isWifiEnabled()) {
                view.enableSelfApButton();
            } else {
                view.disableSelfApButton();
            }
        }
    }

    private void showNoNetworkState() {
        if (view != null && view.isFragmentAdded()) {
            view.setWifiInfoType(0);

            if (host.getSoldeTraManager().isWifiEnabled()) {
                view.enableSelfApButton();
            } else {
                view.disableSelfApButton();
            }
        }
    }
}
