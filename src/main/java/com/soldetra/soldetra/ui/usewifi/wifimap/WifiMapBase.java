/*
 * Base for map helpers that gives subclasses the context, a class-name log tag and a flat-earth
 * distance between two points.
 */
package com.soldetra.soldetra.ui.usewifi.wifimap;

import android.content.Context;

public abstract class WifiMapBase {
	protected Context context;
	protected final String TAG;

	public WifiMapBase(Context context) {
		this.TAG = getClass().getName();
		this.context = context;
	}

	protected double distanceMeters(LocationPoint startPoint, LocationPoint endPoint) {
		double latDistance = (startPoint.getLatitude() - endPoint.getLatitude());
		double lngDistance = (startPoint.getLongitude() - endPoint.getLongitude());
		// Uses 111.7 km per degree, with longitude scaled by the cosine of the start latitude,
		// e.g. 0.01 degrees each way at latitude 40 gives about 1117 m and 856 m, so roughly 1407
		// m.
		double dy = (latDistance * 111.7) * 1000;
		double dx = (lngDistance * 111.7) * 1000 * Math.cos(Math.toRadians(startPoint.getLatitude()));
		return Math.sqrt(dx * dx + dy * dy);
	}
}
