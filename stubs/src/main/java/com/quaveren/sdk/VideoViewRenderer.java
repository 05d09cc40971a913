package com.quaveren.sdk;

/**
 * Stand-in for the media SDK's renderer (the SDK itself can't be had): the handle of a
 * {@link VideoView} that the media SDK attaches a stream to. The stand-in has no frames to draw; it
 * keeps which stream the view shows.
 */
public class VideoViewRenderer {

    /** The stream id shown for the local camera preview. */
    public static final String LOCAL = "local";

    private volatile String streamId;

    /** The stream this view shows: a remote stream's id, {@link #LOCAL}, or null for none. */
    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }
}
