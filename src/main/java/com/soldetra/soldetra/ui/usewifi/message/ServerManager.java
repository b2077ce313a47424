/*
 * Keeps one server-side messaging session per process. start runs a server-mode
 * CommunicationThread that answers client requests and reports joins, departures and unregisters
 * to the current listener. sendHandshake sends a request to one client, and that client's ack is
 * reported as the peer leaving. stop ends the thread and forgets the listener.
 */
package com.soldetra.soldetra.ui.usewifi.message;

public class ServerManager {
    public static interface PeerListener {
        public void onPeerJoined(PeerInfo peer);

        public void onPeerLeft(PeerInfo peer);

        public void onPeerConfirmed(PeerInfo peer);
    }

    private static ServerManager instance = null;

    public synchronized static ServerManager getInstance() {
        if (instance == null) {
            instance = new ServerManager();
        }
        return instance;
    }

    private ServerManager() {
        stop();
    }

    private CommunicationThread thread = null;
    private PeerListener listener = null;

    public void start(PeerListener listener) {
        // The listener is replaced even when the running thread is kept.
        this.listener = listener;

        // A running thread keeps its port and serves the new listener: a new one could not bind it yet.
        if (thread != null && thread.isAlive()) {
            return;
        }
        // A thread that exists but has finished, for example because its port could not be bound,
        // is stopped and replaced.
        if (thread != null) {
            thread.setRunning(false);
            thread = null;
        }

        thread = new CommunicationThread(this);
        thread.setRunning(true);
        thread.start();
    }

    public void stop() {
        if (thread != null) {
            thread.setRunning(false);
            thread = null;
            listener = null;
        }
    }

    public void sendHandshake(PeerInfo peer) {
        if (thread != null) {
            Message message = new Message(0, Message.MSG_HANDSHAKE, peer.userName, peer.model);
            // Sent with message number 0 and retried until the client's ack arrives, at most ten
            // times.
            thread.sendMessage(message, peer.address);
        }
    }

    /**
     * Called from a worker thread of the communication pool, not from the UI thread.
     */
    void notifyPeerJoined(PeerInfo peer) {
        listener.onPeerJoined(peer);
    }

    void notifyPeerLeft(PeerInfo peer) {
        listener.onPeerLeft(peer);
    }

    void notifyPeerConfirmed(PeerInfo peer) {
        listener.onPeerConfirmed(peer);
    }
}
