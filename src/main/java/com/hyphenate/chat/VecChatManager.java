/*
 * Runs the message exchange for one bound session, a room whose id and service number bindVecChat
 * stores before sending and which unbindVecChat clears. Outgoing messages are stamped, checked and
 * saved both to KefuDBManager and to the shared VecConversation, then posted through
 * KefuHttpClient. The REST result sets the final status and is written back to the database.
 * Incoming "vecNewChatMsg" command messages only signal listeners; asyncGetVecChatMessage then
 * fetches JSON that parseMessage turns into Message objects, saves, reverses and passes to
 * listeners. Attachment downloads run on a shared thread pool and record their paths, which
 * deleteFilePath later uses to remove files older than a given number of days.
 */
package com.hyphenate.chat;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.hyphenate.EMCallBack;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.httpclient.HttpClient;
import com.hyphenate.helpdesk.httpclient.HttpRequestBuilder;
import com.hyphenate.helpdesk.httpclient.HttpResponse;
import com.hyphenate.helpdesk.httpclient.ProgressListener;
import com.hyphenate.helpdesk.util.HtmlUtil;
import com.hyphenate.util.EMLog;
import com.hyphenate.util.ImageUtils;
import com.hyphenate.util.PathUtil;
import com.hyphenate.util.UriUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton; the session id and service number it holds are shared by every
 * caller that sends or downloads through it.
 */
public class VecChatManager {
    private final static String TAG ="VecChatManager";

    /** room id, 会话id*/
    String mRtcSessionId;
    /**
     * Set by bindVecChat and reset to null by unbindVecChat.
     */
    String mImServiceNum;

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a partly constructed instance.
     */
    private static volatile VecChatManager sVecChatManager;

    /**
     * Key added to the "weichat" attribute only when ChatClient reports a second channel; its
     * value is the message id.
     */
    private final String SEND_EXT_MSG_ID_FOR_ACK = "msg_id_for_ack";

    /**
     * A synchronized list locks each single call, but iterating it is not atomic, so every loop
     * over it below first locks the list itself.
     */
    private final List<MessageListener> messageListeners = Collections.synchronizedList(new ArrayList<MessageListener>());

    /**
     * A cached pool makes threads on demand and reuses idle ones; attachment downloads, thumbnail
     * downloads and deleteFilePath cleanup all run here.
     */
    private final ExecutorService downloadThreadPool = Executors.newCachedThreadPool();
    
    /**
     * Double-checked locking: the unlocked null test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from making two
     * instances.
     */
    public static VecChatManager getInstance(){
    	if(sVecChatManager == null){
			synchronized (VecChatManager.class) {
				if (sVecChatManager == null) {
					sVecChatManager = new VecChatManager();
				}
			}
		}
    	return sVecChatManager;
    }

    /**
     * 页面打开
     */
    public void bindVecChat(String imServiceNum, String rtcSessionId) {
        // Must run before the two-argument sendMessage, which throws when the stored session id is
        // empty; it also marks the shared conversation open.
        this.mImServiceNum = imServiceNum;
        this.mRtcSessionId = rtcSessionId;
        getVecConversation().mIsOpen = true;
        EMLog.e(TAG,"bindVecChat rtcSessionId = "+ rtcSessionId+", imServiceNum = "+ imServiceNum);
    }

    /**
     * Returns the id stored by the latest bindVecChat; unbindVecChat does not clear it.
     */
    public String getRtcSessionId() {
        return mRtcSessionId;
    }

    /**
     * 页面关闭
     */
    public void unbindVecChat(){
        // Clears the shared conversation and the service number but keeps mRtcSessionId, so
        // saveFilePath and deleteFilePath still use the last bound session after the page closes.
        EMLog.e(TAG,"unbindVecChat mImServiceNum = null");
        getVecConversation().clear();
        mImServiceNum = null;
    }


    /**
     * 重发vec会话消息
     * @param rtcSessionId 会话id
     * @param visitorId 访客id
     * @param message
     * @param callback
     */
    public void resendMessage(String rtcSessionId, String visitorId, final Message message, final EMCallBack callback){
        // Marks the message INPROGRESS first, so any image check that fails below moves it
        // straight to FAIL; the time is stored in seconds, e.g. 12345678 ms becomes 12345.
        message.setStatus(Message.Status.INPROGRESS);
        message.setMessageTime(System.currentTimeMillis()/1000);
        // The display name is the nickname held by AgoraMessage, taken again on every resend.
        message.setVecUserName(AgoraMessage.newAgoraMessage().getNickname());

        String path = null;
        // Image preparation matches the private sendMessage: check that the file can be read,
        // scale it if needed, read the thumbnail size, then set the file name.
        if(message.getType() == Message.Type.IMAGE){
            EMImageMessageBody body = (EMImageMessageBody) message.body();
            if(body == null){
                message.setStatus(Message.Status.FAIL);
                if(callback!= null){
                    callback.onError(1, "Message body cannot be null");
                }
                return;
            }

            Uri localUri = body.getLocalUri();

            // The local URI must point to a file that exists and can be read; otherwise the resend
            // ends with code 401 and the message stays FAIL.
            if (!UriUtils.isFileExistByUri(EMClient.getInstance().getContext(), localUri)) {
                message.setStatus(Message.Status.FAIL);
                if (callback!= null) {
                    callback.onError(401, "File not exists or can not be read");
                }
                return;
            }

            path = localUri.toString();
            // Unless the original is asked for, ImageUtils may give back a scaled copy; when it
            // gives back the same path the original is sent unchanged.
            if(!body.isSendOriginalImage()){
                String scalePath = ImageUtils.getScaledImageByUri(EMClient.getInstance().getContext(),
                        path);
                if(!scalePath.equals(path)){
                    long originSize = ImageUtils.getFileLength(EMClient.getInstance().getContext(), path);
                    long scaleSize = ImageUtils.getFileLength(EMClient.getInstance().getContext(), scalePath);
                    // A zero-length original is refused with code 401 even though a scaled path
                    // was produced.
                    if(originSize == 0){
                        EMLog.d(TAG, "original image size:"+originSize);
                        message.setStatus(Message.Status.FAIL);
                        if(callback != null){
                            callback.onError(401, "original image size is 0");
                        }
                        return;
                    }
                    path = scalePath;
                    // The body now points at the scaled file, so the upload and the stored record
                    // both use the smaller copy.
                    body.setLocalUrl(UriUtils.getLocalUriFromString(path));
                }
            }

            // Width and height come from the bitmap options of the local thumbnail file, and only
            // when the thumbnail URL resolves to a local path.
            String thumbLocalPath = UriUtils.getFilePath(EMClient.getInstance().getContext(), body.getThumbnailUrl());
            if(!TextUtils.isEmpty(thumbLocalPath)){
                BitmapFactory.Options options = ImageUtils.getBitmapOptions(thumbLocalPath);
                int w = options.outWidth;
                int h = options.outHeight;
                body.setThumbnailSize(w, h);
            }

            // The file name is taken from the final path, so a scaled image carries the scaled
            // copy's name.
            body.setFileName(ImageUtils.getFilename(EMClient.getInstance().getContext(), path));
        }

        // Command messages are never stored; for other types the stored row is updated in place,
        // with the third argument true here and false in updateMessageState.
        if (message.getType() != Message.Type.CMD) {
            // The class lock puts this write in line with the saves done by the private
            // sendMessage and by parseMessage.
            synchronized (VecChatManager.class) {
                KefuDBManager.getInstance().updateVecMessageStatus(rtcSessionId, message, true);
            }
        }

		EMLog.e(TAG,"send vecChat message isLoggedInBefore() = "+ ChatClient.getInstance().isLoggedInBefore());
        // Listeners hear onMessageSent before the REST call returns, so it signals submission
        // rather than delivery.
        notifyMessageSent();
        // isReSend is true here; the first send passes false.
        sendRESTMessage(true,rtcSessionId , visitorId, message, callback);
        // A broadcast goes out after each send or resend.
        CountDownUtils.getInstance().sendBroadcast();
    }

