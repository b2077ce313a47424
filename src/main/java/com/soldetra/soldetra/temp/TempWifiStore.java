/*
 * Persists SSID-to-timestamp pairs in the private SharedPreferences file "TempWifi", which is
 * opened lazily from the application context. A single cached editor serves every write, and each
 * write is committed synchronously.
 */
package com.soldetra.soldetra.temp;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldetra.soldetra.ui.MyApplication;

import java.util.Map;

public class TempWifiStore {
	private volatile static TempWifiStore instance;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public TempWifiStore() {

	}

	private SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = MyApplication.getAppContext().getSharedPreferences("TempWifi", Context.MODE_PRIVATE);
		}
		return prefs;
	}

	private SharedPreferences.Editor getEditor() {
		if (editor == null) {
			editor = getPrefs().edit();
		}
		return editor;
	}
	
	/**
	 * -1 marks a missing SSID, which is why TempWifiManager tests for a value of at least 0.
	 */
	public long getTime(String ssid) {
		return getPrefs().getLong(ssid, -1);
	}
	
	public void putTime(String ssid, long value) {
		// getEditor() must run first so the editor field is initialized before commit.
		getEditor().putLong(ssid, value);
		editor.commit();
	}
	
	public Map<String, ?> getAll() {
		return getPrefs().getAll();
	}
	
	public void remove(String key) {
		getEditor().remove(key);
		editor.commit();
	}
}
