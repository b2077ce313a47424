/*
 * Reads HTTP request header lines from a stream until a blank line or the "end" marker from
 * HttpUtil.readLine, keeping only the User-Agent and Cookie values. It then answers cookie and
 * mobile-browser checks against them.
 */
package com.soldetra.soldetra.sharefiles.http;

import java.io.InputStream;

public class ClientHeaders {

	public final static String[] mobileAgentKeywords = { "android", "iphone", "windows phone", "ipad", "ipod" };
	private String url = null;
	private String cookieHeader = null;
	private String userAgent = null;
	
	public ClientHeaders(String url, InputStream in) {
		this.url = url;
		
		String line;
		while (true) {
            line = HttpUtil.readLine(in);
            
            // Blank line ends the headers; "end" means the stream closed
            if ("".equals(line) || "end".equals(line)) {
            	break;
            }
            
            String key = "";
            String value = "";
            if (line.contains("User-Agent:")) {
            	key = "User-Agent:";
            } else if (line.contains("Cookie:")) {
            	key = "Cookie:";
            }
            
            if (!"".equals(key)) {
            	// The value is everything after the key, leading space included, lowercased; if a
            	// header repeats, the last one wins.
            	value = line.substring(line.indexOf(key)
            			+ key.length()).toLowerCase();
            }
            
            switch (key) {
            case "User-Agent:":
            	userAgent = value;
            	break;
            case "Cookie:":
            	cookieHeader = value;
            	break;
            default:
            }
		}
	}
	
	public String getUrl() {
		return url;
	}
	
	public boolean hasCookieValue(String value) {
        if (value == null)
            return true;
        if (cookieHeader == null)
            return false;
        // Only the text after the last '=' is compared: for a header " customer=abc123" and value
        // "abc", cut points just past '=' and startsWith matches.
        int cut = cookieHeader.lastIndexOf("=") + 1;
        return cookieHeader.startsWith(value, cut);
    }
	
	public boolean isMobileUserAgent() {
		boolean isMobile = false;
        if ( userAgent != null ) {        	
        	// The keywords are lowercase so they can match the lowercased header value.
        	for (String keyword : mobileAgentKeywords) {
        		if (userAgent.indexOf(keyword) > 0) {
        			isMobile = true;
        			break;
        		}
        	}        	
        }
        
        return isMobile;
    }
}
