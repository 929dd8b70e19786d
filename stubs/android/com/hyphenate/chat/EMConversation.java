// Stand-in for Hyphenate's EMConversation (io.hyphenate chat SDK is not served here): the messages
// exchanged with one user, kept in memory.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one user's messages in the order added; unread counting and marking read scan the whole
 * list.
 */
public class EMConversation {
    public enum EMConversationType { Chat }

    private final String id;
    private final List<EMMessage> messages = new ArrayList<>();

    EMConversation(String id) {
        this.id = id;
    }

    public String conversationId() {
        return id;
    }

    synchronized void add(EMMessage m) {
        messages.add(m);
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized int getAllMsgCount() {
        return messages.size();
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized int getUnreadMsgCount() {
        int n = 0;
        for (EMMessage m : messages) if (m.isUnread()) n++;
        return n;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage m : messages) m.setUnread(false);
    }
}
