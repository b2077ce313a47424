/*
 * Singleton that remembers which Wi-Fi SSIDs the current account marked as LAN, one key per SSID
 * in the per-user U9_LAN_WIFI file.
 */
package com.soldetra.soldetra.wifi.preferences;

import android.content.Context;

public class LanPreferences extends BasePreferences {
    private static LanPreferences instance = new LanPreferences();

    private LanPreferences() {
        NAME = "U9_LAN_WIFI";
    }

    public static LanPreferences getInstance() {
        return instance;
    }

    public void saveLanMark(Context context, String ssid) {
        super.putValue(context, ssid, "LAN");
    }

    /**
     * Any String stored under the SSID counts, not only "LAN"; a null SSID returns false without
     * reading preferences.
     */
    public boolean contains(Context context, String ssid) {
        return ssid != null
                && context.getSharedPreferences(getPrefsFileName(context), Context.MODE_PRIVATE).getString(ssid, null) != null;
    }
}
