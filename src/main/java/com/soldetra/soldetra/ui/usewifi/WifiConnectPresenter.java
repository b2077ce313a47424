/*
 * Turns Wi-Fi status from a WifiStatusController into screen updates on a UseWifiView, and passes
 * the view's button actions back to the controller. The constructor registers the presenter as the
 * controller's listener, so the controller's callbacks drive it. Most callbacks first recompute
 * the screen type through updateState, then set a web-state code and label. The current network is
 * cached at construction and refetched by getNetwork only while that cache is null. Most view
 * updates are skipped when the view reports its fragment is not added.
 */
package com.soldetra.soldetra.ui.usewifi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.WifiStatusController;
import com.soldetra.soldetra.webauth.WifiPortalConfig;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.WifiNetwork;

public class WifiConnectPresenter {

    @NonNull
    private WifiStatusController controller;
    @NonNull
    private UseWifiView view;

    private String lastSsid = "";
    private WifiNetwork network;

    /**
     * Registers with the controller before the view is stored, then caches the network the
     * controller reports as current.
     */
    WifiConnectPresenter(@NonNull WifiStatusController controller, @NonNull UseWifiView view) {
        this.controller = controller;
        this.controller.setUseWifiListener(this);
        this.view = view;
        this.network = controller.getCurrentWifi();
    }

    /**
     * Queries the controller only while nothing is cached, so a network that changes after the
     * first call is not picked up here.
     */
    public WifiNetwork getNetwork() {
        if (network == null) {
            network = controller.getCurrentWifi();
        }
        return network;
    }

    /**
     * Reads the favorite flag from the controller's current Wi-Fi, not the cached network, and
     * asks the controller to store the opposite value.
     */
    public void toggleFavorite() {
        if (controller != null) {
            controller.setFavorite(!controller.getCurrentWifi().isFavorite());
        }
    }

    public void reportNetwork() {
        if (view != null && view.isFragmentAdded()) {
            view.updateFavoriteButton(getNetwork());
        }
    }

    public void refreshStatus() {
        if (view != null && view.isFragmentAdded()) {
            updateState();
        }
    }

    /**
     * Types chosen: 31 when connecting or connected, logged in and web-authenticated; 30 when
     * logged in but not web-authenticated; 20 when connecting or connected but not logged in; 10
     * when neither and the hotspot is enabled; 0 otherwise. Nothing changes when the controller
     * returns no helper.
     */
    private void updateState() {
        if (view == null || !view.isFragmentAdded()) return;

        final WifiHelper wifiManager = this.controller.getSoldeTraManager();
        if (wifiManager == null) return;


        boolean isConnecting = controller != null && controller.isConnecting();
        boolean isWifiConnected = controller != null && controller.isConnected();
        if (isConnecting || isWifiConnected) {
            if (controller != null && controller.isLoggedIn()) {  //登陆成功
                // Passes the cached field directly rather than going through getNetwork.
                view.updateFavoriteButton(network);
                if ((controller != null && controller.isWebAuthenticated())) {
                    // The legacy flag comes from whether the account is active, and it is set
                    // before the type switches to 31.
                    view.setLegacyFlag(controller.isAccountActive());
                    view.setViewType(31);
                } else {
                    view.setViewType(30);
                }
            } else {
                view.setViewType(20);
            }
        } else {  //wifi未连接
            if (wifiManager.isWifiApEnabled()) {
                view.setViewType(10);
            } else {
                view.setViewType(0);
            }
        }
    }

    public void onConnecting() {
        updateState();
        reportNetwork();
        view.setWebState(0, R.string.label_connect_progress_connecting);
    }

    /**
     * The three known states keep web state 0 and change only the label; any other value refreshes
     * the screen type but leaves the web state as it was.
     */
    public void onProgress(int state) {
        updateState();
        reportNetwork();

        if (view != null) {
            switch (state) {
                case 10: {
                    view.setWebState(0, R.string.label_connect_progress_connecting);
                }
                break;
                case 20: {
                    view.setWebState(0, R.string.label_connect_progress_authenticating);
                }
                break;
                case 30: {
                    view.setWebState(0, R.string.label_connect_progress_obtaining_ip);
                }
                break;
            }
        }
    }

    public void onConnected() {
        updateState();
        reportNetwork();

        if (view != null && view.isFragmentAdded()) {
            view.setWebState(1, R.string.label_connect_progress_connected);
        }
    }

    public void onConnectError() {
        if (view != null && view.isFragmentAdded()) {
            view.setWebState(2, R.string.label_connect_progress_connect_error);
        }
    }

