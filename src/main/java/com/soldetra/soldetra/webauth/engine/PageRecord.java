/*
 * Holds a page captured for one SSID: URL, HTML and MIME type, plus the time the record was
 * created or last cleared. AuthManager reads only the timestamp, to decide whether a portal was
 * seen within its 30-minute window.
 */
package com.soldetra.soldetra.webauth.engine;

import com.soldetra.soldetra.util.AppUtils;

public class PageRecord {
    private String ssid = null;
    private String url = null;
    private String html = null;
    private String mimeType = null;
    /**
     * Set when the object is created, so a new record counts as fresh from that moment.
     */
    private long timestamp = AppUtils.getTime();

    public void setSsid(String value) {
        this.ssid = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String value) {
        this.html = value;
    }

    public void setMimeType(String value) {
        this.mimeType = value;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public PageRecord() {
    }

    public PageRecord(String ssid) {
        this();
        this.setSsid(ssid);
    }

    /**
     * Clearing also refreshes the timestamp, so a cleared record counts as new again.
     */
    public void clear() {
        this.url = null;
        this.html = null;
        this.mimeType = null;
        this.timestamp = AppUtils.getTime();
    }
}
