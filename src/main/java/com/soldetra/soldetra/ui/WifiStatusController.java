/*
 * Tracks the app's view of the current Wi-Fi connection and passes each change on to up to four
 * optional presenters registered through the setters. Wi-Fi and web-auth events arrive through the
 * notify methods, which update the shared flags (connecting, connected, networkStatus, guest
 * sharing) and currentWifi before calling the matching presenter hooks. User actions such as
 * connectToWifi, onConnectClicked or closeSelfAp drive the WifiHelper and the activity's web auth
 * engine. getCurrentWifi rebuilds currentWifi from WifiHelper, while the notify methods copy
 * fields from the network they were handed. A connect request opens a two-second window, timed by
 * ControllerHandler, during which no-network and mobile-data notifications are ignored.
 */
package com.soldetra.soldetra.ui;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;
import com.soldetra.soldetra.ui.common.AppPrefs;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.usewifi.WifiConnectPresenter;
import com.soldetra.soldetra.ui.usewifi.guestwifi.ActivityGuestWiFi;
import com.soldetra.soldetra.ui.usewifi.selfap.ApModel;
import com.soldetra.soldetra.ui.usewifi.selfap.SelfApPresenter;
import com.soldetra.soldetra.ui.weblogin.WebLoginPresenter;
import com.soldetra.soldetra.ui.wifiinfo.WifiInfoPresenter;
import com.soldetra.soldetra.ui.wifilist.WifiListPresenter;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.webauth.WifiPortalConfig;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.WifiNetwork;

import java.util.List;

public class WifiStatusController {
    private WifiInfoPresenter mainListener;
    private WifiListPresenter wifiListListener;
    private WebLoginPresenter webViewListener;
    private ControllerHandler handler;
    private WifiConnectPresenter useWifiListener;
    /**
     * Single instance reused across updates: resetCurrentWifi and updateCurrentWifi clear it in
     * place rather than replace it, once it exists.
     */
    private WifiNetwork currentWifi;
    private String TAG = getClass().getSimpleName();
    /**
     * Set only by connectToWifiWithPassword; when true, a failed connect deletes the network saved
     * for the current SSID.
     */
    private boolean connectingWithPassword = false;
    private boolean connecting = false;
    private int connectProgress = -1;
    private boolean connected = false;
    /**
     * Last web-check result; -1 means no result yet, and resetConnectionState returns it to -1 on
     * every connection change.
     */
    private int networkStatus = -1;
    private boolean guestSharing = false;
    private String guestPassword = "";
    /**
     * True from a connect request until the delayed handler message or notifyConnectedWifi clears
     * it; while true, notifyUseMobileData and notifyNoNetwork return early.
     */
    private boolean networkCheckPending = false;
    private boolean localAreaNetwork = false;
    private MainActivity activity;

    WifiStatusController(MainActivity activity) {
        this.activity = activity;
    }

    public void setWifiListListener(WifiListPresenter wifiListListener) {
        this.wifiListListener = wifiListListener;
    }

    public void setMainListener(WifiInfoPresenter mainListener) {
        this.mainListener = mainListener;
    }

    public void setUseWifiListener(WifiConnectPresenter useWifiListener) {
        this.useWifiListener = useWifiListener;
    }

    public void setWebViewListener(WebLoginPresenter webViewListener) {
        this.webViewListener = webViewListener;
    }

    /**
     * getCurrentWifi runs first so the flag is stored under the SSID the helper reports now, not a
     * stale one.
     */
    public void setFavorite(boolean favorite) {
        getCurrentWifi();
        this.currentWifi.setFavorite(favorite);
        getSoldeTraManager().getWifiStore().setFavorite(this.currentWifi.getSsid(), favorite);
        if (this.mainListener != null) {
            this.mainListener.refreshWifiEntry();
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.reportNetwork();
        }
    }

    public void showPortalStatus() {
        notifyNetworkStatus(140);
    }

