package com.quaveren.sdk;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stand-in for the media SDK's video view (the SDK itself can't be had): a SurfaceView that a
 * stream is shown in, through its {@link VideoViewRenderer}, scaled as its scale mode says.
 */
public class VideoView extends SurfaceView {

    public enum EMCallViewScaleMode {
        /** The view is filled, the frame cropped. */
        EMCallViewScaleModeAspectFill
    }

    private final VideoViewRenderer renderer = new VideoViewRenderer();
    private EMCallViewScaleMode scaleMode;

    public VideoView(Context context) {
        super(context);
    }

    /** What the media SDK draws this view's stream through (subscribe, setVideoViews). */
    public VideoViewRenderer getRenderer() {
        return renderer;
    }

    public void setScaleMode(EMCallViewScaleMode mode) {
        scaleMode = mode;
    }
}
