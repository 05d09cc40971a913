package com.quaveren.sdk;

/**
 * Stand-in for the media SDK's connection (the SDK itself can't be had); only the frame formats of
 * external video input are used.
 */
public class RtcConnection {

    public enum FORMAT {
        NV21
    }
}
