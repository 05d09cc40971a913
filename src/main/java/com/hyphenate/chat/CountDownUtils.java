package com.hyphenate.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Counts down the visitor's idle time. Every chat event sends the countdown broadcast, and its
 * receiver (registered while logged in) starts the count again from ChatClient's keep-alive
 * interval. When it runs out while the tenant's visitor-leave report is on, the visitor is
 * reported as having left the video session that {@link #watch} names.
 */
class CountDownUtils {
    static final String ACTION = "com.hyphenate.receive.countdown";
    private static final CountDownUtils instance = new CountDownUtils();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile String vecImServiceNumber;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            reportLeave();
        }
    };

    static CountDownUtils getInstance() {
        return instance;
    }

    void sendBroadcast() {
        Context context = ChatClient.getInstance().getContext();
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()));
        }
    }

    void restart() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, ChatClient.getInstance().reportTimer() * 1000);
    }

    /** Watches the video session of this service number until the visitor leaves it. */
    void watch(String vecImServiceNumber) {
        this.vecImServiceNumber = vecImServiceNumber;
    }

    private void reportLeave() {
        ChatClient client = ChatClient.getInstance();
        String number = vecImServiceNumber;
        if (number == null || !VecConfig.newVecConfig().isEnableReport() || !client.isLoggedInBefore()) {
            return;
        }
        vecImServiceNumber = null;
        MarketingHttpClient.asyncVecOfflineReport(client.tenantId(), client.appKey() + "#" + number,
                client.currentUserName(), null);
    }
}
