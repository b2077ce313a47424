/*
 * Coordinates guest wifi sharing on both sides: as host it keeps the list of joined guests
 * reported by ServerManager, and as guest it joins a network from a scanned QR message and then
 * opens a ClientManager link to the host named by the message's device id. The single shared
 * instance holds the guest list in a static list with one entry per address, hands out copies of
 * it to GuestWifiScreenPresenter, and calls the presenter back on join, leave and confirm. On the
 * guest side, connectGuestWifi stores the activity and SSID so that disconnectAndReset and onLeft
 * can later drop the connection and forget the network. connectPku instead joins a fixed campus
 * SSID and submits the scanned account through AuthManager, turning the returned status code into
 * a toast.
 */
package com.soldetra.soldetra.ui.usewifi.guestwifi;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.support.MyGeneralIntegerCallBack;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.MyApplication;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.common.U9Dialog;
import com.soldetra.soldetra.ui.wifishare.CampusWifiMessage;
import com.soldetra.soldetra.ui.wifishare.GuestWifiMessage;
import com.soldetra.soldetra.ui.usewifi.message.ClientManager;
import com.soldetra.soldetra.ui.usewifi.message.PeerInfo;
import com.soldetra.soldetra.ui.usewifi.message.ServerManager;
import com.soldetra.soldetra.webauth.engine.AuthManager;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.ArrayList;
import java.util.List;

public class GuestWifiController implements ServerManager.PeerListener, ClientManager.ClientListener {

    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static GuestWifiController instance;

    /**
     * Static, so the list outlives the presenters attached and replaced over time; onPeerJoined
     * keeps it free of duplicate addresses, and outside callers only ever get copies through
     * getGuests.
     */
    private static List<PeerInfo> guests = new ArrayList<>();

    /**
     * activity and ssid are set only by connectGuestWifi after a successful guest connection;
     * until then both stay null, and disconnectAndReset and onLeft skip their UI and wifi cleanup.
     */
    private MainActivity activity;
    private String ssid;

    /**
     * Double-checked creation: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both passed the outer check from each building an
     * instance.
     */
    public static GuestWifiController getInstance() {
        if (instance == null) {
            synchronized (GuestWifiController.class) {
                if (instance == null) {
                    instance = new GuestWifiController();
                }
            }
        }

        return instance;
    }

    /**
     * Last presenter given to attachPresenter; it may still be null, so every callback checks it
     * before notifying.
     */
    private GuestWifiScreenPresenter presenter;

    /**
     * Replaces the presenter that receives guest updates and starts the server, or keeps the
     * running one, with this controller as listener. It runs again on each refresh of a presenter
     * that has a password or credentials.
     */
    public void attachPresenter(GuestWifiScreenPresenter presenter) {
        this.presenter = presenter;
        ServerManager.getInstance().start(this);
    }

    /**
     * Stops both roles, the host-side server and any guest-side client link, but keeps the guest
     * list, unlike stopAndClearGuests.
     */
    public void stopListening() {
        ServerManager.getInstance().stop();
        ClientManager.getInstance().disconnect();
    }

    /**
     * Stops the server and empties the shared guest list; any client link is left as it is.
     */
    public void stopAndClearGuests() {
        ServerManager.getInstance().stop();
        guests.clear();
    }

    /**
     * A fresh copy lets callers loop over it while sendHandshake or the peer callbacks remove
     * entries from the shared list, which would otherwise break their iteration.
     */
    public List<PeerInfo> getGuests() {
        List<PeerInfo> temp = new ArrayList<>();
        temp.addAll(guests);

        return temp;
    }

    /**
     * Plain handshake: the guest stays listed until onPeerLeft or onPeerConfirmed removes it.
     */
    public void sendHandshake(PeerInfo guest) {
        sendHandshake(guest, false);
    }

