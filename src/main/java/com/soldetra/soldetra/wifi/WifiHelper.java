package com.soldetra.soldetra.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.soldetra.soldetra.connect.WifiAutoConnectManager;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;
import com.soldetra.soldetra.temp.TempWifiManager;
import com.soldetra.soldetra.ui.usewifi.wifimap.WifiLocationManager;
import com.soldetra.soldetra.wifi.preferences.BasePreferences;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * WiFi操作: 扫描, 连接, 断开, 热点, 当前连接信息
 * 连接结果通过ConnectStatusListener回调一次(主线程, 0成功, 2密码错误, 3超时, 4无法添加/启用), 状态通过WifiBroadcasts广播
 */
public class WifiHelper {
	private final String TAG = getClass().getName();

	private static final int CONNECT_TIMEOUT = 30000;
	private static final int WIFI_AP_STATE_ENABLED = 13;

	private static WifiHelper instance = null;

	private Context context;
	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	private Handler handler;
	private WifiStore wifiStore;
	private WifiConfiguration hotspotConfig;

	private boolean scanCleared = false;
	private boolean wasConnected = false;
	private String connectingSsid;
	private int connectingSecurity;
	private ConnectStatusListener connectListener;
	private String lastConnectedSsid;
	private int retryCount = 0;
	private long lastTrafficBytes = -1;

