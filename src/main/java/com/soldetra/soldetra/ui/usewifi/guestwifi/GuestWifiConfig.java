/*
 * Keeps what the guest WiFi screen needs about the current network, and turns auth results into
 * sorted guest lists for the presenter. The constructor reads the SSID, BSSID, local IP and any
 * stored password once from WifiHelper, and mMode then picks PKU or shared-AP behaviour. A
 * connection load registers a callback on AuthManager, which builds GuestConnection rows, marks
 * this device's row, sorts with ConnectionComparator and passes the list to presenter.setGuests. A
 * full load records every account in connectionMap, and a later new-only load checks the accounts
 * it has not seen.
 */
package com.soldetra.soldetra.ui.usewifi.guestwifi;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.webauth.U9InputParam;
import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;
import com.soldetra.soldetra.ui.wifishare.CampusWifiMessage;
import com.soldetra.soldetra.ui.wifishare.GuestWifiMessage;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.webauth.engine.AuthManager;
import com.soldetra.soldetra.webauth.engine.U9AuthForPku;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 访客WIFI的配置信息及连接列表
public class GuestWifiConfig {
    /**
     * 1 means the SSID is exactly "Wireless PKU" and 2 means anything else; isPku and isShareAp
     * read it, and the fragment's adapter uses the same two numbers.
     */
    private int mMode; // 当前mMode
    private String ssid; // ssid
    private String bssid; // bssid
    /**
     * 0 when there is no password and 2 when there is one; the value goes into the AP QR message.
     */
    private int securityType; // 加密类型
    private String password; // ssid的password
    /**
     * Compared with each auth record's ip to find this device, and sent as the device id in the AP
     * QR message.
     */
    private String localAccount; // 本机ip或者account
    /**
     * Keyed by account; full loads add every returned guest, so new-only loads can tell which
     * accounts are new.
     */
    private Map<String, GuestConnection> connectionMap; // 维护一个map

    public GuestWifiConfig(WifiHelper wifiHelper) {
        this.mMode = TextUtils.equals("Wireless PKU", wifiHelper.getCurrentSsid()) ? 1 : 2;
        this.ssid = wifiHelper.getCurrentSsid();
        this.bssid = wifiHelper.getCurrentBssid();
        this.localAccount = wifiHelper.getLocalIpAddress();
        this.connectionMap = new HashMap<>();
        // With no SSID the password stays null and securityType keeps its default of 0.
        if (!TextUtils.isEmpty(ssid)) {
            this.password = wifiHelper.getPasswordStore().getPassword(ssid);
            this.securityType = TextUtils.isEmpty(password) ? 0 : 2;
        }
    }

    boolean isPku() {
        return mMode == 1;
    }

    boolean isShareAp() {
        return mMode == 2;
    }

    public String getSsid() {
        return this.ssid;
    }

    // 保存password
    public void savePassword(WifiHelper wifiHelper, String password) {
        // An empty input returns here, so the stored password is kept and the securityType below
        // always comes out as 2.
        if (TextUtils.isEmpty(password)) return;
        this.password = password;
        this.securityType = TextUtils.isEmpty(this.password) ? 0 : 2;
        wifiHelper.getPasswordStore().saveWifi(ssid, this.bssid, this.password, 1);
    }

    public String getPassword() {
        return this.password;
    }


    void loadConnections(@NonNull final GuestWifiScreenPresenter presenter, AuthManager manager) {
        fetchConnections(presenter, manager, false);
    }

    void loadNewConnections(@NonNull final GuestWifiScreenPresenter presenter, AuthManager manager) {
        fetchConnections(presenter, manager, true);
    }

