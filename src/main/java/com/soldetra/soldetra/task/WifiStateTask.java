/*
 * Runs on every tick and turns Wi-Fi and hotspot state into broadcasts and notifications.
 * lastWifiState and lastStatus hold what was last reported, so most broadcasts go out only on a
 * change. The connected-Wi-Fi notification is renewed on every tick, using a cached per-SSID
 * remark in place of the SSID when one exists.
 */
package com.soldetra.soldetra.task;

import android.content.Context;
import android.text.TextUtils;

import com.soldetra.soldetra.ui.WifiNotifier;
import com.soldetra.soldetra.webauth.WebAuthBroadcasts;
import com.soldetra.soldetra.webauth.engine.AuthManager;
import com.soldetra.soldetra.wifi.WifiBroadcasts;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WifiStateTask extends ScheduledTask {
	
	/**
	 * NETWORK_WIFI, NETWORK_MOBILE and statusOffline are the values of lastStatus.
	 */
	final int NETWORK_WIFI = 0;

	/**
	 * The stateX constants are the values of lastWifiState.
	 */
	final int stateApOn = 1;
	final int stateWifiOff = 2;
	final int stateWifiOn = 3;
    final int stateApOff = 4;


    final int NETWORK_MOBILE = 10;
    final int statusOffline = 11;	
	int lastWifiState = -1;
	int lastStatus = -1;
	/**
	 * Number of consecutive connected ticks with AuthManager.authPassed true; ticks without a
	 * Wi-Fi connection leave it unchanged.
	 */
	int disconnectCount = 0;
    final int disconnectLimit = 5;
    /**
     * Remark per SSID, with an empty remark stored as "" so the store is searched only once per
     * SSID while this task exists.
     */
    private Map<String, String> ssidNameCache = Collections.synchronizedMap(new HashMap<String, String>());

	public WifiStateTask(Context context) {
		super(context);
        ssidNameCache.clear();
	}

	@Override
	public boolean shouldRun(int times) {
		return true;
	}

	@Override
	public void execute() {
		// report hotspot and Wi-Fi state changes (0 Wi-Fi on, 1 Wi-Fi off, 2 hotspot on, 3 hotspot off)
		if (WifiHelper.getInstance(context).isWifiApEnabled() && lastWifiState != stateApOn) {
			WifiBroadcasts.sendWifiState(context, 2);
			lastWifiState = stateApOn;
			String apName = WifiHelper.stripQuotes(WifiHelper.getInstance(context).getHotspotConfig().SSID);
			WifiNotifier.getInstance(context).notifyUsingSelfAp(apName);
		} else if (WifiHelper.getInstance(context).isWifiEnabled() && lastWifiState != stateWifiOn) {
			WifiBroadcasts.sendWifiState(context, 0);
			lastWifiState = stateWifiOn;
		} else if (!WifiHelper.getInstance(context).isWifiEnabled() && lastWifiState == stateWifiOn) {
			WifiBroadcasts.sendWifiState(context, 1);
            lastWifiState = stateWifiOff;
		} else if (!WifiHelper.getInstance(context).isWifiApEnabled() && lastWifiState == stateApOn) {
			WifiBroadcasts.sendWifiState(context, 3);
            lastWifiState = stateApOff;
		}
		
		if (WifiHelper.getInstance(context).isWifiConnected()) {
			if (lastStatus != NETWORK_WIFI) {
				lastStatus = NETWORK_WIFI;
			}
            if (AuthManager.authPassed) {
                disconnectCount++;
            } else {
                disconnectCount = 0;
            }
            // Example: with authPassed true, ticks 1–5 count 1–5 and the fifth clears authPassed
            // and broadcasts 3. On the next tick authPassed is false, so the count returns to 0.
            if (disconnectCount >= disconnectLimit) {
                AuthManager.authPassed = false;
                WebAuthBroadcasts.sendCheckNetworkResult(context, 3);
            }

            String ssidName = "";
            String ssid = WifiHelper.getInstance(context).getCurrentSsid();
            // These two values are treated as an empty SSID, so they share one cache entry.
            if ("0x".equals(ssid) || "<unknown ssid>".equals(ssid)) {
                ssid = "";
            }
            if (ssidNameCache.containsKey(ssid)) {
                ssidName = ssidNameCache.get(ssid);
            } else {
                ssidName = WifiHelper.getInstance(context).getWifiStore().findRemark(ssid);
                if (TextUtils.isEmpty(ssidName)) {
                    ssidName = ""; 
                }

                ssidNameCache.put(ssid, ssidName);
            }


            // Shows the remark when there is one and the raw SSID otherwise.
            if (ssidName == null || "".equals(ssidName)) {
                WifiNotifier.getInstance(context).notifyConnectedWifi(ssid);

            } else {
                WifiNotifier.getInstance(context).notifyConnectedWifi(ssidName);
            }
			
		} else if (WifiHelper.getInstance(context).getNetworkType() > 0) {
			// The mobile and offline notifications and broadcasts fire only on the change into
			// that status.
			if (lastStatus != NETWORK_MOBILE) {
				WifiNotifier.getInstance(context).notifyUsingMobileData();
				lastStatus = NETWORK_MOBILE;
				WifiBroadcasts.sendUsingData(context);
			}
		} else {
			if (lastStatus != statusOffline) {
				WifiNotifier.getInstance(context).notifyNoNetwork();
				lastStatus = statusOffline;
				WifiBroadcasts.sendNoInternet(context);
			}
		}
	}



}
