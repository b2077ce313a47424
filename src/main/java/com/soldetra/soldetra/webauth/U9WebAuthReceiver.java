/*
 * Receives the app-local web-auth broadcasts built by WebAuthBroadcasts and turns each one, by its
 * type string, into a call on the MainActivity it was constructed with: status codes, auth
 * restarts, input dialogs, connection lists or WebView content. Types it does not recognise are
 * ignored. Any exception is printed and uploaded through LogUploader rather than thrown.
 */
package com.soldetra.soldetra.webauth;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.nativemethod.webauth.U9InputParam;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.WifiSessionHolder;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.webauth.engine.U9AuthForPku;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.ArrayList;

public class U9WebAuthReceiver extends BroadcastReceiver {
	
	private final String TAG = this.getClass().getName();
	/**
	 * Held for the receiver's lifetime; every handler calls into it.
	 */
	private MainActivity activity;
	public U9WebAuthReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String type = intent.getStringExtra("U9WAB_KEY_TYPE");
			if ("U9WAB_UPDATE_CHECKING".equals(type)) {
				handleUpdateChecking();
			} else if ("U9WAB_PKU_FREE".equals(type)) {
				handlePkuFree();
			} else if ("U9WAB_CHECK_NETWORK_RESULT".equals(type)) {
				int result = intent.getIntExtra("U9WAB_KEY_UPDATE_RESULT", -1);
				handleCheckNetworkResult(result);
			} else if ("U9WAB_FIRE".equals(type)) {
				activity.getWebAuthEngine().checkAndAuth(activity, true);
			} else if ("U9WAB_DOING_WEB_LOGIN".equals(type)) {
				activity.mapStatusToCode(300);
			} else if ("U9WAB_POST_RESULT".equals(type)) {
				int result = intent.getIntExtra("U9WAB_KEY_POST_RESULT", -1);
				handlePostResult(result);
			} else if ("U9WAB_POST_SHOW_RESPONSE".equals(type)) {
				// Response types come from WebAuthBroadcasts. Types 3 (free login), 4 (charge
				// login) and 5 (logout) map to fixed status codes, and type 2 carries message text
				// to classify. Any other value, including a missing extra read as 0, loads the
				// text as HTML.
				int rspType = intent.getIntExtra("U9WAB_KEY_RESPONSE_TYPE", 0);
				if (3 == rspType) {
					activity.handleStatusCode(120);
				} else if (4 == rspType) {
					activity.handleStatusCode(121);
				} else if (5 == rspType) {
					activity.handleStatusCode(135);
				} else if (2 == rspType) {
					String msg = intent.getStringExtra("U9WAB_KEY_RESPONSE");
					handleResponseMessage(msg);
				} else {
					String rspHtml = intent.getStringExtra("U9WAB_KEY_RESPONSE");
					showResponseHtml(rspHtml);
				}
			} else if ("U9WAB_POST_SHOW_INPUT".equals(type)) {
				String ssid = intent.getStringExtra("U9WAB_KEY_INPUT_SSID");
				int which = intent.getIntExtra("U9WAB_KEY_INPUT_WHICH", 0);
				ArrayList<U9InputParam> params = intent.getParcelableArrayListExtra("U9WAB_KEY_INPUT_PARAMS"); 
				showInput(ssid, which, params);
			} else if ("U9WAB_POST_SHOW_PKU_INPUT".equals(type)) {
				ArrayList<U9InputParam> params = intent.getParcelableArrayListExtra("U9WAB_KEY_INPUT_PARAMS");
				int which = intent.getIntExtra("U9WAB_KEY_INPUT_WHICH", 0);
				showPkuInput(which, params);
			} else if ("U9WAB_POST_SHOW_PKU_CONNECTIONS".equals(type)) {
				Parcelable[] arr = intent.getParcelableArrayExtra("U9WAB_KEY_PKU_CONNECTIONS");
				// No extra is sent when the sender's array is null, and that null reaches
				// onAuthResult unchanged.
				if (arr == null) {
					showPkuConnections(null);
				} else {
					// The unparceled array is a plain Parcelable[], so it is cast element by
					// element; casting the whole array to U9AuthForPku[] would throw
					// ClassCastException.
					U9AuthForPku[] ufp = new U9AuthForPku[arr.length];
					for (int i = 0; i < arr.length; i ++) {
						ufp[i] = (U9AuthForPku) arr[i];
					}
					showPkuConnections(ufp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUploader.logException(context, TAG, "onReceive", e);
		}
	}
	
	private void handleUpdateChecking() {
		activity.mapStatusToCode(100);
	}
	
	@TargetApi(23)
	private void handleCheckNetworkResult(int result) {
		// Results that arrive while Wi-Fi is not connected are dropped.
		if (WifiHelper.getInstance(activity).isWifiConnected()) {
			activity.mapStatusToCode(result);
			// A result of 0 on API 23 or later reports the captive portal as dismissed, and
			// nulling the field makes that happen once per portal object.
			if (result == 0 && AppUtils.getSdkVersion() >= 23 && activity.captivePortal != null) {
				activity.captivePortal.reportCaptivePortalDismissed();
				activity.captivePortal = null;
			}
		}
	}
	
	private void handlePkuFree() {
		activity.stopAuth();
	}
	
	private void handlePostResult(int result) {
		// Only 0 and 3 reach mapStatusToCode, 200 becomes status 150, and every other result is
		// ignored.
		if (result == 0 || 3 == result) {
			activity.mapStatusToCode(result);
		} else if (200 == result) {
			activity.handleStatusCode(150);
		}
	}
	
	private synchronized void handleResponseMessage(String msg) {
		// The first matching phrase wins, so a message containing both the connection-limit text
		// and the password text gives 132. Text that matches none gives 150, the same code a post
		// result of 200 produces.
		int code;
		if (msg.contains("当前连接数超过预定值")) {
			code = 132;
		} else if (msg.contains("口令错误")) {
			code = 131;
		} else if (msg.contains("被封/账户名错/注销") || msg.contains("被封")) {
			code = 133;
		} else if (msg.contains("不在申请访问服务的范围内")) {
			code = 134;
		} else if (msg.contains("没有访问收费地址的权限")) {
			code = 136;
		} else if (msg.contains("已登录超过")) {
			code = 137;
		} else {
			code = 150;
		}
		activity.handleStatusCode(code);
	}
	
	private void showResponseHtml(String html) {
		activity.refreshWifiList();
		activity.getWebView().loadData(html, "text/html; charset=UTF-8", null);
	}
	
	private void showInput(String ssid, int which, ArrayList<U9InputParam> params) {
		WifiSessionHolder.getInstanceFor(ssid, which).onParamsReady(activity, params);
	}
	
	private void showPkuInput(int which, ArrayList<U9InputParam> params) {
		activity.showAuthDialog(which, params);
	}
	
	private void showPkuConnections(U9AuthForPku[] ufp) {
		activity.onAuthResult(ufp);
	}

}
