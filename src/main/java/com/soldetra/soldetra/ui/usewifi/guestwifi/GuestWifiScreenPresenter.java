/*
 * Drives the guest wifi screen in one of two modes picked by GuestWifiConfig.isPku: sharing the
 * current network with its password, where guests come from GuestWifiController, or sharing
 * account credentials, where config loads the connections through AuthManager. refreshConnection
 * is the hub: it shows the config, credentials or connecting state on the view, attaches itself to
 * the controller and triggers loading, whose results come back through setGuests. notifyGuests
 * merges those loaded connections with the controller's guests into the one list the view shows.
 * refreshConnection and retryConnect do nothing until both setConfig and setView have been called.
 */
package com.soldetra.soldetra.ui.usewifi.guestwifi;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.soldetra.soldetra.nativemethod.webauth.U9InputParam;
import com.soldetra.soldetra.ui.usewifi.message.PeerInfo;
import com.soldetra.soldetra.webauth.engine.AuthManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GuestWifiScreenPresenter {

    private GuestWifiView view;
    private GuestWifiConfig config;

    /**
     * Both are set by onStart and cleared by onStop; running is exposed through isRunning and
     * resumable gates goBack.
     */
    private boolean running = false;
    private boolean resumable = false;

    /**
     * Connections handed in through setGuests; notifyGuests lists them ahead of the controller's
     * guests.
     */
    private List<GuestConnection> selectedGuests = new ArrayList<>();

    /**
     * Turns true at the first setGuests and is never reset, so later refreshes call
     * loadNewConnections instead of loadConnections.
     */
    private boolean guestsSet = false;

    public void setConfig(@NonNull GuestWifiConfig config) {
        this.config = config;
    }

    public void setView(@NonNull GuestWifiView view) {
        this.view = view;
        // The view gets this presenter back so its actions can call into it.
        if (this.view != null) {
            this.view.attachPresenter(this);
        }
    }

    public void refreshConnection() {
        if (config == null || view == null) {
            return;
        }

        // Password mode: without a saved password the view shows the connecting form with an empty
        // password and operate true, and the controller is not attached, so no guests are
        // collected.
        if (!config.isPku()) {
            config.loadCurrentOnly(this);
            if (config.hasPassword()) {
                view.showConfig(config);
                GuestWifiController.getInstance().attachPresenter(this);
            } else {
                view.showConnecting(config.getSsid(), "", true);
            }
            return;
        }

        // Credential mode shows nothing beyond an empty credential form until credentials are
        // stored.
        if (!config.hasCredentials()) {
            view.showCredentials("", "", true);
            return;
        }

        view.showConfig(config);
        GuestWifiController.getInstance().attachPresenter(this);
        if (guestsSet) {
            config.loadNewConnections(this, AuthManager.getManager());
        } else {
            config.loadConnections(this, AuthManager.getManager());
        }
    }

    /**
     * Checked entries are removed from mData in place through the iterator, so the same list is
     * shown again. Their accounts are disconnected in a single call.
     */
    public void removeSelected(List<GuestConnection> mData) {
        // In password mode every controller guest gets a forced handshake, which also drops it
        // from the shared list, whatever mData holds.
        if (config == null || !config.isPku()) {
            for (PeerInfo guest : GuestWifiController.getInstance().getGuests()) {
                GuestWifiController.getInstance().sendHandshake(guest, true);
            }
            config.loadCurrentOnly(this);
        } else {
            List<String> accounts = new ArrayList<>();
            Iterator<GuestConnection> iterator = mData.iterator();
            while (iterator.hasNext()) {
                GuestConnection next = iterator.next();
                if (next.isChecked()) {
                    accounts.add(next.getAccount());
                    iterator.remove();
                }
            }
            String[] strs = new String[accounts.size()];
            accounts.toArray(strs);
            config.disconnectAll(AuthManager.getManager(), strs);
            view.showGuests(mData);
        }
    }

    /**
     * Only share-AP configs touch the controller: clear true stops and empties it outright, while
     * false does so only when no guests remain, so a share that still has guests keeps running.
     */
    public void clearGuests(boolean clear) {
        if (config != null && config.isShareAp()) {
            if (clear) {
                GuestWifiController.getInstance().stopAndClearGuests();
                return;
            }

            List<PeerInfo> guests = GuestWifiController.getInstance().getGuests();
            if (guests.isEmpty()) {
                GuestWifiController.getInstance().stopAndClearGuests();
            }
        }
    }

    public void reload() {
        if (view != null) {
            view.showLoading();
            refreshConnection();
        }
    }

    /**
     * Replaces rather than appends the loaded connections, then redraws.
     */
    public void setGuests(List<GuestConnection> connections) {
        guestsSet = true;
        selectedGuests.clear();
        selectedGuests.addAll(connections);
        notifyGuests();
    }

    public void retryConnect(boolean notFallback) {
        if (view == null || config == null) {
            return;
        }

        if (config.isPku()) {
            // Refills the form from the first two polled params, index 0 as username and 1 as
            // password, the order setCredentials writes them in, with operate false.
            U9InputParam[] u9InputParams = AuthManager.pollInputParams();
            view.showCredentials(
                    u9InputParams[0].stringValue, u9InputParams[1].stringValue, false);
        } else {
            view.showConnecting(config.getSsid(), config.getPassword(), false);
            GuestWifiController.getInstance().attachPresenter(this);
        }
    }

    public void showQrCode(boolean isPku) {
        if (view == null) {
            return;
        }

        view.showQrCode(config.buildPkuParams(isPku));
    }

    /**
     * The polled params are changed in place and saved back, then the refresh sees the new
     * credentials.
     */
    public void setCredentials(String username, String password) {
        U9InputParam[] params = AuthManager.pollInputParams();
        params[0].stringValue = username;
        params[1].stringValue = password;
        AuthManager.saveInputParams(params);

        refreshConnection();
    }

    public void applyPassword(String password) {
        if (config != null) {
            // The password is saved through the view's WifiHelper; refreshConnection then finds
            // hasPassword true and attaches the controller.
            config.savePassword(view.getSoldeTraManager(), password);
            refreshConnection();
        }
    }

    /**
     * Credential mode disconnects through config by address; otherwise a listed guest gets a plain
     * handshake and stays listed until the controller reports it gone, while the view is told at
     * once.
     */
    public void disconnectGuest(String addr) {
        if (config != null && config.isPku()) {
            config.disconnect(this, AuthManager.getManager(), addr);
        } else {
            boolean found = false;
            PeerInfo peerInfo = null;
            List<PeerInfo> guests = GuestWifiController.getInstance().getGuests();
            for (PeerInfo info : guests) {
                if (TextUtils.equals(info.address, addr)) {
                    found = true;
                    peerInfo = info;
                    break;
                }
            }

            if (found) {
                GuestWifiController.getInstance().sendHandshake(peerInfo);
                if (view != null) {
                    view.showGuestDisconnected(addr);
                }
            }
        }
    }

    /**
     * Share-AP only; the forced handshake drops the guest from the controller list, so the
     * notifyGuests right after already omits it.
     */
    public void removeGuest(String addr) {
        if (config == null || !config.isShareAp()) {
            return;
        }

        List<PeerInfo> guests = GuestWifiController.getInstance().getGuests();
        for (PeerInfo guest : guests) {
            if (TextUtils.equals(guest.address, addr)) {
                GuestWifiController.getInstance().sendHandshake(guest, true);
                notifyGuests();
                return;
            }
        }
    }

    public void notifyGuests() {
        // The shown list is the selected connections followed by one checked entry per controller
        // guest. The guest's address is used as account and its userName as info.
        List<GuestConnection> temp = new ArrayList<>();
        temp.addAll(selectedGuests);

        List<PeerInfo> guests = GuestWifiController.getInstance().getGuests();
        for (PeerInfo guest : guests) {
            GuestConnection conn = new GuestConnection();
            conn.setChecked(true);
            conn.setCurrent(false);
            conn.setAccount(guest.address);
            conn.setInfo(guest.userName);
            temp.add(conn);
        }

        if (view != null) {
            view.showGuests(temp);
        }
    }

    /**
     * Called by the controller when a guest leaves.
     */
    public void showNoGuest() {
        if (view != null) {
            view.dismissDialog();
        }
    }

    /**
     * With no view set, nothing changes, the flags included.
     */
    public void onStart() {
        if (view != null) {
            reload();
            view.showStarted();
            running = true;
            resumable = true;
        }
    }

    public void onStop() {
        if (view != null) {
            view.showStopped();
            running = false;
            resumable = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stops only after an onStart that has not been stopped since; otherwise going back does
     * nothing here.
     */
    public void goBack() {
        if (view != null && resumable) {
            onStop();
        }
    }
}
