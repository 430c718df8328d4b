/*
 * Holds one process-wide client. init keeps the application context, and login signs in through
 * ChatServer and sends every message that server delivers to the single ChatManager. callManager
 * hands out CallManager's shared instance. The signed-in name is stored only after the server
 * answers with no error, so currentUserName is null before a successful login.
 */
package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.helpdesk.callback.Callback;

import stubs.chat.ChatServer;

public class ChatClient {

    private static final ChatClient instance = new ChatClient();

    private final ChatManager chatManager = new ChatManager();

    private Context context;

    private volatile String currentUserName;

    public static ChatClient getInstance() {
        return instance;
    }

    /**
     * Keeps the application context; call before anything else.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Signs in through the chat server; from then on the messages it delivers reach chatManager().
     */
    public void login(final String userName, String password, final Callback callback) {
        // A null error means the login succeeded; any other value is passed on as the error text
        // with code -1.
        ChatServer.getInstance().login(userName, password, chatManager::onMessage, error -> {
            if (error == null) {
                currentUserName = userName;
                callback.onSuccess();
            } else {
                callback.onError(-1, error);
            }
        });
    }

    public String currentUserName() {
        return currentUserName;
    }

    public ChatManager chatManager() {
        return chatManager;
    }

    public CallManager callManager() {
        return CallManager.getInstance();
    }
}
