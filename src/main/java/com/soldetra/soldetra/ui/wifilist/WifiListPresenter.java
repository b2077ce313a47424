/*
 * Connects a WifiStatusController to a WifiListView: it registers itself as the controller's list
 * listener, copies the helper's network list into its own list, and tells the view about data,
 * Wi‑Fi state, mode and single-row changes. The list is cleared and refilled in place, so a caller
 * holding it from getWifiList sees each refill. Mode moves between recommended and nearby
 * depending on whether the list starts with recommended entries, unless nearby was chosen
 * explicitly and locked. Many entry points return early while the view is detached. startScan
 * queues a delayed MSG_SCAN on a handler that recycle later drops.
 */
package com.soldetra.soldetra.ui.wifilist;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.soldetra.soldetra.ui.WifiStatusController;
import com.soldetra.soldetra.ui.handler.WeakPresenterHandler;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

public class WifiListPresenter {
    private final String TAG = this.getClass().getSimpleName();

    private static final int MODE_RECOMMEND_WIFI = 1;
    private static final int MODE_NEARBY_WIFI = 2;

    private WifiStatusController wifiManager;
    private WifiNetwork connectedWifi;
    private List<WifiNetwork> wifiList;
    private int mode = MODE_RECOMMEND_WIFI;
    /**
     * Set by setMode only when nearby mode is chosen; while set, updateWifiList does not switch
     * back to recommended mode. resume and reloadWifiList clear it.
     */
    private boolean modeLocked = false;

    private WeakPresenterHandler handler;

    private WifiListView view;

    public WifiListPresenter(@NonNull WifiStatusController manager,
                             @NonNull WifiListView view) {
        wifiManager = manager;
        wifiManager.setWifiListListener(this);
        this.view = view;
        // Read once here; onConnectedWifiChanged and onConnectedWifiRefresh later look up this
        // same object's SSID in the list.
        connectedWifi = wifiManager.getCurrentWifi();
        wifiList = new ArrayList<>();

    }

    /**
     * Drops all pending messages. The next startScan then creates a fresh handler.
     */
    public void recycle() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void resume() {
        modeLocked = false;
    }

    public void loadWifiList() {
        if (view == null || !view.isViewAttached()) {
            return;
        }

        WifiHelper wifiHelper = wifiManager.getSoldeTraManager();
        // Runs only when a helper exists, so a null helper leaves both the list and the Wi‑Fi
        // state untouched.
        if (wifiHelper != null) {
            updateWifiList(wifiHelper.getWifiList());
            refreshWifiState();
        }
    }

    private void refreshWifiState() {
        if (view == null || !view.isViewAttached()) {
            return;
        }

        boolean enabled = wifiManager.getSoldeTraManager().isWifiEnabled();
        if (enabled) {
            view.onWifiEnabled();
        } else {
            view.onWifiDisabled();
        }
    }

    public List<WifiNetwork> getWifiList() {
        return wifiList;
    }

    /**
     * Update mode state and notify view of the current mode.
     *
     * @param mode updated mode
     */
    public void setMode(int mode) {
        // Choosing recommended mode clears the lock and choosing nearby sets it; the view is
        // notified even when the mode did not change.
        modeLocked = mode == MODE_NEARBY_WIFI;
        if (this.mode != mode) {
            this.mode = mode;
        }
        if (view != null && view.isViewAttached()) {
            view.onModeChanged(this.mode);
        }
    }

    public void startScan() {
        if (view == null || !view.isViewAttached()) {
            return;
        }
        wifiManager.getSoldeTraManager().startScan();
        // One handler is kept and reused until recycle discards it; each call queues another
        // MSG_SCAN after 1500 ms.
        if (handler == null) {
            handler = new WeakPresenterHandler(this);
        }
        handler.sendEmptyMessageDelayed(MSG_SCAN, 1500);
    }

