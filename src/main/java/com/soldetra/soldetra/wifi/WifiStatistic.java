/*
 * Accumulates per-network WiFi and mobile-data usage time and bytes in memory and merges them into
 * an AES-encrypted JSON file. Callers feed readings through onWifiChanged and updateDataUsage,
 * which grow the session counters. save runs on a network switch or through flushStatistics and
 * persist; it reads the file, adds the sessions to today's and all-time totals, writes the file
 * back and zeroes the sessions. getUsageSummary combines the stored today totals with the unsaved
 * sessions. The public instance methods lock the singleton, and file reads and writes also lock
 * saveLock.
 */
package com.soldetra.soldetra.wifi;

import android.util.Log;

import com.soldetra.soldetra.crypto.AesCipher;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录WIFI链接信息的类
 *
 * 每次更新数据时，如果发现现在的时间不是今天，则重置今日数据，并把本次使用时间和流量计入总的使用时间和流量
 */
public class WifiStatistic {
	private static WifiStatistic instance = null;
	private final String TAG = "U9WifiStatistic";
	private final String FILE_NAME = "wifi_statistic.txt";
	private final String versionKey = "version";
	private final String resetTimeKey = "resetTime";
	private final String wifisKey = "wifis";
	private final String dataKey = "data";
	private final String ssidKey = "ssid";
	private final String firstConnectTimeKey = "firstConnectTime";
	private final String todayUseTimeKey = "todayUseTime";
	private final String todayUseBytesKey = "todayUseBytes";
	private final String allUseTimeKey = "allUseTime";
	private final String allUseBytesKey = "allUseBytes";
	private final boolean DEBUG = false;
	private final Boolean saveLock = true;
	/**
	 * The SSID that the session counters belong to; it stays null until the first non-null
	 * onWifiChanged.
	 */
	private String currentSsid = null;
	/**
	 * Wall-clock time of the last WiFi tick, used as the start point for the next duration in
	 * updateSessionTime.
	 */
	private long lastTickTime = 0;
	/**
	 * Last cumulative byte reading seen for the current network; session bytes grow by the
	 * difference to the next reading.
	 */
	private long connectedBytes = 0;
	/**
	 * Time of the switch to currentSsid, stored as firstConnectTime when save creates a new record
	 * for that network.
	 */
	private long connectStartTime = 0;
	/**
	 * WiFi time and bytes counted since the last save; save adds them to the file and resetSession
	 * zeroes them.
	 */
	private long sessionTime = 0;
	private long sessionBytes = 0;
	/**
	 * Time of the last mobile-data reading, or 0 before the first one; every no-data reading
	 * resets it, so gaps without data are not counted.
	 */
	private long lastDataTime = 0;
	/**
	 * Last cumulative mobile byte reading, where 0 means no reading yet.
	 */
	private long dataBaseBytes = 0;
	/**
	 * Mobile-data time and bytes that have not been saved yet.
	 */
	private long dataSessionTime = 0;
	private long dataSessionBytes = 0;

	public static synchronized WifiStatistic getInstance() {
		if (instance == null) {
			instance = new WifiStatistic();
		}
		return instance;
	}

	private WifiStatistic() {
	}

