/*
 * Stores per-SSID strings in one private preferences file, where each entry is either an HTTP URL
 * or some other value. The two getters split entries by that test, so each returns only its own
 * kind, and a null or unknown key gives null from both.
 */
package com.soldetra.soldetra.webauth;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldetra.soldetra.util.AppUtils;

public class SpecialWifiPrefs {

	public static String getSpecialWifiValue(Context context, String key) {
		String value = null;
		if (key != null) {
			String tempVal = context.getSharedPreferences("U9_SPECIAL_WIFI", Context.MODE_PRIVATE).getString(key, null);
			if (!AppUtils.isHttpUrl(tempVal))
				value = tempVal;
		}
		return value;
	}
	
	public static void putSpecialWifiValue(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("U9_SPECIAL_WIFI", Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// apply updates the in-memory preferences at once and writes them to disk in the
		// background.
		editor.apply();
	}
	
	public static void removeSpecialWifiValue(Context context, String key) {
		SharedPreferences.Editor editor = context.getSharedPreferences("U9_SPECIAL_WIFI", Context.MODE_PRIVATE).edit();
		editor.remove(key);
		editor.apply();
	}
	
	public static String getSpecialWifiUrl(Context context, String key) {
		String value = null;
		if (key != null) {
			String tempVal = context.getSharedPreferences("U9_SPECIAL_WIFI", Context.MODE_PRIVATE).getString(key, null);
			if (AppUtils.isHttpUrl(tempVal))
				value = tempVal;
		}
		return value;
	}
	
	
}