    // Sends the handshake to the guest; with force, the guest is also dropped from the local list.
    public void sendHandshake(PeerInfo guest, boolean force) {
        ServerManager.getInstance().sendHandshake(guest);
        if (!force) {
            return;
        }

        // Matching is by address rather than identity, since the caller may hold a PeerInfo taken
        // from a copy; the break leaves the loop right after the removal, before the for-each
        // iterator would be advanced over the modified list.
        for (PeerInfo peerInfo : guests) {
            if (TextUtils.equals(guest.address, peerInfo.address)) {
                guests.remove(peerInfo);
                break;
            }
        }
    }

    @Override
    public void onPeerJoined(PeerInfo peerInfo) {
        // A join whose address is already listed is dropped, so a repeated announcement from one
        // guest neither duplicates it nor redraws the screen.
        boolean find = false;
        for (PeerInfo info : guests) {
            if (TextUtils.equals(peerInfo.address, info.address)) {
                find = true;
                break;
            }
        }

        if (!find) {
            guests.add(peerInfo);
            if (presenter != null) {
                presenter.notifyGuests();
            }
        }
    }

    @Override
    public void onPeerLeft(PeerInfo peerInfo) {
        // Swapping in the listed entry makes the toast use the userName stored at join time; if no
        // entry matches, the incoming peerInfo's name is used and the toast still shows.
        for (PeerInfo info : guests) {
            if (TextUtils.equals(peerInfo.address, info.address)) {
                guests.remove(info);
                peerInfo = info;
                break;
            }
        }

        // The presenter is refreshed and its dialog dismissed even when no entry was removed.
        if (presenter != null) {
            presenter.notifyGuests();
            presenter.showNoGuest();
        }

        // Without an application context no toast is shown; the list has already been updated by
        // then.
        Context context = MyApplication.getAppContext();
        if (context != null) {
            ToastUtils.getInstance().showToast(
                    context.getString(R.string.toast_guest_wifi_disconnected, peerInfo.userName));
        }
    }

    /**
     * A confirmed peer leaves the list the same way as a departed one, with the same toast text; a peer
     * that the list no longer holds gets no toast.
     */
    @Override
    public void onPeerConfirmed(PeerInfo peerInfo) {
        boolean find = false;
        for (PeerInfo info : guests) {
            if (TextUtils.equals(peerInfo.address, info.address)) {
                guests.remove(info);
                peerInfo = info;
                find = true;
                break;
            }
        }

        // Unlike onPeerLeft, the presenter's dialog is not dismissed here.
        if (presenter != null) {
            presenter.notifyGuests();
        }

        Context context = MyApplication.getAppContext();
        if (find && context != null) {
            ToastUtils.getInstance().showToast(
                    context.getString(R.string.toast_guest_wifi_disconnected, peerInfo.userName));
        }
    }

    /**
     * Called only from connectWithQrCode's success callback; activity and ssid are stored before
     * the client connects, so any ClientManager callback already finds them set.
     */
    private void connectGuestWifi(MainActivity activity, String ssid, String host) {
        this.activity = activity;
        this.ssid = ssid;

        ClientManager.getInstance().connect(this, host);
    }

