/*
 * Connects the app's chat screens to the underlying EMClient chat layer and to a local message
 * store reached through KefuConversationManager and KefuDBManager. Incoming messages from the
 * EMClient listener are converted to Message and filtered. A message whose "weichat" extension
 * carries ack_for_msg_id wakes the thread that sent that id. A message whose "weichat" msgId is
 * already stored is dropped. The rest are saved and fanned out to the registered MessageListeners.
 * Sending writes the local id into "weichat" as msg_id_for_ack, then either sends over IM and
 * waits on a lock in sendLocks for the matching ack, falling back to the HTTP send on timeout, or
 * goes to HTTP directly when only ChatClient holds a login. login opens the per-user store before
 * anything is sent or loaded; logout closes it and wakes any waiting senders.
 */
package com.hyphenate.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.httpclient.HttpClient;
import com.hyphenate.helpdesk.httpclient.HttpRequestBuilder;
import com.hyphenate.helpdesk.httpclient.HttpResponse;
import com.hyphenate.helpdesk.httpclient.ProgressListener;
import com.hyphenate.util.EMLog;
import com.hyphenate.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat manager
 *
 */
public class ChatManager {
    private static final String TAG = "ChatManager";
    /**
     * Callbacks iterate this list inside synchronized(messageListeners), which a synchronizedList
     * requires for iteration. A listener must not add or remove listeners from inside a callback
     * on the same thread, because the list is being iterated at that moment.
     */
    private final List<MessageListener> messageListeners = Collections
            .synchronizedList(new ArrayList<MessageListener>());
    /**
     * Created eagerly when the class loads. The constructor registers with EMClient's chat
     * manager, so that must be usable the first time this class is touched.
     */
    private static ChatManager instance = new ChatManager();
    /**
     * Runs the send tasks, each of which blocks for up to the ack timeout, and the log upload. A
     * cached pool adds a thread for every send still blocked.
     */
    private ExecutorService sendMsgThread = null;
    /**
     * Separate pool for attachment and thumbnail downloads, so slow downloads never queue behind
     * blocked sends.
     */
    private ExecutorService downloadThreadPool = null;
    /**
     * Maps a local message id to the monitor its send thread waits on. If the entry is still
     * present after the wait, no ack arrived. The map is created lazily in addSendLock and stays
     * null until the first send.
     */
    Hashtable<String, Object> sendLocks;
    /**
     * Ack wait for non-text types, in seconds; multiplied by 1000 at the wait, so 20 becomes 20000
     * ms.
     */
    static final int WAIT_TIME_OUT = 20;
    /**
     * Ack wait for TXT, CMD and LOCATION, in seconds: 10 becomes 10000 ms.
     */
    static final int WAIT_TIME_OUT_TYPE_TXT = 10;
    /**
     * Key inside the outgoing "weichat" JSON that carries the local message id. The server's ack
     * returns that id under ACK_FOR_MSG_ID.
     */
    final String SEND_EXT_MSG_ID_FOR_ACK = "msg_id_for_ack";
    final String ACK_FOR_MSG_ID = "ack_for_msg_id";
    /**
     * Non-null only while registered; registerCountDown and unregisterCountDown both check it.
     */
    CountDownBroadCast broadCastReceiver;
    /**
     * Volatile because the UI thread sets it and other threads may read it.
     */
    private volatile String currentChatUsername;
    /**
     * The "weichat" object sendMessage last attached, kept volatile for readers on other threads.
     */
    private volatile JSONObject latestSendWeichat;

