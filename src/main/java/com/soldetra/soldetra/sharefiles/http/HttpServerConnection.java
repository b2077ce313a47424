/*
 * Serves one accepted socket. run opens its streams, and handleRequest reads the request line and
 * passes the stream to ShareHandler by method. The finally block always closes both streams and
 * the socket, so the connection ends after one request whatever the handler does.
 */
package com.soldetra.soldetra.sharefiles.http;

import android.util.Log;

import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.sharefiles.web.ShareHandler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class HttpServerConnection implements Runnable {

	private Socket socket = null;
	private String clientAddress = null;

	private final String TAG = this.getClass().getName();
	
	public HttpServerConnection(Socket socket, String clientAddress) {
		logInfo("HttpServerConnection", "init call");
		this.socket = socket;
		this.clientAddress = clientAddress;
	}

	@Override
	public void run() {
		logInfo("HttpServerConnection", "run call");
		InputStream in = null;
		DataOutputStream out = null;
		try {
			in = socket.getInputStream();
			out = new DataOutputStream(socket.getOutputStream());
			
			handleRequest(clientAddress, in, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Close connection
			try {
	            if (in != null) in.close();
	            if (out != null) out.close();
	        } catch (IOException e) {
	        	Log.e(TAG, "close stream exception");
	            e.printStackTrace();
	        }
	        
	        if (socket != null) {
	            try {
	                socket.close();
	            } catch (IOException e) {
	            	Log.e(TAG, "close socket exception");
	                e.printStackTrace();
	            }
	        }
		}
	}

	private void handleRequest(
			String clientAddress, InputStream in, DataOutputStream out) {
		String firstLine = HttpUtil.readLine(in);
        // At end of stream readLine returns "end", which splits into one part and gets a 400; a
        // line like "GET /a+b HTTP/1.1" yields method GET and path "/a+b".
        String[] parts = firstLine.split(" ");
        if (parts.length < 2) {
        	replyBadRequest(out);
        	return;
        }
        String method = parts[0].toUpperCase();
        String rawPath = parts[1];
        // Plus signs are escaped to %2B first because URLDecoder turns '+' into a space, so "/a+b"
        // stays "/a+b" while "/a%20b" becomes "/a b".
        String path = HttpUtil.urlDecode(rawPath.replace("+", "%2B"));
        
        // Using contains rather than equals routes any method token holding POST or GET; only the
        // request line is consumed here, and the rest of the stream is left to the handler.
        if (method.contains("POST")) {
        	ShareHandler.handlePost(clientAddress, in, out, path);
        } else if (method.contains("GET")) {
        	ShareHandler.handleGet(clientAddress, in, out, path);
        } else {
        	replyNotImplemented(out);
        }
	}
	
	private void replyBadRequest(DataOutputStream out) {
        try {
            // A length of -1 leaves out Content-Length, so only the status line and the fixed
            // headers are sent.
            String message = HttpUtil.buildResponseHeader(400, -1,
            		null, null);
            out.writeBytes(message);
        } catch (Exception e) {
        	logError("replyBadRequest", e.toString());
        }
    }
	
	private void replyNotImplemented(DataOutputStream out) {
        try {
            String message = HttpUtil.buildResponseHeader(501, -1,
            		null, null);
            out.writeBytes(message);
        } catch (Exception e) {
        	logError("dealWithUnsupportedMethod", e.toString());
        }
    }
	
	private void logInfo(String func, String content) {
    	LogUploader.info(null, TAG, func, content);
	}
    
    private void logError(String func, String content) {
    	LogUploader.error(null, TAG, func, content);
	}
}
