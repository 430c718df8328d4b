package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    /**
     * The form the chat server carries: "from", "to", "type", "path", and the attributes under "ext".
     */
    final JSONObject body;

    Message(JSONObject body) {
        this.body = body;
    }

    /**
     * The image is sent as the path gives it, so sendOriginal changes nothing here.
     */
    public static Message createImageSendMessage(String path, boolean sendOriginal, String to) {
        // No "from" is set here; sendMessageWithoutRecord fills it in when sending.
        Message message = new Message(new JSONObject());
        put(message.body, "type", "image");
        put(message.body, "path", path);
        put(message.body, "to", to);
        return message;
    }

    public void setAttribute(String name, JSONObject value) {
        // The ext object is made on first use; later attributes go into the same object, and
        // reusing a name replaces its value.
        if (!body.has("ext")) {
            put(body, "ext", new JSONObject());
        }
        put(body.optJSONObject("ext"), name, value);
    }

    JSONObject attribute(String name) {
        JSONObject ext = body.optJSONObject("ext");
        // optJSONObject gives null both when the name is absent and when its value is not an
        // object.
        return ext == null ? null : ext.optJSONObject(name);
    }

    static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            // Rethrown unchecked so callers need no try; org.json throws here for a null name or a
            // non-finite number.
            throw new IllegalArgumentException(e);
        }
    }
}
