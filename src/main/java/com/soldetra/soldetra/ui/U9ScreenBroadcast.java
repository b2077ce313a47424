/*
 * On each broadcast, once given a MainActivity, clears WifiHelper's cached scan results and Wi-Fi
 * list, then schedules a new scan and a web authentication check on that activity.
 */
package com.soldetra.soldetra.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.soldetra.soldetra.wifi.WifiHelper;

/**
 * onReceive runs on the main thread, so the scan and the web check are posted 0.1 s and 3.1 s
 * later instead of sleeping there.
 */
public class U9ScreenBroadcast extends BroadcastReceiver {
    private final String TAG = getClass().getName();
    private MainActivity activity;

    public U9ScreenBroadcast() {
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive " + intent.getAction());
        // Nothing happens before setActivity is called or after the activity is marked destroyed.
        if (activity == null || activity.destroyed) {
            return;
        }
        WifiHelper.getInstance(context).clearScanResults();
        WifiHelper.getInstance(context).clearWifiList();
        // The posted tasks keep this activity even if setActivity is later called with another.
        final MainActivity activity = this.activity;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.getSoldeTraManager().startScan();
            }
        }, 100L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because the activity may have been destroyed during the 3.1 s
                // wait.
                if (!activity.destroyed) {
                    activity.getWebAuthEngine().checkAndAuth(activity, true);
                }
            }
        }, 3100L);
    }
}
