/*
 * Captures the device screen through Android media projection and hands each kept frame,
 * downscaled, to a registered callback. A caller gets the single instance and calls init with an
 * Activity, which launches the capture permission request and records the real screen size. The
 * caller then passes that request's result to start, which obtains the projection, registers the
 * stop callback and creates a virtual display that feeds an ImageReader. Each frame is throttled
 * by fps, stripped of row padding, corrected if shorter than the real screen, scaled and passed to
 * onBitmap. When projection ends, the stop callback releases the display and reader and returns
 * state to IDLE.
 */
package com.quaveren.mediamanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.quaveren.util.BitmapUtil;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCaptureManager {

    public final String TAG = getClass().getSimpleName();

    /* 录屏请求码 */
    public static final int RECORD_REQUEST_CODE = 1000;

    /**
     * Created lazily by getInstance, so every caller shares the fields below.
     */
    private static ScreenCaptureManager instance;
    private Activity activity;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private Display screenDisplay;
    /**
     * Receives each processed frame; while it is null, frames are still processed and then
     * dropped.
     */
    private ScreenCaptureCallback screenCaptureCallback;

    private WindowManager windowManager;//获得WindowManager对象
    /**
     * Real display size including system bars, set in init and used to correct frames shorter than
     * the screen.
     */
    private int screenWidth, screenHeight;

    public enum State {
        IDLE, RUNNING
    }

    /**
     * RUNNING from the moment the permission request is launched, before the user answers, until
     * the projection stops or stop is called.
     */
    public State state = State.IDLE;

    public static ScreenCaptureManager getInstance() {
        if (instance == null) {
            instance = new ScreenCaptureManager();
        }
        return instance;
    }

    private ScreenCaptureManager() {
    }

    /**
     * 初始化录屏，此处传入的Activity，用于启动录屏申请请求码
     *
     * @param activity
     */
    public void init(Activity activity) {
        this.activity = activity;
        /* 初始化录屏 */
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A new permission request is only launched while IDLE, so repeated init calls do not
        // stack dialogs; the activity and screen size are still refreshed below.
        if (projectionManager != null && state == State.IDLE) {
            /* 启动录屏请求 */
            activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), RECORD_REQUEST_CODE);
            state = State.RUNNING;
            Log.d(TAG, "Init capture screen success!");
        }
        //先获得WindowManager对象，用来获取屏幕相关属性
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getRealSize includes the navigation bar, unlike getSize in initVirtualDisplay; that
        // difference is what the height correction in onImageAvailable compensates for.
        windowManager.getDefaultDisplay().getRealSize(point);// 包括导航栏
        screenWidth = point.x;
        screenHeight = point.y;
    }

    public void stop() {
        // Stopping the projection makes the platform invoke onStop of the registered callback,
        // which does the actual release.
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        state = State.IDLE;
        activity = null;
    }

    /**
     * 在录屏申请写成功的回调中调用启动录屏
     *
     * @param resultCode 结果码
     * @param data       启动录屏请求intent
     */
    public void start(int resultCode, Intent data) {
        // Needs init first, since projectionManager and activity are set there; resultCode and
        // data come from the result of the RECORD_REQUEST_CODE request.
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode,
                    data);
            // A null projection, for example when the request was refused, skips display setup
            // entirely.
            if (mediaProjection != null) {

                // 注册停止监听器; Android 14 and later refuse a virtual display before it is registered
                mediaProjection.registerCallback(new MediaProjectionStopCallback(), null);
                // 申请成功后在回调中调用初始化虚拟显示，用于接收截屏的操作
                initVirtualDisplay();
            }
            Log.d(TAG, "Capture screen start success!");
        } else {
            Log.d(TAG, "Capture screen start failed! ProjectionManager is null");
        }
    }

    private void initVirtualDisplay() {

        // 获取屏幕相关信息
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int density = metrics.densityDpi;

        screenDisplay = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        // getSize gives the app window area, which can be shorter than the real size taken in
        // init.
        screenDisplay.getSize(point);
        int width = point.x;
        int height = point.y;
        /* 实例化 ImageReader 截屏工具类*/
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        // 为 ImageReader 设置图片可用监听
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(), null);

        String VIRTUAL_DISPLAY_NAME = "Screenshot";
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
        /* 调用 MediaProjection.createVirtualDisplay() */
        virtualDisplay = mediaProjection.createVirtualDisplay(
                VIRTUAL_DISPLAY_NAME,
                width,
                height,
                density,
                flags,
                imageReader.getSurface(),
                null, null);
    }

    private long oldTime = 0;
    private int fps = 5;

    public void setFps(int fps) {
        this.fps = fps;
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Every frame is acquired, even one that will be skipped, so the close at the end
            // frees the reader's single slot.
            Image image = reader.acquireNextImage();
            long currTime = System.currentTimeMillis();
            // With fps 5 the interval is 1000 / 5 = 200 ms: a frame 150 ms after the last kept one
            // is skipped, one 250 ms after is kept; fps must be positive because it is a divisor.
            if (currTime - oldTime > (1000 / fps)) {
                oldTime = currTime;
                Log.d("devuser", "capture next");
                Bitmap bitmap = null;
                if (image != null) {

                    final Image.Plane[] planes = image.getPlanes();
                    final ByteBuffer buffer = planes[0].getBuffer();
                    int width = image.getWidth();
                    int height = image.getHeight();
                    Log.i("SRManager", "onImageAvailable: reso " + width + " x " + height);
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    Log.i("SRManager", "onImageAvailable: strides: " + pixelStride + " - " + rowStride);
                    byte[] scapeBytes = new byte[buffer.capacity()];
                    buffer.get(scapeBytes);
                    // Rows may be padded: with width 1080 and pixelStride 4, each row copies 4320
                    // bytes, and with rowStride 4352 the 32 trailing bytes per row are left out.
                    byte[] fixedBytes = new byte[width * height * pixelStride];
                    // 逐行去掉行尾的填充字节
                    for (int i = 0; i < height; i++)
                        System.arraycopy(scapeBytes, i * rowStride, fixedBytes, i * width * pixelStride, width * pixelStride);
                    ByteBuffer fixedBuffer = ByteBuffer.wrap(fixedBytes);
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // RGBA_8888 bytes match the in-memory layout of an ARGB_8888 bitmap, so the
                    // packed bytes are copied without conversion.
                    bitmap.copyPixelsFromBuffer(fixedBuffer);

                    // 如果图片上下有缺陷，操作下面的代码对截图进行预处理
                    if (height < screenHeight) {
                        Matrix matrix = new Matrix();
                        float yScale = (float) screenHeight / height;
                        matrix.postScale(yScale, yScale);
                        // Bitmap图像处理
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                        int refineW = bitmap.getWidth();
                        int refineH = bitmap.getHeight();
                        int left = (refineW - screenWidth) / 2;
                        // 先获取到Bitmap中的像素
                        int[] bitmapArray = new int[refineW * refineH];
                        // Pixels are read row by row with stride refineW, so row y starts at index
                        // y * refineW.
                        bitmap.getPixels(bitmapArray, 0, refineW, 0, 0, refineW, refineH);
                        // 创建一个数组来保存裁剪后的像素值
                        int[] refinePixelsArray = new int[screenWidth * screenHeight];
                        // 逐行复制像素值
                        for (int y = 0; y < refineH; y++) {
                            System.arraycopy(bitmapArray, y * refineW + left, refinePixelsArray, y * screenWidth, screenWidth);
                        }
                        // 最后在把像素值转成Bitmap
                        bitmap = Bitmap.createBitmap(refinePixelsArray, 0, screenWidth, screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                    }

                    Log.i("SRManager", "onImageAvailable: bitmap1 " + bitmap.getWidth() + " x " + bitmap.getHeight());
                    Matrix matrix = new Matrix();
                    //基于目标图片和原始图片的大小来计算缩放参数
                    float scale = 1 / BitmapUtil.getZoomScale(width, height, 800);
                    matrix.postScale(scale, scale);
                    // Bitmap图像处理
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    Log.i("SRManager", "onImageAvailable: bitmap2 " + bitmap.getWidth() + " x " + bitmap.getHeight());
                    // With a null handler in setOnImageAvailableListener, this runs on the looper
                    // of the thread that called start.
                    if (screenCaptureCallback != null) {
                        screenCaptureCallback.onBitmap(bitmap);
                    }
                }
            }
            // Closed on every path, including skipped frames, otherwise the one-image reader
            // stalls.
            if (image != null) {
                image.close();
            }
        }
    }

    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Releases the display, detaches the listener and closes the reader so no frame arrives
            // once projection has ended, then returns to IDLE so init can request again.
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (imageReader != null) {
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
            }
            // 停止监听
            mediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
            state = State.IDLE;
        }
    }

    // 定义一个截屏成功后的回调, 方便向外发送截屏的结果 bitmap 数据
    public interface ScreenCaptureCallback {
        /**
         * Called once per kept frame with the final scaled bitmap.
         */
        void onBitmap(Bitmap bitmap);
    }

    /**
     * May be set or replaced at any time; the change applies from the next kept frame.
     */
    public void setScreenCaptureCallback(ScreenCaptureCallback screenCaptureCallback) {
        this.screenCaptureCallback = screenCaptureCallback;
    }
}
