/*
 * Holds one stream's description in final public fields that delegates read directly. The
 * constructor is package-private, so only code in com.hyphenate.chat creates them.
 */
package com.hyphenate.chat;

import com.quaveren.mediamanager.EMediaDefines;

/**
 * A stream of the call, as the delegates are told of it.
 */
public class MediaStream {
    /**
     * The key that views, subscriptions, updates and custom messages use to refer to this stream.
     */
    public final String streamId;
    public final String memberName;
    public final EMediaDefines.EMediaStreamType streamType;
    public final String streamName;
    public final boolean videoOff;
    public final boolean audioOff;
    public final String extension;
    public final int csrc;

    MediaStream(String streamId, String memberName, EMediaDefines.EMediaStreamType streamType, String streamName,
                boolean videoOff, boolean audioOff, String extension, int csrc) {
        this.streamId = streamId;
        this.memberName = memberName;
        this.streamType = streamType;
        this.streamName = streamName;
        this.videoOff = videoOff;
        this.audioOff = audioOff;
        this.extension = extension;
        this.csrc = csrc;
    }
}
