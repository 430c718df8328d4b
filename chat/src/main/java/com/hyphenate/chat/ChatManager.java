package com.hyphenate.chat;

import org.json.JSONObject;

import stubs.chat.ChatServer;

public class ChatManager {

    private volatile String currentChatUsername;

    private volatile JSONObject latestSendWeichat;

    /**
     * A message the chat server delivered to the signed-in visitor. One that carries a call
     * invitation (ticket, the agent's nickname, optional extend object) starts the call.
     */
    void onMessage(JSONObject body) {
        Message message = new Message(body);
        // Set for every delivered message, invitation or not; an absent "from" gives an empty
        // string, not null.
        currentChatUsername = body.optString("from");
        JSONObject invitation = message.attribute("callInvitation");
        if (invitation != null) {
            // A missing ticket or nickname becomes an empty string, and a missing or non-object
            // extend becomes null.
            ChatClient.getInstance().callManager().putTicket(new CallManager.TicketEntity(invitation.optString("ticket"),
                    invitation.optString("nickname"), invitation.optJSONObject("extend")));
        }
    }

    /**
     * The user the last delivered message came from.
     */
    public String currentChatUsername() {
        return currentChatUsername;
    }

    /**
     * The weichat attribute of the latest message sent, or null.
     */
    public JSONObject getLatestSendWeichat() {
        return latestSendWeichat;
    }

    /**
     * Sends the message from the signed-in user through the chat server.
     */
    public void sendMessageWithoutRecord(Message message) {
        // Overwrites any "from" the caller set, so the message always goes out as the current user
        // name.
        Message.put(message.body, "from", ChatClient.getInstance().currentUserName());
        // Replaced on every send, with null when this message carries no weichat attribute.
        latestSendWeichat = message.attribute("weichat");
        ChatServer.getInstance().send(message.body);
    }
}
