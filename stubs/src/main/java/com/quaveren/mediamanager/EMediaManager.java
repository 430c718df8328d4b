package com.quaveren.mediamanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.quaveren.sdk.VideoViewRenderer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.ServerThread;

/**
 * Stand-in for the media engine and its conference server. WebRTC, the camera, the microphone
 * and the media server are not rebuilt: sessions, members, streams, subscriptions, published
 * configurations and the frames given to it are kept in process, and each request is answered
 * on the stand-in's own thread with its result or an EMediaError. The agent* methods play the
 * remote side (the agent) into the joined session, through its delegate.
 */
public class EMediaManager {

    private static EMediaManager instance;
    private static XClientBridger.Logcallbackfunc logger;

    public final ServerThread server = new ServerThread("media-server");
    private final Map<String, EMediaSession> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile EMediaSession joined;

    public boolean muteEnabled;
    public boolean videoEnabled = true;
    public int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    public int videoMaxKbps, videoMinKbps, audioMaxKbps;
    public String serverUrl, serverHost;
    public float focusX, focusY;
    public int zoom;
    public VideoViewRenderer localRenderer;
    public final Map<String, VideoViewRenderer> remoteRenderers = new HashMap<>();
    /** Published stream id to its configuration. */
    public final Map<String, EMediaPublishConfiguration> published = new HashMap<>();
    /** Control messages the remote members received, by member name. */
    public final Map<String, List<String>> ctrlMessages = new HashMap<>();
    public int frames;
    public Bitmap lastFrame;

    /** Starts a fresh engine. */
    public static void initGlobal(Context context) {
        instance = new EMediaManager();
    }

    public static EMediaManager getInstance() {
        return instance;
    }

    public static void setLoggerDelegate(XClientBridger.Logcallbackfunc delegate) {
        logger = delegate;
    }

    public void setSpecificServerUrl(String url, String host) {
        serverUrl = url;
        serverHost = host;
    }

