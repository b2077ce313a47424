package com.soldetra.soldetra.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.wifi.WifiHelper;

/**
 * onReceive runs on the main thread, so the two sleeps hold it for about 3.1 s.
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
        // Does nothing until setActivity supplies a MainActivity that is not destroyed.
        if (activity == null || activity.destroyed) {
            return;
        }
        WifiHelper.getInstance(context).clearScanResults();
        WifiHelper.getInstance(context).clearWifiList();
        AppUtils.sleep(100L);
        activity.getSoldeTraManager().startScan();
        AppUtils.sleep(3000L);
        activity.getWebAuthEngine().checkAndAuth(activity, true);
    }
}
