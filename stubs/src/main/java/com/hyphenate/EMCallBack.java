package com.hyphenate;

/**
 * Stand-in for the vendor IM SDK's completion callback (the SDK itself can't be had here).
 */
public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