    /**
     * Removal is the signal: the waiting sender treats a missing entry as "acked". This method is
     * synchronized on the manager, like addSendLock, so lazy creation of the map and removal
     * cannot interleave. An unknown id or a null map does nothing.
     */
    synchronized void notifySendLock(String msgId) {
        if (sendLocks == null) {
            return;
        }

        Object lock = sendLocks.remove(msgId);
        if (lock != null) {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * A second registration under the same id replaces the earlier lock in the map.
     */
    synchronized void addSendLock(String msgId, Object lock) {
        if (sendLocks == null) {
            sendLocks = new Hashtable<String, Object>();
        }
        sendLocks.put(msgId, lock);
    }

    private ChatManager() {
        sendMsgThread = Executors.newCachedThreadPool();
        downloadThreadPool = Executors.newCachedThreadPool();
        EMClient.getInstance().chatManager().addMessageListener(new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                // Collects only messages that are new and are not acks. The list is published once
                // per batch, even when it ends up empty.
                List<Message> tempMsgs = new ArrayList<>();
                for (EMMessage msg : messages) {
                    String weichat = msg.getStringAttribute("weichat", null);
                    if (weichat != null) {
                        EMLog.d(TAG, "weichat:" + weichat);
                    }
                    Message tempMsg = convertToMessage(msg);

                    // Acks are consumed here: they are never saved or shown to listeners.
                    String ackForMsgId = checkKefuMessageAck(tempMsg);
                    if (ackForMsgId != null) {
                        notifySendLock(ackForMsgId);
                    } else {
                        // Deduplicates by the server id in "weichat", so a message that arrives
                        // again, for example through polling and then IM, is published only once.
                        String kefuExtMsgId = getKefuExtMsgId(tempMsg);
                        if (kefuExtMsgId != null) {
                            boolean isExists = true;
                            // If no store is open, isExists stays true and the message is dropped
                            // instead of being saved.
                            if (KefuDBManager.getInstance() != null) {
                                isExists = KefuDBManager.getInstance().isMessageExistedByExtMsgId(kefuExtMsgId);
                            }
                            EMLog.d(TAG, "im msgid:" + msg.getMsgId() + ", kefuExtMsgId:" + kefuExtMsgId + ",isExists:" + isExists);
                            if (!isExists) {
                                tempMsg.setUnread(true);
                                saveReceivedMessage(msg, tempMsg);
                                tempMsgs.add(tempMsg);
                            }
                        } else {
                            // Messages without a "weichat" msgId skip deduplication and are always
                            // saved and published.
                            tempMsg.setUnread(true);
                            saveReceivedMessage(msg, tempMsg);
                            tempMsgs.add(tempMsg);
                        }
                    }
                }
                publishNewMessage(tempMsgs);
            }

            // Notification messages are published but not stored. Stored messages are marked
            // SUCCESS before the save.
            private void saveReceivedMessage(EMMessage msg, Message tempMsg) {
                if(!tempMsg.isNotificationMessage()) {
                    tempMsg.setStatus(Message.Status.SUCCESS);
                    KefuConversationManager.getInstance().saveMessage(tempMsg);
                }
            }

            @Override
            public void onMessageReadAckReceived(List<EMMessage> messages) {
                // Read and delivery acks change nothing in the store. They only refresh the
                // countdown and ask listeners to redraw status.
                CountDownUtils.getInstance().sendBroadcast();
                synchronized (messageListeners) {
                    for (MessageListener listener : messageListeners) {
                        listener.onMessageStatusUpdate();
                    }
                }
            }

            @Override
            public void onMessageDeliveryAckReceived(List<EMMessage> messages) {
                CountDownUtils.getInstance().sendBroadcast();
                synchronized (messageListeners) {
                    for (MessageListener listener : messageListeners) {
                        listener.onMessageStatusUpdate();
                    }
                }
            }

            @Override
            public void onMessageChanged(EMMessage message, Object change) {
                CountDownUtils.getInstance().sendBroadcast();
                // Only file bodies are written back. The converted message carries the IM id as
                // its local id, so the status update targets the row with that id.
                if (message.getBody() instanceof EMFileMessageBody) {
                    Message kefuMessage = convertToMessage(message);
                    updateMessageState(kefuMessage);
                }
                synchronized (messageListeners) {
                    for (MessageListener listener : messageListeners) {
                        listener.onMessageStatusUpdate();
                    }
                }
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
                // Same ack consumption and deduplication as onMessageReceived, but nothing is
                // saved or marked unread. The survivors go to onCmdMessage rather than
                // publishNewMessage, so no ticket is extracted from them.
                CountDownUtils.getInstance().sendBroadcast();
                List<Message> tempMsgs = new ArrayList<>();
                for (EMMessage msg : messages) {
                    Message tempMsg = convertToMessage(msg);
                    String ackForMsgId = checkKefuMessageAck(tempMsg);
                    if (ackForMsgId != null) {
                        notifySendLock(ackForMsgId);
                    } else {
                        String kefuExtMsgId = getKefuExtMsgId(tempMsg);
                        if (kefuExtMsgId != null) {
                            boolean isExists = true;
                            if (KefuDBManager.getInstance() != null) {
                                isExists = KefuDBManager.getInstance().isMessageExistedByExtMsgId(kefuExtMsgId);
                            }
                            if (!isExists) {
                                tempMsgs.add(tempMsg);
                            }
                        } else {
                            tempMsgs.add(tempMsg);
                        }
                    }
                }
                synchronized (messageListeners) {
                    for (MessageListener listener : messageListeners) {
                        listener.onCmdMessage(tempMsgs);
                    }
                }
            }
        });
    }

    public static synchronized ChatManager getInstance() {
        return instance;
    }

