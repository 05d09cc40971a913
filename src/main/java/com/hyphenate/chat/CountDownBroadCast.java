package com.hyphenate.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the countdown broadcast of each chat event and starts the idle count again.
 */
public class CountDownBroadCast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CountDownUtils.getInstance().restart();
    }
}