    /** 重发vec会话消息 */
    public void resendMessage(String rtcSessionId, String visitorId, final Message message) {
        // Any runtime exception from the overload above, such as a failed cast of the body, is
        // logged and not thrown; with no callback the outcome reaches only
        // message.messageStatusCallBack.
        try {
            resendMessage(rtcSessionId, visitorId, message, null);
            EMLog.e(TAG,"vec聊天 重发消息 resendMessage messageId = "+ message.messageId());
        }catch (Exception e){
            e.printStackTrace();
            EMLog.e(TAG,"resendMessage error = "+ e.getMessage());
        }
    }

    /**
     * Uses the session id stored by bindVecChat; the empty-id RuntimeException is thrown before
     * the try block, so it reaches the caller, while later failures are only logged.
     */
    public void sendMessage(String visitorId, Message message) {
        // The id is read through ChatClient's vecChatManager() rather than from this instance's
        // own field.
        String rtcSessionId = ChatClient.getInstance().vecChatManager().mRtcSessionId;
        if (TextUtils.isEmpty(rtcSessionId)) {
            throw new RuntimeException("请先调用ChatClient.getInstance().vecChatManager().bindVecChat()绑定聊天页面！");
        }
        try {
            sendMessage(rtcSessionId,visitorId, message, true, null);
        }catch (Exception e){
            e.printStackTrace();
            EMLog.e(TAG,"sendMessage error = "+ e.getMessage());
        }
    }

    /**
     * 插入vec会话消息
     * @param rtcSessionId 房间id
     * @param visitorId 用户id
     * @param message
     */
    public void sendMessage(String rtcSessionId,String visitorId, Message message) {
        // visitorId is checked outside the try so a missing one throws to the caller; rtcSessionId
        // is not checked here and goes on to the database and REST calls as given.
        if (TextUtils.isEmpty(visitorId)) {
            throw new RuntimeException("vec sendMessage 参数 visitorId 不能为空！");
        }
        try {
            sendMessage(rtcSessionId, visitorId, message, true, null);
        }catch (Exception e){
            e.printStackTrace();
            EMLog.e(TAG,"sendMessage error = "+ e.getMessage());
        }
    }

    /**
     * 插入vec会话消息
     * @param rtcSessionId 房间id
     * @param visitorId 用户id
     * @param message
     * @param callback
     */
    public void sendMessage(String rtcSessionId,String visitorId, Message message, Callback callback) {
        // Same as the overload above, except that the callback gets the error codes and the final
        // REST outcome.
        if (TextUtils.isEmpty(visitorId)) {
            throw new RuntimeException("vec sendMessage 参数 visitorId 不能为空！");
        }
        try {
            sendMessage(rtcSessionId, visitorId, message, true, callback);
        }catch (Exception e){
            e.printStackTrace();
            EMLog.e(TAG,"sendMessage error = "+ e.getMessage());
        }
    }

