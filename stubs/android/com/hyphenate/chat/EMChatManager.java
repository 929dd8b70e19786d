// Stand-in for Hyphenate's EMChatManager (io.hyphenate chat SDK is not served here: it talks to
// Easemob's servers). Conversations live in memory: a sent message is stored in the conversation
// with its receiver; receiveMessage is where the stand-in takes in a message from another user (the
// server's part), storing it unread and telling the message listeners.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final EMClient client;
    private final Map<String, EMConversation> conversations = new LinkedHashMap<>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    public void sendMessage(EMMessage message) {
        message.setFrom(client.getCurrentUser());
        getConversation(message.getTo(), EMConversation.EMConversationType.Chat, true).add(message);
    }

    public void receiveMessage(EMMessage message) {
        getConversation(message.getFrom(), EMConversation.EMConversationType.Chat, true).add(message);
        List<EMMessage> list = Collections.singletonList(message);
        for (EMMessageListener l : listeners) l.onMessageReceived(list);
    }

    public synchronized EMConversation getConversation(String id) {
        return conversations.get(id);
    }

    public synchronized EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        EMConversation c = conversations.get(id);
        if (c == null && createIfNotExists) conversations.put(id, c = new EMConversation(id));
        return c;
    }

    /** Drops a conversation (with its messages: they live in memory only). */
    public synchronized boolean deleteConversation(String username, boolean deleteMessages) {
        return conversations.remove(username) != null;
    }

    public synchronized Map<String, EMConversation> getAllConversations() {
        return new LinkedHashMap<>(conversations);
    }

    public synchronized int getUnreadMessageCount() {
        int n = 0;
        for (EMConversation c : conversations.values()) n += c.getUnreadMsgCount();
        return n;
    }

    public synchronized void markAllConversationsAsRead() {
        for (EMConversation c : conversations.values()) c.markAllMessagesAsRead();
    }

    synchronized void clear() {
        conversations.clear();
    }
}
