package com.hyphenate;

/**
 * Stand-in for the vendor IM SDK's connection listener. Codes: 2 network lost, 206 logged in
 * elsewhere, 207 user removed.
 */
public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int errorCode);
}
