/*
 * Exchanges small JSON messages over UDP between one server and its clients. The thread only
 * blocks receiving datagrams on a fixed port and hands each one to a pool of four workers. There
 * ReceiveTask parses it, answers requests with an ack and notifies the owning manager; outgoing
 * messages run as SendTask on the same pool. Requests are resent once a second until an ack from
 * that address clears their entry in pendingMessages, while replies are sent once. Server and
 * client modes swap the two ports, so each side sends to the port the other receives on.
 */
package com.soldetra.soldetra.ui.usewifi.message;

import android.util.Log;

import com.soldetra.soldetra.net.ServerSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class CommunicationThread extends Thread {
    private final int sendPort;
    private final int receivePort;

    /**
     * Written only inside setRunning under this object's lock; the receive loop and sendMessage
     * check it to decide whether to go on.
     */
    private boolean running = false;

    private DatagramSocket receiveSocket = null;
    private ExecutorService executor = null;

    /**
     * Last accepted request number for each sender address, read and written only by isDuplicate
     * inside its own lock.
     */
    private final Map<String, Integer> lastMsgNums = new HashMap<String, Integer>();

    private boolean isServer = false;
    private ServerManager server = null;
    private ClientManager client = null;

    /**
     * Holds at most one outstanding request per peer address, and a newer request overwrites the
     * entry. Retry loops only check that the key exists, so one ack from that address stops every
     * send task retrying to it.
     */
    private final Map<String, Message> pendingMessages = new HashMap<String, Message>();

    // Server and client use swapped port pairs
    CommunicationThread(ServerManager server) {
        init();
        this.server = server;
        this.isServer = true;
        this.sendPort = 59731;
        this.receivePort = 59732;
    }

    CommunicationThread(ClientManager client) {
        init();
        this.client = client;
        this.isServer = false;
        this.sendPort = 59732;
        this.receivePort = 59731;
    }

    private void init() {
        // Send and receive tasks share these four workers; a request's SendTask sleeps between
        // attempts and can hold a worker for about ten seconds.
        executor = Executors.newFixedThreadPool(4);
    }

    /**
     * Stopping closes the socket, so a receive blocked in run throws and the loop ends. It also
     * drops the manager reference, so callbacks from tasks still in flight are skipped.
     */
    synchronized void setRunning(boolean running) {
        this.running = running;
        if (!this.running) {
            if (receiveSocket != null) {
                receiveSocket.close();
                receiveSocket = null;
            }
            server = null;
            client = null;
        }
    }

    @Override
    public void run() {
        try {
            // Bound only while still running, so a thread stopped before it got here can't hold the port
            // that its replacement binds.
            synchronized (this) {
                if (running) {
                    receiveSocket = new DatagramSocket(receivePort);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Each pass waits for one datagram; the loop ends once running is false or the socket
        // could not be created.
        while (running && (receiveSocket != null)) {
            // receive cuts a datagram longer than 1024 bytes to the buffer length.
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                receiveSocket.receive(packet);
            } catch (Exception ex) {
                ex.printStackTrace();
                if (receiveSocket != null) {
                    receiveSocket.close();
                }
            }

            // When receive failed, for example because setRunning closed the socket, the fresh
            // packet has no address and is not handled.
            if (packet.getAddress() != null) {
                handlePacket(packet, packet.getAddress().getHostAddress());
            }
        }

        if ((executor != null) && (!executor.isShutdown())) {
            executor.shutdownNow();
        }

        if (receiveSocket != null) {
            receiveSocket.close();
        }
    }

    /**
     * Drops the message without notice when the thread is stopped or the pool is shut down; the
     * address passes through ServerSettings.rewrite before the task is queued.
     */
    void sendMessage(Message message, String address) {
        if ((executor != null) && (!executor.isShutdown())) {
            if (running) {
                executor.execute(new SendTask(message, ServerSettings.rewrite(address)));
            }
        }
    }

    private void handlePacket(DatagramPacket packet, String senderAddress) {
        if ((executor != null) && (!executor.isShutdown())) {
            executor.execute(new ReceiveTask(packet, senderAddress));
        }
    }

    private class SendTask implements Runnable {
        private final int maxAttempts;
        private Message message = null;
        private String peerAddress = null;

        SendTask(Message message, String peerAddress) {
            this.message = message;
            this.peerAddress = peerAddress;

            // Replies are sent once, requests are retried until acknowledged
            if (message.isReply()) {
                maxAttempts = 1;
            } else {
                maxAttempts = 10;
            }
        }

        @Override
        public void run() {
            if ((message != null) && (peerAddress != null)) {
                if (!message.isReply()) {
                    // Recording the request here lets a ReceiveTask that gets the ack from this
                    // address remove it, which ends the loop below.
                    pendingMessages.put(peerAddress, message);
                }
                int attempts = 0;
                // With maxAttempts 10 the check passes for attempts 0 to 9, so a request goes out
                // at most ten times, one second apart, and stops sooner once its pending entry is
                // removed. A reply passes once and is sent a single time.
                while ((attempts++ < maxAttempts)
                        && (message.isReply() || pendingMessages.containsKey(peerAddress))) {
                    sendDatagram(message, peerAddress);
                    message.getAndIncrementMsgNum();
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // In client mode, once the ack to a server's handshake has gone out, the client
                // manager is told it has left; a server-mode thread has no client, so nothing
                // happens there.
                if ((message.getMsgType() == Message.MSG_HANDSHAKE_ACK)
                        && (client != null)) {
                    client.notifyLeft();
                }
            }
        }

        private void sendDatagram(Message message, String address) {
            InetAddress inetAddress = null;
            try {
                // A name that fails to resolve leaves the address null, and the datagram is
                // skipped.
                inetAddress = InetAddress.getByName(address);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            String s = Message.toJson(message);
            // Encoded with the platform default charset, which is also what ReceiveTask uses to
            // decode.
            byte[] data = (s != null) ? s.getBytes() : null;

            if ((inetAddress != null) && (data != null)) {
                DatagramPacket packet = new DatagramPacket(data, data.length,
                        inetAddress, sendPort);

                DatagramSocket socket = null;
                try {
                    // A new unbound socket for each datagram, closed in the finally block; the
                    // packet goes to sendPort, which is the peer's receive port.
                    socket = new DatagramSocket();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (socket != null) {
                    try {
                        socket.send(packet);
                        Log.i("CommunicationThread", "send " + s + " to "
                                + address);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        socket.close();
                    }
                }
            }
        }
    }

    private class ReceiveTask implements Runnable {
        private String senderAddress;
        private DatagramPacket packet = null;

        ReceiveTask(DatagramPacket packet, String senderAddress) {
            this.packet = packet;
            this.senderAddress = senderAddress;
        }

        @Override
        public void run() {
            // Only the received length is decoded, not the whole 1024-byte buffer.
            String s = new String(packet.getData(), 0, packet.getLength());
            Log.i("CommunicationThread", "receive " + s);

            Message msg = Message.parse(s);
            if (msg != null) {
                switch (msg.getMsgType()) {
                    case Message.MSG_REGISTER:
                        if (!isDuplicate(msg, senderAddress)) {
                            // The ack echoes the request's number, content and model back to the
                            // sender.
                            Message reply = new Message(msg.getMsgNum(),
                                    Message.MSG_REGISTER_ACK, msg.getContent(), msg.getModel());
                            sendMessage(reply, senderAddress);
                            if (server != null) {
                                server.notifyPeerJoined(new PeerInfo(senderAddress, msg.getContent(), msg.getModel()));
                            }
                        }
                        break;
                    case Message.MSG_REGISTER_ACK:
                        if (client != null) {
                            client.notifyAccepted();
                        }
                        // The entry is found only when the address the ack came from is the same
                        // string the request was sent to, after rewrite.
                        if (pendingMessages.containsKey(senderAddress)) {
                            pendingMessages.remove(senderAddress);
                        }
                        break;
                    case Message.MSG_HANDSHAKE:
                        if (!isDuplicate(msg, senderAddress)) {
                            Message reply = new Message(msg.getMsgNum(),
                                    Message.MSG_HANDSHAKE_ACK, msg.getContent(), msg.getModel());
                            sendMessage(reply, senderAddress);
                        }
                        break;
                    case Message.MSG_HANDSHAKE_ACK:
                        // On the server, a handshake ack reports that the client has left.
                        if (server != null) {
                            server.notifyPeerLeft(new PeerInfo(senderAddress, msg.getContent(), msg.getModel()));
                        }
                        if (pendingMessages.containsKey(senderAddress)) {
                            pendingMessages.remove(senderAddress);
                        }
                        break;
                    case Message.MSG_UNREGISTER:
                        if (!isDuplicate(msg, senderAddress)) {
                            Message reply = new Message(msg.getMsgNum(),
                                    Message.MSG_UNREGISTER_ACK, msg.getContent(), msg.getModel());
                            sendMessage(reply, senderAddress);
                            if (server != null) {
                                server.notifyPeerConfirmed(new PeerInfo(senderAddress, msg.getContent(), msg.getModel()));
                            }
                        }
                        break;
                    case Message.MSG_UNREGISTER_ACK:
                        if (client != null) {
                            client.notifyLeaveAck();
                        }
                        if (pendingMessages.containsKey(senderAddress)) {
                            pendingMessages.remove(senderAddress);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * A sender's first number is always stored as new. After that, a number at or below the
         * stored one counts as a duplicate unless it is 0 or less. With 5 stored, 5 or 3 is a
         * duplicate and 6 replaces it, while 0 is accepted and stored, so the next positive number
         * always passes.
         */
        private boolean isDuplicate(Message msg, String senderAddress) {
            boolean dup = false;
            synchronized (lastMsgNums) {
                if (!lastMsgNums.containsKey(senderAddress)) {
                    lastMsgNums.put(senderAddress, msg.getMsgNum());
                } else {
                    int preNum = lastMsgNums.get(senderAddress);
                    if (msg.getMsgNum() <= preNum && msg.getMsgNum() > 0) {
                        dup = true;
                    } else {
                        lastMsgNums.remove(senderAddress);
                        lastMsgNums.put(senderAddress, msg.getMsgNum());
                    }
                }
            }
            return dup;
        }
    }
}
