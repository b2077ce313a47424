/*
 * Calls the connectivity checker's onTick on every tick for which AppUtils.isForeground(context)
 * returns true.
 */
package com.soldetra.soldetra.task;

import android.content.Context;

import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.wifi.WifiHelper;

public class NetworkCheckTask extends ScheduledTask {
	

	public NetworkCheckTask(Context context) {
		super(context);
	}

	@Override
	public boolean shouldRun(int times) {
		return AppUtils.isForeground(context);
	}

	@Override
	public void execute() {
		WifiHelper.getInstance(context).getConnectivityChecker().onTick();
	}

}
