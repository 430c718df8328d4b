package com.quaveren.mediamanager;

import com.quaveren.sdk.VideoViewRenderer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the media engine's session (see EMediaManager): the visitor's place in one
 * conference, with what the conference server knows of it.
 */
public class EMediaSession {
    public final String instanceId;
    public final String myName;
    /** The visitor's own member extension, as given with the ticket. */
    public final String extension;
    public final String conference;
    final EMediaSessionDelegate delegate;
    final Map<String, EMediaEntities.EMediaMember> members = new HashMap<>();
    final Map<String, EMediaStream> streams = new HashMap<>();
    /** Subscribed stream ids and their renderers (null for none). */
    public final Map<String, VideoViewRenderer> subscriptions = new HashMap<>();
    boolean joined;

    EMediaSession(String instanceId, String myName, String conference, String extension, EMediaSessionDelegate delegate) {
        this.instanceId = instanceId;
        this.myName = myName;
        this.conference = conference;
        this.extension = extension;
        this.delegate = delegate;
    }

    public interface EMediaSessionDelegate {
        void joinMember(EMediaSession session, EMediaEntities.EMediaMember member);

        void exitMember(EMediaSession session, EMediaEntities.EMediaMember member);

        void addStream(EMediaSession session, EMediaStream stream);

        void removeStream(EMediaSession session, EMediaStream stream);

        void updateStream(EMediaSession session, EMediaStream stream);

        void passiveCloseReason(EMediaSession session, int reason, String desc);

        void notice(EMediaSession session, EMediaDefines.EMediaNoticeCode code, String arg1, String arg2, Object arg3);

        void changeRole(EMediaSession session);
    }
}
