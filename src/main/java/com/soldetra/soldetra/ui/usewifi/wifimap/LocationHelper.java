/*
 * Wraps an AMap location client in one of two modes: single-shot instances ask for one
 * high-accuracy fix and stop after the first callback, while continuous ones request a fix every
 * second. Each result becomes a LocationPoint that keeps the raw AMapLocation as its extra. A
 * successful fix is cached as the last location and passed to whichever callback the latest
 * startLocation stored. requestLocation either starts a fresh single fix or answers at once from
 * that cache.
 */
package com.soldetra.soldetra.ui.usewifi.wifimap;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.soldetra.soldetra.ui.MyApplication;

public final class LocationHelper implements AMapLocationListener {
	private final String TAG;
	private Context context;
	private LocationPoint lastLocation;
	private AMapLocationClient locationClient;
	private AMapLocationClientOption clientOption;
	private final boolean singleShot;
	private LocationCallback callback;
	/**
	 * Shared single-shot instance returned by getInstance; continuous helpers from
	 * createContinuous are never stored here.
	 */
	private static LocationHelper instance;

	private LocationHelper(boolean singleShot) {
		this.TAG = this.getClass().getName();
		this.context = MyApplication.getAppContext();
		this.singleShot = singleShot;
		setupOption();
	}

	public static LocationHelper getInstance() {
		if (instance == null) {
			synchronized (LocationHelper.class) {
				if (instance == null) {
					instance = new LocationHelper(true);
				}
			}
		}
		return instance;
	}

	static LocationHelper createContinuous() {
		return new LocationHelper(false);
	}

	private void setupOption() {
		clientOption = new AMapLocationClientOption();
		clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		clientOption.setNeedAddress(true);
		clientOption.setOnceLocation(singleShot);
		if (!singleShot) {
			clientOption.setInterval(1000);
		}
		clientOption.setLocationCacheEnable(true);
		clientOption.setMockEnable(false);
	}

	public void startLocation(LocationCallback callback) {
		Log.i(TAG, "startLocation, Dana mark! energy problem");
		this.callback = callback;
		// Stops any running client before a new one replaces the field.
		stopLocation();
		try {
			locationClient = new AMapLocationClient(context);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		locationClient.setLocationOption(clientOption);
		locationClient.setLocationListener(this);
		locationClient.startLocation();
	}

	void requestLocation(LocationCallback callback) {
		if (singleShot) {
			startLocation(callback);
		} else {
			if (callback != null) {
				if (lastLocation != null) {
					callback.onLocationResult(true, lastLocation);
				} else {
					callback.onLocationResult(false, null);
				}
			}
		}
	}

	void stopLocation() {
		if (locationClient != null) {
			locationClient.stopLocation();
		}
	}

	void destroyClient() {
		if (locationClient != null) {
			locationClient.onDestroy();
		}
	}

	public LocationPoint getLastLocation() {
		return lastLocation;
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		LocationPoint location = null;
		// An error code of zero marks a usable fix; on any other code, or null, lastLocation keeps
		// its previous value and the callback gets failure.
		if (amapLocation != null && amapLocation.getErrorCode() == 0) {
			location = new LocationPoint(amapLocation.getLatitude(), amapLocation.getLongitude());
			location.setAddress(amapLocation.getAddress());
			location.setExtra(amapLocation);
			lastLocation = location;
		}

		if (callback != null) {
			if (location != null) {
				callback.onLocationResult(true, location);
			} else {
				callback.onLocationResult(false, null);
			}
		}
		if (singleShot) {
			stopLocation();
		}
	}
}
