package com.soldetra.soldetra.ui.usewifi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.WifiStatusController;
import com.soldetra.soldetra.webauth.WifiPortalConfig;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.WifiNetwork;

/**
 * Turns the controller's connection callbacks into view types and web states on the fragment. Most
 * calls do nothing while the fragment is not added.
 */
public class WifiConnectPresenter {

    @NonNull
    private WifiStatusController view;
    @NonNull
    private UseWifiView callback;

    private String lastSsid = "";
    private WifiNetwork network;

    WifiConnectPresenter(@NonNull WifiStatusController controller, @NonNull UseWifiView callback) {
        this.view = controller;
        this.view.setUseWifiListener(this);
        this.callback = callback;
        // Read once here. getNetwork fills it later only if the controller had none yet, and
        // nothing else replaces it.
        this.network = controller.getCurrentWifi();
    }

    public WifiNetwork getNetwork() {
        if (network == null) {
            network = view.getCurrentWifi();
        }
        return network;
    }

    public void toggleFavorite() {
        if (view != null) {
            view.setFavorite(!view.getCurrentWifi().isFavorite());
        }
    }

    public void reportNetwork() {
        if (callback != null && callback.isFragmentAdded()) {
            callback.updateFavoriteButton(getNetwork());
        }
    }

    public void refreshStatus() {
        if (callback != null && callback.isFragmentAdded()) {
            updateState();
        }
    }

    /**
     * View types: 0 means wifi is down and the hotspot is off, 10 the hotspot is on, 20 connecting
     * or connected but not logged in, 30 logged in, 31 logged in and web-authenticated. Nothing
     * changes while the fragment is gone or the manager is null.
     */
    private void updateState() {
        if (callback == null || !callback.isFragmentAdded()) return;

        final WifiHelper wifiManager = this.view.getSoldeTraManager();
        if (wifiManager == null) return;


        boolean isConnccting = view != null && view.isConnecting();
        boolean isWifiConnected = view != null && view.isConnected();
        if (isConnccting || isWifiConnected) {
            if (view != null && view.isLoggedIn()) {  //登陆成功
                callback.updateFavoriteButton(network);
                if ((view != null && view.isWebAuthenticated())) {
                    callback.setLegacyFlag(view.isAccountActive());
                    callback.setViewType(31);
                } else {
                    callback.setViewType(30);
                }
            } else {
                callback.setViewType(20);
            }
        } else {  //wifi未连接
            if (wifiManager.isWifiApEnabled()) {
                callback.setViewType(10);
            } else {
                callback.setViewType(0);
            }
        }
    }

    public void onConnecting() {
        updateState();
        reportNetwork();
        callback.setWebState(0, R.string.label_connect_progress_connecting);
    }

    /**
     * Only 10, 20 and 30 pick a progress label. Any other state just refreshes the view type.
     */
    public void onProgress(int state) {
        updateState();
        reportNetwork();

        if (callback != null) {
            switch (state) {
                case 10: {
                    callback.setWebState(0, R.string.label_connect_progress_connecting);
                }
                break;
                case 20: {
                    callback.setWebState(0, R.string.label_connect_progress_authenticating);
                }
                break;
                case 30: {
                    callback.setWebState(0, R.string.label_connect_progress_obtaining_ip);
                }
                break;
            }
        }
    }

    public void onConnected() {
        updateState();
        reportNetwork();

        if (callback != null && callback.isFragmentAdded()) {
            callback.setWebState(1, R.string.label_connect_progress_connected);
        }
    }

    public void onConnectError() {
        if (callback != null && callback.isFragmentAdded()) {
            callback.setWebState(2, R.string.label_connect_progress_connect_error);
        }
    }

