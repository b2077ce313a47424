/*
 * Tracks temporary Wi-Fi networks by storing each SSID with the time it was marked in
 * TempWifiStore and treating entries older than 30 minutes as expired. cleanupExpired refreshes
 * the current network's time while it is still fresh; otherwise it deletes expired networks
 * through WifiHelper. exit removes every stored network and disconnects the client. The singleton
 * keeps the WifiHelper from the first getInstance call until reset clears it.
 */
package com.soldetra.soldetra.temp;

import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.nativemethod.wifi.U9ShareWifi;
import com.soldetra.soldetra.ui.usewifi.message.ClientManager;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TempWifiManager {
	private final String TAG = getClass().getName();
	
	private static TempWifiManager instance = null;
	
	private WifiHelper wifiConnection;
	
	private TempWifiStore store;
	private U9ShareWifi shareWifi;
	
	public static Map<String, Boolean> loginFlags = new HashMap<String, Boolean>();
	public static Map<String, Boolean> pendingFlags = new HashMap<String, Boolean>();
	
	/**
	 * wifiConnection is always null at this point in construction, so the helper is taken whenever
	 * one is passed.
	 */
	private TempWifiManager(WifiHelper connection) {
		store = new TempWifiStore();
		
		if(wifiConnection == null && connection != null) {
			this.wifiConnection = connection;
		}
		shareWifi = new U9ShareWifi();
	}
	
	/**
	 * The connection argument matters only on the first call after startup or reset; later
	 * arguments are ignored.
	 */
	public synchronized static TempWifiManager getInstance(WifiHelper connection) {
		if (instance == null) {
			instance = new TempWifiManager(connection);
		}
		return instance;
	}
	
	public static void reset() {
		instance = null;
	}
	
	public String getPassword(String ssid) {
		U9LocalWifi localWifi = shareWifi.getRememberedWifi(ssid);
		return localWifi.getPassword();
	}
	
	public void saveWifi(String ssid, String bssid, String password, int privacy) {
		U9LocalWifi localWifi = new U9LocalWifi();
		localWifi.setSsid(ssid);
		localWifi.setBssid(bssid);
		localWifi.setPassword(password);
		shareWifi.updateRememberedWifi(localWifi, privacy);
	}
	
	public void markTemp(String ssid) {
		store.putTime(ssid, System.currentTimeMillis());
	}
	
	/**
	 * A known, unexpired ssid (stored time not -1) only has its time refreshed. A null, unknown or
	 * expired ssid leads to a scan of all entries. For example, an entry marked 31 minutes ago
	 * gives a diff of 1,860,000 ms and is deleted.
	 */
	public void cleanupExpired(String ssid) {
		if(ssid == null) {
			//No current connection
			
		} else {
			long value = store.getTime(ssid);

			if(value >= 0 && !isExpired(value)) {
				store.putTime(ssid, System.currentTimeMillis());
				return;
			}
		}
		
		Map<String, ?> map = store.getAll();
		
		if(map.isEmpty()) {
			//No saved temporary connections
			ClientManager.getInstance().disconnect();
			return;
		}

		for (Iterator<? extends Map.Entry<String, ?>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, ?> entry = iterator.next();
			String key = entry.getKey();
			// This relies on every value in the store being a Long, as putTime writes them.
			long time = (Long) entry.getValue();
			if (isExpired(time)) {
				wifiConnection.deleteWifi(key);
				wifiConnection.saveWifiState();
				iterator.remove();
				store.remove(key);
			}
		}
    }
	
	/**
	 * Store entries are cleared even without a helper, but the client disconnect happens only if
	 * the store held something.
	 */
	public void exit() {
		Map<String, ?> map = store.getAll();
		
		if(map.isEmpty()) {
			//No saved temporary connections
			return;
		}

		for (Iterator<? extends Map.Entry<String, ?>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, ?> entry = iterator.next();
			String key = entry.getKey();
			if(wifiConnection != null) {
				if(key.equals(wifiConnection.getCurrentSsid())) {
					wifiConnection.disconnectCurrent();
				}
				wifiConnection.deleteWifi(key);
			}
			iterator.remove();
			store.remove(key);
		}
		ClientManager.getInstance().disconnect();
	}
	
	/**
	 * Expiry is strictly more than 1,800,000 ms. An age of exactly 30 minutes, or a timestamp in
	 * the future, counts as fresh.
	 */
	private boolean isExpired(long time) {
		long now = System.currentTimeMillis();
		long diff = now - time;
		if(diff > 30 * 60 * 1000) {
			return true;
		} else {
			return false;
		}
	}
}
