package com.hyphenate.helpdesk.callback;

/**
 * Result of an asynchronous call that yields a value.
 */
public interface ValueCallBack<T> {

    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
