package com.hyphenate.chat;

import com.hyphenate.util.EMLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls the messages of the bound chat from the customer-service REST server every few seconds,
 * so the chat goes on when IM can't deliver: an ack wakes its waiting sender, and a message not
 * stored yet (by its weichat msgId) is stored and published as received.
 */
class KefuPolling {
    private static final String TAG = "KefuPolling";
    private static final long INTERVAL_MS = 5000;
    private static Thread thread;

    static synchronized void startPolling(final String toChatUsername) {
        stopPolling();
        thread = new Thread("KefuPolling") {
            @Override
            public void run() {
                long since = 0;
                while (!isInterrupted()) {
                    try {
                        since = pollOnce(toChatUsername, since);
                    } catch (Exception e) {
                        EMLog.e(TAG, "poll: " + e);
                    }
                    try {
                        Thread.sleep(INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.start();
    }

    static synchronized void stopPolling() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /** Takes the chat's messages from the given time on; returns the time of the latest. */
    private static long pollOnce(String to, long since) throws Exception {
        JSONArray entities = new JSONObject(KefuHttpClient.getMessages(to, since)).getJSONArray("entities");
        List<Message> received = new ArrayList<>();
        for (int i = 0; i < entities.length(); i++) {
            Message message = KefuHttpClient.fromWire(entities.getJSONObject(i));
            since = Math.max(since, message.getMsgTime());
            JSONObject weichat = message.getJSONObjectAttribute("weichat");
            String ackFor = weichat == null ? null : weichat.optString("ack_for_msg_id", null);
            String extMsgId = weichat == null ? null : weichat.optString("msgId", null);
            if (ackFor != null) {
                ChatManager.getInstance().notifySendLock(ackFor);
            } else if (message.getType() != Message.Type.CMD && extMsgId != null
                    && !KefuDBManager.getInstance().isMessageExistedByExtMsgId(extMsgId)) {
                message.setUnread(true);
                message.setStatus(Message.Status.SUCCESS);
                if (!message.isNotificationMessage()) {
                    KefuConversationManager.getInstance().saveMessage(message);
                }
                received.add(message);
            }
        }
        if (!received.isEmpty()) {
            ChatManager.getInstance().publishNewMessage(received);
        }
        return since;
    }
}