    /**
     * Code 120 returns before any refresh. Codes with no case below, such as 143, still refresh
     * the screen type but set no web state.
     */
    public void onWebCheckResult(int retCode) {
        if (retCode == 120) {
            return;
        }

        // remember the network on which a web login was asked for
        if (retCode >= 140 && retCode < 150) {
            // The range also covers 141 and 142, so the auto-login and auto-login timeout results
            // record the SSID too.
            lastSsid = network.getSsid();
        }

        updateState();

        if (view != null && view.isFragmentAdded()) {
            // Web-state codes map as follows: 1 for a detected web login, 11 to 13 for the
            // need-login, auto-login and timeout results, 15 for a login error, 20 to 22 for a
            // good network and 23 for a slow one.
            switch (retCode) {
                case 110:
                    view.setWebState(1, R.string.label_connect_progress_detect_web_login);
                    break;
                case 140:
                    view.setWebState(11, R.string.label_connect_progress_need_web_log_in);
                    break;
                case 141:
                    view.setWebState(12, R.string.label_connect_progress_auto_web_login);
                    break;
                case 142:
                    view.setWebState(13, R.string.label_connect_progress_auto_web_login_timeout);
                    break;
                case 150:
                    view.setWebState(15, R.string.label_connect_progress_web_log_in_error);
                    break;
                case 160: {
                    // 21 or 22 is shown only when the network that last asked for web login is
                    // still the current one and isPkuWifi is false. It is 22 instead of 21 when
                    // the controller holds a portal URL. Every other case gets 20, and all
                    // three share one label.
                    if (TextUtils.equals(lastSsid, this.network.getSsid())
                            && !WifiPortalConfig.isPkuWifi(this.view.getContext(), this.network.getSsid())) {
                        if (TextUtils.isEmpty(controller.getPortalUrl()))
                            view.setWebState(21, R.string.label_connect_progress_network_good);
                        else
                            view.setWebState(22, R.string.label_connect_progress_network_good);
                    } else {
                        view.setWebState(20, R.string.label_connect_progress_network_good);
                    }
                }
                break;
                case 161:
                    view.setWebState(23, R.string.label_connect_progress_internet_slow);
                    break;
            }
        }
    }

    /**
     * Only makes the LAN mode controls visible; the controller is not called.
     */
    public void onRetry() {
        if (view != null) {
            view.setLanModeVisible();
        }
    }

    public void onWifiDisconnected() {
        showDisconnected();
    }

    public void onWifiIdle() {
        showIdle();
    }

    public void onWifiStateChanged() {
        updateState();
    }

    public void onNetworkChanged() {
        updateState();
    }

    public void onScanFinished() {
        updateState();
    }

    public void onSignalChanged() {
        updateState();
    }

    /**
     * Sets type 31 without consulting the controller's state, then shows the showPkuDisconnect
     * option.
     */
    public void onWebLoginDone() {
        if (view != null && view.isFragmentAdded()) {
            view.setViewType(31);
            view.showPkuDisconnect();
        }
    }

    @Deprecated
    public void onLoginStatus(boolean isActive) {
        if (view != null && view.isFragmentAdded()) {
            view.setViewType(31);
            view.setLegacyFlag(isActive);
        }
    }

    /**
     * When logged in, the second logout variant is used; otherwise the default one. The third
     * variant is reached only through requestGatewayLogoutThird.
     */
    void requestGatewayLogout() {
        if (this.controller == null) {
            return;
        }
        if (this.controller.isLoggedIn()) {
            requestGatewayLogoutSecond();
        } else {
            requestGatewayLogoutDefault();
        }
    }

    private void requestGatewayLogoutDefault() {
        if (this.controller != null) {
            this.controller.requestGatewayLogoutDefault();
        }
    }

    private void requestGatewayLogoutSecond() {
        if (this.controller != null) {
            this.controller.requestGatewayLogoutSecond();
        }
    }

    void requestGatewayLogoutThird() {
        if (this.controller != null) {
            this.controller.requestGatewayLogoutThird();
        }
    }

    void showPkuDetails() {
        if (this.controller != null) {
            this.controller.showPkuDetails();
        }
    }

    void onConnectClicked() {
        if (this.controller != null) {
            this.controller.onConnectClicked();
        }
    }

    void onDisconnectClicked() {
        if (this.controller != null) {
            this.controller.onDisconnectClicked();
        }
    }

    void retryConnection() {
        if (this.controller != null) {
            this.controller.retryConnection();
        }
    }

    /**
     * Takes the SSID and remark from the cached network field, not from getNetwork.
     */
    void openSpeedPage(Context context) {
        PageMeasureSpeed.launch(context, network.getSsid(), network.getRemark());
    }

    void openGuestWifi(Context context) {
        if (this.controller != null) {
            this.controller.openGuestWifi(context);
        }
    }

    /**
     * Disconnected and idle both show type 0, the same type updateState picks when there is no
     * connection and the hotspot is off.
     */
    private void showDisconnected() {
        if (view != null && view.isFragmentAdded()) {
            view.setViewType(0);
        }
    }

    private void showIdle() {
        if (view != null && view.isFragmentAdded()) {
            view.setViewType(0);
        }
    }
}
