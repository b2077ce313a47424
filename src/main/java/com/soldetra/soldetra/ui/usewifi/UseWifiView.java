/*
 * Methods a view must offer for the Wi-Fi connection screen: layout and step codes, favourite and
 * gateway-disconnect display, LAN-mode visibility, and context and attachment checks.
 */
package com.soldetra.soldetra.ui.usewifi;

import android.content.Context;
import android.support.annotation.StringRes;

import com.soldetra.soldetra.wifi.WifiNetwork;

interface UseWifiView {

    void setViewType(int viewType);

    void setWebState(int state, @StringRes int textID);

    @Deprecated
    void setLegacyFlag(boolean legacy);

    Context getContext();

    boolean isFragmentAdded();

    void updateFavoriteButton(WifiNetwork wifiNetwork);

    void showPkuDisconnect();

    void setLanModeVisible();
}
