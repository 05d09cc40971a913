package com.quaveren.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Stand-in for the media SDK's video view (the SDK itself can't be had): a SurfaceView that a
 * stream is shown in, through its {@link VideoViewRenderer}, scaled as its scale mode says.
 */
public class VideoView extends SurfaceView {

    public enum EMCallViewScaleMode {
        /** The whole frame is shown, letterboxed. */
        EMCallViewScaleModeAspectFit,
        /** The view is filled, the frame cropped. */
        EMCallViewScaleModeAspectFill
    }

    private final VideoViewRenderer renderer = new VideoViewRenderer();
    private EMCallViewScaleMode scaleMode = EMCallViewScaleMode.EMCallViewScaleModeAspectFit;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** What the media SDK draws this view's stream through (subscribe, setVideoViews). */
    public VideoViewRenderer getRenderer() {
        return renderer;
    }

    public void setScaleMode(EMCallViewScaleMode mode) {
        scaleMode = mode;
    }
}
