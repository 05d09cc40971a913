package com.quaveren.mediamanager;

/**
 * Stand-in for the media SDK's native bridge (the SDK itself can't be had); only its log callback
 * is used: EMediaManager logs what it does through it.
 */
public class XClientBridger {

    public interface Logcallbackfunc {
        void onLog(int level, String msg);
    }
}
