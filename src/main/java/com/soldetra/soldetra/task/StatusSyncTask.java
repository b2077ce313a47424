/*
 * Every 10 ticks, reports the Wi-Fi SSID with its byte count and the mobile byte count to
 * WifiStatistic.
 */
package com.soldetra.soldetra.task;

import android.content.Context;

import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.webauth.WebAuthBroadcasts;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.WifiStatistic;

public class StatusSyncTask extends ScheduledTask {

	final int period = 10;
	
	public StatusSyncTask(Context context) {
		super(context);
	}

	@Override
	public boolean shouldRun(int times) {
		return times % period == 0;
	}

	@Override
	public void execute() {
		// 检测是否连接WIFI
		String ssid = WifiHelper.getInstance(context).getCurrentSsid();
		// 如果已经连接WIFI
		if (ssid != null) {
			long dataFlow = WifiHelper.getInstance(context).getTrafficCounter().getWifiBytes();

			WifiStatistic.getInstance().onWifiChanged(ssid, dataFlow);

			// The signal broadcasts are sent only while MainActivity.loaded is false: weak when
			// getCurrentSignalLevel(10) returns 1, normal otherwise.
			if (!MainActivity.loaded) {
				if (WifiHelper.getInstance(context).getCurrentSignalLevel(10) == 1) {
					WebAuthBroadcasts.sendSignalWeak(context);
				} else {
					WebAuthBroadcasts.sendSignalNormal(context);
				}
			}
		}

		// 检测是否连上流量
		if (WifiHelper.getInstance(context).getNetworkType() != 0) {
			long dataFlow = WifiHelper.getInstance(context).getTrafficCounter().getMobileBytes();
			WifiStatistic.getInstance().updateDataUsage(dataFlow);
		} else {
			// A network type of 0 reports -1 in place of a byte count.
			WifiStatistic.getInstance().updateDataUsage(-1);
		}
	}

}
