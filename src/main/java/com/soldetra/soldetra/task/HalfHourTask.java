/*
 * Uploads cached files through CacheUploader on ticks divisible by 1800, which is every half hour
 * at the scheduler's one-second tick.
 */
package com.soldetra.soldetra.task;

import android.content.Context;

import com.soldetra.soldetra.net.CacheUploader;

public class HalfHourTask extends ScheduledTask {
	
	final int period = 1800;

	public HalfHourTask(Context context) {
		super(context);
	}

	@Override
	public boolean shouldRun(int times) {
		return times % period == 0;
	}

	@Override
	public void execute() {
		new CacheUploader().uploadCachedFiles(context);
	}

}
