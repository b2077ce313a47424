package com.soldetra.soldetra.wifi;

import org.json.JSONObject;

/**
 * One published public Wi-Fi as the backend lists it.
 */
public class PublicWifiRecord {
    private final long timestamp;
    private final String ssid;
    private final String remark;
    private final String password;
    private final int encryptionType;
    private final String address;
    private final double latitude;
    private final double longitude;

    public PublicWifiRecord(JSONObject json) {
        timestamp = json.optLong("timestamp");
        ssid = json.optString("ssid");
        remark = json.optString("remark");
        password = json.optString("password");
        encryptionType = json.optInt("encryptionType");
        address = json.optString("address");
        latitude = json.optDouble("latitude", 0);
        longitude = json.optDouble("longitude", 0);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSsid() {
        return ssid;
    }

    public String getRemark() {
        return remark;
    }

    public String getPassword() {
        return password;
    }

    public int getEncryptionType() {
        return encryptionType;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
