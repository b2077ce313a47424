package com.soldetra.u9service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.soldetra.soldetra.task.TaskScheduler;

/**
 * Core service: runs the TaskScheduler and its periodic tasks while it lives.
 */
public class U9Service extends Service {
    private TaskScheduler scheduler;

    @Override
    public void onCreate() {
        super.onCreate();
        scheduler = new TaskScheduler(getApplicationContext());
        scheduler.setService(this);
        scheduler.start();
    }

    @Override
    public void onDestroy() {
        scheduler.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
