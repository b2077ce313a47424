package com.soldetra.soldetra.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.ui.MainActivity;

/**
 * 处理"U9WB_WIFI_UPDATE"广播(WifiBroadcasts), 按"U9WB_KEY_TYPE"分发到界面
 */
public class SoldeTraUpdateReceiver extends BroadcastReceiver {

	private final String TAG = this.getClass().getName();
	private MainActivity activity;

	public SoldeTraUpdateReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String type = intent.getStringExtra("U9WB_KEY_TYPE");
			if ("U9WB_REFRESH_VIEW".equals(type)) {
				activity.getPresenter().onWifiListRefreshed(activity.getSoldeTraManager().getWifiList());
			} else if ("U9WB_NOTIFY_LAN_WIFI".equals(type)) {
				activity.getPresenter().notifyLocalAreaNetwork();
			} else if ("U9WB_UPDATE_CONNECTING".equals(type)) {
				activity.getPresenter().notifyConnectingWifi(readWifi(intent));
			} else if ("U9WB_UPDATE_CONNECTING_STATUS".equals(type)) {
				// 10 连接中, 20 认证中, 30 获取IP, 100 已连接, 其他为失败
				int status = intent.getIntExtra("U9WB_KEY_WIFI_STATUS", -1);
				if (status == 10 || status == 20 || status == 30) {
					activity.getPresenter().notifyConnectingWifiProgress(readWifi(intent), status);
				} else if (status == 100) {
					activity.getPresenter().notifyConnectedWifi(readWifi(intent));
				} else {
					activity.getPresenter().notifyConnectFailed();
				}
			} else if ("U9WB_UPDATE_NO_CONNECTION".equals(type)) {
				activity.getPresenter().notifyDisconnected();
			} else if ("U9WB_WRONG_PASSWORD".equals(type)) {
				String ssid = intent.getStringExtra("U9WB_KEY_WIFI_SSID");
				activity.onConnectFailed(ssid == null ? "" : ssid, intent.getIntExtra("U9WB_KEY_WIFI_TYPE", 0));
			} else if ("U9WB_CONNECT_TIMEOUT".equals(type)) {
				activity.handleStatusCode(110);
			} else if ("U9WB_USING_DATA".equals(type)) {
				activity.getPresenter().notifyUseMobileData();
			} else if ("U9WB_NO_INTERNET".equals(type)) {
				activity.getPresenter().notifyNoNetwork();
			} else if ("U9WB_UPDATE_MAP".equals(type)) {
				activity.refreshWifiMap();
			} else if ("U9WB_NOTIFY_WIFI_STATE".equals(type)) {
				// 0 WiFi打开, 1 WiFi关闭, 2 热点打开, 3 热点关闭
				int state = intent.getIntExtra("U9WB_WIFI_OR_SELF_AP", -1);
				if (state == 0) {
					activity.getPresenter().notifyWifiOpened();
				} else if (state == 1) {
					activity.getPresenter().notifyWifiClosed();
				} else if (state == 2) {
					activity.getPresenter().notifySelfApOpened();
				} else if (state == 3) {
					activity.getPresenter().notifySelfApClosed();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUploader.logException(context, TAG, "onReceive", e);
		}
	}

	private WifiNetwork readWifi(Intent intent) {
		WifiNetwork wifi = new WifiNetwork();
		wifi.setSsid(intent.getStringExtra("U9WB_KEY_WIFI_SSID"));
		wifi.setBssid(intent.getStringExtra("U9WB_KEY_WIFI_BSSID"));
		wifi.setRemark(intent.getStringExtra("U9WB_KEY_WIFI_NICK"));
		wifi.setFavorite(intent.getBooleanExtra("U9WB_KEY_WIFI_FAVORITE", false));
		wifi.setType(intent.getIntExtra("U9WB_KEY_WIFI_TYPE", 0));
		wifi.setLevel(intent.getIntExtra("U9WB_KEY_WIFI_LEVEL", 0));
		wifi.setSecurity(activity.getSoldeTraManager().getCurrentSecurity());
		return wifi;
	}
}