	private Runnable connectTimeout = new Runnable() {
		@Override
		public void run() {
			WifiBroadcasts.sendConnectTimeout(context);
			finishConnect(3);
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				scanCleared = false;
				WifiBroadcasts.sendRefreshView(context);
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (info != null) {
					onNetworkStateChanged(info.getDetailedState());
				}
			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
				if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING
						&& connectingSsid != null) {
					WifiBroadcasts.sendWrongPassword(context, connectingSsid, connectingSecurity == 0 ? 0 : 1);
					finishConnect(2);
				}
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) == WifiManager.WIFI_STATE_DISABLED) {
					clearScanResults();
					WifiBroadcasts.sendRefreshView(context);
				}
			}
		}
	};

	private WifiHelper(Context context) {
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		handler = new Handler(Looper.getMainLooper());
		wifiStore = new WifiStore(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		context.registerReceiver(receiver, filter);
	}

	public static synchronized WifiHelper getInstance(Context context) {
		if (instance == null) {
			instance = new WifiHelper(context.getApplicationContext());
			WifiAutoConnectManager.getOrCreate(instance);
			TempWifiManager.getInstance(instance);
			WifiLocationManager.getInstance(instance);
		}
		return instance;
	}

	public static synchronized void destroy() {
		if (instance != null) {
			instance.context.unregisterReceiver(instance.receiver);
			instance.handler.removeCallbacks(instance.connectTimeout);
			instance = null;
		}
		WifiAutoConnectManager.release();
		TempWifiManager.reset();
		WifiLocationManager.reset();
	}

	// ----- 静态工具 -----

	public static String stripQuotes(String s) {
		if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	public static String removeQuotes(String s) {
		return stripQuotes(s);
	}

	public static int getConfigSecurity(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return 2;
		}
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return 3;
		}
		if (config.wepKeys != null && config.wepKeys[0] != null) {
			return 1;
		}
		return 0;
	}

	public static int getScanSecurity(String capabilities) {
		if (capabilities == null) {
			return 0;
		}
		if (capabilities.contains("EAP")) {
			return 3;
		}
		if (capabilities.contains("PSK")) {
			return 2;
		}
		if (capabilities.contains("WEP")) {
			return 1;
		}
		return 0;
	}

	/**
	 * 信号强度分级: 0..numLevels, 数值越大越强
	 */
	public static int calculateSignalLevel(int rssi, int numLevels) {
		return WifiManager.calculateSignalLevel(rssi, numLevels + 1);
	}

	// ----- 子对象 -----

	public WifiStore getWifiStore() {
		return wifiStore;
	}

	public WifiStore getWifiDao() {
		return wifiStore;
	}

	public WifiStore getLocalWifiManager() {
		return wifiStore;
	}

	public TempWifiManager getPasswordStore() {
		return TempWifiManager.getInstance(this);
	}

	public WifiAutoConnectManager getConnectionLog() {
		return WifiAutoConnectManager.getOrCreate(this);
	}

	public WifiAutoConnectManager getConnector() {
		return WifiAutoConnectManager.getOrCreate(this);
	}

	public WifiAutoConnectManager getConnectivityChecker() {
		return WifiAutoConnectManager.getOrCreate(this);
	}

	public WifiHelper getTrafficCounter() {
		return this;
	}

	public WifiHelper getTrafficChecker() {
		return this;
	}

	public WifiHelper getApLevelTester() {
		return this;
	}

	// ----- 流量 -----

	public long getMobileBytes() {
		long rx = TrafficStats.getMobileRxBytes();
		long tx = TrafficStats.getMobileTxBytes();
		if (rx < 0 || tx < 0) {
			return -1;
		}
		return rx + tx;
	}

	public long getWifiBytes() {
		long total = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
		long mobile = getMobileBytes();
		return mobile > 0 ? total - mobile : total;
	}

	public long getTotalBytes() {
		return TrafficStats.getTotalRxBytes();
	}

	/**
	 * 两次调用之间有数据流过, 说明能上网; 同时记录该WiFi可上网的时间
	 */
	public synchronized boolean isTrafficOk() {
		long bytes = getWifiBytes();
		boolean ok = lastTrafficBytes >= 0 && bytes - lastTrafficBytes > 1024;
		lastTrafficBytes = bytes;
		if (ok) {
			wifiStore.setInternetOk(getCurrentSsid());
		}
		return ok;
	}

	public boolean isApSignalGood() {
		return getCurrentSignalLevel(100) > 30;
	}

	// ----- 状态 -----

	public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}

	/**
	 * true: WiFi不可用(关闭或热点开启), 需要先打开WiFi
	 */
	public boolean isWifiStateEnabled() {
		return !isWifiEnabled() || isWifiApEnabled();
	}

	public boolean isWifiApEnabled() {
		Object enabled = invokeHidden("isWifiApEnabled", new Class[0]);
		if (enabled instanceof Boolean) {
			return (Boolean) enabled;
		}
		Object state = invokeHidden("getWifiApState", new Class[0]);
		return state instanceof Integer && (Integer) state == WIFI_AP_STATE_ENABLED;
	}

	public boolean isWifiConnected() {
		if (!isWifiEnabled()) {
			return false;
		}
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public boolean isConnected() {
		return isWifiConnected();
	}

	/**
	 * 既未连接也不在连接中
	 */
	public boolean isDisconnected() {
		if (isWifiConnected()) {
			return false;
		}
		if (!isWifiEnabled()) {
			return true;
		}
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) {
			return true;
		}
		switch (info.getSupplicantState()) {
			case ASSOCIATING:
			case ASSOCIATED:
			case AUTHENTICATING:
			case FOUR_WAY_HANDSHAKE:
			case GROUP_HANDSHAKE:
			case COMPLETED:
				return false;
			default:
				return true;
		}
	}

	/**
	 * 未连接时返回null
	 */
	public String getCurrentSsid() {
		if (!isWifiConnected()) {
			return null;
		}
		return getInfoSsid();
	}

	private String getInfoSsid() {
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) {
			return null;
		}
		String ssid = stripQuotes(info.getSSID());
		if (TextUtils.isEmpty(ssid) || "<unknown ssid>".equals(ssid) || "0x".equals(ssid)) {
			return null;
		}
		return ssid;
	}

	public String getCurrentBssid() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null ? null : info.getBSSID();
	}

	public String getConnectingSsid() {
		String ssid = getInfoSsid();
		return ssid != null ? ssid : connectingSsid;
	}

	public int getCurrentSignalLevel(int numLevels) {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null ? 0 : calculateSignalLevel(info.getRssi(), numLevels);
	}

	public int getCurrentSecurity() {
		String ssid = getCurrentSsid();
		for (WifiConfiguration config : getConfiguredNetworks()) {
			if (TextUtils.equals(stripQuotes(config.SSID), ssid)) {
				return getConfigSecurity(config);
			}
		}
		for (ScanResult result : getScanResults()) {
			if (TextUtils.equals(result.SSID, ssid)) {
				return getScanSecurity(result.capabilities);
			}
		}
		return 0;
	}

	/**
	 * 0: 无移动数据(无网络或WiFi), 大于0: 正在使用移动数据
	 */
	public int getNetworkType() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return 1;
		}
		return 0;
	}

	public String getMacAddress() {
		WifiInfo info = wifiManager.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		return mac == null ? "" : mac;
	}

	public String getLocalIp() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return formatIp(info == null ? 0 : info.getIpAddress());
	}

	public String getLocalIpAddress() {
		return getLocalIp();
	}

	private static String formatIp(int ip) {
		return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
	}

	/**
	 * 当前WiFi重连次数, 连接到新的WiFi时清零
	 */
	public int getRetryCount() {
		return retryCount;
	}

	public WifiDetail getWifiDetail() {
		WifiInfo info = wifiManager.getConnectionInfo();
		WifiDetail detail = new WifiDetail();
		if (info != null) {
			detail.ipAddress = formatIp(info.getIpAddress());
			detail.bssid = info.getBSSID();
			detail.frequency = info.getFrequency();
			detail.linkSpeed = info.getLinkSpeed();
		}
		return detail;
	}

	public List<ScanResult> getScanResults() {
		if (scanCleared) {
			return new ArrayList<>();
		}
		List<ScanResult> results = wifiManager.getScanResults();
		return results == null ? new ArrayList<ScanResult>() : results;
	}

	public List<WifiConfiguration> getConfiguredNetworks() {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		return configs == null ? new ArrayList<WifiConfiguration>() : configs;
	}

	/**
	 * 扫描结果按SSID合并, 推荐的(已保存或开放)在前, 同组按信号排序
	 */
	public List<WifiNetwork> getWifiList() {
		Set<String> configured = new HashSet<>();
		for (WifiConfiguration config : getConfiguredNetworks()) {
			configured.add(stripQuotes(config.SSID));
		}
		Map<String, WifiNetwork> map = new LinkedHashMap<>();
		for (ScanResult result : getScanResults()) {
			String ssid = stripQuotes(result.SSID);
			if (TextUtils.isEmpty(ssid)) {
				continue;
			}
			int level = Math.max(1, calculateSignalLevel(result.level, 4));
			WifiNetwork network = map.get(ssid);
			if (network != null && network.getLevel() >= level) {
				continue;
			}
			if (network == null) {
				network = new WifiNetwork();
				network.setSsid(ssid);
				network.setSecurity(getScanSecurity(result.capabilities));
				network.setType(configured.contains(ssid) ? 1 : 0);
				network.setRecommended(network.getType() == 1 || network.getSecurity() == 0);
				U9LocalWifi record = wifiStore.findWifi(ssid);
				network.setRemark(record == null ? "" : record.getRemark());
				network.setFavorite(record != null && record.isFavorite());
				network.setOwnership(record == null ? 0 : record.getOwnership());
				map.put(ssid, network);
			}
			network.setBssid(result.BSSID);
			network.setLevel(level);
		}
		List<WifiNetwork> list = new ArrayList<>(map.values());
		Collections.sort(list, new Comparator<WifiNetwork>() {
			@Override
			public int compare(WifiNetwork a, WifiNetwork b) {
				if (a.isRecommended() != b.isRecommended()) {
					return a.isRecommended() ? -1 : 1;
				}
				return b.getLevel() - a.getLevel();
			}
		});
		return list;
	}

	public boolean hasConfiguration(String ssid) {
		return findNetworkId(ssid) != -1;
	}

	private int findNetworkId(String ssid) {
		for (WifiConfiguration config : getConfiguredNetworks()) {
			if (TextUtils.equals(stripQuotes(config.SSID), ssid)) {
				return config.networkId;
			}
		}
		return -1;
	}

	/**
	 * 在ms毫秒内等待连接完成, 仍未连接时返回true(需要发起连接)
	 */
	public boolean waitForConnection(int ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (isWifiConnected()) {
				return false;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return !isWifiConnected();
	}

	// ----- 扫描 -----

	public void startScan() {
		scanCleared = false;
		wifiManager.startScan();
	}

	public void clearScanResults() {
		scanCleared = true;
	}

	public void clearWifiList() {
		scanCleared = true;
	}

	public void handleWifiDisabled() {
		clearScanResults();
		WifiBroadcasts.sendWifiState(context, 1);
	}

	public void checkConnection() {
		if (isWifiConnected()) {
			String ssid = getCurrentSsid();
			U9LocalWifi record = wifiStore.findWifi(ssid);
			WifiBroadcasts.sendConnectingStatus(context, ssid, getCurrentBssid(), record == null ? "" : record.getRemark(),
					record != null && record.isFavorite(), Math.max(1, getCurrentSignalLevel(4)), 1, 100);
		} else {
			WifiBroadcasts.sendRefreshView(context);
		}
	}

	// ----- 连接 -----

	private void onNetworkStateChanged(NetworkInfo.DetailedState state) {
		String ssid = getConnectingSsid();
		U9LocalWifi record = wifiStore.findWifi(ssid);
		String nick = record == null ? "" : record.getRemark();
		boolean favorite = record != null && record.isFavorite();
		int level = Math.max(1, getCurrentSignalLevel(4));
		switch (state) {
			case CONNECTING:
			case SCANNING:
				WifiBroadcasts.sendConnectingStatus(context, ssid, getCurrentBssid(), nick, favorite, level, 1, 10);
				break;
			case AUTHENTICATING:
				WifiBroadcasts.sendConnectingStatus(context, ssid, getCurrentBssid(), nick, favorite, level, 1, 20);
				break;
			case OBTAINING_IPADDR:
				WifiBroadcasts.sendConnectingStatus(context, ssid, getCurrentBssid(), nick, favorite, level, 1, 30);
				break;
			case CONNECTED:
				if (TextUtils.equals(ssid, lastConnectedSsid)) {
					retryCount++;
				} else {
					retryCount = 0;
					lastConnectedSsid = ssid;
				}
				wasConnected = true;
				WifiBroadcasts.sendConnectingStatus(context, ssid, getCurrentBssid(), nick, favorite, level, 1, 100);
				getConnector().onNewWifiConnected();
				if (connectingSsid != null && connectingSsid.equals(ssid)) {
					finishConnect(0);
				}
				break;
			case DISCONNECTED:
				if (wasConnected) {
					wasConnected = false;
					WifiBroadcasts.sendNoConnection(context);
					getConnector().onWifiLost();
				}
				break;
			case FAILED:
				WifiBroadcasts.sendConnectingStatus(context, ssid, getCurrentBssid(), nick, favorite, level, 1, -1);
				finishConnect(4);
				break;
			default:
				break;
		}
	}

	private synchronized void finishConnect(final int status) {
		handler.removeCallbacks(connectTimeout);
		final ConnectStatusListener listener = connectListener;
		final String ssid = connectingSsid;
		connectListener = null;
		connectingSsid = null;
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					U9LocalWifi wifi = new U9LocalWifi();
					wifi.setSsid(ssid);
					listener.onConnectStatus(wifi, status);
				}
			});
		}
	}

	private synchronized void startConnect(String ssid, String bssid, int security, int level, int networkId, ConnectStatusListener listener) {
		handler.removeCallbacks(connectTimeout);
		connectingSsid = ssid;
		connectingSecurity = security;
		connectListener = listener;
		U9LocalWifi record = wifiStore.findWifi(ssid);
		WifiBroadcasts.sendConnecting(context, ssid, bssid, record == null ? "" : record.getRemark(),
				record != null && record.isFavorite(), 1, level);
		if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
			WifiBroadcasts.sendConnectingStatus(context, ssid, bssid, record == null ? "" : record.getRemark(),
					record != null && record.isFavorite(), level, 1, -1);
			finishConnect(4);
			return;
		}
		wifiManager.saveConfiguration();
		wifiManager.reconnect();
		handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
	}

	/**
	 * security: 0 开放, 1 WEP, 2 WPA/WPA2-PSK; 已有同名配置时更新, 否则添加; 返回networkId, 失败返回-1
	 */
	private int addConfig(String ssid, String bssid, String password, int security) {
		if (security == 3) {
			return -1;
		}
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (security == 2) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + password + "\"";
		} else if (security == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		int networkId = findNetworkId(ssid);
		if (networkId != -1) {
			config.networkId = networkId;
			networkId = wifiManager.updateNetwork(config);
		}
		if (networkId == -1) {
			networkId = wifiManager.addNetwork(config);
		}
		return networkId;
	}

	public void connectAndRecord(Activity activity, String ssid, String bssid, String password, int security, int level) {
		connectAndRecordWithListener(activity, ssid, bssid, password, security, level, null);
	}

	/**
	 * 用户连接: 写入配置并连接, 记录到本地WiFi表, 并通知自动连接模块
	 */
	public void connectAndRecordWithListener(Activity activity, String ssid, String bssid, String password, int security, int level, ConnectStatusListener listener) {
		wifiStore.recordWifi(ssid, bssid, security);
		getConnector().notifyUserActionWithSsid(ssid, 1);
		startConnect(ssid, bssid, security, level, addConfig(ssid, bssid, password, security), listener);
	}

	public void connectWithListener(Activity activity, String ssid, String bssid, int security, int level, ConnectStatusListener listener) {
		getConnector().notifyUserActionWithSsid(ssid, 1);
		startConnect(ssid, bssid, security, level, findNetworkId(ssid), listener);
	}

	public void connectWithListener(String ssid, String bssid, String password, int type, ConnectStatusListener listener) {
		getConnector().notifyUserActionWithSsid(ssid, 1);
		startConnect(ssid, bssid, type, 4, addConfig(ssid, bssid, password, type), listener);
	}

	public void connectExisting(String ssid, String bssid, ConnectStatusListener listener) {
		getConnector().notifyUserActionWithSsid(ssid, 1);
		startConnect(ssid, bssid, 0, 4, findNetworkId(ssid), listener);
	}

	/**
	 * 自动连接到已保存的WiFi
	 */
	public void saveWifiConfig(String ssid, String bssid, int encryptionType, int level) {
		int networkId = findNetworkId(ssid);
		if (networkId != -1) {
			wifiManager.enableNetwork(networkId, true);
		}
	}

	public void disconnectCurrent() {
		wifiManager.disconnect();
	}

	/**
	 * 用户断开: 禁用该WiFi以免立即重连
	 */
	public boolean disconnect(String ssid, String bssid) {
		int networkId = findNetworkId(ssid);
		boolean result = networkId != -1 && wifiManager.disableNetwork(networkId);
		result = wifiManager.disconnect() || result;
		getConnector().notifyUserActionWithSsid(ssid, 2);
		return result;
	}

	public boolean disableWifi(String ssid, String bssid) {
		return disconnect(ssid, bssid);
	}

	public void disableSsid(String ssid) {
		int networkId = findNetworkId(ssid);
		if (networkId != -1) {
			wifiManager.disableNetwork(networkId);
		}
		synchronized (this) {
			handler.removeCallbacks(connectTimeout);
			connectListener = null;
			connectingSsid = null;
		}
	}

	/**
	 * 删除该SSID的所有配置, 系统拒绝时返回false
	 */
	public boolean deleteWifi(String ssid) {
		boolean result = true;
		for (WifiConfiguration config : getConfiguredNetworks()) {
			if (TextUtils.equals(stripQuotes(config.SSID), ssid)) {
				result = wifiManager.removeNetwork(config.networkId) && result;
			}
		}
		wifiManager.saveConfiguration();
		return result;
	}

	public void removeWifi(String ssid) {
		deleteWifi(ssid);
	}

	public void saveWifiState() {
		wifiManager.saveConfiguration();
	}

	public void removeUser(int userId) {
		context.getSharedPreferences(WifiStore.STORE_NAME + "_" + userId, Context.MODE_PRIVATE).edit().clear().apply();
	}

	public void bindToWifiNetwork() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		for (Network network : connectivityManager.getAllNetworks()) {
			NetworkInfo info = connectivityManager.getNetworkInfo(network);
			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
				connectivityManager.bindProcessToNetwork(network);
				return;
			}
		}
	}

	public void unbindNetwork() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			connectivityManager.bindProcessToNetwork(null);
		}
	}

	// ----- WiFi开关 -----

	public void ensureWifiEnabled(MyGeneralBooleanCallBack callBack) {
		if (isWifiApEnabled()) {
			setApEnabled(null, false);
		}
		wifiManager.setWifiEnabled(true);
		waitForState(true, false, callBack);
	}

	public void ensureWifiDisabled(MyGeneralBooleanCallBack callBack) {
		wifiManager.setWifiEnabled(false);
		waitForState(false, false, callBack);
	}

	/**
	 * 在后台等待WiFi(或热点)到达目标状态, 最多10秒, 在主线程回调结果
	 */
	private void waitForState(final boolean enabled, final boolean ap, final MyGeneralBooleanCallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				for (int i = 0; i < 100 && !success; i++) {
					success = (ap ? isWifiApEnabled() : isWifiEnabled()) == enabled;
					if (!success) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				final boolean result = success;
				if (callBack != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.callBack(result);
						}
					});
				}
			}
		}).start();
	}

	// ----- 热点 -----

	private Object invokeHidden(String name, Class[] types, Object... args) {
		try {
			Method method = WifiManager.class.getMethod(name, types);
			return method.invoke(wifiManager, args);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Newer Android has no setWifiApEnabled; its startSoftAp/stopSoftAp are asked then.
	 */
	private void setApEnabled(WifiConfiguration config, boolean enabled) {
		if (invokeHidden("setWifiApEnabled", new Class[]{WifiConfiguration.class, boolean.class}, config, enabled) == null) {
			if (enabled) {
				invokeHidden("startSoftAp", new Class[]{WifiConfiguration.class}, config);
			} else {
				invokeHidden("stopSoftAp", new Class[0]);
			}
		}
	}

	public WifiConfiguration getHotspotConfig() {
		Object config = invokeHidden("getWifiApConfiguration", new Class[0]);
		if (config instanceof WifiConfiguration) {
			hotspotConfig = (WifiConfiguration) config;
		} else if (hotspotConfig == null) {
			hotspotConfig = new WifiConfiguration();
		}
		return hotspotConfig;
	}

	public void setHotspotConfig(WifiConfiguration config) {
		hotspotConfig = config;
		invokeHidden("setWifiApConfiguration", new Class[]{WifiConfiguration.class}, config);
	}

	public void setHotspotSsid(String ssid) {
		WifiConfiguration config = getHotspotConfig();
		config.SSID = ssid;
		setHotspotConfig(config);
	}

	/**
	 * type: 0 开放, 2 WPA2-PSK
	 */
	public void setHotspotSecurity(int type, String password) {
		WifiConfiguration config = getHotspotConfig();
		setApSecurity(config, type == 0 ? null : password);
		setHotspotConfig(config);
	}

	private void setApSecurity(WifiConfiguration config, String password) {
		config.allowedKeyManagement.clear();
		if (TextUtils.isEmpty(password)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.preSharedKey = null;
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
			config.preSharedKey = password;
		}
	}

	public void openHotspot(String ssid, String bssid, String password, MyGeneralBooleanCallBack callBack) {
		wifiManager.setWifiEnabled(false);
		WifiConfiguration config = getHotspotConfig();
		config.SSID = ssid;
		config.BSSID = bssid;
		setApSecurity(config, password);
		hotspotConfig = config;
		setApEnabled(config, true);
		waitForState(true, true, callBack);
	}

	public void stopHotspotAndCallBack(boolean restoreWifi, MyGeneralBooleanCallBack callBack) {
		setApEnabled(null, false);
		if (restoreWifi) {
			wifiManager.setWifiEnabled(true);
		}
		waitForState(false, true, callBack);
	}

	// ----- 嵌套类型 -----

	public interface ConnectStatusListener {
		void onConnectStatus(U9LocalWifi wifi, int status);
	}

	public interface LocationCallback {
		void onResult(boolean success, ArrayList<U9LocalWifi> wifis);
	}

	public static class WifiDetail {
		private String ipAddress = "0.0.0.0";
		private String bssid;
		private int frequency;
		private int linkSpeed;

		public String getIpAddress() {
			return ipAddress;
		}

		public String getBssid() {
			return bssid == null ? "" : bssid;
		}

		/**
		 * 由频率换算信道
		 */
		public int getChannel() {
			if (frequency == 2484) {
				return 14;
			} else if (frequency >= 2412 && frequency < 2484) {
				return (frequency - 2407) / 5;
			} else if (frequency >= 5000) {
				return (frequency - 5000) / 5;
			}
			return 0;
		}

		public int getFrequency() {
			return frequency;
		}

		public int getLinkSpeed() {
			return linkSpeed;
		}
	}

	/**
	 * 本地WiFi表(按账户), 以SSID为键, 值为JSON; 第一次使用时读取, 切换账户后init()重新读取
	 */
	public static class WifiStore extends BasePreferences {
		static final String STORE_NAME = "U9_LOCAL_WIFI";

		private WifiHelper helper;
		private Map<String, JSONObject> rows = null;

		WifiStore(WifiHelper helper) {
			this.helper = helper;
			NAME = STORE_NAME;
		}

		public synchronized void init() {
			rows = new LinkedHashMap<>();
			SharedPreferences prefs = helper.context.getSharedPreferences(getPrefsFileName(helper.context), Context.MODE_PRIVATE);
			for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
				try {
					rows.put(entry.getKey(), new JSONObject((String) entry.getValue()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private JSONObject getRow(String ssid) {
			if (rows == null) {
				init();
			}
			return ssid == null ? null : rows.get(ssid);
		}

		/**
		 * keyValues: 键, 值, 键, 值...; 没有记录时新建(允许自动连接)
		 */
		private synchronized void update(String ssid, Object... keyValues) {
			if (ssid == null) {
				return;
			}
			JSONObject row = getRow(ssid);
			try {
				if (row == null) {
					row = new JSONObject();
					row.put("ssid", ssid);
					row.put("autoConnect", true);
					rows.put(ssid, row);
				}
				for (int i = 0; i < keyValues.length; i += 2) {
					row.put((String) keyValues[i], keyValues[i + 1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			putValue(helper.context, ssid, row.toString());
		}

		private static U9LocalWifi toLocalWifi(JSONObject row) {
			U9LocalWifi wifi = new U9LocalWifi();
			wifi.setSsid(row.optString("ssid"));
			wifi.setBssid(row.optString("bssid", null));
			wifi.setRemark(row.optString("remark", ""));
			wifi.setPassword(row.optString("password", null));
			wifi.setAddress(row.optString("address", null));
			wifi.setEncryptionType(row.optInt("encryption"));
			wifi.setOwnership(row.optInt("ownership"));
			wifi.setFavorite(row.optBoolean("favorite"));
			wifi.setAutoConnect(row.optBoolean("autoConnect", true));
			wifi.setLatitude(row.optDouble("latitude", 0));
			wifi.setLongitude(row.optDouble("longitude", 0));
			wifi.setInternetOkTime(row.optInt("internetOkTime", -1));
			return wifi;
		}

		public synchronized U9LocalWifi findWifi(String ssid) {
			JSONObject row = getRow(ssid);
			return row == null ? null : toLocalWifi(row);
		}

		public U9LocalWifi findBySsid(String ssid) {
			return findWifi(ssid);
		}

		public U9LocalWifi getLocalWifi(String ssid) {
			return findWifi(ssid);
		}

		public String findRemark(String ssid) {
			U9LocalWifi wifi = findWifi(ssid);
			return wifi == null ? null : wifi.getRemark();
		}

		/**
		 * 通知标题: 有备注用备注, 否则用SSID
		 */
		public String getTitle(String ssid) {
			String remark = findRemark(ssid);
			return TextUtils.isEmpty(remark) ? ssid : remark;
		}

		public synchronized List<U9LocalWifi> getLocalWifis() {
			if (rows == null) {
				init();
			}
			List<U9LocalWifi> list = new ArrayList<>();
			for (JSONObject row : rows.values()) {
				list.add(toLocalWifi(row));
			}
			return list;
		}

		/**
		 * 下载的公共WiFi, 归属为1
		 */
		public void addWifi(U9LocalWifi wifi) {
			update(wifi.getSsid(), "remark", wifi.getRemark(), "password", wifi.getPassword(),
					"encryption", wifi.getEncryptionType(), "address", wifi.getAddress(),
					"latitude", wifi.getLatitude(), "longitude", wifi.getLongitude(), "ownership", 1);
		}

		void recordWifi(String ssid, String bssid, int encryptionType) {
			update(ssid, "bssid", bssid, "encryption", encryptionType);
		}

		void setInternetOk(String ssid) {
			update(ssid, "internetOkTime", (int) (System.currentTimeMillis() / 1000));
		}

		public void setFavorite(String ssid, boolean favorite) {
			update(ssid, "favorite", favorite);
		}

		public void setNick(String ssid, String nick) {
			update(ssid, "remark", nick);
		}

		public void setRemark(String ssid, String remark) {
			setNick(ssid, remark);
		}

		public void setAutoConnect(String ssid, boolean autoConnect) {
			update(ssid, "autoConnect", autoConnect);
		}

		/**
		 * 未记录的WiFi允许自动连接
		 */
		public synchronized boolean isAvailable(String ssid) {
			JSONObject row = getRow(ssid);
			return row == null || row.optBoolean("autoConnect", true);
		}

		public void saveWifiLocation(String ssid, String bssid, int encryptionType, String address, double latitude, double longitude) {
			update(ssid, "bssid", bssid, "encryption", encryptionType, "address", address,
					"latitude", latitude, "longitude", longitude);
		}

		/**
		 * 经纬度在(latitude, longitude)附近radius度以内的WiFi
		 */
		public void queryNearbyWifis(double latitude, double longitude, double radius, LocationCallback callback) {
			ArrayList<U9LocalWifi> list = new ArrayList<>();
			for (U9LocalWifi wifi : getLocalWifis()) {
				if (wifi.getLatitude() == 0 && wifi.getLongitude() == 0) {
					continue;
				}
				if (Math.abs(wifi.getLatitude() - latitude) <= radius && Math.abs(wifi.getLongitude() - longitude) <= radius) {
					list.add(wifi);
				}
			}
			callback.onResult(true, list);
		}

		/**
		 * 系统中保存的WiFi, 附带本地表中的备注/收藏/归属
		 */
		public List<U9LocalWifi> loadNativeConfigs() {
			List<U9LocalWifi> list = new ArrayList<>();
			Set<String> added = new HashSet<>();
			for (WifiConfiguration config : helper.getConfiguredNetworks()) {
				String ssid = stripQuotes(config.SSID);
				if (TextUtils.isEmpty(ssid) || !added.add(ssid)) {
					continue;
				}
				list.add(toNativeWifi(ssid, config));
			}
			return list;
		}

		private U9LocalWifi toNativeWifi(String ssid, WifiConfiguration config) {
			U9LocalWifi wifi = findWifi(ssid);
			if (wifi == null) {
				wifi = new U9LocalWifi();
				wifi.setSsid(ssid);
				wifi.setRemark("");
			}
			wifi.setEncryptionType(getConfigSecurity(config));
			return wifi;
		}

		public U9LocalWifi findNativeWifi(String ssid) {
			for (WifiConfiguration config : helper.getConfiguredNetworks()) {
				if (TextUtils.equals(stripQuotes(config.SSID), ssid)) {
					return toNativeWifi(ssid, config);
				}
			}
			return null;
		}

		/**
		 * 删除系统配置和本地记录, 系统拒绝时返回false
		 */
		public boolean deleteSavedWifi(String ssid) {
			if (!helper.deleteWifi(ssid)) {
				return false;
			}
			synchronized (this) {
				if (getRow(ssid) != null) {
					rows.remove(ssid);
				}
			}
			remove(helper.context, ssid);
			return true;
		}
	}
}
