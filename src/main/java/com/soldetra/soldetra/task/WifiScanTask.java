/*
 * Every 600 ticks, starts a Wi-Fi scan if Wi-Fi is enabled, the app passes AppUtils.isForeground,
 * and no network is connected.
 */
package com.soldetra.soldetra.task;

import android.content.Context;

import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.wifi.WifiHelper;

public class WifiScanTask extends ScheduledTask {
	
	final int period = 600;
	
	public WifiScanTask(Context context) {
		super(context);
	}

	@Override
	public boolean shouldRun(int times) {
		return times % period == 0;
	}

	@Override
	public void execute() {
		if (WifiHelper.getInstance(context).isWifiEnabled() && AppUtils.isForeground(context)) {
			if (!WifiHelper.getInstance(context).isWifiConnected()) {
				WifiHelper.getInstance(context).startScan();
			}
		}
	}
	

}
