package com.hyphenate.chat;

import android.content.Context;
import android.widget.FrameLayout;

import com.quaveren.sdk.VideoViewRenderer;

/**
 * A view that shows one stream through the media engine's renderer.
 */
public class CallSurfaceView extends FrameLayout {

    /**
     * Created once for each view and added as its child; the engine draws into this renderer, not
     * into the view itself.
     */
    private final VideoViewRenderer renderer;

    public CallSurfaceView(Context context) {
        super(context);
        renderer = new VideoViewRenderer(context);
        addView(renderer);
    }

    public VideoViewRenderer getRenderer() {
        return renderer;
    }
}
