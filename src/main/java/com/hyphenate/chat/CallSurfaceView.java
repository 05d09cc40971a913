package com.hyphenate.chat;

import android.content.Context;

import com.quaveren.sdk.VideoView;

/**
 * The view a local or remote stream of the call is shown in; the media SDK draws into its
 * renderer.
 */
public class CallSurfaceView extends VideoView {

    public CallSurfaceView(Context context) {
        super(context);
    }
}
