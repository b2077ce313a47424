/*
 * Uploads logs about once an hour while Wi-Fi is connected, using its own counter in place of the
 * scheduler tick.
 */
package com.soldetra.soldetra.task;

import android.content.Context;

import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.wifi.WifiHelper;

public class HourTask extends ScheduledTask {

	final int period = 3600;
	final int resetValue = period - 60;
	/**
	 * Starts 60 short of the period, so the first hit comes on the 60th call.
	 */
	int counter = period - 60;
	
	public HourTask(Context context) {
		super(context);
	}

	@Override
	public boolean shouldRun(int times) {
		boolean hit = false;
		counter++;
		
		if (counter >= period) {
			counter = resetValue;
			hit = true;
		}
		
		return hit;
	}

	@Override
	public void execute() {
		if (!(WifiHelper.getInstance(context).isWifiConnected())) {
			// Without Wi-Fi, the next try comes 60 calls later; after an upload attempt, counter 0
			// delays the next one by 3600 calls.
			counter = resetValue;
			return;
		}
		
		try {
			new LogUploader().uploadLogs(context);
		} catch (Exception e) {			
			e.printStackTrace();
		}
		counter = 0;
	}

}
