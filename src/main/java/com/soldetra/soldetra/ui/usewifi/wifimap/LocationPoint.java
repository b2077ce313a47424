/*
 * Plain value holder for one latitude/longitude pair with an optional address and an opaque extra
 * object; the creation time is stamped in milliseconds when it is constructed.
 */
package com.soldetra.soldetra.ui.usewifi.wifimap;

public class LocationPoint {
	private String address;
	private double latitude;
	private double longitude;
	private long createdAt;
	/**
	 * Holds the AMapLocation from LocationHelper; the controller casts it back for the map's
	 * location layer.
	 */
	private Object extra;

	public LocationPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.createdAt = System.currentTimeMillis();
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	Object getExtra() {
		return extra;
	}

	void setExtra(Object extra) {
		this.extra = extra;
	}

	@Override
	public String toString() {
		return "latitude: " + latitude + "\n" + "longitude: " + longitude
				+ "\n" + "address: " + address;
	}
}