    /**
     * Re-reads connection flags from the helper, then asks every registered presenter to redraw.
     * With Wi-Fi off, both flags drop and scan results are cleared. When connected, a network
     * check runs on a new thread after a 500 ms pause.
     */
    public void refresh() {
        if (this.activity != null) {
            WifiHelper wifiHelper = getSoldeTraManager();
            if (wifiHelper.isWifiEnabled()) {
                getCurrentWifi();
                this.connecting = !wifiHelper.isDisconnected();
                this.connected = wifiHelper.isWifiConnected();
            } else {
                this.connected = false;
                this.connecting = false;
                wifiHelper.clearScanResults();
            }
            if (this.connected) {
                // Only the first refresh after a reset reports status 110; later refreshes keep
                // the existing status and just start another check.
                if (this.networkStatus == -1) {
                    this.networkStatus = 110;
                    notifyNetworkStatus(this.networkStatus);
                }
                // Runs off the calling thread so the 500 ms sleep does not block it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.sleep(500L);
                        WifiStatusController.this.activity.getWebAuthEngine().checkNetwork(WifiStatusController.this.activity, true);
                    }
                }).start();
            }
        }
        if (this.mainListener != null) {
            this.mainListener.refreshInfo();
        }
        if (this.wifiListListener != null) {
            this.wifiListListener.loadWifiList();
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.refreshStatus();
        }
    }

    /**
     * The list presenter receives the new list before updateCurrentWifi runs and before
     * loadWifiList, so the reload sees both the new list and the refreshed current network.
     */
    public void onWifiListRefreshed(List<WifiNetwork> wifiNetworkList) {
        logNotification("refreshWiFiList");
        if (this.wifiListListener != null) {
            this.wifiListListener.updateWifiList(wifiNetworkList);
        }
        updateCurrentWifi();
        if (this.wifiListListener != null) {
            this.wifiListListener.loadWifiList();
        }
        if (this.mainListener != null) {
            this.mainListener.refreshInfo();
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.refreshStatus();
        }
    }

    public void refreshCurrentWifi() {
        logNotification("refreshCurrentWifInfo");
        getCurrentWifi();
        if (this.mainListener != null) {
            this.mainListener.refreshInfo();
        }
    }

    /**
     * Not a plain getter: each call clears and rebuilds currentWifi from the helper, overwriting
     * fields a notify method copied in.
     */
    public WifiNetwork getCurrentWifi() {
        updateCurrentWifi();
        return this.currentWifi;
    }

    /**
     * Keeps the existing object when there is one, so holders of the returned reference see it
     * emptied.
     */
    public void resetCurrentWifi() {
        if (this.currentWifi == null) {
            this.currentWifi = new WifiNetwork();
        } else {
            this.currentWifi.clear();
        }
    }

    /**
     * Dereferences activity with no check, so callers need a non-null activity.
     */
    public WifiHelper getSoldeTraManager() {
        return this.activity.getSoldeTraManager();
    }

    /**
     * Also triggers a rebuild of currentWifi; an empty SSID after that rebuild makes this false
     * even while the flag is set.
     */
    public boolean isConnecting() {
        return this.connecting && !TextUtils.isEmpty(getCurrentWifi().getSsid());
    }

    public boolean isConnected() {
        return this.connected && !TextUtils.isEmpty(getCurrentWifi().getSsid());
    }

    /**
     * Both 160 and 161 count as logged in; notifyPkuFreeStatus and notifyPkuFeeStatus both set
     * 160.
     */
    public boolean isLoggedIn() {
        return this.connected && (this.networkStatus == 160 || this.networkStatus == 161);
    }

    public boolean isPkuAccountPending() {
        return this.connected && this.networkStatus == 150;
    }

    public boolean isPortalOnline() {
        return this.connected && this.networkStatus == 140;
    }

    /**
     * Returns the portal URL for the current SSID. It returns "" when not
     * connected or when the SSID is empty.
     */
    public String getPortalUrl() {
        String ssid = "";
        if (this.connected) {
            ssid = getCurrentWifi().getSsid();
            if (!TextUtils.isEmpty(ssid)) {
                return WifiPortalConfig.getPortalUrl(ssid);
            }
            return "";
        }
        return ssid;
    }

    /**
     * Re-reads the current SSID from the helper before asking WifiPortalConfig about it.
     */
    public boolean isWebAuthenticated() {
        String ssid = getCurrentWifi().getSsid();
        return this.activity != null && WifiPortalConfig.isPkuWifi(this.activity, ssid);
    }

    public boolean isAccountActive() {
        if (this.activity != null) {
            return this.activity.getWebAuthEngine().getAccountType() == 1;
        }
        return false;
    }

    /**
     * The three logout requests differ only in the auth type passed (0, 2, 3); the progress
     * message shows only when authByType returns false.
     */
    public void requestGatewayLogoutDefault() {
        if (!this.activity.getWebAuthEngine().authByType(this.activity, 0)) {
            this.activity.showProgressMessage(R.string.label_pku_request_disconnect_gateway);
        }
    }

    public void requestGatewayLogoutSecond() {
        if (!this.activity.getWebAuthEngine().authByType(this.activity, 2)) {
            this.activity.showProgressMessage(R.string.label_pku_request_disconnect_gateway);
        }
    }

    public void requestGatewayLogoutThird() {
        if (!this.activity.getWebAuthEngine().authByType(this.activity, 3)) {
            this.activity.showProgressMessage(R.string.label_pku_request_disconnect_gateway);
        }
    }

    /**
     * Sets status 160 without the connected check and without navigateByStatus, and tells only the
     * connect presenter, passing false to onLoginStatus.
     */
    public void notifyPkuFreeStatus() {
        logNotification("notifyPkuFree");
        this.networkStatus = 160;
        if (this.useWifiListener != null) {
            this.useWifiListener.onWebCheckResult(160);
            this.useWifiListener.onLoginStatus(false);
        }
    }

    /**
     * Same status update as notifyPkuFreeStatus, but the connect presenter gets onWebLoginDone
     * instead of onLoginStatus.
     */
    public void notifyPkuFeeStatus() {
        logNotification("notifyPkuFee");
        this.networkStatus = 160;
        if (this.useWifiListener != null) {
            this.useWifiListener.onWebCheckResult(160);
            this.useWifiListener.onWebLoginDone();
        }
    }

    /**
     * Unlike showPortalStatus, this writes 140 directly and leaves connecting and connected
     * unchanged, so no guide is shown.
     */
    public void notifyPortalStatus() {
        this.networkStatus = 140;
        if (this.mainListener != null) {
            this.mainListener.onNetworkCheckResult(140);
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.onWebCheckResult(140);
        }
    }

    /**
     * Builds three strings for the account dialog: range, connected time and balance. When the
     * account is unlimited, both the range and the time use fixed labels; otherwise the range
     * follows the account type (1 gives the fee label).
     */
    public void showPkuDetails() {
        int feeRange;
        if (this.activity != null) {
            String details = "";
            if (this.activity.getWebAuthEngine().isUnlimited()) {
                details = this.activity.getString(R.string.label_pku_details_fee_range);
            } else {
                int pkuStatus = this.activity.getWebAuthEngine().getAccountType();
                if (pkuStatus == 1) {
                    feeRange = R.string.label_pku_details_fee_range;
                } else {
                    feeRange = R.string.label_pku_details_free_range;
                }
                details = this.activity.getString(feeRange);
            }
            String connectedTime = this.activity.getWebAuthEngine().getConnectedTime();
            String connectedDetails = "";
            if (this.activity.getWebAuthEngine().isUnlimited()) {
                connectedDetails = this.activity.getString(R.string.label_pku_limitless);
            } else {
                // Strips everything except digits and dots before parsing: "123.7 min" becomes
                // "123.7", parsed to 123.7 and truncated to 123.
                String fee = connectedTime.replaceAll("[^0-9.]", "");
                try {
                    double minutesDouble = Double.valueOf(fee).doubleValue();
                    int minutes = (int) minutesDouble;
                    connectedDetails = this.activity.getString(R.string.label_pku_connected_time, Integer.valueOf(minutes));
                } catch (NumberFormatException e) {
                    connectedDetails = this.activity.getString(R.string.label_pku_connected_time, Integer.valueOf(0));
                }
            }
            String balance = this.activity.getWebAuthEngine().getBalance();
            String balanceDetails = "";
            // An empty or null balance shows the data-error label instead of a value.
            if (TextUtils.isEmpty(balance)) {
                balanceDetails = this.activity.getString(R.string.label_pku_details_data_error);
            } else {
                balanceDetails = this.activity.getString(R.string.label_pku_details_account_balance_value, balance);
            }
            this.activity.showGuestWifiDialog(details, connectedDetails, balanceDetails);
        }
    }

    /**
     * Guest sharing is also ended by resetConnectionState, so any connection change stops it
     * without calling stopGuestSharing.
     */
    public void startGuestSharing(String guestPassword) {
        this.guestSharing = true;
        this.guestPassword = guestPassword;
    }

    public void stopGuestSharing() {
        this.guestSharing = false;
        this.guestPassword = "";
    }

    public void notifyLoadWebError() {
        logNotification("notifyLoadWebError");
        if (this.webViewListener != null) {
            this.webViewListener.releaseLegacy();
        }
    }

    /**
     * The flag is cleared again by the next resetConnectionState or notifyUseMobileData.
     */
    public void notifyLocalAreaNetwork() {
        logNotification("notifyLocalAreaNetwork");
        this.localAreaNetwork = true;
        if (this.useWifiListener != null) {
            this.useWifiListener.onRetry();
        }
    }

    /**
     * Opens the pending-check window before connecting. Only type 1 networks start a connect;
     * other types still switch to tab 1 and are reported as connecting.
     */
    public void connectToWifi(WifiNetwork info) {
        if (this.activity != null) {
            startPendingCheck();
            WifiHelper soldeTraManager = this.activity.getSoldeTraManager();
            String ssid = info.getSsid();
            String bssid = info.getBssid();
            int security = info.getSecurity();
            int level = info.getLevel();
            int type = info.getType();
            if (type == 1) {
                this.connectingWithPassword = false;
                // Open networks below SDK 23 have any saved entry removed and are connected
                // without a status listener, so failures there never reach createConnectCallback.
                if (security == 0 && AppUtils.getSdkVersion() < 23) {
                    soldeTraManager.removeWifi(ssid);
                    soldeTraManager.connectAndRecord(this.activity, ssid, bssid, "", security, level);
                } else {
                    soldeTraManager.connectWithListener(this.activity, ssid, bssid, security, level, createConnectCallback());
                }
            }
            this.activity.selectTab(1);
        }
        // Runs even when activity is null, so the presenters show connecting without a connect
        // having been started.
        notifyConnectingWifi(info);
    }

    /**
     * An open network (security 0) connects with an empty password; otherwise the password is used
     * and also saved to the password store with flag 1.
     */
    public void connectToWifiWithPassword(WifiNetwork info, String password) {
        if (this.activity != null) {
            startPendingCheck();
            this.connectingWithPassword = true;
            String bssid = info.getBssid();
            String ssid = info.getSsid();
            int security = info.getSecurity();
            int level = info.getLevel();
            if (security == 0) {
                // Both paths register createConnectCallback, which with connectingWithPassword set
                // deletes the saved network on failure.
                getSoldeTraManager().connectAndRecordWithListener(this.activity, ssid, bssid, "", security, level, createConnectCallback());
            } else {
                getSoldeTraManager().connectAndRecordWithListener(this.activity, ssid, bssid, password, security, info.getLevel(), createConnectCallback());
                getSoldeTraManager().getPasswordStore().saveWifi(ssid, bssid, password, 1);
            }
            this.activity.selectTab(1);
        }
        notifyConnectingWifi(info);
    }

    /**
     * Only switching off clears state here; switching on leaves the connection flags untouched.
     */
    public void setWifiSwitch(boolean on) {
        if (this.activity != null) {
            this.activity.toggleWifi(on);
        }
        if (!on) {
            this.connecting = false;
            this.connected = false;
            resetConnectionState();
        }
    }

    /**
     * The progress message is dismissed in the callback whatever the result; success goes through
     * notifySelfApClosed and failure only shows a toast.
     */
    public void closeSelfAp() {
        if (this.activity != null) {
            this.activity.showProgressMessage(R.string.label_main_info_closing_self_ap);
            ApModel.stopHotspot(getSoldeTraManager(), SelfApPresenter.wifiWasEnabled, new MyGeneralBooleanCallBack() {
                @Override
                public void callBack(boolean result) {
                    if (WifiStatusController.this.activity != null) {
                        WifiStatusController.this.activity.dismissProgressDialog();
                    }
                    if (result) {
                        WifiStatusController.this.notifySelfApClosed();
                    } else {
                        ToastUtils.getInstance().showToastRes(R.string.toast_main_info_error_close_self_ap);
                    }
                }
            });
        }
    }

    /**
     * An empty SSID leaves all state untouched. Otherwise currentWifi is rebuilt from the given
     * network with progress reset to 10, and the presenters are told a connect has begun.
     */
    public void notifyConnectingWifi(WifiNetwork info) {
        if (TextUtils.isEmpty(info.getSsid())) {
            logNotification("notifyConnectingWifi", "But ignored");
            return;
        }
        logNotification("notifyConnectingWifi");
        this.connecting = true;
        this.connected = false;
        this.connectProgress = 10;
        // resetConnectionState runs before the SSID is copied, so guest sharing and the old status
        // never carry over to the new network.
        resetConnectionState();
        resetCurrentWifi();
        this.currentWifi.setSsid(info.getSsid());
        this.currentWifi.setBssid(info.getBssid());
        this.currentWifi.setRemark(info.getRemark());
        this.currentWifi.setLevel(info.getLevel());
        this.currentWifi.setFavorite(info.isFavorite());
        this.currentWifi.setSecurity(info.getSecurity());
        if (this.mainListener != null) {
            this.mainListener.onConnecting();
        }
        if (this.wifiListListener != null) {
            this.wifiListListener.onConnectedWifiChanged();
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.onConnecting();
        }
    }

    /**
     * Same state update as notifyConnectingWifi, but keeps the caller's progress value and
     * notifies the main and connect presenters with it; the list presenter is not told.
     */
    public void notifyConnectingWifiProgress(WifiNetwork info, int progress) {
        if (TextUtils.isEmpty(info.getSsid())) {
            logNotification("notifyConnectingWiFiProgress", "But ignored");
            return;
        }
        logNotification("notifyConnectingWiFiProgress");
        this.connecting = true;
        this.connected = false;
        resetConnectionState();
        this.connectProgress = progress;
        resetCurrentWifi();
        this.currentWifi.setSsid(info.getSsid());
        this.currentWifi.setBssid(info.getBssid());
        this.currentWifi.setRemark(info.getRemark());
        this.currentWifi.setLevel(info.getLevel());
        this.currentWifi.setFavorite(info.isFavorite());
        this.currentWifi.setSecurity(info.getSecurity());
        if (this.mainListener != null) {
            this.mainListener.onConnectStateChanged(info, progress);
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.onProgress(progress);
        }
    }

    /**
     * Closes the pending-check window, so later no-network and mobile-data notices are handled
     * again.
     */
    public void notifyConnectedWifi(WifiNetwork info) {
        logNotification("notifyConnectedWiFi");
        this.connecting = false;
        this.connected = true;
        resetConnectionState();
        cancelPendingCheck();
        // A null network falls back to rebuilding currentWifi from the helper.
        if (info != null) {
            resetCurrentWifi();
            this.currentWifi.setSsid(info.getSsid());
            this.currentWifi.setBssid(info.getBssid());
            this.currentWifi.setRemark(info.getRemark());
            this.currentWifi.setLevel(info.getLevel());
            this.currentWifi.setFavorite(info.isFavorite());
            this.currentWifi.setSecurity(info.getSecurity());
        } else {
            updateCurrentWifi();
        }
        if (this.mainListener != null) {
            this.mainListener.onConnectDone();
        }
        if (this.wifiListListener != null) {
            this.wifiListListener.onConnectedWifiRefresh();
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.onConnected();
        }
    }

    /**
     * currentWifi is kept, so the presenters can still show which network failed.
     */
    public void notifyConnectFailed() {
        logNotification("notifyConnectWifiFailed");
        this.connecting = false;
        this.connected = false;
        resetConnectionState();
        if (this.mainListener != null) {
            this.mainListener.onConnectFailed();
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.onConnectError();
        }
    }

    public void notifyDisconnected() {
        logNotification("notifyDisconnectWifi");
        this.connecting = false;
        this.connected = false;
        resetConnectionState();
        resetCurrentWifi();
        if (this.mainListener != null) {
            this.mainListener.refreshInfo();
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.refreshStatus();
        }
    }

    /**
     * Compares the new status with the previous one before storing it, so these transition checks
     * must stay above the assignment. Example: from 140 with the web login shown, 160 starts auto
     * close; from 141, 160 shows the auto-login toast.
     */
    void notifyNetworkStatus(int status) {
        logNotification("notifyNetworkStatus:" + status);
        if (status == 160 && this.networkStatus == 140 && this.activity != null && this.activity.isWebLoginShown() && this.webViewListener != null) {
            this.webViewListener.startAutoClose();
        }
        // Any status report marks the controller connected, including 110 from refresh and
        // retryConnection.
        this.connecting = false;
        this.connected = true;
        if (status == 160 && this.networkStatus == 141) {
            ToastUtils.getInstance().showToastRes(R.string.toast_connect_wifi_auto_web_logged_in);
        }
        this.networkStatus = status;
        if (this.mainListener != null) {
            this.mainListener.onNetworkCheckResult(status);
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.onWebCheckResult(status);
        }
        // Only 160 and 140 can show a guide; other statuses just update the presenters.
        if (this.networkStatus == 160 || this.networkStatus == 140) {
            navigateByStatus();
        }
    }

    /**
     * Does not call resetConnectionState, so guest sharing and its password survive this notice.
     */
    public void notifyUseMobileData() {
        if (this.networkCheckPending) {
            logNotification("notifyUseMobileData", "But ignore");
            return;
        }
        logNotification("notifyUseMobileData");
        this.connecting = false;
        this.connected = false;
        this.localAreaNetwork = false;
        this.networkStatus = -1;
        resetCurrentWifi();
        if (this.mainListener != null) {
            this.mainListener.onMobileDataOnly();
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.onWifiIdle();
        }
    }

    /**
     * Ignored during the pending-check window and while the hotspot is on; the hotspot check needs
     * a non-null activity.
     */
    public void notifyNoNetwork() {
        if (this.networkCheckPending) {
            logNotification("notifyNoNetwork", "But ignore");
            return;
        }
        if (this.activity != null) {
            WifiHelper soldeTraManager = getSoldeTraManager();
            if (soldeTraManager.isWifiApEnabled()) {
                logNotification("notifyNoNetwork", "But ignore");
                return;
            }
        }
        logNotification("notifyNoNetwork");
        this.connecting = false;
        this.connected = false;
        resetConnectionState();
        if (this.mainListener != null) {
            this.mainListener.onNoNetwork();
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.onWifiDisconnected();
        }
    }

    /**
     * Tells presenters first, then syncs the activity's Wi-Fi toggle to on.
     */
    public void notifyWifiOpened() {
        logNotification("notifyWifiOpened");
        if (this.mainListener != null) {
            this.mainListener.onWifiStateChanged();
        }
        if (this.wifiListListener != null) {
            this.wifiListListener.reloadWifiList();
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.onWifiStateChanged();
        }
        if (this.activity != null) {
            this.activity.toggleWifi(true);
        }
    }

    /**
     * Clears all connection state and the current network, empties the list presenter, then syncs
     * the toggle to off.
     */
    public void notifyWifiClosed() {
        logNotification("notifyWifiClosed");
        this.connecting = false;
        this.connected = false;
        resetConnectionState();
        resetCurrentWifi();
        if (this.mainListener != null) {
            this.mainListener.onNetworkInfoChanged();
        }
        if (this.wifiListListener != null) {
            this.wifiListListener.clearWifiList();
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.onNetworkChanged();
        }
        if (this.activity != null) {
            this.activity.toggleWifi(false);
        }
    }

    /**
     * Hotspot start clears connection state like a Wi-Fi loss, but the list and connect presenters
     * get scan-end hooks.
     */
    public void notifySelfApOpened() {
        logNotification("notifySelfApOpened");
        this.connecting = false;
        this.connected = false;
        resetConnectionState();
        resetCurrentWifi();
        if (this.mainListener != null) {
            this.mainListener.onSupplicantChanged();
        }
        if (this.wifiListListener != null) {
            this.wifiListListener.onWifiSearchEnd();
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.onScanFinished();
        }
    }

    public void notifySelfApClosed() {
        logNotification("notifySelfApClosed");
        if (this.mainListener != null) {
            this.mainListener.onLinkChanged();
        }
        if (this.useWifiListener != null) {
            this.useWifiListener.onSignalChanged();
        }
    }

    /**
     * Reports status 110, which marks connected, then calls checkNetwork directly, without the
     * delay and thread used by refresh.
     */
    public void retryConnection() {
        if (this.activity != null) {
            notifyNetworkStatus(110);
            this.activity.getWebAuthEngine().checkNetwork(this.activity, true);
        }
    }

    /**
     * Checks run in order: already sharing, not connected, then an open network. Open networks are
     * refused unless the SSID is exactly "Wireless PKU".
     */
    public void openGuestWifi(Context context) {
        if (this.guestSharing) {
            ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_error_share_guest_wifi);
        } else if (!this.connected) {
            ToastUtils.getInstance().showToastRes(R.string.toast_common_error_not_connected);
        } else {
            if (this.currentWifi == null) {
                getCurrentWifi();
            }
            if (this.currentWifi.getSecurity() == 0 && !TextUtils.equals("Wireless PKU", this.currentWifi.getSsid())) {
                ToastUtils.getInstance().showToastRes(R.string.toast_share_error_is_open);
            } else {
                ActivityGuestWiFi.launch(context);
            }
        }
    }

    public WebView getWebView() {
        if (this.webViewListener != null) {
            return this.webViewListener.getWebView();
        }
        return null;
    }

    /**
     * Three paths by network: a network WifiPortalConfig.isPkuWifi accepts sends the default
     * gateway request; a status of 160 or above reloads and shows the web login without the finish
     * button; anything else shows the web page with the finish button and starts authIfNeeded for
     * the current SSID.
     */
    public void onConnectClicked() {
        if (this.activity != null) {
            String ssid = this.currentWifi.getSsid();
            if (WifiPortalConfig.isPkuWifi(this.activity, ssid)) {
                AnchorStatistic.getInstance().record(202, 0L);
                requestGatewayLogoutDefault();
            } else if (this.networkStatus >= 160) {
                this.activity.getWebAuthEngine().reload();
                this.activity.showWebLogin();
                if (this.webViewListener != null) {
                    this.webViewListener.setFinishButtonVisible(false);
                }
            } else {
                AnchorStatistic.getInstance().record(201, 0L);
                this.activity.getWebAuthEngine().showWebPage();
                if (this.webViewListener != null) {
                    this.webViewListener.setFinishButtonVisible(true);
                }
                this.activity.getWebAuthEngine().authIfNeeded(this.activity, true, ssid);
                this.activity.showWebLogin();
            }
        }
    }

    /**
     * The portal URL is read before the activity check; it is "" when not connected or the SSID is
     * empty, and that value goes to loadLogoutPage.
     */
    public void onDisconnectClicked() {
        String portalUrl = getPortalUrl();
        if (this.activity != null) {
            if (this.webViewListener != null) {
                this.webViewListener.setFinishButtonVisible(false);
            }
            this.activity.getWebAuthEngine().prepareLogout(this.activity);
            this.activity.getWebAuthEngine().loadLogoutPage(this.activity, false, portalUrl);
            this.activity.showWebLogin();
        }
    }

    public void onBillingClicked() {
        if (this.activity != null) {
            this.activity.getWebAuthEngine().openBillingPage();
        }
    }

    public void onInfoClicked() {
        if (this.activity != null) {
            this.activity.hideWebLogin();
        }
    }

    public void reconnectWithSsid() {
        String ssid = this.currentWifi.getSsid();
        if (this.activity != null) {
            this.activity.getWebAuthEngine().authIfNeeded(this.activity, true, ssid);
        }
    }

    public void reloadWebView() {
        if (this.webViewListener != null) {
            this.webViewListener.clearWebView();
        }
    }

    public void showRecommendWifiGuide() {
        if (!AppPrefs.getInstance().isRecommendWifiIntroRead() && this.activity != null) {
            this.activity.showRecommendWifiGuide();
        }
    }

    /**
     * Reads the same preference that gates the web-login guide in navigateByStatus.
     */
    public static boolean isAutoLoginEnabled() {
        return AppPrefs.getInstance().isWebLoginIntroRead();
    }

    /**
     * Shows at most one guide per call, in priority order: network manage, then web login when
     * status is 140, then favourite when logged in and the current network is not a favourite.
     * Each step re-reads currentWifi through isConnected.
     */
    public void navigateByStatus() {
        if (this.activity != null) {
            if (isConnected() && !AppPrefs.getInstance().isNetworkManageIntroRead()) {
                this.activity.showNetworkManageGuide();
            } else if (isPortalOnline() && !AppPrefs.getInstance().isWebLoginIntroRead()) {
                this.activity.showWebLoginGuide();
            } else if (isLoggedIn() && !AppPrefs.getInstance().isFavoriteWifiIntroRead() && !this.currentWifi.isFavorite()) {
                this.activity.showFavoriteWifiGuide();
            }
        }
    }

    public void showWifiMapGuide() {
        if (this.activity != null && isConnected()) {
            boolean hintRead = AppPrefs.getInstance().isWifiMapIntroRead();
            if (!hintRead) {
                this.activity.showWifiMapGuide();
            }
        }
    }

    void notifyProgress(int oldProgress, int newProgress) {
        if (this.mainListener != null) {
            this.mainListener.setTransitionProgress(oldProgress, newProgress);
        }
    }

    /**
     * Removes every queued message 20, so a cancel here also stops any delayed cancel still
     * pending.
     */
    void cancelPendingCheck() {
        this.networkCheckPending = false;
        if (this.handler != null) {
            this.handler.removeMessages(20);
        }
    }

    // Ignores "no network" / "mobile data" notifications for 2 seconds after a connect request.
    private void startPendingCheck() {
        this.networkCheckPending = true;
        if (this.handler == null) {
            this.handler = new ControllerHandler(this);
        }
        this.handler.sendEmptyMessageDelayed(20, 2000L);
    }

    /**
     * Always empties currentWifi first, so any path that returns early leaves it with an empty
     * SSID.
     */
    private void updateCurrentWifi() {
        if (this.currentWifi == null) {
            this.currentWifi = new WifiNetwork();
        }
        this.currentWifi.clear();
        if (this.activity != null) {
            WifiHelper soldeTraManager = getSoldeTraManager();
            if (!soldeTraManager.isWifiStateEnabled()) {
                if (soldeTraManager.isWifiConnected()) {
                    this.currentWifi.setSsid(soldeTraManager.getCurrentSsid());
                    this.currentWifi.setBssid(soldeTraManager.getCurrentBssid());
                    // The helper's level, asked on a 4-step scale, is clamped to 1..4: 0 becomes 1
                    // and 5 becomes 4.
                    int level = soldeTraManager.getCurrentSignalLevel(4);
                    if (level < 1) {
                        level = 1;
                    } else if (level > 4) {
                        level = 4;
                    }
                    this.currentWifi.setLevel(level);
                    this.currentWifi.setSecurity(soldeTraManager.getCurrentSecurity());
                    this.currentWifi.setType(1);
                    fillWifiDetails(soldeTraManager, this.currentWifi);
                    return;
                } else if (!soldeTraManager.isDisconnected()) {
                    this.currentWifi.setSsid(soldeTraManager.getConnectingSsid());
                    this.currentWifi.setBssid(null);
                    fillWifiDetails(soldeTraManager, this.currentWifi);
                    return;
                } else {
                    return;
                }
            }
            return;
        }
    }

    /**
     * Copies remark, ownership and favourite from the stored record for the SSID, or resets them
     * to "", 0 and false when no record exists.
     */
    private void fillWifiDetails(WifiHelper manager, WifiNetwork info) {
        U9LocalWifi record = manager.getWifiStore().findWifi(info.getSsid());
        if (record != null) {
            info.setRemark(record.getRemark());
            info.setOwnership(record.getOwnership());
            info.setFavorite(record.isFavorite());
            return;
        }
        info.setRemark("");
        info.setOwnership(0);
        info.setFavorite(false);
    }

    /**
     * Shared by every connection change: ends guest sharing, clears the LAN flag and returns
     * networkStatus to -1.
     */
    private void resetConnectionState() {
        this.guestSharing = false;
        this.guestPassword = "";
        this.localAreaNetwork = false;
        this.networkStatus = -1;
    }

    private void logNotification(String action, String... desc) {
    }

    /**
     * Listener given to the helper's connect calls. Codes 2, 3 and 4 are handled as failure; every
     * other code is ignored.
     */
    private WifiHelper.ConnectStatusListener createConnectCallback() {
        return new WifiHelper.ConnectStatusListener() {
            @Override
            public void onConnectStatus(U9LocalWifi wifi, int msg) {
                switch (msg) {
                    case 2:
                    case 3:
                    case 4:
                        if (WifiStatusController.this.activity != null) {
                            // Posts to the UI thread before touching state and presenters; with no
                            // activity, the failure is dropped.
                            WifiStatusController.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (WifiStatusController.this.connectingWithPassword) {
                                        // Uses currentWifi's SSID, which notifyConnectingWifi set
                                        // to the target network when the connect began.
                                        WifiStatusController.this.getSoldeTraManager().deleteWifi(WifiStatusController.this.currentWifi.getSsid());
                                    }
                                    WifiStatusController.this.notifyConnectFailed();
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }
}
