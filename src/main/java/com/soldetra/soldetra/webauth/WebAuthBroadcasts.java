/*
 * Builds each web-auth event as an app-local broadcast with one shared action, a type string in
 * U9WAB_KEY_TYPE and per-type extras, for U9WebAuthReceiver to act on. Every check-network result,
 * and post results 0 and 3 only, are also sent first through U9NotificationBroadcast so the
 * notifier sees them. Every intent goes through dispatch, which does nothing without a context.
 */
package com.soldetra.soldetra.webauth;

import android.content.Context;
import android.content.Intent;

import com.soldetra.soldetra.nativemethod.webauth.U9InputParam;
import com.soldetra.soldetra.webauth.engine.U9AuthForPku;

import java.util.ArrayList;

public class WebAuthBroadcasts {
	
	public static void sendSignalWeak(Context context) {
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_UPDATE_SIGNAL_WEAK");
		dispatch(context, intent);
	}
	
	public static void sendSignalNormal(Context context) {
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_UPDATE_SIGNAL_MORMAL");
		dispatch(context, intent);
	}
	
	public static void sendPkuFree(Context context) {
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_PKU_FREE");
		dispatch(context, intent);
	}
	
	public static void sendCheckNetworkResult(Context context, int result) {
		U9NotificationBroadcast.sendResult(context, result);
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_CHECK_NETWORK_RESULT");
		intent.putExtra("U9WAB_KEY_UPDATE_RESULT", result);
		dispatch(context, intent);
	}
	
	public static void sendPostResult(Context context, int result) {
		// Other results, such as 200, skip the notification and go only to the receiver, which
		// turns 200 into status 150.
		if (result == 0 || 3 == result) {
			U9NotificationBroadcast.sendResult(context, result);
		}
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_POST_RESULT");
		intent.putExtra("U9WAB_KEY_POST_RESULT", result);
		dispatch(context, intent);
	}
	
	public static void sendFreeLoginResponse(Context context) {
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_POST_SHOW_RESPONSE");
		// The receiver maps response types 3, 4 and 5 to status codes 120, 121 and 135, so these
		// carry no text.
		intent.putExtra("U9WAB_KEY_RESPONSE_TYPE", 3);
		dispatch(context, intent);
	}
	
	public static void sendChargeLoginResponse(Context context) {
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_POST_SHOW_RESPONSE");
		intent.putExtra("U9WAB_KEY_RESPONSE_TYPE", 4);
		dispatch(context, intent);
	}
	
	public static void sendLogoutResponse(Context context) {
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_POST_SHOW_RESPONSE");
		intent.putExtra("U9WAB_KEY_RESPONSE_TYPE", 5);
		dispatch(context, intent);
	}
	
	/**
	 * Type 2 makes the receiver classify the text by known message phrases into a status code.
	 * Only types other than 2 through 5 get loaded into the WebView.
	 */
	public static void sendResponseHtml(Context context, String html) {
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_POST_SHOW_RESPONSE");
		intent.putExtra("U9WAB_KEY_RESPONSE", html);
		intent.putExtra("U9WAB_KEY_RESPONSE_TYPE", 2);
		dispatch(context, intent);
	}
	
	/**
	 * A null array adds no extra, so the receiver reads null and passes it on unchanged.
	 */
	public static void sendPkuConnections(Context context, U9AuthForPku[] ufp) {
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_POST_SHOW_PKU_CONNECTIONS");
		if (ufp != null) {
			intent.putExtra("U9WAB_KEY_PKU_CONNECTIONS", ufp);
		}
		dispatch(context, intent);
	}
	
	/**
	 * Makes the receiver call checkAndAuth on its activity with true.
	 */
	public static void sendFire(Context context) {
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_FIRE");
		dispatch(context, intent);
	}
	
	/**
	 * The receiver shows status 300 for this type.
	 */
	public static void sendDoingWebLogin(Context context) {
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_DOING_WEB_LOGIN");
		dispatch(context, intent);
	}
	
	/**
	 * The SSID and which together select the WifiSessionHolder that receives the params.
	 */
	public static void sendInput(Context context, String ssid, int which, ArrayList<U9InputParam> inputParams) {
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_POST_SHOW_INPUT");
		intent.putExtra("U9WAB_KEY_INPUT_SSID", ssid);
		intent.putExtra("U9WAB_KEY_INPUT_WHICH", which);
		intent.putParcelableArrayListExtra("U9WAB_KEY_INPUT_PARAMS", inputParams);
		dispatch(context, intent);
	}
	
	/**
	 * Unlike sendInput, no SSID is sent; the receiver passes which and params to showAuthDialog.
	 */
	public static void sendPkuInput(Context context, int which, ArrayList<U9InputParam> inputParams) {
		Intent intent = new Intent();
		intent.setAction("U9WAB_WEB_AUTH");
		intent.putExtra("U9WAB_KEY_TYPE", "U9WAB_POST_SHOW_PKU_INPUT");
		intent.putParcelableArrayListExtra("U9WAB_KEY_INPUT_PARAMS", inputParams);
		intent.putExtra("U9WAB_KEY_INPUT_WHICH", which);
		dispatch(context, intent);
	}
	
	/**
	 * Setting the package limits delivery to receivers in this app; with a null context nothing is
	 * sent.
	 */
	private static void dispatch(Context context, Intent intent) {
		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}
	
}
