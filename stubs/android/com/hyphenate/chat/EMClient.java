// Stand-in for Hyphenate's EMClient (io.hyphenate chat SDK is not served here: it talks to Easemob's
// servers). Login takes any non-empty user name and password; logout drops the in-memory
// conversations. Callbacks run on the calling thread.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

public class EMClient {
    private static final int INVALID_USER_NAME = 101;
    private static final int INVALID_PASSWORD = 102;
    private static final EMClient instance = new EMClient();
    private final EMChatManager chatManager = new EMChatManager(this);
    private volatile String currentUser;

    public static EMClient getInstance() {
        return instance;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public void login(String username, String password, EMCallBack callback) {
        if (username == null || username.isEmpty()) {
            callback.onError(INVALID_USER_NAME, "invalid user name");
        } else if (password == null || password.isEmpty()) {
            callback.onError(INVALID_PASSWORD, "invalid password");
        } else {
            if (!username.equals(currentUser)) chatManager.clear();
            currentUser = username;
            callback.onSuccess();
        }
    }

    public int logout(boolean unbindToken) {
        currentUser = null;
        chatManager.clear();
        return 0;
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        logout(unbindToken);
        if (callback != null) callback.onSuccess();
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }
}
