package com.quaveren.mediamanager;

/**
 * Stand-in for the media engine's native bridge (see EMediaManager): only its log callback.
 */
public class XClientBridger {

    public interface Logcallbackfunc {
        void onLog(int level, String msg);
    }
}
