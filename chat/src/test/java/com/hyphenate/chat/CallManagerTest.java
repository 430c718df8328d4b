/*
 * Drives CallManager the way an app does. An invitation delivered over chat joins a conference and
 * broadcasts an incoming call, acceptCall publishes the visitor's stream and releases held remote
 * events, and later controls, views, custom messages, screen share and endCall are checked against
 * what the media engine recorded. setUp clears CallManager's singleton by reflection, logs in as
 * visitor and registers one delegate that writes each event as a string into events, so tests
 * compare ordered event lists. Work done on the servers shows up only after sync().
 */
package com.hyphenate.chat;

import static com.quaveren.mediamanager.EMediaDefines.EMediaNoticeCode.EMEDIA_NOTICE_POOR_QUALITY;
import static com.quaveren.mediamanager.EMediaDefines.EMediaNoticeCode.EMEDIA_NOTICE_TAKE_CAMERA_PICTURE;
import static com.quaveren.mediamanager.EMediaDefines.EMediaStreamType.EMSTREAM_TYPE_DESKTOP;
import static com.quaveren.mediamanager.EMediaDefines.EMediaStreamType.EMSTREAM_TYPE_NORMAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import com.hyphenate.helpdesk.callback.Callback;
import com.quaveren.mediamanager.EMediaDefines;
import com.quaveren.mediamanager.EMediaManager;
import com.quaveren.mediamanager.EMediaPublishConfiguration;
import com.quaveren.mediamanager.EMediaSession;
import com.quaveren.mediamanager.ScreenCaptureManager;
import com.quaveren.mediamanager.ScreenHost;

import stubs.chat.ChatServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with a call, through ChatClient and callManager() as an app joins them, with
 * the chat and media stand-ins playing the agent's side.
 */
