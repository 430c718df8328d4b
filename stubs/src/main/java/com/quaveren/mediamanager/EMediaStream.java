package com.quaveren.mediamanager;

/**
 * Stand-in for the media engine's stream (see EMediaManager).
 */
public class EMediaStream {
    public String streamId;
    public String memberName;
    public EMediaDefines.EMediaStreamType streamType;
    public String streamName;
    public boolean videoOff;
    public boolean audioOff;
    public String extension;
    public int csrc;
}
