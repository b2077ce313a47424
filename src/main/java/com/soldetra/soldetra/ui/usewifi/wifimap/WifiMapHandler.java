/*
 * Passes messages on to a WifiMapView: what 100 starts location, 101 stops it, and 1 shows the
 * U9LocalWifi list held in obj; other codes are ignored.
 */
package com.soldetra.soldetra.ui.usewifi.wifimap;

import android.os.Handler;
import android.os.Message;

import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;

import java.lang.ref.WeakReference;
import java.util.List;

class WifiMapHandler extends Handler {

    /**
     * Held weakly so queued messages do not keep the view alive; once the view is collected,
     * messages are dropped.
     */
    private WeakReference<WifiMapView> mViewRef;

    public WifiMapHandler(WifiMapView wifiMapView) {
        mViewRef = new WeakReference<>(wifiMapView);
    }

    @Override
    public void handleMessage(Message msg) {
        WifiMapView mapView = mViewRef.get();
        if (mapView != null) {
            switch (msg.what) {
                case 100:
                    mapView.startLocation();
                    break;
                case 101:
                    mapView.stopLocation();
                    break;
                case 1:
                    mapView.showWifis((List<U9LocalWifi>) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
