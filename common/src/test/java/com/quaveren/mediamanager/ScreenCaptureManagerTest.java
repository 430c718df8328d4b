/*
 * Tests ScreenCaptureManager against ScreenHost, which answers the capture permission request and
 * draws frames into the capture surface. Each test resets the singleton and installs a callback
 * that collects every delivered Bitmap. Capture then starts through init followed by start, the
 * order the manager needs: init asks for permission, and start receives the granted result.
 */
package com.quaveren.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCaptureManagerTest {

    private final List<Bitmap> frames = new ArrayList<>();
    private Activity activity;
    private ScreenCaptureManager capture;

    @Before
    public void setUp() throws Exception {
        ScreenHost.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        capture = ScreenCaptureManager.getInstance();
        capture.setScreenCaptureCallback(frames::add);
    }

    private void start() {
        capture.init(activity);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScreenCaptureManager.RECORD_REQUEST_CODE, request.requestCode);
        capture.start(Activity.RESULT_OK, ScreenHost.grant());
    }

    @Test
    public void framesAreThrottledToTheFps() throws Exception {
        // At one frame per second the green frame arrives too soon and is dropped; after a 1100 ms
        // sleep the blue frame passes the interval.
        capture.setFps(1);
        start();
        ScreenHost.drawFrame(Color.RED);
        ScreenHost.drawFrame(Color.GREEN);
        assertEquals(1, frames.size());
        Thread.sleep(1100);
        ScreenHost.drawFrame(Color.BLUE);
        assertEquals(2, frames.size());
        assertEquals(Color.RED, frames.get(0).getPixel(10, 10));
        assertEquals(Color.BLUE, frames.get(1).getPixel(10, 10));
    }

    @Test
    public void aFrameShorterThanTheRealScreenIsFilled() throws Exception {
        // The display height drops to 400 while the real screen stays taller; the test expects a
        // 320 by 470 frame with red in its last row, 469.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(400);
        start();
        ScreenHost.drawFrame(Color.RED);
        assertEquals(1, frames.size());
        assertEquals(320, frames.get(0).getWidth());
        assertEquals(470, frames.get(0).getHeight());
        assertEquals(Color.RED, frames.get(0).getPixel(160, 469));
    }

    @Test
    public void initAsksOnlyFromIdleAndTheProjectionsStopReturnsThere() throws Exception {
        start();
        // A second init while capturing starts no new permission request; once the projection
        // stops, the state is IDLE and capture can start again.
        capture.init(activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ScreenHost.stopProjection();
        assertEquals(ScreenCaptureManager.State.IDLE, capture.state);
        start();
    }
}
