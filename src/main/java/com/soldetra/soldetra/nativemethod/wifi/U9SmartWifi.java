package com.soldetra.soldetra.nativemethod.wifi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Learns per SSID how connections went and ranks scanned APs by it. Flags of updateCurrentAp:
 * 0 connection good, 1 user disconnected, 2 web check failed, 3 web reachable, 4 user started it.
 */
public class U9SmartWifi {
	private final Map<String, ApRecord> records = new HashMap<String, ApRecord>();

	private static class ApRecord {
		int goodCount;
		int webFailCount;
		boolean userChosen;
		boolean userDisliked;
	}

	/**
	 * The scanned APs, best first: signal level, raised by good connections and user choice,
	 * lowered by failed web checks and user disconnects.
	 */
	public synchronized List<U9LocalWifi> getSmartApList(List<U9LocalWifi> scanned, int action) {
		List<U9LocalWifi> list = new ArrayList<U9LocalWifi>(scanned);
		Collections.sort(list, new Comparator<U9LocalWifi>() {
			@Override
			public int compare(U9LocalWifi a, U9LocalWifi b) {
				return score(b) - score(a);
			}
		});
		return list;
	}

	public synchronized int updateCurrentAp(U9LocalWifi ap, int flag) {
		if (ap == null || ap.getSsid() == null) {
			return -1;
		}
		ApRecord record = records.get(ap.getSsid());
		if (record == null) {
			record = new ApRecord();
			records.put(ap.getSsid(), record);
		}
		switch (flag) {
			case 0:
				record.goodCount++;
				record.webFailCount = 0;
				record.userDisliked = false;
				break;
			case 1:
				record.userDisliked = true;
				break;
			case 2:
				record.webFailCount++;
				break;
			case 3:
				record.goodCount++;
				record.webFailCount = 0;
				break;
			case 4:
				record.userChosen = true;
				record.userDisliked = false;
				break;
			default:
				return -2;
		}
		return 0;
	}

	private int score(U9LocalWifi wifi) {
		int score = wifi.getLevel();
		ApRecord record = records.get(wifi.getSsid());
		if (record != null) {
			score += 10 * Math.min(record.goodCount, 3);
			score -= 20 * Math.min(record.webFailCount, 3);
			if (record.userChosen) {
				score += 15;
			}
			if (record.userDisliked) {
				score -= 50;
			}
		}
		return score;
	}
}
