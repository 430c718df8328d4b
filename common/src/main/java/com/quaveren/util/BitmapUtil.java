package com.quaveren.util;

public class BitmapUtil {

    /**
     * The factor by which the longer side exceeds max, or 1 when it does not exceed it.
     */
    public static float getZoomScale(int width, int height, int max) {
        int longer = Math.max(width, height);
        // E.g. 1080 x 2340 with max 800 gives 2.925; 320 x 400 gives 1.
        return longer > max ? (float) longer / max : 1f;
    }
}
