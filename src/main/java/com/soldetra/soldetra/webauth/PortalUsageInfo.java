/*
 * Holds account usage read from a portal response page: a scope flag, an unlimited flag, and
 * duration, balance and connection strings. parse fills the fields from the HTML. Most values come
 * from space-terminated KEY=value pairs after a client comment marker, and the duration comes from
 * a table cell. clear resets every field to the same defaults the constructor sets.
 */
package com.soldetra.soldetra.webauth;

public class PortalUsageInfo {
	
	/**
	 * 0 when the page's SCOPE value is exactly "domestic", otherwise 1.
	 */
	private int scope;
	private boolean unlimited;
	private String duration, balance, connections;
	
	public PortalUsageInfo() {
		scope = 0;
		duration = "";
		connections = "";
		balance = "";
		unlimited = false;
	}
	
	/**
	 * parse never sets unlimited back to false, so call clear before reusing an instance. Any
	 * exception is only printed: fields assigned before it keep their new values and later ones
	 * stay as they were.
	 */
	public void parse(String html) {
		try {
			String unlimited = "不限时";
			if (html.contains(unlimited)) { // 不限时
				setUnlimited(true);
			}
			setConnections(extractFieldValue(html, "CONNECTIONS="));
			setDuration(extractTableValue(html, "包月累计时长：</td><td>"));
			setBalance(extractFieldValue(html, "BALANCE="));
			// A missing SCOPE key yields an empty string and so scope 1; for example
			// "SCOPE=domestic " gives 0.
			setScope("domestic".equals(extractFieldValue(html, "SCOPE=")) ? 0 : 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clear() {
		scope = 0;
		duration = "";
		connections = "";
		balance = "";
		unlimited = false;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setConnections(String connections) {
		this.connections = connections;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public boolean isUnlimited() {
		return unlimited;
	}

	public void setUnlimited(boolean unlimited) {
		this.unlimited = unlimited;
	}
	
	private String extractTableValue(String html, String key) {
		String fv = "";
		if (html == null) {
			fv = "";
		} else {
	    	if (html.contains(key)) {
	    		int idx1 = html.indexOf(key) + key.length();
	    		int idx2 = html.indexOf("</td>", idx1);
	    		fv = html.substring(idx1, idx2);
	    	}
		}
		return fv;
	}
	
	// Reads a space-terminated "KEY=value" pair from the IPGW client comment block
	private String extractFieldValue(String html, String key) {
		String fv = "";
		if (html == null) {
			fv = "";
		} else {
			int start = html.indexOf("<!--IPGWCLIENT_START");
			if (start >= 0) {
	    		// The key search starts after the marker, so a matching key earlier in the page is
	    		// ignored.
	    		int keyIdx = html.indexOf(key, start + "<!--IPGWCLIENT_START".length());
	    		if (keyIdx >= 0) {
	    			int idx1 = keyIdx + key.length();
	    			int idx2 = html.indexOf(" ", idx1);
	    			// A value with no space after it, or an empty one as in "KEY= ", leaves the
	    			// result as an empty string.
	    			if (idx2 > idx1) {
	    				fv = html.substring(idx1, idx2);
	    			}
	    		}
	    	}
		}
    	return fv;
	}

	
}