    public void updateWifiList(List<WifiNetwork> list) {
        if (view == null || !view.isViewAttached()) {
            return;
        }

        wifiList.clear();
        wifiList.addAll(list);
        view.onWifiListChanged();
        // Counts only the leading run of recommended entries, stopping at the first null or
        // non-recommended one; [rec, rec, plain, rec] gives 2.
        int count = 0;
        for (int i = 0; i < wifiList.size(); i++) {
            WifiNetwork f = wifiList.get(i);
            if (f == null || !f.isRecommended()) {
                break;
            }
            count++;
        }
        // With no leading recommended entry the mode is forced to nearby even when locked;
        // otherwise it returns to recommended only if nearby was not locked.
        if (count == 0) {
            view.onNoWifiFound();
            mode = MODE_NEARBY_WIFI;
            view.onModeChanged(mode);
        } else {
            view.onWifiListShown();
            if (mode == MODE_NEARBY_WIFI && !modeLocked) {
                mode = MODE_RECOMMEND_WIFI;
                view.onModeChanged(mode);
            }
            if (wifiManager != null) {
                wifiManager.showRecommendWifiGuide();
            }
        }
    }

    public void disconnect() {
        if (wifiManager != null) {
            wifiManager.setWifiSwitch(true);
        }
    }

    public void onWifiClick(@NonNull WifiNetwork item) {
        if (wifiManager != null) {
            // Type 1 connects directly and security 0 connects with a null password; security 1
            // and 2 ask the view to handle connecting, and any other value asks it to forget the
            // network.
            if (item.getType() == 1) {
                wifiManager.connectToWifi(item);
                updateWifiItem(item);
            } else {
                int security = item.getSecurity();
                if (security == 0) {
                    wifiManager.connectToWifiWithPassword(item, null);
                    updateWifiItem(item);
                } else {
                    if (security == 1) {
                        handleConnectedWifi(item);
                    } else if (security == 2) {
                        handleConnectedWifi(item);
                    } else {
                        handleForgetWifi(item);
                    }
                }
            }
        }
    }

    public void connectWithPassword(@NonNull WifiNetwork item, @NonNull String password) {
        if (wifiManager != null) {
            wifiManager.connectToWifiWithPassword(item, password);
            updateWifiItem(item);
        }
    }

    public void onConnectedWifiChanged() {
        updateWifiItem(connectedWifi);
    }

    public void onConnectedWifiRefresh() {
        updateWifiItem(connectedWifi);
    }

    /**
     * Refills the list without telling the view the data changed; only the Wi‑Fi state is pushed.
     */
    public void reloadWifiList() {
        if (view != null && view.isViewAttached()) {
            wifiList.clear();
            wifiList.addAll(wifiManager.getSoldeTraManager().getWifiList());
        }
        modeLocked = false;
        refreshWifiState();
    }

    public void clearWifiList() {
        wifiList.clear();
        refreshWifiState();
    }

    public void onWifiSearchEnd() {
        wifiList.clear();
        refreshWifiState();
    }

    public void onUiScanStateChanged() {
        if (view != null) {
            view.onScanStateChanged();
        }
    }

    /**
     * Notifies the row of the first entry whose SSID matches; TextUtils.equals also matches two
     * null SSIDs. Nothing is sent when no entry matches.
     */
    private void updateWifiItem(@NonNull WifiNetwork item) {
        if (wifiList != null && view != null && view.isViewAttached()) {
            for (int i = 0; i < wifiList.size(); i++) {
                WifiNetwork f = wifiList.get(i);
                if (f != null && TextUtils.equals(f.getSsid(), item.getSsid())) {
                    view.onItemChanged(i);
                    break;
                }
            }
        }
    }

    private void handleConnectedWifi(@NonNull WifiNetwork item) {
        if (view != null && view.isViewAttached()) {
            view.onWifiConnect(item);
        }
    }

    private void handleForgetWifi(@NonNull WifiNetwork item) {
        if (view != null && view.isViewAttached()) {
            view.onWifiForget(item);
        }
    }


    public static final int MSG_SCAN = 10;

}
