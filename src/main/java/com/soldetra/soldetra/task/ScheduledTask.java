/*
 * Base type for scheduled jobs: shouldRun receives the tick count and decides whether execute
 * runs.
 */
package com.soldetra.soldetra.task;

import android.content.Context;

public abstract class ScheduledTask {

	final String TAG = getClass().getName();

	final Context context;

	public ScheduledTask(Context context) {

		this.context = context;

	}

	public abstract boolean shouldRun(int times);

	public abstract void execute();

}