	/**
	 * 用于展示统计信息的函数
	 * @param ssid
	 * 		wifi名ssid
	 * @return
	 * 		0：返回该wifi的今天链接时间
	 * 		1：返回该wifi的今天使用流量
	 * 		2：返回所有的wifi的今天链接时间
	 * 		3：返回所有的wifi的今天使用流量
	 * 		4：返回所有非wifi网络的今天链接时间
	 * 		5：返回所有非wifi网络的今天使用流量
	 */
	public long[] getUsageSummary(String ssid) {
		// Locks the instance so the session counters read below match the file state; loadJson
		// also takes saveLock. Today figures are read as stored, since the day rollover is only
		// applied in save. Any JSON error, such as a stored item without today keys, yields null.
		synchronized (this) {
			try {
				// With no usable file yet only the running session counts.
				JSONObject json = loadJson();
				if (json == null) {
					json = new JSONObject().put(wifisKey, new JSONArray());
				}
				JSONArray wifis = json.getJSONArray(wifisKey);
				int size = wifis.length();
				long result[] = new long[6];
				// The running session counts toward the asked SSID only when it is the current
				// one; a null ssid gets 0 here and matches no stored item.
				if (ssid != null && ssid.equals(currentSsid)) {
					result[0] = sessionTime;
					result[1] = sessionBytes;
				} else {
					result[0] = 0;
					result[1] = 0;
				}
				// 计算当前网络情况
				result[2] = sessionTime;
				result[3] = sessionBytes;
				// Example: stored items A with 60000 ms and B with 30000 ms, and a current session
				// on A with 5000 ms; asking for A gives result[0] = 65000 and result[2] = 95000.
				for (int i = size - 1; i >= 0; i--) {
					JSONObject item = wifis.getJSONObject(i);
					long todayUseTime = item.getLong(todayUseTimeKey);
					long todayUseBytes = item.getLong(todayUseBytesKey);
					if (item.has(ssidKey)) {
						String name = item.getString(ssidKey);
						if (name.equals(ssid)) {
							result[0] += todayUseTime;
							result[1] += todayUseBytes;
						}
					}
					result[2] += todayUseTime;
					result[3] += todayUseBytes;
				}
				// Mobile data is kept in one object under dataKey, not per network.
				if (json.has(dataKey)) {
					JSONObject dataJs = json.getJSONObject(dataKey);
					long time = dataJs.getLong(todayUseTimeKey);
					long bytes = dataJs.getLong(todayUseBytesKey);
					result[4] = dataSessionTime + time;
					result[5] = dataSessionBytes + bytes;
				} else {
					result[4] = dataSessionTime;
					result[5] = dataSessionBytes;
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 用于更新wifi信息，如果已有wifi链接，则会先与上次链接求差，更新链接整体时间
	 *
	 * @param ssid
	 *            当前wifi的名字，为空时不做处理
	 * @param bytes
	 *            当前的累计流量总数
	 */
	public void onWifiChanged(String ssid, long bytes) {
		synchronized (this) {
			if (ssid != null) {
				// 切换wifi，时间初始化，流量初始化，wifi名字更新
				if (!ssid.equals(currentSsid)) {
					// The previous network's and mobile data's unsaved usage is saved before the switch.
					save();
					// The switch starts a new session, and this byte reading becomes the baseline,
					// so bytes before the switch are never counted for the new network.
					lastTickTime = System.currentTimeMillis();
					connectedBytes = bytes;
					currentSsid = ssid;
					connectStartTime = lastTickTime;
					resetSession();
				} else {
					// 更新链接时间、更新流量总和
					updateSessionTime();
					updateSessionBytes(bytes);
				}
			}
		}
	}

	/**
	 * 更新移动数据的使用时间与流量
	 * @param bytes
	 * 		bytes <= 0, 表明无移动网络
	 */
	public void updateDataUsage(long bytes) {
		synchronized (this) {
			long realTime = System.currentTimeMillis();
			// A reading of 0 or less only moves the time stamp, so the span until the next
			// positive reading is not counted.
			if (bytes <= 0) {
				lastDataTime = realTime;
				return;
			}
			if (lastDataTime == 0) { // 首次
				lastDataTime = realTime;
			}
			// Unlike WiFi ticks, this span has no cap; for example, readings 60 s apart add 60000
			// ms.
			long time = realTime - lastDataTime;
			dataSessionTime += time;
			lastDataTime = realTime;
			updateDataBytes(bytes);
		}
	}

	/**
	 * 写信息到文件
	 */
	public void flushStatistics() {
		synchronized (this) {
			save();
		}
	}

	/**
	 * 写信息到文件
	 */
	public void persist() {
		synchronized (this) {
			save();
		}
	}

	/**
	 * 合并本次统计并写入文件
	 */
	private void save() {
		// 加锁，防止文件读写冲突
		FileUtils.ensureDirectory(MyBaseFragmentActivity.dataDir);
		// The caller must hold the instance lock, since this method reads and zeroes the session
		// counters; each public caller does so.
		String path = MyBaseFragmentActivity.dataDir + FILE_NAME;

		// This read happens outside saveLock; the lock is taken again below only for the merge and
		// the write.
		JSONObject json = loadJson();

		synchronized (saveLock) {
			try {
				JSONArray wifis;
				if (json == null) {
					json = new JSONObject();
					wifis = new JSONArray();
					json.put(wifisKey, wifis);
				} else {
					wifis = json.getJSONArray(wifisKey);
				}
				// The version is written on every save because loadJson discards any file whose
				// version is not 2.
				json.put(versionKey, 2);
				logMessage("save", "load=" + json.toString());
				long realTime = System.currentTimeMillis();
				// Without a stored reset time this is the first save: today starts now and keeps what
				// the session counted.
				boolean isNewDay = false;
				// resetTime marks when counting of the current day began; it moves only when
				// isNewDay reports a day change.
				if (json.has(resetTimeKey)) {
					long resetTime = json.getLong(resetTimeKey);
					isNewDay = isNewDay(resetTime, realTime);
					if (isNewDay) { // 新的一天更新时间戳
						json.put(resetTimeKey, realTime);
					}
				} else {
					json.put(resetTimeKey, realTime);
				}
				boolean exist = false;
				// On the same day, the last record matching currentSsid gets the session added to
				// both totals and is moved to the end of the array, and then the loop stops. On a
				// new day, every record's today values are zeroed and a matching record gets the
				// session added to its all-time totals only.
				for (int i = wifis.length() - 1; i >= 0; i--) {
					JSONObject item = wifis.getJSONObject(i);
					if (!isNewDay) {// 如果不是新的一天，只更新
						if (item.has(ssidKey)) {
							String name = item.getString(ssidKey);
							if (name.equals(currentSsid)) {
								WifiRecord record = new WifiRecord(item);
								record.allUseTime += sessionTime;
								record.allUseBytes += sessionBytes;
								record.todayUseTime += sessionTime;
								record.todayUseBytes += sessionBytes;
								// 更新后移到尾部
								AppUtils.removeJsonArrayItem(wifis, i);
								wifis.put(record.toJson());
								exist = true;
								break;
							}
						}
					} else {// 更新json，如果ssid相等，更新数据
						if (item.has(ssidKey)) {
							String name = item.getString(ssidKey);
							if (name.equals(currentSsid)) {
								long time = item.getLong(allUseTimeKey);
								long bytes = item.getLong(allUseBytesKey);
								time += sessionTime;
								bytes += sessionBytes;
								item.put(allUseTimeKey, time);
								item.put(allUseBytesKey, bytes);
								exist = true;
							}
						}
						// 重置今日数据
						item.put(todayUseTimeKey, 0L);
						item.put(todayUseBytesKey, 0L);
					}
				}
				// When there is no matching record, or on the first save, createRecord adds one,
				// or nothing when no network has been seen yet.
				if (!exist) {
					WifiRecord record = createRecord(isNewDay);
					if (record != null)
						wifis.put(record.toJson());
				}
				JSONObject dataJs;
				if (json.has(dataKey)) {
					dataJs = json.getJSONObject(dataKey);
				} else {
					dataJs = new JSONObject();
					json.put(dataKey, dataJs);
				}
				UsageTotals usage = new UsageTotals(dataJs);
				usage.allUseTime += dataSessionTime;
				usage.allUseBytes += dataSessionBytes;
				// On a new day the mobile session goes only to the all-time totals, and today
				// restarts at zero.
				if (!isNewDay) { // 如果同一天，则只更新
					usage.todayUseTime += dataSessionTime;
					usage.todayUseBytes += dataSessionBytes;
				} else {
					usage.todayUseTime = 0;
					usage.todayUseBytes = 0;
				}
				usage.writeTo(dataJs);

				String text = json.toString();

				// The file is encrypted with TAG, which is the same key string loadJson decrypts
				// with.
				FileUtils.writeTextFile(path,
						AesCipher.encryptHex(text, TAG));
			} catch (Exception e) {
				// The session is zeroed after this block whether or not the write succeeded.
				e.printStackTrace();
			}
			// 初始化当前session
			resetSession();
		}
	}

	/**
	 * 从文件中读取数据，并转化为json对象
	 */
	private JSONObject loadJson() {
		FileUtils.ensureDirectory(MyBaseFragmentActivity.dataDir);
		String path = MyBaseFragmentActivity.dataDir + FILE_NAME;
		// Any read, decryption, parse or version problem returns null, which callers treat as an
		// empty file.
		synchronized (saveLock) {
			String content = FileUtils.readTextFile(path);
			JSONObject json = null;
			if (content != null) {
				try {
					String decrypted = AesCipher.decryptHex(content, "U9WifiStatistic");
					json = new JSONObject(decrypted);
					// 版本判断
					if (json.has(versionKey)) {
						int version = json.getInt(versionKey);
						if (version != 2) {
							json = null;
						}
					} else {
						json = null;
					}
				} catch (Exception e) {
					// 无法解析时视为无数据
					json = null;
				}
			}
			return json;
		}
	}

	/**
	 * 创建新记录
	 *
	 * @param isNewDay
	 *            是否新的一天
	 */
	private WifiRecord createRecord(boolean isNewDay) {
		// Returns null when no network has been seen yet, so save adds no WiFi record.
		if (currentSsid == null) {
			return null;
		}
		WifiRecord record = new WifiRecord(currentSsid, connectStartTime);
		// 计算总时间
		record.allUseTime += sessionTime;
		record.allUseBytes += sessionBytes;
		// A new record always gets the session in its all-time totals, but today's totals get it
		// only on the same day.
		if (!isNewDay) {
			record.todayUseTime += sessionTime;
			record.todayUseBytes += sessionBytes;
		}
		return record;
	}

	/**
	 * 一次归零
	 */
	private void resetSession() {
		// Zeroes both the WiFi and the mobile sessions, so a WiFi switch also closes the open
		// mobile session.
		sessionTime = 0;
		sessionBytes = 0;
		dataSessionTime = 0;
		dataSessionBytes = 0;
	}

	/**
	 * 更新wifi产生的流量数据
	 *
	 * @param bytes
	 *            当前的累计流量总数
	 */
	private void updateSessionBytes(long bytes) {
		// 如果结果小于基本值，无视流量更新
		if (bytes >= connectedBytes) {
			// Readings below the baseline add nothing and leave the baseline unchanged. For
			// example, with a baseline of 1000, a reading of 1500 adds 500 and the baseline
			// becomes 1500.
			sessionBytes += bytes - connectedBytes; // 本次wifi链接产生的流量
			// wifi本次流量由初始值增加为当前流量
			connectedBytes = bytes;
		}
	}

	/**
	 * 更新这次WIFI链接的时长
	 */
	private void updateSessionTime() {
		long realTime = System.currentTimeMillis();
		long time = realTime - lastTickTime;
		// 两次更新之间最多计15秒
		long interval = 15 * 1000;
		// 如果当前时间比上一个小，也算
		if (time > interval) {
			// For example, ticks 40 s apart add 15000 ms, not 40000.
			time = interval;
		}
		sessionTime += time;
		// 更新时间戳
		lastTickTime = realTime;
	}

	private void updateDataBytes(long bytes) {
		if (bytes >= dataBaseBytes) {
			// The first positive reading only sets the base and adds 0 bytes; later readings add
			// their growth over the previous reading.
			if (dataBaseBytes == 0) { // 首次
				dataBaseBytes = bytes;
			}
			dataSessionBytes += bytes - dataBaseBytes;
			dataBaseBytes = bytes;
		}
	}

	/**
	 * 是否是新的一天了
	 */
	private boolean isNewDay(long oldTime, long newTime) {
		logDebug("oldTime:" + oldTime + ", newTime:" + newTime + ", minus:" + (newTime - oldTime));
		logDebug("getTimeOfToday(oldTime):" + getTimeOfToday(oldTime) + ", " + (getTimeOfToday(oldTime) / 3600000));
		logDebug("getTimeOfToday(newTime):" + getTimeOfToday(newTime) + ", " + (getTimeOfToday(newTime) / 3600000));

		// Returns true when at least 24 h (86400000 ms) have passed, for example with stamps 0 and
		// 86400000, or when the new stamp's getTimeOfToday value is below the old one's, as
		// happens across midnight if that value is the offset into the day.
		return (newTime - oldTime >= 24 * 60 * 60 * 1000 || getTimeOfToday(oldTime) > getTimeOfToday(newTime));
	}

	/**
	 * 获取今天0点到现在过去多久
	 *
	 * @param time
	 *            时间戳
	 */
	private long getTimeOfToday(long time) {
		return AppUtils.getTimeOfToday(time);
	}

	/**
	 * 单个wifi的统计记录
	 */
	class WifiRecord {
		/**
		 * One stored network entry; its fields map one to one to the JSON keys.
		 */
		String ssid;
		long firstConnectTime;
		long todayUseTime;
		long todayUseBytes;
		long allUseTime;
		long allUseBytes;

		public WifiRecord(String ssid, long firstConnectTime) {
			this.ssid = ssid;
			this.firstConnectTime = firstConnectTime;
			todayUseTime = 0;
			todayUseBytes = 0;
			allUseTime = 0;
			allUseBytes = 0;
		}

		/**
		 * A key missing from the object leaves its field at 0 or null instead of throwing.
		 */
		public WifiRecord(JSONObject obj) throws JSONException {
			if (obj.has(ssidKey)) {
				ssid = obj.getString(ssidKey);
			}
			if (obj.has(firstConnectTimeKey)) {
				firstConnectTime = obj.getLong(firstConnectTimeKey);
			}
			if (obj.has(allUseTimeKey)) {
				allUseTime = obj.getLong(allUseTimeKey);
			}
			if (obj.has(allUseBytesKey)) {
				allUseBytes = obj.getLong(allUseBytesKey);
			}
			if (obj.has(todayUseTimeKey)) {
				todayUseTime = obj.getLong(todayUseTimeKey);
			}
			if (obj.has(todayUseBytesKey)) {
				todayUseBytes = obj.getLong(todayUseBytesKey);
			}
		}

		public JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put(ssidKey, ssid);
			json.put(todayUseTimeKey, todayUseTime);
			json.put(todayUseBytesKey, todayUseBytes);
			json.put(firstConnectTimeKey, firstConnectTime);
			json.put(allUseTimeKey, allUseTime);
			json.put(allUseBytesKey, allUseBytes);
			return json;
		}
	}

	/**
	 * Totals for mobile data, stored without an ssid under dataKey; missing keys read as 0.
	 */
	class UsageTotals {
		long allUseTime;
		long allUseBytes;
		long todayUseTime;
		long todayUseBytes;
		public UsageTotals(JSONObject json) throws JSONException {
			if (json.has(allUseTimeKey)) {
				allUseTime = json.getLong(allUseTimeKey);
			}
			if (json.has(allUseBytesKey)) {
				allUseBytes = json.getLong(allUseBytesKey);
			}
			if (json.has(todayUseTimeKey)) {
				todayUseTime = json.getLong(todayUseTimeKey);
			}
			if (json.has(todayUseBytesKey)) {
				todayUseBytes = json.getLong(todayUseBytesKey);
			}
		}

		public void writeTo(JSONObject json) throws JSONException {
			json.put(todayUseTimeKey, todayUseTime);
			json.put(todayUseBytesKey, todayUseBytes);
			json.put(allUseTimeKey, allUseTime);
			json.put(allUseBytesKey, allUseBytes);
		}
	}

	/**
	 * Logs only when DEBUG is set, and it is false, so these calls produce no output.
	 */
	private void logMessage(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, msg);
		}
	}

	private void logDebug(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
}