    public void onWebCheckResult(int retCode) {
        // 120 is dropped before anything else, so even the view type is not refreshed.
        if (retCode == 120) {
            return;
        }

        // remember the network on which a web login was asked for
        if (retCode >= 140 && retCode < 150) {
            // Requires network to be non-null, as case 160 does too.
            lastSsid = network.getSsid();
        }

        updateState();

        if (callback != null && callback.isFragmentAdded()) {
            switch (retCode) {
                case 110:
                    callback.setWebState(1, R.string.label_connect_progress_detect_web_login);
                    break;
                case 140:
                    callback.setWebState(11, R.string.label_connect_progress_need_web_log_in);
                    break;
                case 141:
                    callback.setWebState(12, R.string.label_connect_progress_auto_web_login);
                    break;
                case 142:
                    callback.setWebState(13, R.string.label_connect_progress_auto_web_login_timeout);
                    break;
                case 150:
                    callback.setWebState(15, R.string.label_connect_progress_web_log_in_error);
                    break;
                case 160: {
                    // 21 or 22 is shown only when the network that last asked for web login is
                    // still the current one and isPkuWifi is false. It is 22 instead of 21 when
                    // the controller holds a web-auth SSID. Every other case gets 20, and all
                    // three share one label.
                    if (TextUtils.equals(lastSsid, this.network.getSsid())
                            && !WifiPortalConfig.isPkuWifi(this.callback.getContext(), this.network.getSsid())) {
                        if (TextUtils.isEmpty(view.getPortalUrl()))
                            callback.setWebState(21, R.string.label_connect_progress_network_good);
                        else
                            callback.setWebState(22, R.string.label_connect_progress_network_good);
                    } else {
                        callback.setWebState(20, R.string.label_connect_progress_network_good);
                    }
                }
                break;
                case 161:
                    callback.setWebState(23, R.string.label_connect_progress_internet_slow);
                    break;
            }
        }
    }

    public void onRetry() {
        if (callback != null) {
            callback.setLanModeVisible();
        }
    }

    /**
     * The disconnected and idle callbacks both end in view type 0.
     */
    public void onWifiDisconnected() {
        showIdle();
    }

    public void onWifiIdle() {
        showDisconnected();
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
     * Sets 31 without asking the controller for its state.
     */
    public void onWebLoginDone() {
        if (callback != null && callback.isFragmentAdded()) {
            callback.setViewType(31);
            callback.showPkuDisconnect();
        }
    }

    @Deprecated
    public void onLoginStatus(boolean isActive) {
        if (callback != null && callback.isFragmentAdded()) {
            callback.setViewType(31);
            callback.setLegacyFlag(isActive);
        }
    }

    /**
     * Logged in leads to requestGatewayLogoutSecond, otherwise to requestGatewayLogoutDefault.
     */
    void updateConnectionState() {
        if (this.view == null) {
            return;
        }
        if (this.view.isLoggedIn()) {
            showView();
        } else {
            hideView();
        }
    }

    private void hideView() {
        if (this.view != null) {
            this.view.requestGatewayLogoutDefault();
        }
    }

    private void showView() {
        if (this.view != null) {
            this.view.requestGatewayLogoutSecond();
        }
    }

    void onPrepare() {
        if (this.view != null) {
            this.view.requestGatewayLogoutThird();
        }
    }

    void onResumeView() {
        if (this.view != null) {
            this.view.showPkuDetails();
        }
    }

    void onStart() {
        if (this.view != null) {
            this.view.onConnectClicked();
        }
    }

    void onStop() {
        if (this.view != null) {
            this.view.onDisconnectClicked();
        }
    }

    void onDestroy() {
        if (this.view != null) {
            this.view.retryConnection();
        }
    }

    void openSpeedPage(Context context) {
        // Needs network to be non-null, because getNetwork is not consulted here.
        PageMeasureSpeed.launch(context, network.getSsid(), network.getRemark());
    }

    void openWebLogin(Context context) {
        if (this.view != null) {
            this.view.openGuestWifi(context);
        }
    }

    private void showDisconnected() {
        if (callback != null && callback.isFragmentAdded()) {
            callback.setViewType(0);
        }
    }

    private void showIdle() {
        if (callback != null && callback.isFragmentAdded()) {
            callback.setViewType(0);
        }
    }
}
