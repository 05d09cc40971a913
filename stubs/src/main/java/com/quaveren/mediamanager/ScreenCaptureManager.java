package com.quaveren.mediamanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the media SDK's screen capture (the SDK itself can't be had). {@link #init} asks the
 * user to let the app capture the screen (request code 1000, answered in the activity's
 * onActivityResult); once allowed, {@link #start} hands the callback a picture of the activity's
 * window twice a second until {@link #stop}.
 */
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

    private static final ScreenCaptureManager INSTANCE = new ScreenCaptureManager();

    public volatile State state = State.IDLE;
    private volatile ScreenCaptureCallback callback;
    private WeakReference<Activity> activity;
    private Handler handler;

    public static ScreenCaptureManager getInstance() {
        return INSTANCE;
    }

    /** Asks for screen capture; the answer comes to the activity's onActivityResult with code 1000. */
    public synchronized void init(Activity activity) {
        this.activity = new WeakReference<>(activity);
        handler = new Handler(activity.getMainLooper());
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), 1000);
        state = State.REQUESTED;
    }

    public void setScreenCaptureCallback(ScreenCaptureCallback callback) {
        this.callback = callback;
    }

    /** Starts capturing once the user has allowed it (init's request). */
    public synchronized void start(int resultCode, Intent data) {
        if (state == State.REQUESTED) {
            state = State.CAPTURING;
            handler.post(this::frame);
        }
    }

    /** Draws the window (even width and height, as NV21 wants) and hands it on; again in 500 ms. */
    private void frame() {
        Activity a = activity.get();
        if (state != State.CAPTURING || a == null) {
            return;
        }
        View window = a.getWindow().getDecorView();
        int width = window.getWidth() & ~1;
        int height = window.getHeight() & ~1;
        ScreenCaptureCallback cb = callback;
        if (cb != null && width > 0 && height > 0) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            cb.onBitmap(bitmap);
        }
        handler.postDelayed(this::frame, 500);
    }

    public synchronized void stop() {
        state = State.IDLE;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
