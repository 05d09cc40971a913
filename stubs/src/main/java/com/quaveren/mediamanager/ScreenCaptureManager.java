package com.quaveren.mediamanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;

/**
 * Stand-in for the media SDK's screen capture (the SDK itself can't be had). {@link #init} asks the
 * user to let the app capture the screen (request code 1000, answered in the activity's
 * onActivityResult); {@link #start} then captures the screen through MediaProjection, from a
 * foreground service as newer Android versions demand, and hands about ten frames a second to the
 * callback as bitmaps; {@link #stop} ends it. Needs API 21.
 */
@TargetApi(21)
public class ScreenCaptureManager {

    public enum State {
        IDLE,
        /** Permission asked, waiting for start. */
        REQUESTED,
        CAPTURING
    }

    public interface ScreenCaptureCallback {
        void onBitmap(Bitmap bitmap);
    }

    private static final int REQUEST_CODE = 1000;
    private static final ScreenCaptureManager INSTANCE = new ScreenCaptureManager();

    public volatile State state = State.IDLE;
    private volatile ScreenCaptureCallback callback;
    private Context context;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread thread;
    private long lastFrame;

    public static ScreenCaptureManager getInstance() {
        return INSTANCE;
    }

    /** Asks for screen capture; the answer comes to the activity's onActivityResult with REQUEST_CODE. */
    public synchronized void init(Activity activity) {
        context = activity.getApplicationContext();
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE);
        state = State.REQUESTED;
    }

    public void setScreenCaptureCallback(ScreenCaptureCallback callback) {
        this.callback = callback;
    }

    /** Starts capturing with the permission's result (from init's request). */
    public synchronized void start(int resultCode, Intent data) {
        if (state != State.REQUESTED) {
            return;
        }
        Intent intent = new Intent(context, CaptureService.class).putExtra("resultCode", resultCode).putExtra("data", data);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Called by the service once it runs in the foreground. */
    synchronized void capture(int resultCode, Intent data) {
        if (state != State.REQUESTED) {
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(resultCode, data);
        if (projection == null) {
            EMediaManager.log("screen capture refused");
            stop();
            return;
        }
        thread = new HandlerThread("screen-capture");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stop();
            }
        }, handler);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::frame, handler);
        display = projection.createVirtualDisplay("screen-capture", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        state = State.CAPTURING;
    }

    private void frame(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            ScreenCaptureCallback cb = callback;
            long now = System.currentTimeMillis();
            if (cb == null || now - lastFrame < 100) {
                return;
            }
            lastFrame = now;
            Image.Plane plane = image.getPlanes()[0];
            int width = image.getWidth();
            int rowPixels = plane.getRowStride() / plane.getPixelStride();
            Bitmap padded = Bitmap.createBitmap(rowPixels, image.getHeight(), Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(plane.getBuffer());
            Bitmap bitmap = rowPixels == width ? padded : Bitmap.createBitmap(padded, 0, 0, width, image.getHeight());
            if (bitmap != padded) {
                padded.recycle();
            }
            cb.onBitmap(bitmap);
        } finally {
            image.close();
        }
    }

    public synchronized void stop() {
        if (display != null) {
            display.release();
            display = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        MediaProjection p = projection;
        projection = null;
        if (p != null) {
            p.stop();
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
        if (context != null && state != State.IDLE) {
            context.stopService(new Intent(context, CaptureService.class));
        }
        state = State.IDLE;
    }

    /** The foreground service screen capture runs in (declared in the manifest, type mediaProjection). */
    public static class CaptureService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel("screen_capture", "Screen sharing",
                        NotificationManager.IMPORTANCE_LOW);
                getSystemService(NotificationManager.class).createNotificationChannel(channel);
                builder = new Notification.Builder(this, "screen_capture");
            } else {
                builder = new Notification.Builder(this);
            }
            Notification notification = builder.setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setContentTitle("Screen sharing").build();
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(1, notification);
            }
            if (intent != null) {
                getInstance().capture(intent.getIntExtra("resultCode", 0), (Intent) intent.getParcelableExtra("data"));
            }
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
