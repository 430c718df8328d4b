package com.quaveren.mediamanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.view.Surface;

import java.lang.reflect.Field;

/**
 * Plays the system's part in screen capture: the answer to the capture permission request, the
 * projection service behind it, and the compositor drawing a frame into the capture surface.
 */
public class ScreenHost {

    /**
     * Set when the projection returned by grant is started; stopProjection throws
     * NullPointerException before that.
     */
    private static IMediaProjectionCallback projectionCallback;

    /** A fresh ScreenCaptureManager, as in a new process. */
    public static void reset() throws Exception {
        // Clears the static instance, so the next getInstance builds a new manager in IDLE.
        field(ScreenCaptureManager.class, "instance").set(null, null);
    }

    /** The system's answer to a granted permission request. */
    public static Intent grant() {
        IMediaProjection.Stub projection = new IMediaProjection.Stub() {
            @Override public void start(IMediaProjectionCallback callback) { projectionCallback = callback; }
            @Override public void stop() throws android.os.RemoteException { projectionCallback.onStop(); }
            @Override public boolean canProjectAudio() { return false; }
            @Override public boolean canProjectVideo() { return true; }
            @Override public boolean canProjectSecureVideo() { return false; }
            // Flags pass through unchanged, so the display gets exactly the flags the manager asks
            // for.
            @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
            @Override public void registerCallback(IMediaProjectionCallback callback) { }
            @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
            @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
            @Override public int getTaskId() { return -1; }
            @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) { }
            @Override public void setTaskId(int taskId) { }
            @Override public boolean isValid() { return true; }
            @Override public void notifyVirtualDisplayCreated(int displayId) { }
        };
        // getMediaProjection reads the projection binder from this extra.
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection.asBinder());
    }

    /** The system ends the projection. */
    public static void stopProjection() throws Exception {
        projectionCallback.onStop();
        // Runs what the main looper has queued, where the manager's callbacks were registered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The compositor draws one frame of the colour into the capture surface. */
    public static void drawFrame(int color) throws Exception {
        Surface surface = ((ImageReader) field(ScreenCaptureManager.class, "imageReader")
                .get(ScreenCaptureManager.getInstance())).getSurface();
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(color);
        surface.unlockCanvasAndPost(canvas);
        // The image listener runs on the main looper, so the frame reaches the manager only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens private fields so tests can reach the singleton and its reader.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
