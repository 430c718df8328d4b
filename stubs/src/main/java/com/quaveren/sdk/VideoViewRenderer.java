package com.quaveren.sdk;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stand-in for the media engine's video renderer view. Nothing is decoded or drawn here: the
 * engine stand-in (EMediaManager) only records which renderer is bound to which stream.
 */
public class VideoViewRenderer extends SurfaceView {

    public VideoViewRenderer(Context context) {
        super(context);
    }
}