    /**
     * Closes the client link, posts the status refresh and wifi-state reset to the UI thread, and
     * runs the wifi calls on the calling thread; nothing wifi-side happens without a WifiHelper,
     * and the saved network is deleted only when ssid is non-empty.
     */
    public void disconnectAndReset() {
        ClientManager.getInstance().disconnect();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.refreshStatus();
                    activity.resetWifiState();
                }
            });

            WifiHelper soldeTraManager = activity.getSoldeTraManager();
            if (null == soldeTraManager) {
                return;
            }
            soldeTraManager.disconnectCurrent();
            if (!TextUtils.isEmpty(ssid)) {
                soldeTraManager.deleteWifi(ssid);
            }
        }
    }


    @Override
    public void onAccepted() {
    }

    // The host removed this device from its guest wifi.
    @Override
    public void onLeft() {
        // The reset runs first, so the network is dropped whether or not the dialog appears; the
        // dialog itself is built inside runOnUiThread.
        disconnectAndReset();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final U9Dialog.U9DialogBuilder builder =
                            new U9Dialog.U9DialogBuilder(activity);

                    builder.setMessage(R.string.label_guest_wifi_you_are_kicked);
                    builder.setOkButton(R.string.btn_common_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    // The builder is held as final so the OK listener can dismiss through the same
                    // builder this call finishes.
                    builder.getDialog();
                }
            });
        }
    }

    /**
     * Checks run in order: wifi enabled, message verified, SSID and password non-empty, not
     * already on that SSID; each failure shows its own toast and returns before anything is saved
     * or connected.
     */
    public static void connectWithQrCode(final MainActivity activity, GuestWifiMessage message) {
        WifiHelper soldeTraManager = activity.getSoldeTraManager();
        if (!soldeTraManager.isWifiEnabled()) {
            ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_error_wifi_closed);
            return;
        }

        if (!message.verify()) {
            ToastUtils.getInstance().showToastRes(R.string.toast_qr_code_error_expired);
            return;
        }

        final String ssid = message.getSsid();
        final String bssid = message.getBssid();
        final String password = message.getPassword();
        final int type = message.getType();
        final String deviceId = message.getDeviceId();

        if (TextUtils.isEmpty(ssid)
                || TextUtils.isEmpty(password)) {
            ToastUtils.getInstance().showToastRes(R.string.toast_qr_code_error_decode);
            return;
        }

        // Stopping here when already on the target SSID means no second client link to the host is
        // opened.
        if (TextUtils.equals(soldeTraManager.getCurrentSsid(), ssid)) {
            ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_error_have_connected);
            return;
        }

        // On code 0 the status text shows the SSID and the controller links to the host, passing
        // the message's device id as host; any other code only shows a failure toast.
        WifiHelper.ConnectStatusListener connectListener = new WifiHelper.ConnectStatusListener() {
            @Override
            public void onConnectStatus(U9LocalWifi u9LocalWifi, int code) {
                if (code == 0) {
                    ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_pku_success);
                    activity.setStatusText(ssid);
                    GuestWifiController.getInstance().connectGuestWifi(activity, ssid, deviceId);
                } else {
                    ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_error_can_not_connect);
                }
            }
        };

        String defaultNickName = activity.getString(R.string.label_guest_wifi_nickname);
        // The network is saved under the default nickname and marked temporary in the password
        // store before connecting; an existing configuration is reused without resending the
        // password, otherwise ssid, bssid, password and type all go to connectWithListener.
        activity.saveWifi(ssid, defaultNickName, 4);
        soldeTraManager.getPasswordStore().markTemp(ssid);
        boolean hasConfig = soldeTraManager.hasConfiguration(ssid);
        if (hasConfig) {
            soldeTraManager.connectExisting(ssid, bssid, connectListener);
        } else {
            soldeTraManager.connectWithListener(ssid, bssid, password, type, connectListener);
        }
    }

    /**
     * On the wifi-off, expired and undecodable paths the progress dialog is dismissed and
     * auth-dialog suppression is cleared before returning.
     */
    public static void connectPku(final MainActivity activity, final AuthManager authManager,
                                  CampusWifiMessage message) {
        WifiHelper soldeTraManager = activity.getSoldeTraManager();
        if (!soldeTraManager.isWifiEnabled()) {
            activity.dismissProgressDialog();
            activity.setSuppressAuthDialog(false);
            ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_error_wifi_closed);
            return;
        }

        if (!message.verify()) {
            activity.dismissProgressDialog();
            activity.setSuppressAuthDialog(false);
            ToastUtils.getInstance().showToastRes(R.string.toast_qr_code_error_expired);
            return;
        }

        final String account = message.getAccount();
        final String password = message.getPassword();
        final int type = message.getType();

        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            ToastUtils.getInstance().showToastRes(R.string.toast_qr_code_error_decode);
            activity.dismissProgressDialog();
            activity.setSuppressAuthDialog(false);
            return;
        }

        // The target SSID is fixed here rather than taken from the message, and the status text is
        // set before any connect attempt.
        final String pkuWifi = "Wireless PKU";
        activity.setStatusText(pkuWifi);
        // Already on that network, the credentials go straight to authentication; otherwise
        // authentication waits for a code-0 connect callback.
        if (TextUtils.equals(pkuWifi, soldeTraManager.getCurrentSsid())) {
            connectPkuWithCredentials(activity, authManager, account, password, type);
        } else {
            WifiHelper.ConnectStatusListener connectListener = new WifiHelper.ConnectStatusListener() {
                @Override
                public void onConnectStatus(U9LocalWifi u9LocalWifi, int code) {
                    if (code == 0) {
                        connectPkuWithCredentials(activity, authManager, account, password, type);
                    } else {
                        // A failed connect resets the wifi state and clears auth-dialog
                        // suppression.
                        ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_pku_error_can_not_connect);
                        activity.resetWifiState();
                        activity.setSuppressAuthDialog(false);
                    }
                }
            };

            String defaultNickName = activity.getString(R.string.label_guest_wifi_nickname);
            // Saved under the default nickname as in the QR path but not marked temporary; a new
            // configuration gets a null bssid, a null password and type 0.
            activity.saveWifi(pkuWifi, defaultNickName, 4);
            boolean hasConfig = soldeTraManager.hasConfiguration(pkuWifi);
            if (hasConfig) {
                soldeTraManager.connectExisting(pkuWifi, null, connectListener);
            } else {
                soldeTraManager.connectWithListener(pkuWifi, null, null, 0, connectListener);
            }
        }
    }

    /**
     * The submitAsync callback posts all its work with runOnUiThread, and auth-dialog suppression
     * is cleared before the status is examined, so it is cleared whatever the outcome.
     */
    private static void connectPkuWithCredentials(final MainActivity activity,
                                                  AuthManager authManager,
                                                  String account,
                                                  String password,
                                                  int type) {
        authManager.submitAsync(account, password, type, new MyGeneralIntegerCallBack() {
            @Override
            public void callBack(final int statusCode) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setSuppressAuthDialog(false);
                        // 120 and 121 mean the login went through; the others are failures
                        switch (statusCode) {
                            case 120:
                            case 121:
                                ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_pku_success);
                                // Only the success cases report code 0 to the activity and keep
                                // the wifi state; every other case resets it.
                                activity.mapStatusToCode(0);
                                break;
                            case 131:
                                ToastUtils.getInstance().showToastResWithDuration(R.string.toast_guest_wifi_pku_error_verify,
                                        Toast.LENGTH_LONG);
                                activity.resetWifiState();
                                break;
                            case 132:
                                ToastUtils.getInstance().showToastResWithDuration(R.string.toast_guest_wifi_pku_error_full,
                                        Toast.LENGTH_LONG);
                                activity.resetWifiState();
                                break;
                            case 134:
                                ToastUtils.getInstance().showToastResWithDuration(R.string.toast_guest_wifi_pku_error_not_at_pku,
                                        Toast.LENGTH_LONG);
                                activity.resetWifiState();
                                break;
                            case 136:
                                ToastUtils.getInstance().showToastResWithDuration(R.string.toast_guest_wifi_pku_error_no_fee_permission,
                                        Toast.LENGTH_LONG);
                                activity.resetWifiState();
                                break;
                            case 137:
                                ToastUtils.getInstance().showToastResWithDuration(R.string.toast_guest_wifi_pku_error_too_much_times,
                                        Toast.LENGTH_LONG);
                                activity.resetWifiState();
                                break;
                            // Any status not listed above gets the generic long toast and a reset.
                            default:
                                ToastUtils.getInstance().showToastResWithDuration(R.string.toast_guest_wifi_error_default,
                                        Toast.LENGTH_LONG);
                                activity.resetWifiState();
                                break;
                        }
                    }
                });
            }
        });
    }
}
