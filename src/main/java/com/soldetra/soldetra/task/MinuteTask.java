/*
 * Every 60 ticks, passes the current SSID to the password store's cleanupExpired.
 */
package com.soldetra.soldetra.task;

import android.content.Context;

import com.soldetra.soldetra.wifi.WifiHelper;

public class MinuteTask extends ScheduledTask {

	final int period = 60;

	public MinuteTask(Context context) {
		super(context);
	}

	@Override
	public boolean shouldRun(int times) {
		return times % period == 0;
	}

	@Override
	public void execute() {

		String ssid = WifiHelper.getInstance(context).getCurrentSsid();
		WifiHelper.getInstance(context).getPasswordStore().cleanupExpired(ssid);

	}

}
