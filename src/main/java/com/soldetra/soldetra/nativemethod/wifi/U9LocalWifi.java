package com.soldetra.soldetra.nativemethod.wifi;

import com.soldetra.soldetra.nativemethod.U9NativeClass;

/**
 * A locally known Wi-Fi. encryptionType: 0 open, 1 WEP, 2 WPA, 3 EAP. ownership 1 is a public
 * network. internetOkTime is the last time (seconds) the internet worked on it, 0 or less for never.
 */
public class U9LocalWifi extends U9NativeClass {
	private String ssid;
	private String bssid;
	private String remark = "";
	private String password;
	private String address;
	private int encryptionType;
	private int level;
	private int ownership;
	private boolean favorite;
	private boolean autoConnect = true;
	private int internetOkTime;
	private double latitude;
	private double longitude;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark == null ? "" : remark;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(int encryptionType) {
		this.encryptionType = encryptionType;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getOwnership() {
		return ownership;
	}

	public void setOwnership(int ownership) {
		this.ownership = ownership;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isAutoConnect() {
		return autoConnect;
	}

	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	public int getInternetOkTime() {
		return internetOkTime;
	}

	public void setInternetOkTime(int internetOkTime) {
		this.internetOkTime = internetOkTime;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