    /**
     * 发送消息
     * @param rtcSessionId 会话id
     * @param visitorId 访客id
     * @param message
     * @param isRecord
     * @param callback
     */
    private void sendMessage(String rtcSessionId, String visitorId, Message message, boolean isRecord, Callback callback){
        // Core send. Order matters: stamp time, name and visitor info, make sure an id exists,
        // write the weichat attribute, validate, prepare any image, store, then post.
        message.setMessageTime(System.currentTimeMillis()/1000);
        message.setVecUserName(AgoraMessage.newAgoraMessage().getNickname());
        // Visitor info is added through AgoraMessage before the weichat attribute is read back
        // below.
        AgoraMessage.newAgoraMessage().addVisitorInfoToMessage(message);

        // An id is made before it is copied into the weichat attribute, so "msgId" is never
        // written as null.
        if ( message.messageId() == null){
            message.setMsgId(UUID.randomUUID().toString());
        }

        JSONObject jsonObject = null;
        try{
            // A missing or unreadable weichat attribute throws here; the exception is dropped and
            // a new object is used.
            jsonObject = message.getJSONObjectAttribute("weichat");
        }catch(Exception e){
        }

        if(jsonObject == null){
            jsonObject = new JSONObject();
        }

        try {
            // The ack key is only added when ChatClient has a second channel; both keys carry the
            // same id.
            if(ChatClient.getInstance().hasSecondChannel){
                jsonObject.put(SEND_EXT_MSG_ID_FOR_ACK,message.messageId());
            }


            // parseMessage later reads weichat.msgId from fetched entries and checks it against
            // stored messages to skip ones already saved.
            jsonObject.put("msgId", message.messageId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The attribute is set again so the changes made to jsonObject are stored on the message.
        message.setAttribute("weichat",jsonObject);

        EMMessageBody body = message.body();
        // A missing body is reported to both the callback and the message's own status callback,
        // and the message status is left as it was.
        if (body == null) {
            EMLog.e(TAG,"messagebody is nulll");
            if (callback != null) {
                callback.onError(1, "body is null");
            }
            if (message.messageStatusCallBack != null) {
                message.messageStatusCallBack.onError(1, "body is null");
            }
            return;
        }
        // A user must be logged in; the current user name becomes the sender and is what
        // parseMessage compares against to tell own entries from others.
        String username = ChatClient.getInstance().currentUserName();
        if (TextUtils.isEmpty(username)) {
            EMLog.e(TAG,"sendMessage vec currentUserName is empty");
            if (callback != null) {
                callback.onError(1, "please login before");
            }
            if (message.messageStatusCallBack != null) {
                message.messageStatusCallBack.onError(1, "please login before");
            }
            return;
        }
        message.setFrom(username);
        
        
        // Text over 1500 UTF-16 characters is refused with code 502: a 1500-character text passes,
        // a 1501-character one fails; a null text is not checked.
        if(message.getType() == Message.Type.TXT){
            EMTextMessageBody txtBody = (EMTextMessageBody)body;
            if(txtBody.getMessage() != null){
                if(txtBody.getMessage().length() > 1500){
                    if (callback != null) {
                        callback.onError(502, "text message length could not more than 1500");
                    }
                    if (message.messageStatusCallBack != null) {
                        message.messageStatusCallBack.onError(502, "text message length could not more than 1500");
                    }
                    return;
                }
            }
        }

        String path = null;
        // Image preparation as in resendMessage; here a failure sets FAIL and is reported only to
        // the callback argument.
        if(message.getType() == Message.Type.IMAGE){
            EMImageMessageBody imageBody = (EMImageMessageBody) message.body();
            if(imageBody == null){
                message.setStatus(Message.Status.FAIL);
                if(callback!=null){
                    callback.onError(1, "Message body cannot be null");
                }
                return;
            }
            Uri localUri = imageBody.getLocalUri();

            if (!UriUtils.isFileExistByUri(EMClient.getInstance().getContext(), localUri)) {
                message.setStatus(Message.Status.FAIL);
                if (callback!=null) {
                    callback.onError(401, "File not exists or can not be read");
                }
                return;
            }

            path = localUri.toString();
            if(!imageBody.isSendOriginalImage()){
                String scalePath = ImageUtils.getScaledImageByUri(EMClient.getInstance().getContext(),
                        path);
                if(!scalePath.equals(path)){
                    long originSize = ImageUtils.getFileLength(EMClient.getInstance().getContext(), path);
                    if(originSize == 0){
                        EMLog.d(TAG, "original image size:"+originSize);
                        message.setStatus(Message.Status.FAIL);
                        if(callback != null){
                            callback.onError(401, "original image size is 0");
                        }
                        return;
                    }
                    path = scalePath;
                    imageBody.setLocalUrl(UriUtils.getLocalUriFromString(path));
                }
            }

            String thumbLocalPath = UriUtils.getFilePath(EMClient.getInstance().getContext(), imageBody.getThumbnailUrl());
            if(!TextUtils.isEmpty(thumbLocalPath)){
                BitmapFactory.Options options = ImageUtils.getBitmapOptions(thumbLocalPath);
                int w = options.outWidth;
                int h = options.outHeight;
                imageBody.setThumbnailSize(w, h);
            }
            imageBody.setFileName(ImageUtils.getFilename(EMClient.getInstance().getContext(), path));
        }

        // INPROGRESS is set only after every check passed, so a message that returned above keeps
        // its earlier status.
        message.setStatus(Message.Status.INPROGRESS);
        // The public overloads always pass isRecord true; the database save and the append to the
        // in-memory conversation happen together under the class lock.
        if (isRecord && message.getType() != Message.Type.CMD) {
            synchronized (VecChatManager.class) {
                KefuDBManager.getInstance().saveVecMessage(rtcSessionId, message);
                VecChatManager.getInstance().getVecConversation().addMessage(message);
            }
        }

        EMLog.e(TAG,"send vecChat message isLoggedInBefore() = "+ ChatClient.getInstance().isLoggedInBefore());
        notifyMessageSent();
        
        // isReSend false tells KefuHttpClient this is a first send.
        sendRESTMessage(false,rtcSessionId,visitorId, message, callback);
        CountDownUtils.getInstance().sendBroadcast();

    }

    /**
     * 回调外部监听发送消息的状态
     */
    private void notifyMessageSent(){
        // The list is locked for the whole loop, as a synchronized list requires; listeners run on
        // the caller's thread while the lock is held.
        synchronized (messageListeners) {
            for(MessageListener listener : messageListeners){
                listener.onMessageSent();
            }
        }
    }
	
	/**
	 * 通过rest接口发送消息
	 * @param isReSend  是否是重发
	 * @param rtcSessionId
	 * @param visitorId
	 * @param mesage
	 * @param callback
	 */
	private void sendRESTMessage(final boolean isReSend,final String rtcSessionId, final String visitorId, final Message mesage, final EMCallBack callback) {
	    // The REST callback settles the message: it sets SUCCESS or FAIL, stores that status, then
	    // calls the message's own callback before the caller's.
	    EMLog.e(TAG,"vec sendRESTMessage type = "+ mesage.getType());
		// The request is asynchronous, so this method returns at once and the outcome arrives
		// later in the callback below.
		KefuHttpClient.sendVecMessageByKefuRest(isReSend, rtcSessionId,visitorId, mesage, new EMCallBack() {
			
			@Override
			public void onSuccess() {
                EMLog.e(TAG,"vec sendRESTMessage onSuccess");
				// Status is set before updateMessageState so the stored row matches what the
				// callbacks see.
				mesage.setStatus(Message.Status.SUCCESS);
				updateMessageState(rtcSessionId,mesage);
				if(mesage.messageStatusCallBack != null){
					mesage.messageStatusCallBack.onSuccess();
				}
				
				if(callback != null){
					callback.onSuccess();
				}
			}
			
			// Progress from the REST send is ignored, so neither callback gets upload progress.
			@Override
			public void onProgress(int progress, String status) {
			}
			
			@Override
			public void onError(int code, String message) {
			    EMLog.e(TAG,"vec send kefu message:"+ message);
				// Failure is stored as FAIL, so a later resendMessage can pick the message up
				// again.
				mesage.setStatus(Message.Status.FAIL);
				updateMessageState(rtcSessionId,mesage);
				if(mesage.messageStatusCallBack != null){
					mesage.messageStatusCallBack.onError(code, message);
				}
				
				if(callback != null){
					callback.onError(code, message);
				}
			}
		});
	}

    /**
     * Stores the new status with the flag set to false, the opposite of the flag resendMessage
     * uses when it marks a retry.
     */
    private void updateMessageState(String rtcSessionId, Message message) {
        KefuDBManager.getInstance().updateVecMessageStatus(rtcSessionId, message, false);
    }

	/**
     * 添加消息监听
     * @param messageListener
     */
    public void addMessageListener(MessageListener messageListener){
        // A null listener is ignored rather than added.
        if (messageListener == null) {
            return;
        }
        // contains uses equals, so the same listener registered twice gets each callback only
        // once.
        if(!messageListeners.contains(messageListener)){
            messageListeners.add(messageListener);
        }
    }

    /**
     * 移除消息监听
     * @param messageListener
     */
    public void removeMessageListener(MessageListener messageListener){
        if (messageListener == null) {
            return;
        }
        // Removing a listener that was never added does nothing.
        messageListeners.remove(messageListener);
    }

    /**
     * 消息监听类
     *
     */
    public interface MessageListener{
        /**
         * 收到 vec 会话的 cmd 消息（vecNewChatMsg）通知
         */
        void onNewChatMessageNotify();

        /**
         * messages过滤后的消息
         * @param messages
         */
        void onMessage(List<Message> messages);

        /**
         * if message was sent.
         */
        void onMessageSent();
    }

    /**
     * Returns true as soon as any message carries a command body with action "vecNewChatMsg"; an
     * empty list or one with no such command gives false.
     */
    boolean isVecChatMessage(List<EMMessage> messages) {
        for (EMMessage msg : messages) {
            if (msg.getBody() instanceof EMCmdMessageBody) {
                EMCmdMessageBody cmdMsgBody = (EMCmdMessageBody) msg.getBody();
                String action = cmdMsgBody.action();
                if ("vecNewChatMsg".equals(action)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves every "vecNewChatMsg" command out of the caller's list into a new one, so the input
     * list must support Iterator.remove and holds only the other messages afterwards.
     */
    List<EMMessage> getVecChatMessage(List<EMMessage> messages) {
        List<EMMessage> vecMessages = new ArrayList<>();
        Iterator<EMMessage> iterator = messages.iterator();
        while (iterator.hasNext()) {
            final EMMessage msg = iterator.next();
            // Each body is cast to EMCmdMessageBody, so every message passed in must be a command
            // message or a ClassCastException ends the loop.
            EMCmdMessageBody cmdMsgBody = (EMCmdMessageBody) msg.body;
            final String action = cmdMsgBody.action();
            if ("vecNewChatMsg".equals(action)) {
                vecMessages.add(msg);
                iterator.remove();
            }
        }
        return vecMessages;
    }

    /**
     * 接收 vec 会话的 cmd messages，并通知监听者
     */
    void onVecChatCmdMessageNotify(List<EMMessage> messages){
        // Listeners get only a signal; the message contents arrive later through
        // asyncGetVecChatMessage, parseMessage and onMessage.
        EMLog.e(TAG,"vec聊天消息通知 onVecChatCmdMessageNotify");
        synchronized (messageListeners) {
            for(MessageListener listener : messageListeners){
                listener.onNewChatMessageNotify();
            }
        }
    }

    /**
     * 重新获取消息数据
     * @param rtcSessionId 房间id
     * @param visitorId 用户id
     * @param callBack 回调
     */
    public void asyncGetVecChatMessage(String rtcSessionId, String visitorId, final ValueCallBack<String> callBack) {
        // Fetches the session's messages; on success they are parsed, stored and published before
        // the caller's callback sees the raw JSON string.
        KefuHttpClient.asyncGetVecChatMessage(rtcSessionId, visitorId, new ValueCallBack<String> () {

            @Override
            public void onSuccess(String value) {
                EMLog.e(TAG,"asyncGetVecChatMessage onSuccess = "+ value);
                // Holding the class lock across the whole parse makes each entry's existence check
                // and save run without another fetch's parse in between; parseMessage takes the
                // same lock again, which Java allows.
                synchronized (VecChatManager.class) {
                    parseMessage(value);
                    if(callBack != null){
                        callBack.onSuccess(value);
                    }
                }
            }

            @Override
            public void onError(int error, String errorMsg) {
                EMLog.e(TAG,"asyncGetVecChatMessage errorMsg = "+ errorMsg);
                if(callBack != null){
                    // The server's error code is replaced by -1; only the message text is passed
                    // on.
                    callBack.onError(-1, errorMsg);
                }
            }

        });
    }

    /**
     * Every call returns the same VecConversation, so bind, unbind, sending and publishing all act
     * on one shared conversation.
     */
    public VecConversation getVecConversation(){
        return VecConversation.getInstance();
    }

    /**
     * 解析 vec 会话消息，保存并通知监听者
     * @param value
     */
    public void parseMessage(String value) {
        // Parsing: decode HTML entities, require status OK, build a Message for each entity from
        // another sender that is not yet stored, save it under its own service session, then
        // publish the list reversed.
        try {
            // Entities escaped by HTML are decoded before parsing, since the JSON parser cannot
            // read them in escaped form.
            JSONObject jsonValue = new JSONObject(HtmlUtil.htmlspecialchars_decode_END_NOQUOTES(value));
            EMLog.e(TAG,"parseMessage jsonValue = "+ jsonValue);
            EMLog.e(TAG,"parseMessage 当前用户名 = "+ ChatClient.getInstance().currentUserName());
            String status = jsonValue.optString("status", "");
            // The comparison ignores case, so "ok" passes; a missing status gives "" and the
            // method returns without touching anything.
            if (!status.equalsIgnoreCase("OK")) {
                return ;
            }

            // A missing "entities" array throws JSONException and ends at the catch below, so
            // nothing is published.
            JSONArray jsonEntities = jsonValue.getJSONArray("entities");
            if(jsonEntities.length() == 0){
                return ;
            }

            List<Message> msgList = new ArrayList<Message> ();
            for (int k = 0; k < jsonEntities.length(); k++) {
                // Any required field missing in one entity throws and ends the whole loop;
                // entities saved before it stay in the database but are never published.
                JSONObject jsonEntityOne = jsonEntities.getJSONObject(k);
                JSONArray jsonMsgBodys = jsonEntityOne.getJSONArray("bodies");
                JSONObject jsonExt = jsonEntityOne.getJSONObject("ext");
                JSONObject weiChat = jsonExt.getJSONObject("weichat");

                // Only the first body of each entity is read.
                JSONObject jsonMsgBody = jsonMsgBodys.getJSONObject(0);


                String type = jsonMsgBody.getString("type");
                String from = jsonEntityOne.optString("from");

                // service_session is optional; without it the message is still published but never
                // saved, and the existence check runs with a null session id.
                JSONObject service_session = weiChat.optJSONObject("service_session");
                String serviceSessionId = null;
                if(service_session != null){
                    serviceSessionId = service_session.optString("serviceSessionId");
                }



                // agentUsername is required; a JSON null comes back as the text "null", which is
                // turned into "" like an empty value.
                String vecUserName = weiChat.getString("agentUsername");
                vecUserName = TextUtils.isEmpty(vecUserName) ? "" : vecUserName;
                vecUserName = vecUserName.equals("null") ? "" : vecUserName;

                // A missing timestamp gives 0; a value of 1500 ms becomes 1 second, since the
                // integer division drops the remainder.
                long msgTime = jsonEntityOne.optLong("timestamp");
                // 时间戳除以1000，转换为秒
                msgTime = msgTime / 1000;

                // The id written by the sender into weichat.msgId becomes the local message id and
                // is the key for the duplicate check.
                String msgId = weiChat.getString("msgId");

                // 跳过本地已存在的消息
                if (!from.equals(ChatClient.getInstance().currentUserName())) {
                    synchronized (VecChatManager.class) {
                        boolean isExist = KefuDBManager.getInstance().isVecMessageExistedByExtMsgId(msgId, serviceSessionId);
                        if (isExist) {
                            EMLog.e(TAG,"asyncGetVecChatMessage isExist = true 跳过 json = "+ jsonEntityOne);
                            continue;
                        }
                    }

                    // Types are matched without regard to case; "txt", "img", "file" and "video"
                    // are handled and every other type is logged and dropped.
                    if (type.equalsIgnoreCase("txt")) {//收到的是文本信息
                        String txtMsg = jsonMsgBody.getString("msg");
                        Message message = new Message(Message.Type.TXT);
                        if(from.equals(ChatClient.getInstance().currentUserName())){
                            message.setDirection(Message.Direct.SEND);
                            message.setKefuReceived(false);
                        }else{
                            message.setDirection(Message.Direct.RECEIVE);
                            message.setKefuReceived(true);
                        }
                        message.setBody(new EMTextMessageBody(txtMsg));

                        // Every top-level ext key is copied, including weichat, which
                        // checkOfficialAccount then reads from the message attributes.
                        message.attributes = json2Map(jsonExt);
                        message.setMsgId(msgId);
                        message.setStatus(Message.Status.SUCCESS);

                        message.setFrom(from);
                        message.setMessageTime(msgTime);
                        message.setVecUserName(vecUserName);

                        // Runs after setFrom, since it may change the sender by appending the
                        // official account id.
                        checkOfficialAccount(message);

                        // Saved under the session id from the payload, not under the bound
                        // mRtcSessionId.
                        if (!TextUtils.isEmpty(serviceSessionId)) {
                            synchronized (VecChatManager.class) {
                                KefuDBManager.getInstance().saveVecMessage(serviceSessionId, message);
                            }
                        }

                        msgList.add(message);
                    } else if (type.equalsIgnoreCase("img")) {

                        // Relative URLs get the REST server prefixed: with a server base B and url
                        // "/files/a", remotUrl becomes B + "/files/a".
                        String remotUrl = jsonMsgBody.getString("url");
                        if (!remotUrl.startsWith("http")) {
                            remotUrl = ChatClient.getInstance().kefuRestServer() + jsonMsgBody.getString("url");
                        }

                        String mediaId;
                        String fileName;
                        // Without a mediaId the current time in milliseconds stands in, so the
                        // default file name becomes that number plus ".png".
                        if (jsonMsgBody.has("mediaId")) {
                            mediaId = jsonMsgBody.getString("mediaId");
                        } else {
                            // 如果没传 mediaId 使用时间戳代替
                            mediaId = System.currentTimeMillis() + "";
                        }
                        if (jsonMsgBody.has("filename")) {
                            fileName = jsonMsgBody.getString("filename");
                        } else {
                            fileName = mediaId + ".png";
                        }

                        // 新图片的名称 = 当前时间 + 发送方ID + 图片名称
                        String localPathName = toLocalFileName(System.currentTimeMillis() + "_" + from + "_" + fileName);
                        String localPath = new File(PathUtil.getInstance().getImagePath(), localPathName).getPath();
                        // 新缩略图的名称 = "thumb_"+ 图片的名称（即当前时间 + 发送方ID + 图片名称）
                        String thumbLocalPathName = "thumb_" + localPathName;
                        String thumbLocalPath = new File(PathUtil.getInstance().getImagePath(), thumbLocalPathName).getPath();

                        Message message = new Message(Message.Type.IMAGE);
                        if(from.equals(ChatClient.getInstance().currentUserName())){
                            message.setDirection(Message.Direct.SEND);
                            message.setKefuReceived(false);
                        }else{
                            message.setDirection(Message.Direct.RECEIVE);
                            message.setKefuReceived(true);
                        }
                        message.setFrom(from);
                        Uri uri = UriUtils.getLocalUriFromString(localPath);

                        // A local path that does not convert to a URI falls back to an empty URI,
                        // so the body is never built with a null image URI.
                        if(uri == null) {
                            uri = Uri.parse("");
                        }
                        Uri thumbUri = UriUtils.getLocalUriFromString(thumbLocalPath);
                        EMImageMessageBody body = new EMImageMessageBody(uri ,thumbUri);
                        body.setRemoteUrl(remotUrl);
                        body.setFileName(localPathName);


                        // An empty "thumb" falls back to the full image URL; with no "thumb" key
                        // the thumbnail URL is never set.
                        if(jsonMsgBody.has("thumb")) {
                            String thume = jsonMsgBody.getString("thumb");
                            thume = TextUtils.isEmpty(thume)?(remotUrl):thume;
                            body.setThumbnailUrl(thume);
                        }

                        if(jsonMsgBody.has("secret")) {
                            body.setSecret(jsonMsgBody.getString("secret"));
                        }

                        if (jsonMsgBody.has("thumb_secret")) {
                            body.setThumbnailSecret(jsonMsgBody.getString("thumb_secret"));
                        }

                        // Height is only read when a "width" key exists; JSON nulls are skipped,
                        // so {"width":null,"height":5} gives 0 by 5 and a size with no width key
                        // gives 0 by 0.
                        if(jsonMsgBody.has("size")) {

                            JSONObject sizeObj = jsonMsgBody.getJSONObject("size");
                            int width = 0;
                            int height = 0;
                            if(sizeObj.has("width")) {
                                if(!sizeObj.isNull("width")) {
                                    width = sizeObj.getInt("width");
                                }

                                if(!sizeObj.isNull("height")) {
                                    height = sizeObj.getInt("height");
                                }
                            }
                            body.setSize(width, height);
                        }

                        message.setBody(body);

                        message.attributes = json2Map(jsonExt);
                        message.setMsgId(msgId);
                        message.setStatus(Message.Status.SUCCESS);
                        message.setMessageTime(msgTime);
                        message.setVecUserName(vecUserName);

                        checkOfficialAccount(message);
                        // 根据收到的消息下载缩略图
                        ChatClient.getInstance().vecChatManager().downloadAttachments(message, true);

                        if (!TextUtils.isEmpty(serviceSessionId)) {
                            synchronized (VecChatManager.class) {
                                KefuDBManager.getInstance().saveVecMessage(serviceSessionId, message);
                            }
                        }
                        msgList.add(message);
                    } else if (type.equalsIgnoreCase("file")) {
                        // A missing or "null" url falls back to "localurl"; if both are missing
                        // the result is "" and only the server base remains after the prefix
                        // below.
                        String remotUrl = jsonMsgBody.optString("url");
                        if (TextUtils.isEmpty(remotUrl) || remotUrl.equals("null")) {
                            remotUrl = jsonMsgBody.optString("localurl");
                        }
                        if (!remotUrl.startsWith("http")) {
                            remotUrl = ChatClient.getInstance().kefuRestServer() + remotUrl;
                        }
                        String fileName = jsonMsgBody.optString("filename");
                        if (!TextUtils.isEmpty(fileName)) {
                            // File names arrive URL-encoded: "a%20b.txt" becomes "a b.txt", and a
                            // '+' also becomes a space.
                            fileName = URLDecoder.decode(fileName);
                        }

                        // Without "file_length" the stored length is 0.
                        long fileLength = 0;
                        if (jsonMsgBody.has("file_length")) {
                            fileLength = jsonMsgBody.getLong("file_length");
                        }

                        // 新文件的名称 = 当前时间 + 发送方ID + 文件名称
                        String localPathName = toLocalFileName(System.currentTimeMillis() + "_" + from + "_" + fileName);
                        // Files go to the file directory, while images and videos go to the image
                        // directory.
                        String localPath = new File(PathUtil.getInstance().getFilePath(), localPathName).getPath();
                        Uri uri = UriUtils.getLocalUriFromString(localPath);
                        Message message = new Message(Message.Type.FILE);
                        if (from.equals(ChatClient.getInstance().currentUserName())) {
                            message.setDirection(Message.Direct.SEND);
                            message.setKefuReceived(false);
                        } else {
                            message.setDirection(Message.Direct.RECEIVE);
                            message.setKefuReceived(true);
                        }
                        message.setFrom(from);

                        EMNormalFileMessageBody body = new EMNormalFileMessageBody(remotUrl, remotUrl);

                        // When the path does not convert to a URI the plain path string is stored
                        // instead.
                        if (uri == null) {
                            body.setLocalUrl(localPath);
                        } else {
                            body.setLocalUrl(uri);
                        }

                        body.setFileLength(fileLength);
                        body.setFileName(fileName);

                        if (jsonMsgBody.has("secret")) {
                            body.setSecret(jsonMsgBody.getString("secret"));
                        }
                        message.setBody(body);

                        message.attributes = json2Map(jsonExt);
                        message.setMsgId(msgId);
                        message.setStatus(Message.Status.SUCCESS);
                        message.setMessageTime(msgTime);
                        message.setVecUserName(vecUserName);

                        checkOfficialAccount(message);

                        if (!TextUtils.isEmpty(serviceSessionId)) {
                            synchronized (VecChatManager.class) {
                                KefuDBManager.getInstance().saveVecMessage(serviceSessionId, message);
                            }
                        }

                        msgList.add(message);
                    } else if (type.equalsIgnoreCase("video")) {
                        // Same URL fallback as for files; unlike files, "filename" is required
                        // here and its absence throws, ending the whole parse.
                        String remotUrl = jsonMsgBody.optString("url");
                        if (TextUtils.isEmpty(remotUrl) || remotUrl.equals("null")) {
                            remotUrl = jsonMsgBody.optString("localurl");
                        }
                        if (!remotUrl.startsWith("http")) {
                            remotUrl = ChatClient.getInstance().kefuRestServer() + remotUrl;
                        }
                        String fileName;
                        fileName = jsonMsgBody.getString("filename");

                        // 新视频的名称 = 当前时间 + 发送方ID + 视频名称
                        String localPathName = toLocalFileName(System.currentTimeMillis() + "_" + from + "_" + fileName);
                        // Videos are stored in the image directory, with their thumbnail beside
                        // them under a "thumb_" prefix.
                        String localPath = new File(PathUtil.getInstance().getImagePath(), localPathName).getPath();
                        // 新缩略图的名称 = "thumb_"+ 视频的名称（即当前时间 + 发送方ID + 视频名称）
                        String thumbLocalPathName = "thumb_" + localPathName;
                        String thumbLocalPath = new File(PathUtil.getInstance().getImagePath(), thumbLocalPathName).getPath();

                        Message message = new Message(Message.Type.VIDEO);
                        if (from.equals(ChatClient.getInstance().currentUserName())) {
                            message.setDirection(Message.Direct.SEND);
                            message.setKefuReceived(false);
                        } else {
                            message.setDirection(Message.Direct.RECEIVE);
                            message.setKefuReceived(true);
                        }
                        message.setFrom(from);

                        Uri uri = UriUtils.getLocalUriFromString(localPath);
                        if(uri == null) {
                            uri = Uri.parse("");
                        }
                        // A missing "length" gives 0.
                        int length = 0;
                        if(jsonMsgBody.has("length")) {
                            length = jsonMsgBody.getInt("length");
                        }

                        // The local thumbnail path is given at construction; downloadThumbnail
                        // later fetches the remote thumbnail to that path.
                        EMVideoMessageBody body = new EMVideoMessageBody(fileName, remotUrl, thumbLocalPath, length);
                        body.setRemoteUrl(remotUrl);
                        body.setFileName(fileName);
                        if (uri == null) {
                            body.setLocalUrl(localPath);
                        } else {
                            body.setLocalUrl(uri);
                        }

                        if(jsonMsgBody.has("thumb")) {
                            String thume = jsonMsgBody.getString("thumb");
                            // A relative thumb URL gets the REST server prefixed; a missing or
                            // empty one becomes "", and downloadThumbnail skips a message whose
                            // thumbnail URL is empty.
                            if(!TextUtils.isEmpty(thume) && !thume.startsWith("http")) {
                                thume = ChatClient.getInstance().kefuRestServer() + thume;
                            }
                            thume = TextUtils.isEmpty(thume)?"":thume;
                            body.setThumbnailUrl(thume);
                        } else {
                            body.setThumbnailUrl("");
                        }

                        if(jsonMsgBody.has("secret")) {
                            body.setSecret(jsonMsgBody.getString("secret"));
                        }

                        if (jsonMsgBody.has("thumb_secret")) {
                            body.setThumbnailSecret(jsonMsgBody.getString("thumb_secret"));
                        }

                        message.setBody(body);

                        message.attributes = json2Map(jsonExt);
                        message.setMsgId(msgId);
                        message.setStatus(Message.Status.SUCCESS);
                        message.setMessageTime(msgTime);
                        message.setVecUserName(vecUserName);

                        checkOfficialAccount(message);

                        if (!TextUtils.isEmpty(serviceSessionId)) {
                            synchronized (VecChatManager.class) {
                                KefuDBManager.getInstance().saveVecMessage(serviceSessionId, message);
                            }
                        }
                        msgList.add(message);
                    } else {
                        // Entries of any other type are logged and dropped: not saved, not
                        // published.
                        EMLog.e(TAG,"vec jsonMsgBody-else:" + jsonMsgBody.toString());
                    }
                }
            }
            // 将返回来的消息数组逆置后再通知
            if (msgList.size() > 0) {
                // The list is published in the reverse of the server's order, e.g. entities [c, b,
                // a] reach listeners as [a, b, c].
                Collections.reverse(msgList);
                publishNewMessage(msgList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            EMLog.e(TAG,"jsonError:" + Log.getStackTraceString(e));
            EMLog.e(TAG,"jsonError value:" + value);
        }
    }

    /**
     * Copies only top-level keys; nested objects stay JSONObject values, and a JSONException makes
     * the method return null instead of a partial map.
     */
    private static Hashtable<String, Object> json2Map(JSONObject jsonObj) {
        try {
            Iterator<String> it = jsonObj.keys();

            Hashtable<String, Object> map = new Hashtable<String, Object>();
            while(it.hasNext()){
                String key = it.next();
                map.put(key, jsonObj.get(key));
            }
            return map;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns both slash kinds into underscores so a sender or file name cannot add directory
     * levels: "a/b\\c" becomes "a_b_c".
     */
    private static String toLocalFileName(String name) {
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * When weichat.official_account has a non-empty id and a type other than "SYSTEM", the sender
     * becomes sender + "#|" + id, e.g. "user1" with id "42" becomes "user1#|42"; any exception
     * leaves the message unchanged.
     */
    private static void checkOfficialAccount(Message message){
        try{
            JSONObject msgJson = message.getJSONObjectAttribute("weichat");
            if(msgJson!=null){
                if(msgJson.has("official_account")){
                    JSONObject jsonobject = msgJson.getJSONObject("official_account");
                    String id = jsonobject.getString("official_account_id");
                    String type = jsonobject.getString("type");

                    if(!TextUtils.isEmpty(id) && !type.equals("SYSTEM")){
                        message.setFrom(message.from()+"#|"+id);
                    }
                }
            }
        }catch(Exception e){

        }

    }

    /**
     * The list is locked so adding to the conversation and telling listeners happen as one step,
     * and a listener that calls getVecConversation inside onMessage already finds these messages.
     */
    void publishNewMessage(List<Message> messages) {
        synchronized (messageListeners) {
            // 获取会话时，将消息带上
            VecConversation.getInstance().addMessageToList(messages);
            for(MessageListener listener : messageListeners){
                listener.onMessage(messages);
            }
        }
    }



    /**
     * The flag chooses the thumbnail download or the full attachment download; parseMessage only
     * asks for thumbnails.
     */
    void downloadAttachments(Message message, boolean isThumbnail){
        if(isThumbnail){
            downloadThumbnail(message);
        }else{
            downloadAttachment(message);
        }
    }

    /**
     * Downloads the full file of any file body on the pool, writing to a temp file and renaming it
     * once a 2xx status comes back.
     */
    public void downloadAttachment(final Message message) {
        EMMessageBody body = message.body();
        if(!(body instanceof EMFileMessageBody)){
            EMLog.d(TAG, "vec download file msg body is not FileMessageBody");
            return;
        }

        final EMFileMessageBody msgBody = (EMFileMessageBody) message.body();
        final String remoteUrl = msgBody.getRemoteUrl();
        final String localPath = msgBody.getLocalUrl();

        // Both URLs are needed; when either is empty nothing starts and the download status is not
        // changed.
        if(TextUtils.isEmpty(remoteUrl) || TextUtils.isEmpty(localPath)){
            EMLog.d(TAG, "vec download file remoteUrl or localPath is empty");
            return;
        }
        final File localFile = new File(localPath);
        // The temp file sits in the same directory with a "tmp_" prefix, e.g. "/d/a.png" downloads
        // to "/d/tmp_a.png".
        final File tempLocalFile = new File(localFile.getParent(), "tmp_" + localFile.getName());
        // DOWNLOADING is set on the caller's thread before the task is queued, so the UI sees it
        // at once.
        updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.DOWNLOADING, false);

        downloadThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                //下载文件内容
                HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                final HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);

                try {
                    requestBuilder.to(tempLocalFile, new ProgressListener(){
                        @Override
                        public void loadProgress(long progress) {
                            // Progress values of 100 and above are not passed on; completion is
                            // signalled by onSuccess instead.
                            if(message.messageStatusCallBack != null && progress < 100){
                                message.messageStatusCallBack.onProgress((int)progress, "progress");
                            }
                        }
                    });
                    HttpResponse response = requestBuilder.execute();

                    // A null response only reports an error: the status stays DOWNLOADING and
                    // nothing is written to the database.
                    if(response == null){
                        if(message.messageStatusCallBack != null){
                            message.messageStatusCallBack.onError(403, "rfile download failed");
                        }

                        return;
                    }

                    int status = response.getStatusCode();

                    // Integer division keeps the hundreds digit: 404 / 100 = 4 fails, 206 / 100 =
                    // 2 passes.
                    if (status / 100 != 2) {
                        updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.FAILED, false);
                        updateMessageBody(message);
                        if(message.messageStatusCallBack != null){
                            message.messageStatusCallBack.onError(403, "file download failed");
                        }
                    } else {
                        // The temp file is moved to the final name only after a 2xx status, so a
                        // failed download never leaves a partial file at localPath.
                        tempLocalFile.renameTo(localFile);
                        updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.SUCCESSED, false);
                        updateMessageBody(message);
                        // Records the path under the bound session so deleteFilePath can find and
                        // remove the file later.
                        saveFilePath(message);

                        if(message.messageStatusCallBack != null){
                            message.messageStatusCallBack.onSuccess();
                        }
                    }
                } catch (Exception e) {
                    // Any exception, network or file, marks the download FAILED, stores that
                    // status and reports code 403.
                    e.printStackTrace();
                    updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.FAILED, false);
                    updateMessageBody(message);
                    if(message.messageStatusCallBack != null){
                        message.messageStatusCallBack.onError(403, "file download failed");
                    }
                }
            }
        });

    }

    /**
     * Writes the message's current body, including any download status, to the database and
     * returns the store's result.
     */
    public boolean updateMessageBody(Message message){
        return KefuDBManager.getInstance().updateVecMessageBody(message);
    }

    /**
     * 修改消息的文件下载状态
     * @param message
     * @param status
     * @param isThumbnail
     */
    private void updateMessageBodyDownloadStatus(Message message, EMFileMessageBody.EMDownloadStatus status, boolean isThumbnail){
        // Only image, file and voice bodies carry a status here; images keep separate thumbnail
        // and full statuses, and videos and other types are left unchanged.
        switch(message.getType()){
            case IMAGE:
                EMImageMessageBody imageBody = (EMImageMessageBody)message.body();
                if(isThumbnail){
                    imageBody.setThumbnailDownloadStatus(status);
                }else{
                    imageBody.setDownloadStatus(status);
                }
                break;
            case FILE:
            case VOICE:
                EMFileMessageBody fileBody = (EMFileMessageBody) message.body();
                fileBody.setDownloadStatus(status);
                break;
            case VIDEO:
            default:
                break;
        }
    }

    /**
     * Images fetch their own remote URL with a thumbnail=true query to the thumbnail's local path;
     * videos fetch the separate thumbnail URL to their local thumb path.
     */
    public void downloadThumbnail(final Message message){
        final String remoteUrl;
        final String localPath;
        if(message.body() instanceof EMImageMessageBody){
            final EMImageMessageBody msgBody = (EMImageMessageBody)message.body();
            remoteUrl = msgBody.getRemoteUrl();
            localPath = msgBody.thumbnailLocalPath();
        }else if(message.body() instanceof EMVideoMessageBody){
            final EMVideoMessageBody msgBody = (EMVideoMessageBody)message.body();
            remoteUrl = msgBody.getThumbnailUrl();
            localPath = msgBody.getLocalThumb();
        }else{
            EMLog.d(TAG, "download file msg body is not ImageMessageBody or EMVideoMessageBody");
            return;
        }

        // An empty remote URL or local path, such as the "" thumbnail parseMessage sets for a
        // video with no thumb, means no download starts.
        if(TextUtils.isEmpty(remoteUrl) || TextUtils.isEmpty(localPath)){
            EMLog.d(TAG, "download file remoteUrl or localPath is empty");
            return;
        }
        final File localFile = new File(localPath);
        final File tempLocalFile = new File(localFile.getParent(), "tmp_" + localFile.getName());
        // The thumbnail flag is true, so for images only the thumbnail status changes and the full
        // image's status is left alone.
        updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.DOWNLOADING, true);

        downloadThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                //下载文件内容
                HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                final HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                // The query parameter asks the server for the thumbnail of the image at the same
                // URL.
                requestBuilder.param("thumbnail", "true");

                try {
                    // No progress listener is attached, so thumbnail downloads report only success
                    // or failure.
                    requestBuilder.to(tempLocalFile);
                    HttpResponse response = requestBuilder.execute();

                    if(response == null){
                        if(message.messageStatusCallBack != null){
                            message.messageStatusCallBack.onError(403, "rfile download failed");
                        }

                        return;
                    }

                    int status = response.getStatusCode();

                    // Same 2xx test as downloadAttachment, e.g. 500 / 100 = 5 fails.
                    if (status / 100 != 2) {
                        updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.FAILED, true);
                        updateMessageBody(message);
                        if(message.messageStatusCallBack != null){
                            message.messageStatusCallBack.onError(403, "file download failed");
                        }
                    } else {
                        // As with attachments, only a successful response replaces the final file,
                        // and then the status is stored and the path recorded.
                        tempLocalFile.renameTo(localFile);
                        updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.SUCCESSED, true);
                        updateMessageBody(message);
                        // 保存文件路径记录，删除文件时需要
                        saveFilePath(message);

                        if(message.messageStatusCallBack != null){
                            message.messageStatusCallBack.onSuccess();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures here mark only the thumbnail status FAILED.
                    updateMessageBodyDownloadStatus(message, EMFileMessageBody.EMDownloadStatus.FAILED, true);
                    updateMessageBody(message);
                    if(message.messageStatusCallBack != null){
                        message.messageStatusCallBack.onError(403, "file download failed");
                    }
                }
            }
        });

    }

    private void saveFilePath(final Message message) {
        // Uses the bound mRtcSessionId rather than the session the message came from, so path
        // records follow whichever session was bound last.
        KefuDBManager.getInstance().saveVecPathMessage(mRtcSessionId, message);
    }

    /**
     * Removes stored files recorded by saveFilePath on the pool thread, using a cutoff in seconds:
     * for 2 days, 2 * 24 * 60 * 60 * 1000 = 172800000 ms is taken from now and the result divided
     * by 1000.
     */
    public void deleteFilePath(final int numberDayBefore, final boolean allRtcSessionId) {
        if (downloadThreadPool != null) {
            downloadThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        long currentTime = System.currentTimeMillis();
                        // The 24L makes the product long: 30 days is 2592000000 ms, which would
                        // overflow an int.
                        long datefrom = ((currentTime - numberDayBefore * 24L * 60 * 60 * 1000)/1000);
                        // The same session value is passed to the query and to deletePathMessage,
                        // so deletions match the scope that was queried.
                        String sessionId = allRtcSessionId ? "" : mRtcSessionId;
                        List<FilePathMessage> messages = KefuDBManager.getInstance().getVecPathMessage(sessionId, datefrom);
                        if(messages.size() > 0){
                            for(FilePathMessage message: messages){
                                // 只处理 localtype 为 0 的记录
                                if(message.getLocaltype() != 0){
                                    continue;
                                }

                                // Types other than 0, 1 and 2 are skipped without any change.
                                int type = message.getType();
                                if(type == 0){//图片
                                    // 取图片
                                    String localUrl = message.getLocalurl();
                                    File file = new File(localUrl);
                                    if(file.exists()){
                                        // A record is removed only when its file existed and was
                                        // deleted; a file that is already gone leaves the record
                                        // in place.
                                        boolean delete = file.delete();
                                        if(delete){
                                            KefuDBManager.getInstance().deletePathMessage(sessionId, message);
                                        }
                                    }

                                    // 取缩略图
                                    String localThumbUrl = message.getLocalthumburl();
                                    // The thumbnail is checked on its own, so deletePathMessage
                                    // may run twice for one record when both files are removed.
                                    File localThumbUrlFile = new File(localThumbUrl);
                                    if(localThumbUrlFile.exists()){
                                        boolean delete = localThumbUrlFile.delete();
                                        if(delete){
                                            KefuDBManager.getInstance().deletePathMessage(sessionId, message);
                                        }
                                    }
                                } else if(type == 1){//视频
                                    // 取视频
                                    String localUrl = message.getLocalurl();
                                    File file = new File(localUrl);
                                    if(file.exists()){
                                        boolean delete = file.delete();
                                        if(delete){
                                            KefuDBManager.getInstance().deletePathMessage(sessionId, message);
                                        }
                                    }

                                    // 取缩略图
                                    String localThumbUrl = message.getLocalthumburl();
                                    File localThumbUrlFile = new File(localThumbUrl);
                                    if(localThumbUrlFile.exists()){
                                        boolean delete = localThumbUrlFile.delete();
                                        if(delete){
                                            KefuDBManager.getInstance().deletePathMessage(sessionId, message);
                                        }
                                    }
                                } else if(type == 2){//文件
                                    // 取文件
                                    String localUrl = message.getLocalurl();
                                    File file = new File(localUrl);
                                    if(file.exists()){
                                        boolean delete = file.delete();
                                        if(delete){
                                            KefuDBManager.getInstance().deletePathMessage(sessionId, message);
                                        }
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EMLog.e(TAG,"删除私有目录图片/视频/文件 失败 error = "+ e.getMessage());
                    }
                }
            });
        }

    }
}
