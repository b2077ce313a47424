/*
 * Singleton that records which SSIDs the current account marked as public Wi-Fi, storing true
 * under each SSID in the per-user U9_PUBLIC_WIFI file.
 */
package com.soldetra.soldetra.wifi.preferences;

import android.content.Context;

public class PublicPreferences extends BasePreferences {

    private static PublicPreferences instance = new PublicPreferences();

    private PublicPreferences() {
        NAME = "U9_PUBLIC_WIFI";
    }

    public static PublicPreferences getInstance() {
        return instance;
    }


    public void markPublic(Context context, String ssid) {
        super.putValue(context, ssid, true);
    }

    public boolean isMarked(Context context, String ssid) {
        // Returns false for a null SSID or an SSID never marked, since false is the default passed
        // to getBoolean.
        return (ssid != null) ? context.getSharedPreferences(getPrefsFileName(context), Context.MODE_PRIVATE).getBoolean(ssid, false) : false;
    }
}
