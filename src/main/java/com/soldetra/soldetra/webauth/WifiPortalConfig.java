/*
 * Maps SSIDs to portal addresses and decides whether a network uses the campus login. A network
 * qualifies either by its fixed SSID or by a non-URL value stored for it in SpecialWifiPrefs.
 */
package com.soldetra.soldetra.webauth;

import android.content.Context;

public class WifiPortalConfig {

	// Campus wifi portal
	public static String getPortalUrl(String ssid) {
		// Matching is exact and case-sensitive; any other SSID, including null, gives an empty
		// string.
		return "My BJMU".equals(ssid) ? "http://202.112.176.29/mobile5.html" 
				: ("BUAA-WiFi".equals(ssid) ? "http://10.254.20.121:8800/" 
						: ("USTB_Wi-Fi".equals(ssid) ? "http://202.204.48.66" : 
							("bjut_wifi".equals(ssid) ? "https://wlgn.bjut.edu.cn" : "")));
	}
	
	public static boolean isPkuWifi(Context context, String ssid) {
		if ("Wireless PKU".equals(ssid)) { // Hard-code
			return true;
		}

		String spv = SpecialWifiPrefs.getSpecialWifiValue(context, ssid);
		if (spv == null) {
			return false;
		} else {
			// 'not http url' && 'pku'
			return "Wireless PKU".equals(spv);
		}
	}

	public static String getPkuUrl() {
		return "https://its.pku.edu.cn";
	}
	
}
