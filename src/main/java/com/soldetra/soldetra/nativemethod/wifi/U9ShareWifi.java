package com.soldetra.soldetra.nativemethod.wifi;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldetra.soldetra.crypto.AesCipher;
import com.soldetra.soldetra.crypto.Sha256Hash;
import com.soldetra.soldetra.ui.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remembered passwords in the "U9ShareWifi" preferences file, SSID to an AES-hex JSON of bssid,
 * password and privacy.
 */
public class U9ShareWifi {
	private final String FILE_NAME = "U9ShareWifi";
	private final String cipherKey = Sha256Hash.sha256Hex("U9ShareWifiStore").substring(0, 16);

	private SharedPreferences getPrefs() {
		return MyApplication.getAppContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Never null: an unknown SSID gives an entry without password.
	 */
	public U9LocalWifi getRememberedWifi(String ssid) {
		U9LocalWifi wifi = new U9LocalWifi();
		wifi.setSsid(ssid);
		String content = getPrefs().getString(ssid, null);
		if (content != null) {
			try {
				JSONObject json = new JSONObject(AesCipher.decryptHex(content, cipherKey));
				wifi.setBssid(json.optString("bssid", null));
				wifi.setPassword(json.optString("password", null));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return wifi;
	}

	public int updateRememberedWifi(U9LocalWifi wifi, int privacy) {
		JSONObject json = new JSONObject();
		try {
			json.put("bssid", wifi.getBssid());
			json.put("password", wifi.getPassword());
			json.put("privacy", privacy);
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		getPrefs().edit().putString(wifi.getSsid(), AesCipher.encryptHex(json.toString(), cipherKey)).commit();
		return 0;
	}
}