    /**
     * login
     */
    void login(final String userName, final String pwd, final EMCallBack callback) {
        // The store is opened before the login attempt so that onSuccess can load it. An empty
        // name skips this step.
        if (!TextUtils.isEmpty(userName)) {
            initDB(userName);
        }
        EMClient.getInstance().login(userName, pwd, new EMCallBack() {
            @Override
            public void onSuccess() {
                // On success: reload conversations, persist the credentials and token that
                // asyncLoginIM reuses later, register the countdown receiver, broadcast, and only
                // then call the caller's callback.
                loadDB();
                PreferenceUtil.getInstance().setUsernameAndPassword(userName, pwd);
                PreferenceUtil.getInstance().setToken(EMClient.getInstance().getAccessToken());
                registerCountDown();
                CountDownUtils.getInstance().sendBroadcast();
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                if (callback != null) {
                    callback.onProgress(progress, status);
                }
            }

            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
            }
        });
    }


    /**
     * synchronize logout
     */
    private int logout(boolean unbindDeviceToken) {
        // Any nonzero code from EMClient stops the method before local teardown and is returned
        // unchanged.
        int resultCode = EMClient.getInstance().logout(unbindDeviceToken);
        if (resultCode != 0) {
            return resultCode;
        }
        try {
            if (KefuDBManager.getInstance() != null) {
                KefuDBManager.getInstance().closeDatabase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        kefuLogout();
        return resultCode;
    }

    /**
     * @param unbindDeviceToken whether need to unbind device token
     * @param callBack          logout callback
     */
    void logout(final boolean unbindDeviceToken, final EMCallBack callBack) {
        // Runs the synchronous logout on a new thread, so the caller's callback fires on that
        // thread. Every nonzero code is reported with the same fixed text.
        new Thread() {
            @Override
            public void run() {
                int code = logout(unbindDeviceToken);
                if (code != 0) {
                    if (callBack != null) {
                        callBack.onError(code, "faild to unbind device token");
                    }
                } else {
                    unregisterCountDown();
                    kefuLogout();
                    if (callBack != null) {
                        callBack.onSuccess();
                    }
                }
            }
        }.start();
    }

    /**
     * The null check makes repeated calls harmless; clearing the field lets registerCountDown
     * create a fresh receiver.
     */
    void unregisterCountDown() {
        if (broadCastReceiver != null) {
            EMClient.getInstance().getContext().unregisterReceiver(broadCastReceiver);
            broadCastReceiver = null;
        }
    }

    /**
     * Reuses an existing receiver object but registers it again for the
     * "com.hyphenate.receive.countdown" action on every call.
     */
    void registerCountDown() {
        if (broadCastReceiver == null) {
            broadCastReceiver = new CountDownBroadCast();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.hyphenate.receive.countdown");
        EMClient.getInstance().getContext().registerReceiver(broadCastReceiver, intentFilter);
    }

    /**
     * Local teardown after logout: closes the store, wakes blocked senders, clears the in-memory
     * conversations and stops polling.
     */
    private void kefuLogout() {
        if (KefuDBManager.getInstance() != null) {
            KefuDBManager.getInstance().closeDatabase();
        }

        // Waiters are woken with their entries left in place: each removes its own and takes the
        // REST path, instead of reading a missing entry as an ack.
        if (sendLocks != null) {
            // Iterates over a copy because each woken sender removes its own entry from sendLocks
            // concurrently.
            for (Object lock : new ArrayList<>(sendLocks.values())) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
        KefuConversationManager.getInstance().clear();
        KefuPolling.stopPolling();
    }

    /**
     * publish new messages
     */
    void publishNewMessage(final List<Message> messages) {
        // Broadcasts first, then extracts any video ticket from each message, then hands the whole
        // list to each listener in turn.
        CountDownUtils.getInstance().sendBroadcast();
        for (Message message : messages) {
            putTicket(message);
        }
        synchronized (messageListeners) {
            for (MessageListener messageListener : messageListeners) {
                messageListener.onMessage(messages);
            }
        }
    }

    /**
     * Hands the agent's answer to a video invite on to the call: a message whose "msgtype"
     * extension is {"videoTicket": {"ticket": the media ticket (JSON text with "confrId"),
     * "nickname": the agent's nickname, "extend": the invite's "taibao_ext"}}.
     */
    private void putTicket(Message message) {
        // getString throws when "ticket" is missing. The catch logs it, and because each message
        // gets its own call, the rest of the batch is unaffected.
        try {
            JSONObject msgtype = message.getJSONObjectAttribute("msgtype");
            JSONObject ticket = msgtype == null ? null : msgtype.optJSONObject("videoTicket");
            if (ticket != null) {
                ChatClient.getInstance().callManager().putTicket(new CallManager.TicketEntity(ticket.getString("ticket"),
                        ticket.optString("nickname", null), ticket.optJSONObject("extend")));
            }
        } catch (Exception e) {
            EMLog.e(TAG, "ticket: " + e);
        }
    }

    /**
     * Lets other classes trigger onMessageStatusUpdate on every listener.
     */
    void publishMessageStatusChange() {
        synchronized (messageListeners) {
            for (MessageListener messageListener : messageListeners) {
                messageListener.onMessageStatusUpdate();
            }
        }
    }

    /**
     * Send chat message
     */
    public void sendMessage(Message msg) {
        sendMessage(msg, null);
    }

    /**
     * send chat message
     *
     * @param message  - Message object to be send
     * @param callback - callback of calling result
     */
    public void sendMessage(final Message message, Callback callback) {
        // Records the message locally; only sendMessageWithoutRecord passes false.
        sendMessage(message, callback, true);
    }

    /**
     * Sends like sendMessage, but keeps no local record of the message.
     */
    public void sendMessageWithoutRecord(Message message, Callback callback) {
        sendMessage(message, callback, false);
    }

    /**
     * The "weichat" extension of the last message sent.
     */
    public JSONObject getLatestSendWeichat() {
        return latestSendWeichat;
    }

    /**
     * Order matters. The id and "weichat" stamping come first, then validation (body, login, text
     * length), then the local save, then image preparation, then the choice between the IM and
     * HTTP paths.
     */
    private void sendMessage(final Message message, Callback callback, boolean record) {
        // This id becomes the ack key. A message resent with reSendMessage keeps its id, so it
        // waits for the same ack.
        if (message.getMsgId() == null) {
            message.setMsgId(UUID.randomUUID().toString());
        }
        JSONObject jsonWeichat = null;
        // A missing or non-JSON "weichat" attribute lands here and is treated as absent. Existing
        // keys in a present object are kept, and msg_id_for_ack is added alongside them.
        try {
            jsonWeichat = message.getJSONObjectAttribute("weichat");
        } catch (Exception e) {

        }
        if (jsonWeichat == null) {
            jsonWeichat = new JSONObject();
        }
        try {
            jsonWeichat.put(SEND_EXT_MSG_ID_FOR_ACK, message.getMsgId());
        } catch (JSONException e) {

        }
        message.setAttribute("weichat", jsonWeichat);
        // Set before validation, so it reflects this message even when the send is rejected just
        // below.
        latestSendWeichat = jsonWeichat;
        EMMessageBody messageBody = message.getBody();
        // None of the three early rejections (no body, no login, text too long) saves the message.
        // Each reports through both the given callback and the message's own status callback.
        if (messageBody == null) {
            if (callback != null) {
                callback.onError(1, "body is null");
            }
            if (message.messageStatusCallBack != null)
                message.messageStatusCallBack.onError(1, "body is null");
            return;
        }
        String currentUser = ChatClient.getInstance().currentUserName();
        if (TextUtils.isEmpty(currentUser)) {
            if (callback != null) {
                callback.onError(1, "please login before");
            }
            if (message.messageStatusCallBack != null)
                message.messageStatusCallBack.onError(1, "please login before");
            return;
        }
        message.setFrom(currentUser);
        if (message.getType() == Message.Type.TXT) {
            EMTextMessageBody txtBody = (EMTextMessageBody) messageBody;
            // For example, a 1501-character text gets error 502 and is never saved or sent. A null
            // text passes this check.
            if (txtBody.getMessage() != null && txtBody.getMessage().length() > 1500) {
                // text message length could not more than 1500
                if (callback != null) {
                    callback.onError(502, "text message length could not more than 1500");
                }
                if (message.messageStatusCallBack != null) {
                    message.messageStatusCallBack.onError(502, "text message length could not more than 1500");
                }
                return;
            }
        }
        // CMD messages and sends without a record are never stored. Everything else is saved
        // before image checks, so a later image failure leaves a stored row.
        if (record && message.getType() != Message.Type.CMD) {
            KefuConversationManager.getInstance().saveMessage(message);
        }
        if (message.getType() == Message.Type.IMAGE) {
            EMImageMessageBody body = (EMImageMessageBody) message.getBody();
            if (body == null) {
                message.setStatus(Message.Status.FAIL);
                if (callback != null) {
                    callback.onError(1, "Message body cannot be null");
                }
                return;
            }
            String filePath = body.getLocalUrl();
            File file = new File(filePath);
            // An unreadable image gets FAIL written to the stored row, and both callbacks receive
            // 401.
            if (!file.exists() || !file.canRead()) {
                message.setStatus(Message.Status.FAIL);
                updateMessageState(message);
                if (message.messageStatusCallBack != null)
                    message.messageStatusCallBack.onError(401, "File not exists or can not be read");
                if (callback != null) {
                    callback.onError(401, "File not exists or can not be read");
                }
                return;
            }
            String originPath = null;
            // Unless the original is requested, ImageUtils.getScaledImage may return a different
            // path. When it does, the body's local URL switches to that scaled copy, and the copy
            // is what gets sent.
            if (!body.isSendOriginalImage()) {
                String currFilePath = filePath;
                String imagePath = ImageUtils.getScaledImage(EMClient.getInstance().getContext(), filePath);
                if (!imagePath.equals(currFilePath)) {
                    originPath = currFilePath;
                    file = new File(imagePath);
                    long originalFileSize = new File(currFilePath).length();
                    long compressFileSize = file.length();
                    // A zero-length original fails with 401 through the given callback only. The
                    // stored status is not updated here.
                    if (originalFileSize == 0) {
                        EMLog.d(TAG, "original image size:" + originalFileSize);
                        message.setStatus(Message.Status.FAIL);
                        if (callback != null) {
                            callback.onError(401, "original image size is 0");
                        }
                        return;
                    }
                    filePath = imagePath;
                    body.setLocalUrl(filePath);
                }
            }

            // Width, height and file name come from whichever file will actually be sent: the
            // scaled copy or the original.
            BitmapFactory.Options options = ImageUtils.getBitmapOptions(filePath);
            int width = options.outWidth;
            int height = options.outHeight;
            body.setSize(width, height);
            body.setFileName(new File(filePath).getName());
        }
        message.setStatus(Message.Status.INPROGRESS);
        // When EMClient has no session but ChatClient remembers a login, the message goes out over
        // HTTP at once and an IM re-login runs in the background. Otherwise it goes over IM and
        // waits for the ack. In both cases onMessageSent fires right after scheduling, before the
        // outcome is known.
        if (!EMClient.getInstance().isLoggedInBefore() && ChatClient.getInstance().isLoggedInBefore()) {
            sendRESTMessage(message, callback);
            asyncLoginIM();
        } else {
            sendIMEMMessage(message, callback);
        }
        notifyMessageSent();
        CountDownUtils.getInstance().sendBroadcast();
    }

    /**
     * Uses the credentials that login stored. Errors are ignored, so a failed re-login leaves
     * later sends on the HTTP path.
     */
    private void asyncLoginIM() {
        String uName = PreferenceUtil.getInstance().getUsername();
        String uPwd = PreferenceUtil.getInstance().getPassword();
        EMClient.getInstance().login(uName, uPwd, new EMCallBack() {
            @Override
            public void onSuccess() {
                PreferenceUtil.getInstance().setToken(EMClient.getInstance().getAccessToken());
                registerCountDown();
            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    /**
     * Runs once per accepted send, after the send is scheduled and not after it is delivered.
     */
    private void notifyMessageSent() {
        synchronized (messageListeners) {
            for (MessageListener listener : messageListeners) {
                listener.onMessageSent();
            }
        }
    }

    /**
     * The type is mapped by enum constant name, so Message.Type and EMMessage.Type must share
     * names; valueOf throws otherwise. No id is copied here, so the IM message keeps its own id,
     * which sendIMEMMessage later records with setIMMsgId.
     */
    public EMMessage convertToEMMessage(Message message) {
        String from = message.getFrom();
        String to = message.getTo();
        EMMessageBody messageBody = message.getBody();

        EMMessage imMessage = null;
        if (message.direct() == Message.Direct.SEND) {
            imMessage = EMMessage.createSendMessage(EMMessage.Type.valueOf(message.getType().name()));
        } else {
            imMessage = EMMessage.createReceiveMessage(EMMessage.Type.valueOf(message.getType().name()));
        }
        imMessage.addBody(messageBody);
        imMessage.setFrom(from);
        imMessage.setTo(to);
        imMessage.setMsgTime(message.getMsgTime());
        Map<String, Object> extAttrs = message.ext();
        // Iterates while holding the map's monitor. Only Boolean, Integer, Long, JSONObject,
        // JSONArray and String values are copied; values of any other type are silently dropped.
        synchronized (extAttrs) {
            for (Map.Entry<String, Object> item : extAttrs.entrySet()) {
                String key = item.getKey();
                Object value = item.getValue();
                if (value instanceof Boolean) {
                    imMessage.setAttribute(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    imMessage.setAttribute(key, (Integer) value);
                } else if (value instanceof Long) {
                    imMessage.setAttribute(key, (Long) value);
                } else if (value instanceof JSONObject) {
                    imMessage.setAttribute(key, (JSONObject) value);
                } else if (value instanceof JSONArray) {
                    imMessage.setAttribute(key, (JSONArray) value);
                } else if (value instanceof String) {
                    imMessage.setAttribute(key, (String) value);
                }
            }
        }

        return imMessage;
    }


    /**
     * The reverse of convertToEMMessage, with the same type-name and attribute rules. Both the
     * local id and the IM id are set to the EMMessage's id, so a received message's local id
     * equals its IM id.
     */
    protected Message convertToMessage(EMMessage message) {
        String from = message.getFrom();
        String to = message.getTo();
        EMMessageBody messageBody = message.getBody();
        Message msg = null;
        if (message.direct() == EMMessage.Direct.SEND) {
            msg = com.hyphenate.chat.Message.createSendMessage(Message.Type.valueOf(message.getType().name()));
        } else {
            msg = com.hyphenate.chat.Message.createReceiveMessage(Message.Type.valueOf(message.getType().name()));
        }
        msg.addBody(messageBody);
        msg.setFrom(from);
        msg.setTo(to);
        msg.setIMMsgId(message.getMsgId());
        msg.setMsgTime(message.getMsgTime());

        Map<String, Object> extAttrs = message.ext();
        synchronized (extAttrs) {
            for (Map.Entry<String, Object> item : extAttrs.entrySet()) {
                String key = item.getKey();
                Object value = item.getValue();
                if (value instanceof Boolean) {
                    msg.setAttribute(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    msg.setAttribute(key, (Integer) value);
                } else if (value instanceof Long) {
                    msg.setAttribute(key, (Long) value);
                } else if (value instanceof JSONObject) {
                    msg.setAttribute(key, (JSONObject) value);
                } else if (value instanceof JSONArray) {
                    msg.setAttribute(key, (JSONArray) value);
                } else if (value instanceof String) {
                    msg.setAttribute(key, (String) value);
                }
            }
        }

        msg.setMsgId(message.getMsgId());
        return msg;
    }

    /**
     * Runs on sendMsgThread because the task blocks for up to the ack timeout. The IM status
     * callback only relays progress while the message is INPROGRESS. IM success and error are
     * ignored, because the outcome is decided by the ack wait below.
     */
    private void sendIMEMMessage(final Message message, final EMCallBack callback) {
        sendMsgThread.submit(new Runnable() {
            @Override
            public void run() {
                final EMMessage imMessage = convertToEMMessage(message);
                imMessage.setMessageStatusCallback(new EMCallBack() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    @Override
                    public void onProgress(int progress, String status) {
                        if (message.getStatus() == Message.Status.INPROGRESS) {
                            if (message.messageStatusCallBack != null) {
                                message.messageStatusCallBack.onProgress(progress, status);
                            }
                            if (callback != null) {
                                callback.onProgress(progress, status);
                            }
                        }
                    }
                });

                Object lock = new Object();

                //wait until send acknowledge
                String msgId = message.getMsgId();
                // The lock is registered before the message goes out and before this thread takes
                // its monitor. If the ack arrives in between, notifySendLock removes the entry and
                // its notify is lost, so the containsKey check below skips the wait instead of
                // sleeping for the full timeout.
                addSendLock(msgId, lock);
                EMClient.getInstance().chatManager().sendMessage(imMessage);
                synchronized (lock) {
                    if (sendLocks.containsKey(msgId)) {
                        try {
                            // For example, a TXT message waits at most 10000 ms and an IMAGE
                            // message at most 20000 ms.
                            if (message.getType() == Message.Type.TXT || message.getType() == Message.Type.CMD
                                    || message.getType() == Message.Type.LOCATION) {
                                lock.wait(WAIT_TIME_OUT_TYPE_TXT * 1000);//10 seconds
                            } else {
                                lock.wait(WAIT_TIME_OUT * 1000);//20 seconds
                            }
                        } catch (InterruptedException e) {
                            // An interrupt ends the wait early with the entry still present, so
                            // the message falls back to HTTP.
                            e.printStackTrace();
                        }
                    }
                }
                EMLog.d(TAG, "exit from wait msgid:" + message.getMsgId());
                // Whatever ended the wait (timeout, interrupt, spurious wakeup or logout), a
                // remaining entry sends the message over HTTP. Only an entry already removed by
                // notifySendLock counts as delivered.
                Object lockObj = sendLocks.remove(msgId);
                if (lockObj != null) {//send by rest
                    sendRESTMessage(message, callback);
                } else {//notified by acknowledge cmd message
                    // On ack, the local record takes the IM id, SUCCESS status and the IM
                    // message's time, and all three are written to the store.
                    message.setIMMsgId(imMessage.getMsgId());
                    message.setStatus(Message.Status.SUCCESS);
                    message.setMsgTime(imMessage.getMsgTime());
                    updateMessageStatusAndMsgId(message);
                    if (message.messageStatusCallBack != null) {
                        message.messageStatusCallBack.onSuccess();
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }

                }
            }
        });
    }

    /**
     * Sends over the HTTP client and retries once on error. Only the second error marks the
     * message FAIL and reports that error's code and text. Either success writes SUCCESS to the
     * store and fires both callbacks.
     */
    private void sendRESTMessage(final Message mesage, final EMCallBack callback) {
        KefuHttpClient.sendMessageByKefuRest(mesage, new EMCallBack() {
            @Override
            public void onSuccess() {
                mesage.setStatus(Message.Status.SUCCESS);
                updateMessageState(mesage);
                if (mesage.messageStatusCallBack != null) {
                    mesage.messageStatusCallBack.onSuccess();
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(final int error, final String errorMsg) {
                KefuHttpClient.sendMessageByKefuRest(mesage, new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        EMLog.d(TAG, "send kefu message by rest msgid:" + mesage.getMsgId());
                        mesage.setStatus(Message.Status.SUCCESS);

                        updateMessageState(mesage);
                        if (mesage.messageStatusCallBack != null) {
                            mesage.messageStatusCallBack.onSuccess();
                        }
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(int error, String errorMsg) {
                        EMLog.d(TAG, "send kefu message:" + errorMsg);
                        mesage.setStatus(Message.Status.FAIL);
                        updateMessageState(mesage);
                        if (mesage.messageStatusCallBack != null) {
                            mesage.messageStatusCallBack.onError(error, errorMsg);
                        }
                        if (callback != null) {
                            callback.onError(error, errorMsg);
                        }
                    }

                    @Override
                    public void onProgress(int i, String s) {

                    }
                });
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    /**
     * init Kefu DB
     */
    void initDB(String userName) {
        // Without an application context, no store is opened.
        Context context = EMClient.getInstance().getContext();
        if (context == null) {
            return;
        }
        KefuDBManager.initDB(userName);
    }


    /**
     * The in-memory cache is cleared synchronously, then reloaded from the store on a separate
     * thread at priority 9 (NORM_PRIORITY 5 plus 4). Callers may see no conversations until that
     * thread finishes.
     */
    void loadDB() {
        KefuConversationManager.getInstance().clear();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                loadAllConversations();
            }
        });
        thread.setPriority(Thread.NORM_PRIORITY + 4);
        thread.start();
    }

    /**
     * whether is slient message
     */
    public boolean isSilentMessage(Message message) {
        // A missing attribute counts as not silent.
        return message.getBooleanAttribute("em_ignore_notification",
                false);
    }

    public void downloadFile(String remoteUrl, String localFilePath,
                             Map<String, String> headers, EMCallBack callback) {
        EMClient.getInstance().chatManager().downloadFile(remoteUrl, localFilePath, headers, callback);
    }

    /**
     * Records the chat user and starts polling for that user. unBind reverses both.
     */
    public void bindChatUI(String toChatUsername) {
        currentChatUsername = toChatUsername;
        KefuPolling.startPolling(toChatUsername);
    }

    public void unBind() {
        currentChatUsername = null;
        KefuPolling.stopPolling();
    }

    /**
     * The user of the bound chat, or null.
     */
    public String currentChatUsername() {
        return currentChatUsername;
    }

    /**
     * Asks the server whether the visitor has an open service session with the service number:
     * onSuccess when one is open, onError otherwise.
     */
    public void existsCurrentSession(String imServiceNumber, ValueCallBack<String> callback) {
        MarketingHttpClient.existsCurrentSession(imServiceNumber, callback);
    }

    /**
     * Uploads this process's log (where the SDK logs) to the customer-service server, in the
     * background; failures are only logged.
     */
    public void uploadLogOnEndCall() {
        sendMsgThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The logcat flags: -d dumps the current buffer and exits, -v time adds
                    // timestamps to each line, and --pid keeps only lines from this process. The
                    // process's output stream goes straight to uploadLog.
                    java.lang.Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time",
                            "--pid=" + android.os.Process.myPid()});
                    KefuHttpClient.uploadLog(logcat.getInputStream());
                } catch (Exception e) {
                    EMLog.e(TAG, "upload log: " + e);
                }
            }
        });
    }

    /**
     * Watches the video session of the service number for the visitor leaving it: when the
     * visitor stays idle for the tenant's keep-alive interval, the leave is reported.
     */
    public void sendVecReport(String vecImServiceNumber) {
        // Requests the report timer asynchronously, starts watching the service number, then
        // broadcasts so the countdown starts or restarts.
        MarketingHttpClient.asyncGetReportTimer();
        CountDownUtils.getInstance().watch(vecImServiceNumber);
        CountDownUtils.getInstance().sendBroadcast();
    }

    /**
     * Every callback runs on the thread that produced the event, such as an EMClient callback, a
     * send task or a logout thread, while the listener list's lock is held.
     */
    public interface MessageListener {

        /**
         * This method will be invoked when a new message arrive.
         */
        void onMessage(List<Message> messages);

        /**
         * This method will be invoked when a new cmd message arrive.
         */
        void onCmdMessage(List<Message> messages);


        /**
         * This method will be invoked when message status has changed.
         */
        void onMessageStatusUpdate();

        /**
         * Called once per accepted send, right after it is scheduled; see notifyMessageSent.
         */
        void onMessageSent();
    }

    /**
     * add message listener
     */
    public void addMessageListener(MessageListener listener) {
        // A null listener is ignored, and a listener already present (by equals) is not added
        // twice.
        if (listener == null) {
            return;
        }
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    /**
     * Remove message listener
     */
    public void removeMessageListener(MessageListener listener) {
        if (listener == null) {
            return;
        }
        if (messageListeners.contains(listener)) {
            messageListeners.remove(listener);
        }
    }

    /**
     * Returns the acked local id, or null. getString throws when the key is missing, and the catch
     * turns that into null. The literal text "null" is also treated as absent, which covers a JSON
     * null value.
     */
    private String checkKefuMessageAck(Message message) {
        try {
            JSONObject jsonExt = message.getJSONObjectAttribute("weichat");
            if (jsonExt == null) {
                return null;
            }
            String msgIdForAck = jsonExt.getString(ACK_FOR_MSG_ID);

            if (TextUtils.isEmpty(msgIdForAck) || msgIdForAck.equals("null")) {
                return null;
            }
            return msgIdForAck;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same rules as checkKefuMessageAck, applied to the server-side "msgId" key that deduplication
     * uses.
     */
    private String getKefuExtMsgId(Message message) {
        try {
            JSONObject jsonExt = message.getJSONObjectAttribute("weichat");
            if (jsonExt == null) {
                return null;
            }
            String extMsgId = jsonExt.getString("msgId");
            if (TextUtils.isEmpty(extMsgId) || extMsgId.equals("null")) {
                return null;
            }
            return extMsgId;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resend message
     */
    public void reSendMessage(Message msg) {
        // Resetting to CREATE and resending keeps the same msgId, so the message is saved again
        // and waits for the same ack key.
        msg.setStatus(Message.Status.CREATE);
        sendMessage(msg);
    }

    /**
     * Set message as have been listened
     */
    public void setMessageListened(Message message) {
        // The in-memory flag is always set. The stored flag changes only when a store is open.
        message.setListened(true);
        if (KefuDBManager.getInstance() != null)
            KefuDBManager.getInstance().updateMessageListened(message.getMsgId(), true);
    }

    /**
     * Get message
     *
     * @param messageId - the id of the message to return
     * @return Message Return the message object according to messageId
     */
    public Message getMessage(String messageId) {
        return KefuConversationManager.getInstance().getMessage(messageId);
    }


    void addMessage(Message msg) {
        KefuConversationManager.getInstance().addMessage(msg);
    }

    /**
     * add message to conversation
     */
    void addMessage(Message msg, boolean increaseUnreadCount) {
        KefuConversationManager.getInstance().addMessage(msg, increaseUnreadCount);
    }

    /**
     * Get conversation according to username
     *
     * @param username chat with who
     * @return Conversation
     */
    public Conversation getConversation(String username) {
        return KefuConversationManager.getInstance().getConversation(username);
    }

    /**
     * Remove conversation
     *
     * @return if remove is success return true, else return false
     */
    public boolean deleteConversation(String username, boolean deleteMessages) {
        // Deletes on both the IM side and the local side. The return value reflects only the local
        // removal.
        EMClient.getInstance().chatManager().deleteConversation(username, deleteMessages);
        return KefuConversationManager.getInstance().removeConversation(username, deleteMessages);
    }

    /**
     * Mark All message as read
     */
    public void markAllConversationsAsRead() {
        KefuConversationManager.getInstance().resetAllUnreadMsgCount();
    }

    public void loadAllConversations() {
        KefuConversationManager.getInstance().loadAllConversations();
    }


    public Hashtable<String, Conversation> getAllConversations() {
        return KefuConversationManager.getInstance().getAllConversations();
    }


    public int getUnreadMsgsCount() {
        return KefuConversationManager.getInstance().getUnreadMsgsCount();
    }

    public void saveMessage(Message message) {
        KefuConversationManager.getInstance().saveMessage(message);
    }


    /**
     * Returns false when no store is open; otherwise returns the store's result.
     */
    public boolean updateMessageBody(Message message) {
        if (KefuDBManager.getInstance() == null) {
            return false;
        }
        return KefuDBManager.getInstance().updateMessageBody(message);
    }

    /**
     * Status is stored as the enum ordinal in text form, for example "2" for the third constant.
     * Reordering Message.Status would change how stored rows read back.
     */
    void updateMessageState(Message message) {
        ContentValues cvs = new ContentValues();
        cvs.put("status", message.getStatus().ordinal() + "");
        if (KefuDBManager.getInstance() == null) {
            return;
        }
        KefuDBManager.getInstance().updateMessage(message.getMsgId(), cvs);
    }

    /**
     * Writes the status, IM id and message time together after an ack. Like updateMessageState, it
     * does nothing when no store is open.
     */
    void updateMessageStatusAndMsgId(Message message) {
        ContentValues cvs = new ContentValues();
        cvs.put("status", message.getStatus().ordinal() + "");
        cvs.put("immsgid", message.getIMMsgId());
        cvs.put("msgtime", message.getMsgTime());
        if (KefuDBManager.getInstance() == null) {
            return;
        }
        KefuDBManager.getInstance().updateMessage(message.getMsgId(), cvs);
    }

    /**
     * Returns without doing anything unless the body is a file body with both a remote URL and a
     * local path. The download status is set to DOWNLOADING in memory before the task is queued.
     */
    public void downloadAttachment(final Message message) {
        if (!(message.getBody() instanceof EMFileMessageBody)) {
            EMLog.d(TAG, "download file msg body is not FileMessageBody");
            return;
        }
        final EMFileMessageBody msgBody = (EMFileMessageBody) message.getBody();
        final String remoteUrl = msgBody.getRemoteUrl();
        final String localPath = msgBody.getLocalUrl();
        if (TextUtils.isEmpty(remoteUrl) || TextUtils.isEmpty(localPath)) {
            EMLog.d(TAG, "download file remoteUrl or localPath is empty");
            return;
        }
        final File localFile = new File(localPath);
        // Downloads into a sibling temporary file and renames it into place only on a 2xx
        // response, so a failed download leaves no partial file at the final path. For example,
        // /a/voice.amr downloads as /a/tmp_voice.amr.
        final File tempLocalFile = new File(localFile.getParent(), "tmp_" + localFile.getName());
        updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.DOWNLOADING, false);
        downloadThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                final HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);

                try {
                    requestBuilder.to(tempLocalFile, new ProgressListener() {
                        @Override
                        public void loadProgress(final long progress) {
                            // Reported progress is capped at 99. Completion is signalled only by
                            // onSuccess.
                            if (message.messageStatusCallBack != null) {
                                // force the download progress not to be 100
                                if (progress < 100)
                                    message.messageStatusCallBack.onProgress((int) progress, "progress");
                            }
                        }
                    });
                    HttpResponse httpResponse = requestBuilder.execute();
                    int statusCode = httpResponse.getStatusCode();
                    // Integer division keeps every 2xx status: 200 through 299 all divide to 2.
                    if (statusCode / 100 == 2) {
                        tempLocalFile.renameTo(localFile);
                        updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.SUCCESSED, false);
                        updateMessageBody(message);
                        if (message.messageStatusCallBack != null) {
                            message.messageStatusCallBack.onSuccess();
                        }
                    } else {
                        updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.FAILED, false);
                        updateMessageBody(message);
                        if (message.messageStatusCallBack != null) {
                            message.messageStatusCallBack.onError(403, "file download failed");
                        }
                    }
                } catch (Exception e) {
                    // Any exception is reported exactly like a non-2xx response: FAILED status,
                    // body written to the store, and error 403.
                    e.printStackTrace();
                    updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.FAILED, false);
                    updateMessageBody(message);
                    if (message.messageStatusCallBack != null) {
                        message.messageStatusCallBack.onError(403, "file download failed");
                    }
                }
            }
        });
    }

    /**
     * Dispatches to downloadThumbnail when isThumbnail is true, otherwise to downloadAttachment.
     */
    void downloadAttachments(Message message, boolean isThumbnail) {
        if (isThumbnail) {
            downloadThumbnail(message);
        } else {
            downloadAttachment(message);
        }
    }

    /**
     * Mirrors downloadAttachment, with these differences: only image bodies qualify, the target is
     * the thumbnail path, the request adds thumbnail=true, no progress is reported, and status
     * goes to the thumbnail field.
     */
    public void downloadThumbnail(final Message message) {
        if (!(message.getBody() instanceof EMImageMessageBody)) {
            EMLog.d(TAG, "download file msg body is not ImageMessageBody");
            return;
        }
        final EMImageMessageBody msgBody = (EMImageMessageBody) message.getBody();
        final String remoteUrl = msgBody.getRemoteUrl();
        final String localPath = msgBody.thumbnailLocalPath();
        if (TextUtils.isEmpty(remoteUrl) || TextUtils.isEmpty(localPath)) {
            EMLog.d(TAG, "download file remoteUrl or localPath is empty");
            return;
        }

        final File localFile = new File(localPath);
        final File tempLocalFile = new File(localFile.getParent(), "tmp_" + localFile.getName());
        updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.DOWNLOADING, true);
        downloadThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                final HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                requestBuilder.param("thumbnail", "true");
                try {
                    requestBuilder.to(tempLocalFile);
                    HttpResponse httpResponse = requestBuilder.execute();
                    int statusCode = httpResponse.getStatusCode();
                    if (statusCode / 100 == 2) {
                        tempLocalFile.renameTo(localFile);
                        updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.SUCCESSED, true);
                        updateMessageBody(message);
                        if (message.messageStatusCallBack != null) {
                            message.messageStatusCallBack.onSuccess();
                        }
                    } else {
                        updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.FAILED, true);
                        updateMessageBody(message);
                        if (message.messageStatusCallBack != null) {
                            message.messageStatusCallBack.onError(403, "file download failed");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.FAILED, true);
                    updateMessageBody(message);
                    if (message.messageStatusCallBack != null) {
                        message.messageStatusCallBack.onError(403, "file download failed");
                    }
                }
            }
        });
    }

    /**
     * FILE and VOICE set the body's download status. IMAGE sets either the thumbnail status or the
     * main status, chosen by isThumbnail. Every other type is left unchanged.
     */
    void updateMessageBodyDownloadStatus(Message message, EMFileMessageBody.EMDownloadStatus status, boolean isThumbnail) {
        switch (message.getType()) {
            case FILE:
            case VOICE: {
                EMFileMessageBody fileBody = (EMFileMessageBody) message.getBody();
                fileBody.setDownloadStatus(status);
                break;
            }
            case IMAGE: {
                EMImageMessageBody imgBody = (EMImageMessageBody) message.getBody();
                if (isThumbnail) {
                    imgBody.setThumbnailDownloadStatus(status);
                } else {
                    imgBody.setDownloadStatus(status);
                }
                break;
            }
        }
    }

    /**
     * clear conversation
     */
    public void clearConversation(String username) {
        // Delegates to KefuConversationManager for the given user's conversation.
        KefuConversationManager.getInstance().clearConversation(username);
    }
}
