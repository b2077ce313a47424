/*
 * Low-level helpers for the share HTTP server: a byte-at-a-time line reader, builders for response
 * header blocks that end in the blank line, a table from status code to text, and a UTF-8 URL
 * decoder.
 */
package com.soldetra.soldetra.sharefiles.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HttpUtil {
	/**
	 * 
	 * <pre>
	 * Read a line of text from an input stream.
	 * 
	 * Args:
	 *	is: The input stream.
	 * Return:
	 *	Read line, or "end" at the end of the stream or on error.
	 * 
	 * </pre>
	 */
	public static String readLine(InputStream is) {
		String line = "";
		try {
			byte[] buffer = new byte[1];
			do {
				// Reading one byte per call leaves the stream positioned right after the newline,
				// so the caller can go on reading the same stream.
				if (is.read(buffer, 0, 1) <= 0) {
					// Any partial text already read is discarded; end of stream and an IOException
					// both return "end".
					line = "end";
					break;
				}
				// Each byte is decoded on its own with the platform default charset.
				String ch = new String(buffer, 0, 1);
				if ("\n".equals(ch)) {
					break;
				}
				line += ch;
			} while (true);
		} catch (IOException ex) {
			Log.e("HttpUtil", "IOException");
			ex.printStackTrace();
			line = "end";
		}
		return line.replace("\r", "");
	}

	/**
	 * <pre>
	 * Build a response header for a http server.
	 * 
	 * Args:
	 *	status: Numeric http status.
	 *	contentLength: Content-Length header value.
	 *	contentType: Optional Content-Type header value.
	 *	cookie: Optional customer value for the Set-Cookie header.
	 * Return:
	 *	Generated http response header.
	 * 
	 * </pre>
	 */
	public static String buildResponseHeader(int status, long contentLength,
			String contentType, String cookie) {
		StringBuilder headerStringBuilder = new StringBuilder();

		headerStringBuilder.append("HTTP/1.1 ");
		headerStringBuilder.append(statusLine(status) + "\r\n");
		headerStringBuilder.append("Connection: close\r\n");
		headerStringBuilder.append("Cache-Control: no-cache\r\n");
		headerStringBuilder.append("Pragma: no-cache\r\n");

		// Zero or negative lengths omit the header. For example, status 404, length 12 and type
		// text/html give the status line, the three fixed headers, Content-Length: 12,
		// Content-Type: text/html and a blank line.
		if ( contentLength > 0 )
			headerStringBuilder.append("Content-Length: " + contentLength + "\r\n");
		
		if (contentType != null)
			headerStringBuilder.append("Content-Type: " + contentType + "\r\n");
		
		// The cookie is always sent under the name customer.
		if (cookie != null)
			headerStringBuilder.append("Set-Cookie: customer=" + cookie + "\r\n");
		
		headerStringBuilder.append("\r\n");

		return headerStringBuilder.toString();
	}

	/**
	 * <pre>
	 * Build a cached response header for a http server.
	 * 
	 * Args:
	 *	status: Numeric http status.
	 *	contentLength: Content-Length header value.
	 *	contentType: Optional Content-Type header value.
	 *	cacheControl: Optional Cache-Control and Pragma header value.
	 * Return:
	 *	Generated http response header.
	 * 
	 * </pre>
	 */
	public static String buildCachedResponseHeader(int status,
			long contentLength, String contentType, String cacheControl) {

		StringBuilder headerStringBuilder = new StringBuilder();

		headerStringBuilder.append("HTTP/1.1 ");
		headerStringBuilder.append(statusLine(status) + "\r\n");
		headerStringBuilder.append("Connection: close\r\n");
		// There is no no-cache default here: with a null cacheControl neither header is sent, and
		// otherwise the same value goes into both.
		if (cacheControl != null) {
			headerStringBuilder.append("Cache-Control: " + cacheControl
					+ "\r\n");
			headerStringBuilder.append("Pragma: " + cacheControl + "\r\n");
		}
		if (contentLength > 0) {
			headerStringBuilder
					.append("Content-Length: " + contentLength + "\r\n");
		}
		if (contentType != null) {
			headerStringBuilder.append("Content-Type: " + contentType + "\r\n");
		}
		headerStringBuilder.append("\r\n");

		return headerStringBuilder.toString();
	}

	static String statusLine(int status) {
		String s;
		switch (status) {
		case 200:
			s = "200 OK";
			break;
		case 400:
			s = "400 Bad Request";
			break;
		case 403:
			s = "403 Forbidden";
			break;
		case 404:
			s = "404 Not Found";
			break;
		case 500:
			s = "500 Internal Server Error";
			break;
		case 302:
			s = "302 Moved Temporarily";
			break;
		case 501:
		// Any code not listed, such as 401, is reported as 501 Not Implemented.
		default:
			s = "501 Not Implemented";
		}
		return s;
	}
	
	public static String urlDecode(String s) {
        String text = null;
        try {
			text = URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // Null comes back only on UnsupportedEncodingException, which cannot happen for UTF-8
        // because every Java platform must support it.
        return text;
    }
}