    /**
     * Nothing is fetched here: the callback is handed to the manager and runs when the manager
     * delivers results. With a null manager the presenter is never called.
     */
    private void fetchConnections(@NonNull final GuestWifiScreenPresenter presenter, AuthManager manager, final boolean onlyNewOne) {
        if (manager != null) {
            manager.setAuthCallback(new AuthManager.AuthCallback() {
                @Override
                public void onAuthResult(U9AuthForPku[] u9AuthForPkus) {
                    List<GuestConnection> guests = new ArrayList<>();
                    // A null result array skips the loop and the sort, so the presenter receives
                    // an empty list.
                    if (u9AuthForPkus != null) {
                        for (U9AuthForPku auth : u9AuthForPkus) {
                            GuestConnection guest = new GuestConnection(auth);
                            if (onlyNewOne) {
                                guest.setChecked(connectionMap.get(guest.getAccount()) == null);
                            } else {
                                guest.setChecked(false);
                                connectionMap.put(guest.getAccount(), guest);
                            }
                            // This runs after the mode branch, so this device always ends up
                            // current and unchecked, which sorts it first and keeps it out of the
                            // fragment's selected count.
                            if (TextUtils.equals(auth.ip, localAccount)) {
                                guest.setCurrent(true);
                                guest.setChecked(false);
                            } else {
                                guest.setCurrent(false);
                            }
                            guests.add(guest);
                        }
                        Collections.sort(guests, new ConnectionComparator());
                    }
                    presenter.setGuests(guests);

                }
            });
        }
    }

    /**
     * Shows only this device without asking AuthManager: one current, unchecked row with the local
     * address and empty info.
     */
    void loadCurrentOnly(@NonNull final GuestWifiScreenPresenter presenter) {
        List<GuestConnection> guests = new ArrayList<>();
        GuestConnection current = new GuestConnection();
        current.setCurrent(true);
        current.setChecked(false);
        current.setAccount(this.localAccount);
        current.setInfo("");
        guests.add(current);
        presenter.setGuests(guests);
    }

    // 构造AP二维码信息
    String buildApParams() {
        // sign() is the last call in the chain, made after every field is set.
        GuestWifiMessage message = new GuestWifiMessage(2);
        message.setSsid(ssid)
                .setBssid(bssid)
                .setPassword(password)
                .setType(securityType)
                .setDeviceId(localAccount)
                .sign();
        return message.toString();
    }

    // 构造Pku二维码信息
    String buildPkuParams(boolean pay) {
        // Slot 0 is read as the account and slot 1 as the password; with fewer than two slots the
        // method returns null. pay maps to type 1, otherwise 0.
        U9InputParam[] inputParams = AuthManager.pollInputParams();
        String message = null;
        if (inputParams.length > 1) {
            CampusWifiMessage msg = new CampusWifiMessage(2);
            msg.setAccount(inputParams[0].stringValue)
                    .setPassword(inputParams[1].stringValue)
                    .setType(pay ? 1 : 0)
                    .sign();
            message = msg.toString();
        }
        return message;
    }

    // 断开链接
    void disconnect(final GuestWifiScreenPresenter presenter, AuthManager manager, String account) {
        if (manager != null) {
            manager.checkUrls(new String[]{account}, new MyGeneralBooleanCallBack() {
                @Override
                public void callBack(boolean isSuccess) {
                    if (isSuccess) {
                        if (presenter != null) {
                            presenter.refreshConnection();
                        }
                    } else {
                        ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_disconnect_fail);
                    }
                }
            });
        }
    }

    /**
     * Each account gets its own checkUrls call and callback, so three failures show three toasts;
     * success triggers no refresh here.
     */
    void disconnectAll(AuthManager manager, String[] accounts) {
        if (manager != null) {
            for (String account : accounts) {
                manager.checkUrls(new String[]{account}, new MyGeneralBooleanCallBack() {
                    @Override
                    public void callBack(boolean isSuccess) {
                        if (!isSuccess) {
                            ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_disconnect_fail);
                        }
                    }
                });
            }
        }
    }

    /**
     * True only when at least two slots exist and the first two are both non-empty.
     */
    boolean hasCredentials() {
        boolean result = true;
        U9InputParam[] inputParams = AuthManager.pollInputParams();
        if (inputParams.length >= 2) {
            if (TextUtils.isEmpty(inputParams[0].stringValue) || TextUtils.isEmpty(inputParams[1].stringValue)) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    boolean hasPassword() {
        return !TextUtils.isEmpty(password);
    }


}
