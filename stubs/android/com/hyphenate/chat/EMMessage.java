// Stand-in for Hyphenate's EMMessage (io.hyphenate chat SDK is not served here): text, picture and
// location messages, sent by the current user or received from another.
package com.hyphenate.chat;

import java.io.File;
import java.util.UUID;

public class EMMessage {
    public enum Type { TXT, IMAGE, LOCATION }

    public enum Direct { SEND, RECEIVE }

    private final Type type;
    private final Direct direct;
    private final String msgId = UUID.randomUUID().toString();
    private EMMessageBody body;
    private String from, to;
    private long msgTime = System.currentTimeMillis();
    private boolean unread;

    private EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
        this.unread = direct == Direct.RECEIVE;
    }

    private static EMMessage send(Type type, EMMessageBody body, String to) {
        EMMessage m = new EMMessage(type, Direct.SEND);
        m.body = body;
        m.to = to;
        return m;
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        return send(Type.TXT, new EMTextMessageBody(content), to);
    }

    public static EMMessage createLocationSendMessage(double latitude, double longitude, String address, String to) {
        return send(Type.LOCATION, new EMLocationMessageBody(address, latitude, longitude), to);
    }

    /** Null when the file does not exist. */
    public static EMMessage createImageSendMessage(String filePath, boolean sendOriginalImage, String to) {
        File f = new File(filePath);
        return f.exists() ? send(Type.IMAGE, new EMImageMessageBody(f), to) : null;
    }

    /** A message arriving from another user: set its from, to and body, then hand it to the chat manager. */
    public static EMMessage createReceiveMessage(Type type) {
        return new EMMessage(type, Direct.RECEIVE);
    }

    public Type getType() {
        return type;
    }

    public Direct direct() {
        return direct;
    }

    public String getMsgId() {
        return msgId;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
