package com.quaveren.mediamanager;

import android.view.View;

/**
 * Stand-in for the media engine's publish settings (see EMediaManager); the engine keeps each
 * published configuration, so its values can be read back.
 */
public class EMediaPublishConfiguration {
    public boolean videoOff;
    public boolean mute;
    public boolean useBackCamera;
    public EMediaDefines.EMediaStreamType pubType;
    public View pubView;
    public int vwidth;
    public int vheight;
    public String extension;

    public void setVideoOff(boolean videoOff) {
        this.videoOff = videoOff;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setUseBackCamera(boolean useBackCamera) {
        this.useBackCamera = useBackCamera;
    }

    public void setPubType(EMediaDefines.EMediaStreamType pubType) {
        this.pubType = pubType;
    }

    public void setPubView(View pubView) {
        this.pubView = pubView;
    }

    public void setVwidth(int vwidth) {
        this.vwidth = vwidth;
    }

    public void setVheight(int vheight) {
        this.vheight = vheight;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
