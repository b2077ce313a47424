/*
 * Builds and sends broadcast intents that announce WiFi events. Every method uses the same action
 * string and marks the event kind in the U9WB_KEY_TYPE extra, so one receiver registered for that
 * action gets all of them and tells them apart by that extra. Some events add SSID, BSSID,
 * nickname, favourite flag, level, type, status or state extras. All sends go through the private
 * sendBroadcast, which skips the send when the context is null.
 */
package com.soldetra.soldetra.wifi;

import android.content.Context;
import android.content.Intent;

/**
 * 发送wifi状态更新广播
 */
public class WifiBroadcasts {

	/**
	 * 发送刷新界面的广播
	 */
	public static void sendRefreshView(Context context) {
		// Each call builds a new intent, so the extras of one event never carry over into another.
		Intent intent = new Intent();
		// Filter
		intent.setAction("U9WB_WIFI_UPDATE");
		// PutExtras
		intent.putExtra("U9WB_KEY_TYPE", "U9WB_REFRESH_VIEW");

		sendBroadcast(context, intent);
	}

	/**
	 * Carries only the type extra, like the refresh, no-connection, timeout, using-data,
	 * no-internet and map-update events.
	 */
	public static void sendNotifyLanWifi(Context context) {
		Intent intent = new Intent();
		// Filter
		intent.setAction("U9WB_WIFI_UPDATE");
		// PutExtras
		intent.putExtra("U9WB_KEY_TYPE", "U9WB_NOTIFY_LAN_WIFI");

		sendBroadcast(context, intent);
	}

	/**
	 * Values are put as given, with no range check; a null ssid, bssid or nick is stored as a null
	 * String extra.
	 */
	public static void sendConnectingStatus(Context context, String ssid, String bssid, String nick, boolean isFavor, int level, int type, int status) {
		Intent intent = new Intent();
		// Filter
		intent.setAction("U9WB_WIFI_UPDATE");
		// PutExtras
		intent.putExtra("U9WB_KEY_TYPE", "U9WB_UPDATE_CONNECTING_STATUS");
		intent.putExtra("U9WB_KEY_WIFI_SSID", ssid);
		intent.putExtra("U9WB_KEY_WIFI_BSSID", bssid);
		intent.putExtra("U9WB_KEY_WIFI_NICK", nick);
		intent.putExtra("U9WB_KEY_WIFI_FAVORITE", isFavor);
		intent.putExtra("U9WB_KEY_WIFI_LEVEL", level);
		intent.putExtra("U9WB_KEY_WIFI_TYPE", type);
		intent.putExtra("U9WB_KEY_WIFI_STATUS", status);
		sendBroadcast(context, intent);
	}


	/**
	 * Same extras as sendConnectingStatus but without status. Here type comes before level, the
	 * reverse of sendConnectingStatus.
	 */
	public static void sendConnecting(Context context, String ssid, String bssid, String nick, boolean isFavor, int type,int level) {
		Intent intent = new Intent();
		// Filter
		intent.setAction("U9WB_WIFI_UPDATE");
		// PutExtras
		intent.putExtra("U9WB_KEY_TYPE", "U9WB_UPDATE_CONNECTING");
		intent.putExtra("U9WB_KEY_WIFI_SSID", ssid);
		intent.putExtra("U9WB_KEY_WIFI_BSSID", bssid);
		intent.putExtra("U9WB_KEY_WIFI_NICK", nick);
		intent.putExtra("U9WB_KEY_WIFI_FAVORITE", isFavor);
		intent.putExtra("U9WB_KEY_WIFI_TYPE", type);
		intent.putExtra("U9WB_KEY_WIFI_LEVEL", level);

		sendBroadcast(context, intent);
	}

	/**
	 * 无连接wifi广播
	 */
	public static void sendNoConnection(Context context) {
		Intent intent = new Intent();

		// Filter
		intent.setAction("U9WB_WIFI_UPDATE");

		// putExtra
		intent.putExtra("U9WB_KEY_TYPE", "U9WB_UPDATE_NO_CONNECTION");

		sendBroadcast(context, intent);
	}

	/**
	 * The login type goes under the same U9WB_KEY_WIFI_TYPE key that the connecting events use for
	 * their type argument.
	 */
	public static void sendWrongPassword(Context context, String ssid, int loginType) {
		Intent intent = new Intent();

		// Filter
		intent.setAction("U9WB_WIFI_UPDATE");

		// putExtra
		intent.putExtra("U9WB_KEY_TYPE", "U9WB_WRONG_PASSWORD");
		intent.putExtra("U9WB_KEY_WIFI_SSID", ssid);
		intent.putExtra("U9WB_KEY_WIFI_TYPE", loginType);

		sendBroadcast(context, intent);
	}

	/**
	 * This is a type-only event, so receivers get no SSID with it.
	 */
	public static void sendConnectTimeout(Context context) {
		Intent intent = new Intent();

		// Filter
		intent.setAction("U9WB_WIFI_UPDATE");

		// putExtra
		intent.putExtra("U9WB_KEY_TYPE", "U9WB_CONNECT_TIMEOUT");

		sendBroadcast(context, intent);
	}

	public static void sendUsingData(Context context) {
		Intent intent = new Intent();

		// Filter
		intent.setAction("U9WB_WIFI_UPDATE");

		// putExtra
		intent.putExtra("U9WB_KEY_TYPE", "U9WB_USING_DATA");

		sendBroadcast(context, intent);
	}
	
	public static void sendNoInternet(Context context) {
		Intent intent = new Intent();

		// Filter
		intent.setAction("U9WB_WIFI_UPDATE");

		// putExtra
		intent.putExtra("U9WB_KEY_TYPE", "U9WB_NO_INTERNET");

		sendBroadcast(context, intent);
	}

	public static void sendUpdateMap(Context context) {
		Intent intent = new Intent();

		// Filter
		intent.setAction("U9WB_WIFI_UPDATE");

		// putExtra
		intent.putExtra("U9WB_KEY_TYPE", "U9WB_UPDATE_MAP");

		sendBroadcast(context, intent);
	}

	//通知wifi 开关的变化
	public static void sendWifiState(Context context, int state) {
		Intent intent = new Intent();
		// Filter
		intent.setAction("U9WB_WIFI_UPDATE");
		// PutExtras
		intent.putExtra("U9WB_KEY_TYPE", "U9WB_NOTIFY_WIFI_STATE");
		// The state int is sent under U9WB_WIFI_OR_SELF_AP rather than a U9WB_KEY_ name, so
		// receivers must read that exact key.
		intent.putExtra("U9WB_WIFI_OR_SELF_AP", state);

		sendBroadcast(context, intent);
	}
	
	/**
	 * This is the single exit for every event; a null context makes the call a silent no-op, so
	 * callers get no sign that nothing was sent.
	 */
	private static void sendBroadcast(Context context, Intent intent) {
		if (context == null) {
			return;
		}
		context.sendBroadcast(intent);
	}
}