    public void setMuteEnabled(boolean enabled) {
        muteEnabled = enabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    /** Only the back camera has a flash. */
    public boolean isSupportFlashLight() {
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public void switchCamera() {
        cameraFacing = isSupportFlashLight() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public void setVideoMaxKbps(int kbps) {
        videoMaxKbps = kbps;
    }

    public void setVideoMinKbps(int kbps) {
        videoMinKbps = kbps;
    }

    public void setAudioMaxKbps(int kbps) {
        audioMaxKbps = kbps;
    }

    /** Focus point as a fraction of the view's size. */
    public void manualFocus(float x, float y, int width, int height) {
        focusX = x / width;
        focusY = y / height;
    }

    public void manualZoom(boolean zoomIn, int value) {
        zoom = Math.max(0, zoom + (zoomIn ? value : -value));
    }

    public void setVideoViews(String streamId, VideoViewRenderer local, VideoViewRenderer other, boolean isLocal) {
        if (isLocal) {
            localRenderer = local;
        } else if (other == null) {
            remoteRenderers.remove(streamId);
        } else {
            remoteRenderers.put(streamId, other);
        }
    }

    /** The ticket is a JSON object naming the conference and the visitor's member; else null. */
    public EMediaSession newSessionWithTicket(String ticket, String extension, EMediaSession.EMediaSessionDelegate delegate) {
        try {
            JSONObject json = new JSONObject(ticket);
            EMediaSession session = new EMediaSession("session-" + ids.incrementAndGet(), json.getString("member"),
                    json.getString("conference"), extension, delegate);
            sessions.put(session.instanceId, session);
            return session;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The configuration is not used: nothing is published on join. */
    public void join(final EMediaSession session, EMediaPublishConfiguration config, EMediaEntities.EMediaIdBlockType callback) {
        answer("join", session, false, callback, s -> {
            s.joined = true;
            joined = s;
            return s.myName;
        });
    }

    /** The stream is reported to the session's delegate after the answer, as every new stream is. */
    public void publish(EMediaSession session, final EMediaPublishConfiguration config, EMediaEntities.EMediaIdBlockType callback) {
        answer("publish", session, true, callback, s -> {
            EMediaStream stream = newStream(s.myName, config.pubType, config.extension);
            stream.videoOff = config.videoOff;
            stream.audioOff = config.mute;
            if (config.pubType == EMediaDefines.EMediaStreamType.EMSTREAM_TYPE_NORMAL) {
                cameraFacing = config.useBackCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
            published.put(stream.streamId, config);
            s.streams.put(stream.streamId, stream);
            server.execute(() -> s.delegate.addStream(s, stream));
            return stream.streamId;
        });
    }

    public void unpublish(EMediaSession session, final String streamId, EMediaEntities.EMediaIdBlockType callback) {
        answer("unpublish", session, true, callback, s -> {
            if (published.remove(streamId) == null) {
                throw new Missing(EMediaEntities.EMediaErrorCode.EMEDIA_ERROR_NO_STREAM, "no published stream " + streamId);
            }
            s.streams.remove(streamId);
            return streamId;
        });
    }

    public void subscribe(EMediaSession session, final String streamId, final VideoViewRenderer renderer, EMediaEntities.EMediaIdBlockType callback) {
        answer("subscribe", session, true, callback, s -> {
            stream(s, streamId);
            s.subscriptions.put(streamId, renderer);
            return streamId;
        });
    }

    public void updateSubscribe(EMediaSession session, final String streamId, final VideoViewRenderer renderer, EMediaEntities.EMediaIdBlockType callback) {
        answer("updateSubscribe", session, true, callback, s -> {
            subscription(s, streamId);
            s.subscriptions.put(streamId, renderer);
            return streamId;
        });
    }

    public void unsubscribe(EMediaSession session, final String streamId, EMediaEntities.EMediaIdBlockType callback) {
        answer("unsubscribe", session, true, callback, s -> {
            subscription(s, streamId);
            s.subscriptions.remove(streamId);
            return streamId;
        });
    }

    public void sendCtrlMsgByStreamId(EMediaSession session, final String streamId, int code, String arg, final String msg,
                                      EMediaEntities.EMediaIdBlockType callback) {
        answer("sendCtrlMsgByStreamId", session, true, callback, s -> receive(stream(s, streamId).memberName, msg));
    }

    public void sendCtrlMsgByMemberId(EMediaSession session, final String memberName, int code, String arg, final String msg,
                                      EMediaEntities.EMediaIdBlockType callback) {
        answer("sendCtrlMsgByMemberId", session, true, callback, s -> {
            if (!s.members.containsKey(memberName)) {
                throw new Missing(EMediaEntities.EMediaErrorCode.EMEDIA_ERROR_NO_MEMBER, "no member " + memberName);
            }
            return receive(memberName, msg);
        });
    }

    public void inputExternalVideoData(final Bitmap bitmap) {
        server.execute(() -> {
            frames++;
            lastFrame = bitmap;
        });
    }

    public void exit(EMediaSession session, EMediaEntities.EMediaIdBlockType callback) {
        answer("exit", session, false, callback, s -> {
            leave(s);
            return s.instanceId;
        });
    }

    // The remote side (the agent), played into the joined session.

    public EMediaSession joinedSession() {
        return joined;
    }

    public void agentJoin(final String memberName, final String extension) {
        event(s -> {
            EMediaEntities.EMediaMember member = new EMediaEntities.EMediaMember(memberName, extension);
            s.members.put(memberName, member);
            s.delegate.joinMember(s, member);
        });
    }

    public void agentLeave(final String memberName) {
        event(s -> {
            EMediaEntities.EMediaMember member = s.members.remove(memberName);
            if (member != null) {
                s.delegate.exitMember(s, member);
            }
        });
    }

    /** Returns the new stream's id. */
    public String agentAddStream(String memberName, EMediaDefines.EMediaStreamType type, String extension) {
        final EMediaStream stream = newStream(memberName, type, extension);
        event(s -> {
            s.streams.put(stream.streamId, stream);
            s.delegate.addStream(s, stream);
        });
        return stream.streamId;
    }

    public void agentUpdateStream(final String streamId, final boolean videoOff, final boolean audioOff) {
        event(s -> {
            EMediaStream stream = s.streams.get(streamId);
            if (stream != null) {
                stream.videoOff = videoOff;
                stream.audioOff = audioOff;
                s.delegate.updateStream(s, stream);
            }
        });
    }

    public void agentRemoveStream(final String streamId) {
        event(s -> {
            EMediaStream stream = s.streams.remove(streamId);
            s.subscriptions.remove(streamId);
            if (stream != null) {
                s.delegate.removeStream(s, stream);
            }
        });
    }

    public void agentNotice(final EMediaDefines.EMediaNoticeCode code, final String arg1, final String arg2, final Object arg3) {
        event(s -> s.delegate.notice(s, code, arg1, arg2, arg3));
    }

    /** The server closes the visitor's session. */
    public void agentClose(final int reason, final String desc) {
        event(s -> {
            leave(s);
            s.delegate.passiveCloseReason(s, reason, desc);
        });
    }

    private interface Request {
        Object run(EMediaSession session) throws Missing;
    }

    private interface Event {
        void run(EMediaSession session);
    }

    private static class Missing extends Exception {
        final EMediaEntities.EMediaErrorCode code;

        Missing(EMediaEntities.EMediaErrorCode code, String description) {
            super(description);
            this.code = code;
        }
    }

    private void answer(final String name, final EMediaSession session, final boolean mustBeJoined,
                        final EMediaEntities.EMediaIdBlockType callback, final Request request) {
        server.execute(() -> {
            Object uid = null;
            EMediaEntities.EMediaError error = null;
            try {
                if (session == null || sessions.get(session.instanceId) != session || (mustBeJoined && !session.joined)) {
                    throw new Missing(EMediaEntities.EMediaErrorCode.EMEDIA_ERROR_NO_SESSION, "no such session");
                }
                uid = request.run(session);
            } catch (Missing e) {
                error = new EMediaEntities.EMediaError(e.code, e.getMessage());
            }
            if (logger != null) {
                logger.onLog(0, name + ": " + (error == null ? uid : error.errorDescription));
            }
            callback.onDone(uid, error);
        });
    }

    private void event(final Event event) {
        server.execute(() -> {
            EMediaSession session = joined;
            if (session != null) {
                event.run(session);
            }
        });
    }

    private EMediaStream newStream(String memberName, EMediaDefines.EMediaStreamType type, String extension) {
        EMediaStream stream = new EMediaStream();
        stream.streamId = "stream-" + ids.incrementAndGet();
        stream.memberName = memberName;
        stream.streamType = type;
        stream.streamName = memberName + "-" + type;
        stream.extension = extension;
        return stream;
    }

    private EMediaStream stream(EMediaSession session, String streamId) throws Missing {
        EMediaStream stream = session.streams.get(streamId);
        if (stream == null) {
            throw new Missing(EMediaEntities.EMediaErrorCode.EMEDIA_ERROR_NO_STREAM, "no stream " + streamId);
        }
        return stream;
    }

    private void subscription(EMediaSession session, String streamId) throws Missing {
        if (!session.subscriptions.containsKey(streamId)) {
            throw new Missing(EMediaEntities.EMediaErrorCode.EMEDIA_ERROR_NO_STREAM, "not subscribed to " + streamId);
        }
    }

    private Object receive(String memberName, String msg) {
        ctrlMessages.computeIfAbsent(memberName, name -> new ArrayList<>()).add(msg);
        return memberName;
    }

    private void leave(EMediaSession session) {
        sessions.remove(session.instanceId);
        published.keySet().removeAll(session.streams.keySet());
        session.joined = false;
        if (joined == session) {
            joined = null;
        }
    }
}
