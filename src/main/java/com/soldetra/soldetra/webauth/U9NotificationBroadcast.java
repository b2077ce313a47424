/*
 * Sends an integer result as an app-local broadcast and, on receipt, hands it to the shared
 * WifiNotifier. WebAuthBroadcasts calls sendResult ahead of its own check and post result
 * broadcasts.
 */
package com.soldetra.soldetra.webauth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.ui.WifiNotifier;

public class U9NotificationBroadcast extends BroadcastReceiver {

	private final String TAG = this.getClass().getName();
	
	public static void sendResult(Context context, int result) {
		Intent intent = new Intent();
		intent.setAction("U9NB_NOTIFICATION");
		intent.putExtra("U9NB_KEY_RESULT", result);
		dispatch(context, intent);
	}
	
	private static void dispatch(Context context, Intent intent) {
		if (context != null) {
			// Setting the package keeps the broadcast inside this app; a null context drops it
			// silently.
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A missing extra arrives as -1.
			int result = intent.getIntExtra("U9NB_KEY_RESULT", -1);
			WifiNotifier.getInstance(context).notifyWebResult(null, null, result);
		} catch (Exception e) {
			e.printStackTrace();
			LogUploader.logException(context, TAG, "onReceive", e);
		}
	}

}
