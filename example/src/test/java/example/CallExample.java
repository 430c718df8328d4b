/*
 * Walks a visitor through one call and prints each result along the way. The steps are: log in,
 * register for the incoming-call broadcast and a delegate, receive the agent's invitation, accept,
 * subscribe to the agent's stream, toggle voice, send a custom message and end the call. Every
 * step that waits on a server is followed by settle(), because results appear only after the
 * servers sync and the main looper runs.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.hyphenate.chat.CallManager;
import com.hyphenate.chat.CallSurfaceView;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.MediaStream;
import com.hyphenate.helpdesk.callback.Callback;
import com.quaveren.mediamanager.EMediaDefines;
import com.quaveren.mediamanager.EMediaManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.chat.ChatServer;

/**
 * What an app does with the call library, printing what comes back at each step. The agent's
 * side is played through the chat and media stand-ins; Robolectric is the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Builds a Callback that prints the step name with either success or the error code and text;
     * progress is ignored.
     */
    private static Callback printing(final String step) {
        return new Callback() {
            @Override public void onSuccess() { print(step + ": success"); }
            @Override public void onError(int code, String error) { print(step + ": error " + code + " " + error); }
            @Override public void onProgress(int progress, String status) { }
        };
    }

    /** Lets the servers answer and the main thread deliver what they sent. */
    private static void settle() throws Exception {
        ChatServer.getInstance().server.sync();
        EMediaManager.getInstance().server.sync();
        // Idling the main looper last delivers whatever the servers posted to the main thread,
        // including broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatClient client = ChatClient.getInstance();
        client.init(app);
        client.login("visitor", "secret", printing("login"));
        CallManager callManager = client.callManager();
        settle();

        // The receiver is registered before the invitation arrives, so the broadcast sent on
        // joining reaches it; the action comes from getIncomingCallBroadcastAction rather than a
        // fixed string.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("incoming call: type=" + intent.getStringExtra("type") + ", from=" + intent.getStringExtra("from")
                        + ", channel=" + intent.getStringExtra("channel"));
            }
        }, new IntentFilter(callManager.getIncomingCallBroadcastAction()), Context.RECEIVER_NOT_EXPORTED);
        // Collects each stream the delegate reports, so the first one can be subscribed after
        // accepting.
        final List<MediaStream> remoteStreams = new CopyOnWriteArrayList<>();
        callManager.addDelegate(new CallManager.CallManagerDelegate() {
            @Override public void onAddStream(MediaStream stream) {
                remoteStreams.add(stream);
                print("stream added: " + stream.streamId + " of " + stream.memberName);
            }
            @Override public void onRemoveStream(MediaStream stream) { print("stream removed: " + stream.streamId); }
            @Override public void onUpdateStream(MediaStream stream) { print("stream updated: " + stream.streamId); }
            @Override public void onCallEnd(int reason, String desc) { print("call ended: " + reason + " " + desc); }
            @Override public void onNotice(CallManager.HMediaNoticeCode code, String arg1, String arg2, Object arg3) {
                print("notice: " + code);
            }
        });

        // The agent invites the visitor, joins the conference and publishes a stream.
        JSONObject invitation = new JSONObject().put("ticket", "{\"conference\":\"c1\",\"member\":\"visitor-1\"}")
                .put("nickname", "Agent");
        // The invitation sits under ext.callInvitation, where ChatManager.onMessage looks for it
        // and hands the ticket to CallManager.
        ChatServer.getInstance().deliver(new JSONObject().put("from", "agent").put("to", "visitor")
                .put("ext", new JSONObject().put("callInvitation", invitation)));
        settle();
        // The same EMediaManager instance plays the agent: agentJoin and agentAddStream put the
        // agent and its stream into the conference before the visitor accepts.
        EMediaManager agentSide = EMediaManager.getInstance();
        agentSide.agentJoin("agent", "{}");
        agentSide.agentAddStream("agent", EMediaDefines.EMediaStreamType.EMSTREAM_TYPE_NORMAL, "{}");
        settle();

        callManager.acceptCall("Visitor", printing("acceptCall"));
        settle();
        // The agent's stream was added before accepting, and the delegate reports it once the call
        // is accepted, so after settle it is the first entry.
        MediaStream agentStream = remoteStreams.get(0);
        callManager.subscribe(agentStream, new CallSurfaceView(app), printing("subscribe " + agentStream.streamId));
        settle();
        // pauseVoice and resumeVoice reach the engine at once, so muteEnabled prints true and then
        // false without a settle in between.
        callManager.pauseVoice();
        print("engine muted: " + agentSide.muteEnabled);
        callManager.resumeVoice();
        print("engine muted: " + agentSide.muteEnabled);
        callManager.sendCustomWithRemoteMemberId("agent", "hello", printing("sendCustomWithRemoteMemberId"));
        settle();
        print("agent received: " + agentSide.ctrlMessages.get("agent"));
        // After endCall and settle, joinedSession is expected to print null.
        callManager.endCall();
        settle();
        print("joined session after endCall: " + agentSide.joinedSession());
    }
}
