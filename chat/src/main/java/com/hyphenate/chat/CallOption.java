package com.hyphenate.chat;

/**
 * Settings for the next publish; a width or height of zero or less keeps the engine's default.
 */
public class CallOption {
    /**
     * A fresh CallOption publishes unmuted, with video, at the engine's default size.
     */
    public boolean isMute;
    public boolean isVideoOff;
    public boolean useBackCamera;
    public int videoWidth;
    public int videoHeight;
}