@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {

    /**
     * A ticket format whose one %s takes the conference id; the member it names is what the
     * incoming-call broadcast reports as "from".
     */
    private static final String TICKET = "{&quot;conference&quot;:&quot;%s&quot;,&quot;member&quot;:&quot;me&quot;}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ChatServer chat = ChatServer.getInstance();
    /**
     * An ordered log of delegate calls, one string per event, compared whole in the assertions.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Streams from onAddStream keyed by streamId, so a test can pass the same MediaStream object
     * back to subscribe.
     */
    private final Map<String, MediaStream> streams = new ConcurrentHashMap<>();
    private CallManager callManager;
    private EMediaManager engine;

    /**
     * Each callback writes a fixed-format line such as "update agent videoOff=true", so an
     * expected list states both the order and the content of events.
     */
    private final CallManager.CallManagerDelegate delegate = new CallManager.CallManagerDelegate() {
        @Override public void onAddStream(MediaStream stream) {
            streams.put(stream.streamId, stream);
            events.add("add " + stream.memberName);
        }
        @Override public void onRemoveStream(MediaStream stream) { events.add("remove " + stream.memberName); }
        @Override public void onUpdateStream(MediaStream stream) {
            events.add("update " + stream.memberName + " videoOff=" + stream.videoOff);
        }
        @Override public void onCallEnd(int reason, String desc) { events.add("end " + reason + " " + desc); }
        @Override public void onNotice(CallManager.HMediaNoticeCode code, String arg1, String arg2, Object arg3) {
            events.add("notice " + code);
        }
    };

    /** The answer to one request: "ok" or "error <code>". */
    private static class Result implements Callback {
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        @Override public void onSuccess() { answers.add("ok"); }
        @Override public void onError(int code, String error) { answers.add("error " + code); }
        @Override public void onProgress(int progress, String status) { }
        /**
         * Waits up to 10 seconds and returns null on timeout, so a missing answer fails the
         * assertEquals instead of hanging the test.
         */
        String take() throws InterruptedException { return answers.poll(10, TimeUnit.SECONDS); }
    }

    @Before
    public void setUp() throws Exception {
        // Only the CallManager singleton is reset before each test, so queued tickets, call
        // options and delegates from an earlier test do not carry over; ChatClient and
        // EMediaManager keep their instances.
        Field instance = CallManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ChatClient.getInstance().init(app);
        Result login = new Result();
        // The login must succeed before callManager() is used, because the tests expect the
        // signed-in name "visitor" as the session identity and as the default nickname.
        ChatClient.getInstance().login("visitor", "secret", login);
        assertEquals("ok", login.take());
        callManager = ChatClient.getInstance().callManager();
        engine = EMediaManager.getInstance();
        callManager.addDelegate(delegate);
    }

    /**
     * Chat syncs first to deliver the invitation, the engine then answers the join, and chat syncs
     * again to carry anything sent in response, such as the camera picture message.
     */
    private void sync() throws Exception {
        chat.server.sync();
        engine.server.sync();
        chat.server.sync();
    }

    /** The agent's invitation reaches the visitor and is handled. */
    private void invite(String from, String ticket) throws Exception {
        // Every invitation carries the nickname Agent and an extend object with skill sales, which
        // the session and publish extensions are expected to echo.
        JSONObject invitation = new JSONObject().put("ticket", ticket).put("nickname", "Agent")
                .put("extend", new JSONObject().put("skill", "sales"));
        chat.deliver(new JSONObject().put("from", from).put("to", "visitor")
                .put("ext", new JSONObject().put("callInvitation", invitation)));
        sync();
    }

    private void invite(String conference) throws Exception {
        invite("agent", String.format(TICKET, conference));
    }

    private String joinedConference() {
        EMediaSession session = engine.joinedSession();
        return session == null ? null : session.conference;
    }

    /**
     * The accept must succeed; the sync afterwards lets the held stream events reach the delegate.
     */
    private void accept(String nickName) throws Exception {
        Result result = new Result();
        callManager.acceptCall(nickName, result);
        assertEquals("ok", result.take());
        sync();
    }

    /** Joins c1 with the agent in it, and accepts; returns the agent's stream id. */
    private String acceptWithAgentStream() throws Exception {
        invite("c1");
        engine.agentJoin("agent", "{}");
        String streamId = engine.agentAddStream("agent", EMSTREAM_TYPE_NORMAL, "{}");
        accept("Nick");
        return streamId;
    }

    /**
     * Returns the first published configuration of the given type, or null when there is none, for
     * example after unPublishWindow has removed the desktop stream.
     */
    private EMediaPublishConfiguration published(EMediaDefines.EMediaStreamType type) {
        for (EMediaPublishConfiguration config : engine.published.values()) {
            if (config.pubType == type) {
                return config;
            }
        }
        return null;
    }

    @Test
    public void anInvitationJoinsTheCallAndBroadcastsIt() throws Exception {
        invite("c1");
        assertEquals("c1", joinedConference());
        // The session extension pairs the signed-in user as identity with the invitation's extend
        // object.
        assertEquals("{\"identity\":\"visitor\",\"extend\":{\"skill\":\"sales\"}}", engine.joinedSession().extension);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        Intent incoming = broadcasts.get(0);
        assertEquals(app.getPackageName() + ".action.incomingcall", incoming.getAction());
        // The action is the package name plus ".action.incomingcall", and this one invitation
        // yields exactly one broadcast.
        assertEquals(callManager.getIncomingCallBroadcastAction(), incoming.getAction());
        assertEquals("video", incoming.getStringExtra("type"));
        assertEquals("me", incoming.getStringExtra("from"));
        assertEquals("kefu", incoming.getStringExtra("channel"));
    }

    @Test
    public void invitationsQueueWhileJoinedAndAcceptingDropsThem() throws Exception {
        // c2 arrives while c1 is joined, so it waits in the queue; accepting c1 discards it, which
        // is why the next join after endCall is c3 rather than c2.
        invite("c1");
        invite("c2");
        assertEquals("c1", joinedConference());
        accept("Nick");
        callManager.endCall();
        sync();
        invite("c3");
        assertEquals("c3", joinedConference());
    }

    @Test
    public void aTicketThatBuildsNoSessionLetsTheNextOneJoin() throws Exception {
        // A ticket that builds no session joins nothing and does not block the queue, so c2 joins
        // straight after it.
        invite("agent", "not a ticket");
        assertNull(engine.joinedSession());
        invite("c2");
        assertEquals("c2", joinedConference());
    }

    @Test
    public void acceptingPublishesTheOptionsAndThenReportsHeldStreams() throws Exception {
        CallOption option = new CallOption();
        option.isMute = true;
        option.videoWidth = 640;
        option.videoHeight = 480;
        callManager.setCallOption(option);
        invite("c1");
        // A stream added before accepting produces no event yet; it is held and reported as "add
        // agent" only after acceptCall.
        engine.agentAddStream("agent", EMSTREAM_TYPE_NORMAL, "{}");
        sync();
        assertTrue(events.isEmpty());

        accept("Nick");
        EMediaPublishConfiguration config = published(EMSTREAM_TYPE_NORMAL);
        assertTrue(config.mute);
        assertFalse(config.videoOff);
        // A width and height above zero pass through to the publish configuration as vwidth and
        // vheight.
        assertEquals(640, config.vwidth);
        assertEquals(480, config.vheight);
        JSONObject extension = new JSONObject(config.extension);
        assertEquals("visitor", extension.getString("identity"));
        // The publish extension holds the identity, the nickname given to acceptCall and the
        // invitation's extend object.
        assertEquals("Nick", extension.getString("nickname"));
        assertEquals("sales", extension.getJSONObject("extend").getString("skill"));
        assertEquals(Arrays.asList("add agent"), events);
    }

    @Test
    public void remoteMembersStreamsAndNoticesReachTheDelegates() throws Exception {
        invite("c1");
        engine.agentJoin("agent", "{\"role\":\"agent\"}");
        accept("Nick");
        String streamId = engine.agentAddStream("agent", EMSTREAM_TYPE_NORMAL, "{}");
        // This update is expected to appear in events as "update agent videoOff=true".
        engine.agentUpdateStream(streamId, true, false);
        engine.agentNotice(EMEDIA_NOTICE_POOR_QUALITY, "a", "b", null);
        sync();
        // getEMediaMember returns the extension the member joined with while the member is
        // present, and null after it leaves.
        assertEquals("{\"role\":\"agent\"}", callManager.getEMediaMember("agent").extension);
        assertEquals("agent", streams.get(streamId).memberName);

        engine.agentRemoveStream(streamId);
        engine.agentLeave("agent");
        sync();
        assertNull(callManager.getEMediaMember("agent"));
        // After the agent's stream is removed and the agent leaves, the call ends with reason 1
        // and the text "no other stream".
        assertEquals(Arrays.asList("add agent", "update agent videoOff=true", "notice HMediaNoticePoorQuality",
                "remove agent", "end 1 no other stream"), events);
    }

    @Test
    public void aPassiveCloseEndsTheCallAndTheNextInvitationJoins() throws Exception {
        invite("c1");
        // A close from the engine reaches onCallEnd with its code and text unchanged, and it frees
        // the call so c2 can join.
        engine.agentClose(2, "closed by server");
        sync();
        assertEquals(Arrays.asList("end 2 closed by server"), events);
        invite("c2");
        assertEquals("c2", joinedConference());
    }

    @Test
    public void aCameraPictureIsSentToTheChatUser() throws Exception {
        invite("c1");
        Message earlier = Message.createImageSendMessage("/sdcard/earlier.jpg", true, "agent");
        // The weichat attribute of the last message sent is expected to be copied onto the picture
        // message.
        earlier.setAttribute("weichat", new JSONObject().put("session", "s1"));
        ChatClient.getInstance().chatManager().sendMessageWithoutRecord(earlier);
        engine.agentNotice(EMEDIA_NOTICE_TAKE_CAMERA_PICTURE, null, null, "/sdcard/picture.jpg");
        sync();
        // The picture goes as an image message from visitor to the user the invitation came from,
        // agent.
        JSONObject sent = chat.sent.get(chat.sent.size() - 1);
        assertEquals("visitor", sent.getString("from"));
        assertEquals("agent", sent.getString("to"));
        assertEquals("/sdcard/picture.jpg", sent.getString("path"));
        assertEquals("s1", sent.getJSONObject("ext").getJSONObject("weichat").getString("session"));
        assertEquals(Arrays.asList("notice HMediaNoticeTakeCameraPicture"), events);
    }

    @Test
    public void noCameraPictureIsSentWithoutAChatUser() throws Exception {
        // An empty "from" leaves no chat user to send to, so the count of sent messages must stay
        // the same.
        invite("", String.format(TICKET, "c1"));
        int sent = chat.sent.size();
        engine.agentNotice(EMEDIA_NOTICE_TAKE_CAMERA_PICTURE, null, null, "/sdcard/picture.jpg");
        sync();
        assertEquals(sent, chat.sent.size());
    }

    @Test
    public void voiceVideoAndCameraControlsReachTheEngine() throws Exception {
        invite("c1");
        callManager.pauseVoice();
        callManager.pauseVideo();
        // Pausing before accepting already sets the engine flags, and the later publish carries
        // both mute and videoOff.
        assertTrue(engine.muteEnabled);
        assertFalse(engine.videoEnabled);
        Result result = new Result();
        callManager.acceptCall(result);
        assertEquals("ok", result.take());
        EMediaPublishConfiguration config = published(EMSTREAM_TYPE_NORMAL);
        assertTrue(config.mute);
        assertTrue(config.videoOff);
        // acceptCall without a nickname falls back to the signed-in user name.
        assertEquals("visitor", new JSONObject(config.extension).getString("nickname"));
        callManager.resumeVoice();
        callManager.resumeVideo();
        assertFalse(engine.muteEnabled);
        assertTrue(engine.videoEnabled);

        // isSupportFlashLight is false with the front camera and true after switching to the back
        // one.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, callManager.getCameraFacing());
        assertFalse(callManager.isSupportFlashLight());
        callManager.switchCamera();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, callManager.getCameraFacing());
        assertTrue(callManager.isSupportFlashLight());
        // The coordinates are divided by the view size: 50/100 gives 0.5 and 100/400 gives 0.25.
        callManager.manualFocus(50, 100, 100, 400);
        assertEquals(0.5f, engine.focusX, 0);
        assertEquals(0.25f, engine.focusY, 0);
        // Zooming in by 3 and then out by 1 is expected to give 2.
        callManager.manualZoom(true, 3);
        callManager.manualZoom(false, 1);
        assertEquals(2, engine.zoom);
        callManager.setVideoMaxKbps(800);
        callManager.setVideoMinKbps(100);
        callManager.setAudioMaxKbps(64);
        assertEquals(800, engine.videoMaxKbps);
        assertEquals(100, engine.videoMinKbps);
        assertEquals(64, engine.audioMaxKbps);
    }

    @Test
    public void viewsAndSubscriptionsReachTheEngine() throws Exception {
        CallSurfaceView view = new CallSurfaceView(app);
        CallSurfaceView other = new CallSurfaceView(app);
        try {
            // unSubscribe before any call is joined throws IllegalStateException.
            callManager.unSubscribe("stream-1", null);
            fail("no call joined yet");
        } catch (IllegalStateException expected) {
        }
        String streamId = acceptWithAgentStream();
        callManager.setLocalView(view);
        assertSame(view.getRenderer(), engine.localRenderer);

        Result result = new Result();
        // Subscribing binds the view's renderer to the stream in the session; updateSubscribe
        // replaces it with the other view's renderer.
        callManager.subscribe(streams.get(streamId), view, result);
        assertEquals("ok", result.take());
        assertSame(view.getRenderer(), engine.joinedSession().subscriptions.get(streamId));
        callManager.updateSubscribe(streamId, other, result);
        assertEquals("ok", result.take());
        assertSame(other.getRenderer(), engine.joinedSession().subscriptions.get(streamId));
        // An unknown stream id is reported through the callback with code 2 rather than thrown.
        callManager.updateSubscribe("no-such-stream", other, result);
        assertEquals("error 2", result.take());

        // With a view, setRemoteView sets the remote renderer; with null, it removes the renderer
        // at once and the subscription once sync has run.
        callManager.setRemoteView(streamId, view);
        assertSame(view.getRenderer(), engine.remoteRenderers.get(streamId));
        callManager.setRemoteView(streamId, null);
        sync();
        assertFalse(engine.remoteRenderers.containsKey(streamId));
        assertFalse(engine.joinedSession().subscriptions.containsKey(streamId));
    }

    @Test
    public void customMessagesReachTheRemoteMember() throws Exception {
        Result result = new Result();
        // A custom message sent before any call is joined fails with code -1.
        callManager.sendCustomWithRemoteMemberId("agent", "too early", result);
        assertEquals("error -1", result.take());
        String streamId = acceptWithAgentStream();
        callManager.sendCustomWithRemoteStreamId(streamId, "by stream", result);
        assertEquals("ok", result.take());
        callManager.sendCustomWithRemoteMemberId("agent", "by member", result);
        assertEquals("ok", result.take());
        // An unknown member gives code 3; messages sent by stream id and by member id both reach
        // the stream's owner, in order.
        callManager.sendCustomWithRemoteMemberId("nobody", "lost", result);
        assertEquals("error 3", result.take());
        assertEquals(Arrays.asList("by stream", "by member"), engine.ctrlMessages.get("agent"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenShareFeedsCapturedFramesIntoTheShareStream() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Result result = new Result();
        // Screen sharing before a call fails with code -1.
        callManager.publishWindow(activity, result);
        assertEquals("error -1", result.take());

        // A fresh ScreenCaptureManager and a 1000 by 1600 display make the size of the shared
        // frame predictable.
        ScreenHost.reset();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setWidth(1000);
        display.setHeight(1600);
        display.setRealWidth(1000);
        display.setRealHeight(1600);
        acceptWithAgentStream();
        callManager.publishWindow(activity, result);
        assertEquals("ok", result.take());
        sync();
        // publishWindow starts the system permission request with RECORD_REQUEST_CODE, and the
        // result is passed back through onActivityResult, as an activity would do.
        assertEquals(ScreenCaptureManager.RECORD_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        callManager.onActivityResult(ScreenCaptureManager.RECORD_REQUEST_CODE, Activity.RESULT_OK, ScreenHost.grant());
        ScreenHost.drawFrame(Color.RED);
        sync();
        assertEquals(1, engine.frames);
        Bitmap frame = engine.lastFrame;
        // The frame reaches the engine at half the display size, 500 by 800, with the drawn colour
        // at its centre.
        assertEquals(500, frame.getWidth());
        assertEquals(800, frame.getHeight());
        assertEquals(Color.RED, frame.getPixel(250, 400));

        callManager.unPublishWindow(result);
        assertEquals("ok", result.take());
        // unPublishWindow returns capture to IDLE and removes the desktop publish, and a stream
        // added afterwards still reaches the delegate.
        assertEquals(ScreenCaptureManager.State.IDLE, ScreenCaptureManager.getInstance().state);
        assertNull(published(EMSTREAM_TYPE_DESKTOP));
        String later = engine.agentAddStream("agent", EMSTREAM_TYPE_NORMAL, "{}");
        sync();
        assertTrue(streams.containsKey(later));
    }

    @Test
    public void endCallLeavesTheSessionAndResetsTheCall() throws Exception {
        acceptWithAgentStream();
        // Pausing voice before endCall checks that mute does not carry into the next call's
        // publish.
        callManager.pauseVoice();
        callManager.endCall();
        sync();
        assertNull(engine.joinedSession());
        assertTrue(engine.published.isEmpty());
        // endCall clears the call nickname, and a later custom message fails with -1 just as it
        // does when no call is joined.
        assertNull(callManager.getCallNickName());
        Result result = new Result();
        callManager.sendCustomWithRemoteMemberId("agent", "late", result);
        assertEquals("error -1", result.take());

        invite("c2");
        events.clear();
        // In the new call, remote streams are again held until acceptCall.
        engine.agentAddStream("agent", EMSTREAM_TYPE_NORMAL, "{}");
        sync();
        assertTrue(events.isEmpty());
        accept("Nick");
        assertFalse(published(EMSTREAM_TYPE_NORMAL).mute);
        assertEquals(Arrays.asList("add agent"), events);
    }
}
