/*
 * Keeps one client-side messaging session per process. connect starts a client-mode
 * CommunicationThread and sends the peer a register request with the user name and device model,
 * retried until the peer acknowledges it. The thread's receive tasks call back into the notify
 * methods, which pass each event to the listener. disconnect sends an unregister request and stops
 * the thread.
 */
package com.soldetra.soldetra.ui.usewifi.message;

import android.os.Build;

import com.soldetra.soldetra.ui.MyApplication;

public class ClientManager {
    public static interface ClientListener {
        public void onAccepted();

        public void onLeft();
    }

    private static ClientManager instance = null;

    public synchronized static ClientManager getInstance() {
        if (instance == null) {
            instance = new ClientManager();
        }
        return instance;
    }

    private CommunicationThread thread = null;
    private ClientListener listener = null;
    private String peerAddress = null;

    private ClientManager() {
        if (thread != null) {
            thread.setRunning(false);
            thread = null;
            listener = null;
        }
    }

    public void connect(ClientListener listener, String peerAddress) {
        this.listener = listener;
        this.peerAddress = peerAddress;

        // Stopping the old thread closes its socket, which frees the client receive port for the
        // new thread.
        if (thread != null) {
            thread.setRunning(false);
            thread = null;
        }

        thread = new CommunicationThread(this);
        thread.setRunning(true);
        thread.start();

        final Message message = new Message(0, Message.MSG_REGISTER,
                MyApplication.getUserName(), Build.MODEL);
        thread.sendMessage(message, peerAddress);
    }

    public void disconnect() {
        if (thread != null) {
            final Message message = new Message(0,
                    Message.MSG_UNREGISTER);
            // Queued before setRunning(false), while the thread still accepts sends.
            thread.sendMessage(message, peerAddress);
            thread.setRunning(false);
            thread = null;
            listener = null;
        }
    }

    /**
     * Runs on a worker thread of the communication pool, not on the UI thread.
     */
    void notifyAccepted() {
        listener.onAccepted();
    }

    void notifyLeaveAck() {
    }

    void notifyLeft() {
        listener.onLeft();
    }
}
