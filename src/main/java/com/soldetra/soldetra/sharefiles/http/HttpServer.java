/*
 * Runs a small HTTP server on its own thread. createServer builds it, and the constructor binds a
 * ServerSocket, registers the server with ShareHandler and starts the thread. run then hands each
 * accepted socket to an HttpServerConnection on a cached thread pool. stopServer clears running,
 * deletes the temp folder and closes the socket. The constructor and stopServer both lock on the
 * interned "HttpServer" literal, so binding and shutdown never overlap.
 */
package com.soldetra.soldetra.sharefiles.http;

import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.sharefiles.storage.FilePaths;
import com.soldetra.soldetra.sharefiles.web.ShareHandler;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.util.FileUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpServer extends Thread {

	private static HttpServer instance = null;
	private int port = 8080;
	private ServerSocket serverSocket = null;
	private final ExecutorService connectionPool = Executors.newCachedThreadPool();
	
    private String password = null;

    private String extraInfo = "";
    
    /**
     * Zero means public; isPublic checks for exactly 0.
     */
    private int permission = 0; // With public access by default
    
    private boolean guestAllowed = false;      // Is a guest allowed    
    private List<String> allowedHosts = new ArrayList<String>(); // Allowed host addresses
    private boolean allowAll = false;

    private static final List<Integer> blockedPorts=new ArrayList<Integer>();
    static {
    	blockedPorts.add(2049);
    	blockedPorts.add(3659);
    	blockedPorts.add(4045);
    	blockedPorts.add(6000);
    	blockedPorts.add(6665);
    	blockedPorts.add(6666);
    	blockedPorts.add(6667);
    	blockedPorts.add(6668);
    	blockedPorts.add(6669);
    }
    
    private boolean running = true;

    /**
     * <pre>
     * Create a http server.
     * 
     * Args:
     *	port: The port number to use. If -1 then random port generate.
     * 
     * </pre>
     */
    public static synchronized HttpServer createServer(int port) {
		// Each call replaces the static instance that getActivePort reads; the earlier server is
		// not stopped here.
		instance = new HttpServer(port);
		return instance;
	}
	
    private HttpServer(int port) {
    	logInfo("HttpServer", "init call");
    	this.port = port;
    	guestAllowed = false;
    	synchronized ("HttpServer") {
        	// Random port generated
    		if (this.port == -1) {
    			this.port = this.pickRandomPort();
    			while (!this.bindSocket()) {
    				this.port = this.pickRandomPort();
    			}
    		} else {
    			while (!this.bindSocket()) {
    				this.port = this.pickRandomPort();
    			}
    		}
    		
    		logInfo("HttpServer", "serverBind done");
    		if (serverSocket != null) {
        		logInfo("HttpServer", "start HttpServer, port:" + this.port);
        		ShareHandler.setServer(this);
        		start();
        	} else {
        		logInfo("setup HttpServer", "serverSocket_ == null");
        	}
		}
    }
    
    public void stopServer() {
    	// running is cleared before the socket closes because closing makes the blocked accept in
    	// run throw; the loop then sees false and exits instead of accepting again.
    	running = false;
    	synchronized ("HttpServer") {
    		resetState();
    		
    		if (serverSocket != null) {
    			try {
    				serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
					logError("stopServer", e.toString());
				}
    			serverSocket = null;
    		} else {
    			logInfo("stopServer", "serverSocket_ = null");
    		}
		}
    }
    
    private void resetState() {
    	FileUtils.deleteRecursively(FilePaths.tempPath);
	}

	@Override
	public void run() {
		logInfo("HttpServer", "run call");
		while (running) {
			try {
				Socket socket = serverSocket.accept();
				String clientAddress = socket.getInetAddress()
						.getHostAddress();
				HttpServerConnection con = new HttpServerConnection(socket, clientAddress);
				connectionPool.submit(con);
			} catch (Exception e) {
				// Any failure, including the one from a closed socket, is logged, and the loop
				// carries on while running is true.
				logInfo("run HttpServer", e.toString());
			}
		}
	}

	public int getPort() {
		return port;
	}

	/**
     * <pre>
     * Get the active port number.
     * 
     * Return:
     *	The port number, or -1 if not active.
     * 
     * </pre>
     */
	public static synchronized int getActivePort() {
		return instance != null ? instance.port : -1;
	} 

	public String getPassword() {
		return password;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setPermission(int permissions) {
		permission = permissions;
	}

	public boolean isPublic() {
		return permission == 0;
	}

	public void setGuestAllowed(boolean allowed) {
		guestAllowed = allowed;
	}

	public boolean isGuestAllowed() {
		return guestAllowed;
	}

	public boolean isHostAllowed(String host) {
		// allowAll lets any host through even when the list is empty.
		return allowedHosts.contains(host) || allowAll;
	}
	
	private boolean bindSocket() {
		try {
			// Binding with only a port listens on all local interfaces; on failure serverSocket is
			// reset to null so the caller's loop tries another port.
			serverSocket = new ServerSocket(port);
			logInfo("serverBind", "serverSocket_ bind to port_:" + port);
		} catch (Exception e) {
			e.printStackTrace();
			logError("serverBind error", e.toString());
			logInfo("serverBind error", "serverSocket_ bind to port_:" + port);
			
			serverSocket = null;
			return false;
		} 
		return true;
	}
	
	private int pickRandomPort() {
		// Redraws until the value exceeds 1023 and is not in blockedPorts; a draw of 512 or of
		// 6000 is rejected.
		int p = Integer.parseInt(AppUtils.randomDigits(4));
		// Ranges from 1024 to 9999
		while (p <= 1023 || blockedPorts.contains(p)) {
			p = Integer.parseInt(AppUtils.randomDigits(4));
		}
		return p;
	}

    private void logInfo(String func, String content) {
    	LogUploader.info(null, "HttpServer", func, content);
	}
    
    private void logError(String func, String content) {
    	LogUploader.error(null, "HttpServer", func, content);
	}
}
