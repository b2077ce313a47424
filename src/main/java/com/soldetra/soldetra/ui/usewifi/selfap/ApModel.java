package com.soldetra.soldetra.ui.usewifi.selfap;

import android.net.wifi.WifiConfiguration;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;
import com.soldetra.soldetra.ui.common.AppPrefs;
import com.soldetra.soldetra.ui.wifishare.ApWifiMessage;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.wifi.WifiHelper;

/**
 * Holds the hotspot's SSID, password and open state, and applies changes through WifiHelper.
 */
public class ApModel {

    // region fields
    private String           ssid;
    private String           password;
    private boolean          passwordEnabled;
    /**
     * Static, so every instance and the static stopHotspot share one open flag.
     */
    private static boolean   isOpen = false;
    private WifiConfiguration config;
    private String           bssid;
    private String           gatewayIp;
    // endregion

    // region public methods

    public ApModel(@NonNull WifiHelper wifiHelper) {
        isOpen = wifiHelper.isWifiApEnabled();
        gatewayIp = "192.168.43.1";
        config = wifiHelper.getHotspotConfig();
        WifiConfiguration globalConfig = wifiHelper.getHotspotConfig();
        ssid = WifiHelper.stripQuotes(globalConfig.SSID);
        bssid = WifiHelper.stripQuotes(globalConfig.BSSID);
        password = config.preSharedKey;
        // passwordEnabled reflects only the system config. The fallback password below is offered
        // for editing but does not turn protection on.
        passwordEnabled = !TextUtils.isEmpty(password);
        if (TextUtils.isEmpty(password)) {
            // If the system has no key, the saved password is used. If none is saved, 8 random
            // characters are generated and stored, so the same suggestion returns next time.
            password = AppPrefs.getInstance().getOpenSelfApPwd();
            if (TextUtils.isEmpty(password)) {
                password = AppUtils.randomString(8);
                AppPrefs.getInstance().setOpenSelfApPwd(password);
            }
        }
    }
    // endregion

    // region getter and setter

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public boolean isPasswordEnabled() {
        return passwordEnabled;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordEnabled(boolean passwordEnabled) {
        this.passwordEnabled = passwordEnabled;
    }

    public void updateSsid(final WifiHelper wifiHelper, final String
            newSsid, final MyGeneralBooleanCallBack callback) {
        // While the hotspot runs, it is stopped and restarted with the new SSID and the current
        // password, or open when protection is off. The result of the stop is not checked before
        // the restart.
        if (isOpen) {
            stopHotspot(wifiHelper, false, new MyGeneralBooleanCallBack() {
                @Override
                public void callBack(boolean success) {
                    applyNetwork(wifiHelper, newSsid, passwordEnabled ? password : null, callback);
                }
            });
        } else {
            this.ssid = newSsid;
        }
    }

    public void updatePassword(final WifiHelper wifiHelper, final boolean
            enabled, final String newPassword, final MyGeneralBooleanCallBack
            callback) {
        if (isOpen) {
            stopHotspot(wifiHelper, false, new MyGeneralBooleanCallBack() {
                @Override
                public void callBack(boolean success) {
                    // The new settings are applied only if the stop succeeded, and applyNetwork
                    // then reports the restart. When disabled, null is passed so the restart is an
                    // open network.
                    if (success) {
                        applyNetwork(wifiHelper, ssid, enabled ? newPassword :
                                null,
                                callback);
                    } else {
                        callback.callBack(false);
                    }
                }
            });
        } else {
            this.password = newPassword;
            passwordEnabled = enabled;
        }
    }

    public void applyNetwork(@NonNull final WifiHelper wifiHelper, final String
            newSsid, final String newPassword, final MyGeneralBooleanCallBack
            callback) {
        // An empty SSID changes nothing and is reported as a failure.
        if (!TextUtils.isEmpty(newSsid)) {
            ssid = newSsid;
            // An empty password gives an open network; the model keeps its password for editing.
            // A password of 1 to 7 characters ends here, reported as a failure, before the hotspot
            // is touched.
            if (TextUtils.isEmpty(newPassword)) {
                passwordEnabled = false;
            } else if (newPassword.length() < 8) {
                callback.callBack(false);
                return;
            } else {
                passwordEnabled = true;
                password = newPassword;
            }
            wifiHelper.openHotspot(newSsid, null, newPassword, new
                    MyGeneralBooleanCallBack() {
                        @Override
                        public void callBack(boolean success) {
                            if (success) {
                                // After a successful open, the fields are read back from the
                                // system config so they match what was actually applied. An open
                                // network has no key, so the model's password is kept.
                                config = wifiHelper.getHotspotConfig();
                                WifiConfiguration globalConfig = wifiHelper
                                        .getHotspotConfig();
                                ssid = WifiHelper.stripQuotes(globalConfig
                                        .SSID);
                                bssid = WifiHelper.stripQuotes(globalConfig
                                        .BSSID);
                                passwordEnabled = !TextUtils.isEmpty
                                        (config.preSharedKey);
                                if (passwordEnabled) {
                                    password = config.preSharedKey;
                                }
                                isOpen = true;
                            }
                            callback.callBack(success);
                        }
                    });
        } else {
            callback.callBack(false);
        }
    }

    /**
     * restoreWifi is passed to WifiHelper as given. isOpen is cleared only on success, and the callback
     * runs either way.
     */
    public static void stopHotspot(@NonNull final WifiHelper wifiHelper, boolean
            restoreWifi, final MyGeneralBooleanCallBack callback) {
        wifiHelper.stopHotspotAndCallBack(restoreWifi, new MyGeneralBooleanCallBack
                () {
            @Override
            public void callBack(boolean success) {
                if (success) {
                    isOpen = false;
                }
                callback.callBack(success);
            }
        });
    }

    public String buildQrContent() {
        ApWifiMessage message = new ApWifiMessage(1);
        message.setSsid(ssid);
        message.setBssid(bssid);
        // The password is included and signed only when protection is on. The type becomes 2 with
        // a password and 0 for an open network.
        if (passwordEnabled) {
            message.setPassword(password);
            message.sign();
        }
        message.setType(passwordEnabled ? 2 : 0);
        // The gateway address is sent as the device id.
        message.setDeviceId(gatewayIp);
        return message.toString();
    }
    // endregion

}
