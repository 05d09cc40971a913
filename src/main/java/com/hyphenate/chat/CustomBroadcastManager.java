/*
 * One shared instance forwards intents to LocalBroadcastManager, so they reach only receivers
 * registered in this process, never other apps.
 */
package com.hyphenate.chat;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-process broadcasts of the SDK's video-session intents; receivers register with
 * LocalBroadcastManager.
 */
public class CustomBroadcastManager {
    private static final CustomBroadcastManager sManager = new CustomBroadcastManager();

    public static CustomBroadcastManager getCustomBroadcastManager() {
        return sManager;
    }

    /**
     * Sending is asynchronous, and receivers run later on the main thread.
     */
    public void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
