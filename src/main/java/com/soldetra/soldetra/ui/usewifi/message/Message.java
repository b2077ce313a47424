package com.soldetra.soldetra.ui.usewifi.message;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Carries one JSON message of the register, handshake and unregister exchange, with a sequence
 * number, a type code, content and model.
 */
class Message {
    private AtomicInteger msgNum = new AtomicInteger(0);
    private int msgType = 0;
    private String content = "";
    private String model = "";

    /**
     * Each request code is even and its acknowledgement is the next odd code: 0/1, 2/3 and 4/5.
     */
    static final int MSG_REGISTER = 0;
    static final int MSG_REGISTER_ACK = 1;
    static final int MSG_HANDSHAKE = 2;
    static final int MSG_HANDSHAKE_ACK = 3;
    static final int MSG_UNREGISTER = 4;
    static final int MSG_UNREGISTER_ACK = 5;

    /**
     * msgType stays 0 here, so a default message counts as MSG_REGISTER.
     */
    public Message() {
        this.msgNum = new AtomicInteger(0);
        this.content = "";
        this.model = "";
    }

    Message(int msgNum, int msgType) {
        this.msgNum = new AtomicInteger(msgNum);
        this.msgType = msgType;
        this.content = "";
        this.model = "";
    }

    Message(int msgNum, int msgType, String content, String model) {
        this.msgNum = new AtomicInteger(msgNum);
        this.msgType = msgType;
        this.content = content;
        this.model = model;
    }

    int getMsgNum() {
        return msgNum.get();
    }

    /**
     * Returns the current number and then adds one atomically, so a shared instance at 5 returns 5
     * and holds 6.
     */
    int getAndIncrementMsgNum() {
        return msgNum.getAndIncrement();
    }

    int getMsgType() {
        return msgType;
    }

    public String getContent() {
        return content;
    }

    public String getModel() {
        return model;
    }

    /**
     * Returns null when the text is not JSON or lacks an integer msgNum or msgType. Absent content
     * or model become empty strings.
     */
    static Message parse(String s) {
        Message msg = null;

        try {
            JSONObject json = new JSONObject(s);
            msg = new Message(json.getInt("msgNum"), json.getInt("msgType"), json.optString("content"), json.optString("model"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return msg;
    }

    /**
     * Returns null instead of throwing if building the JSON fails, including when msg is null.
     */
    static String toJson(Message msg) {
        String s = null;

        try {
            JSONObject json = new JSONObject();
            json.put("msgNum", msg.getMsgNum());
            json.put("msgType", msg.getMsgType());
            json.put("content", msg.getContent());
            json.put("model", msg.getModel());
            s = json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return s;
    }

    /**
     * True only for the three odd acknowledgement codes.
     */
    boolean isReply() {
        return (msgType == Message.MSG_REGISTER_ACK)
                || (msgType == Message.MSG_HANDSHAKE_ACK)
                || (msgType == Message.MSG_UNREGISTER_ACK);
    }
}
