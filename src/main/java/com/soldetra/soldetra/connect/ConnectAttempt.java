/*
 * Holds the SSID, BSSID and signal level of one Wi-Fi connection, plus the progress of its web
 * check. startChecking stamps the check time, sets the web state to 200 and clears fallback mode.
 * A later setWebState(0) marks the check as passed and stamps the time again; any other value
 * leaves the stamp unchanged, so the age of a failed check counts from startChecking.
 */
package com.soldetra.soldetra.connect;

import com.soldetra.soldetra.util.AppUtils;

class ConnectAttempt {

    private final String TAG = this.getClass().getName();
    private String ssid;
    private String bssid;
    private int level;
    private long lastUpdateTime;

    // 0 means the web check passed; 200 is set when checking starts
    private int webState;
    private boolean fallbackMode;
    private long lastCheckTime;

    ConnectAttempt(String aSsid, String aBssid, int aLevel) {

        ssid = aSsid;
        bssid = aBssid;
        level = aLevel;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    void markStartTime() {
        lastUpdateTime = System.currentTimeMillis();
    }

    public long getLastCheckTime() {
        return lastCheckTime;
    }

    public void markCheckTime() {
        // lastCheckTime comes from AppUtils.getTime, while markStartTime uses
        // System.currentTimeMillis. Callers compare lastCheckTime only against AppUtils.getTime.
        lastCheckTime = AppUtils.getTime();
    }

    void startChecking() {
        markCheckTime();
        webState = 200;
        fallbackMode = false;
    }

    boolean isWebOk() {
        return (0 == webState);
    }

    int getWebState() {
        return webState;
    }

    void setWebState(int webState) {
        this.webState = webState;
        if (0 == webState) {
            markCheckTime();
        }
    }

    void setFallbackMode() {
        fallbackMode = true;
    }

}
