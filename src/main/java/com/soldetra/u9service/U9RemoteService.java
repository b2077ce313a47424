package com.soldetra.u9service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.soldetra.soldetra.ui.WifiNotifier;

/**
 * Keeps the Wi-Fi state notification (id 100, the id WifiNotifier updates) in the foreground.
 */
public class U9RemoteService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Notification notification = WifiNotifier.buildStateNotification(this, getPackageName(),
                    intent.getStringExtra("ticker"), intent.getStringExtra("title"),
                    intent.getStringExtra("content"));
            startForeground(100, notification);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
