package stubs.chat;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.ServerThread;

/**
 * Stand-in for the chat (IM) server: sign-in and message transport, in process. Messages travel
 * in their wire form, a JSON object with "from" and "to". It keeps every message sent to it, so
 * the agent side can read them, and the agent side delivers messages to a signed-in user.
 * Answers and deliveries come on the stand-in's own thread.
 */
public class ChatServer {

    private static final ChatServer instance = new ChatServer();

    public interface Receiver {
        void onMessage(JSONObject message);
    }

    /** A null error means the request succeeded. */
    public interface Answer {
        void onDone(String error);
    }

    public final ServerThread server = new ServerThread("chat-server");
    private final Map<String, Receiver> signedIn = new ConcurrentHashMap<>();
    /** Every message sent to the server, in order. */
    public final List<JSONObject> sent = new CopyOnWriteArrayList<>();

    public static ChatServer getInstance() {
        return instance;
    }

    /** Any non-empty user name and password are accepted; the receiver gets the user's messages. */
    public void login(final String user, final String password, final Receiver receiver, final Answer answer) {
        server.execute(() -> {
            if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
                answer.onDone("user name and password are required");
                return;
            }
            signedIn.put(user, receiver);
            answer.onDone(null);
        });
    }

    public void send(final JSONObject message) {
        server.execute(() -> sent.add(message));
    }

    /** The agent side: delivers the message to its signed-in addressee; it is dropped otherwise. */
    public void deliver(final JSONObject message) {
        server.execute(() -> {
            Receiver receiver = signedIn.get(message.optString("to"));
            if (receiver != null) {
                receiver.onMessage(message);
            }
        });
    }
}
