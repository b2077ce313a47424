/*
 * Keeps one shared helper bound to the main activity. It checks whether any location provider is
 * on and, if none is, sends the user to the matching system settings screen. getInstance must be
 * called with an activity before the other methods, because they use the activity and
 * LocationManager stored on first creation.
 */
package com.soldetra.soldetra.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.soldetra.soldetra.ui.MainActivity;

public class LocationHelper {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static LocationHelper instance = null;
    MainActivity activity = null;
    LocationManager locationManager = null;

    private LocationHelper() {
    }

    public static synchronized LocationHelper getInstance(MainActivity context) {
        if (instance == null) {
            instance = new LocationHelper();
            // Only the first caller's activity is kept; later calls ignore their argument.
            instance.activity = context;
            instance.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        return instance;
    }

    /**
     * @return true if the GPS or the network location provider is enabled.
     */
    public final boolean isLocationEnabled() {
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled || networkEnabled;
    }

    /**
     * Opens the security settings (before API 23) or the location source settings
     * when location is disabled.
     */
    public void openLocationSettings() {
        // Does nothing while either provider is on.
        if(!isLocationEnabled()) {
            if (Build.VERSION.SDK_INT < 23) {
                final Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                // startActivity is posted to the UI thread, so this method may be called from a
                // background thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                });
            } else {
                final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                });
            }
        }
    }

}
