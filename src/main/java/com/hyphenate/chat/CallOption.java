package com.hyphenate.chat;

/**
 * Options for publishing the local stream; a video size of 0 keeps the media default.
 */
public class CallOption {
    public boolean isVideoOff;
    public boolean isMute;
    public boolean useBackCamera;
    public int videoWidth;
    public int videoHeight;
}
