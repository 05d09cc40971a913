/*
 * Acts as the hub for Agora video signalling between the visitor and agents. Incoming ticket JSON
 * and events become listener callbacks and app-local broadcasts, and outgoing IM messages invite,
 * accept, reject or cancel a call or report camera state. One eagerly created instance holds the
 * VEC and CEC IM service numbers and the visitor info that outgoing messages draw on. The listener
 * lists and maps are static and guarded by the AgoraMessage class lock, which the static
 * synchronized dispatch methods also hold. Answer events run listeners first and then an Intent
 * broadcast; three-party tickets stop after the listeners.
 */
package com.hyphenate.chat;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.hyphenate.agora.FunctionIconItem;
import com.hyphenate.agora.FunctionUtils;
import com.hyphenate.agora.ICecBroadcast;
import com.hyphenate.agora.ICecMessageNotify;
import com.hyphenate.agora.IVecBroadcast;
import com.hyphenate.agora.IVecEndCallback;
import com.hyphenate.agora.IVecMessageNotify;
import com.hyphenate.agora.IVecPushMessage;
import com.hyphenate.agora.ZuoXiSendRequestObj;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.model.VisitorInfo;
import com.hyphenate.util.EMLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AgoraMessage {
    private static final String TAG = AgoraMessage.class.getSimpleName();
    /**
     * Created when the class loads; newAgoraMessage hands back this same instance on every call,
     * so service numbers and visitor info set through it are shared by all callers.
     */
    private static final AgoraMessage sAgoraMessage = new AgoraMessage();

    /** 环信IM服务号; */
    private volatile String mVecImServiceNumber;
    /** 环信IM服务号; */
    private volatile String mCecImServiceNumber;
    /**
     * Unlike the two service numbers this field is not volatile; it is read by
     * addVisitorInfoToMessage and getNickname and cleared by onDestroy.
     */
    private VisitorInfo mVisitorInfo;


    /**
     * Private, so sAgoraMessage is the only instance.
     */
    private AgoraMessage(){};

    public void setVisitorInfo(VisitorInfo visitorInfo) {
        // Visitor info set here is attached to the accept and reject signals and to every
        // callVecVideo invite built afterwards, and it feeds getNickname.
        mVisitorInfo = visitorInfo;
    }

    public VisitorInfo getVisitorInfo() {
        return mVisitorInfo;
    }

    /**
     * Does nothing when no visitor info is set, and any exception from addContent is printed and
     * swallowed, so the caller still sends the message without the info.
     */
    void addVisitorInfoToMessage(Message message) {
        try {
            if (mVisitorInfo != null) {
                message.addContent(mVisitorInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /** 链接消息推送; */
    public static String TYPE_LINK_MESSAGE_PUSH = "infopush";
    /** 坐席OCR; */
    public static String TYPE_CARD_OCR = "cardocr";
    /** 坐席电子签名; */
    public static String TYPE_ELECSIGN = "elecsign";
    /** 坐席身份认证; */
    public static String TYPE_IDENTITYAUTH = "identityauth";
    /** 服务评价; */
    public static String TYPE_ENQUIRYINVITE = "enquiryInvite";

    /** 麦克风功能; */
    public static String TYPE_MICROPHONE = "microphone"; // 麦克风功能
    /** 相机功能; */
    public static String TYPE_CAMERA = "camera"; // 相机功能
    /** 手电筒功能; */
    public static String TYPE_FLASH_LIGHT = "flashlight"; // 手电筒功能
    /** 调焦功能; */
    public static String TYPE_FOCUS_CAMERA = "focusCamera"; // 调焦功能
    /** 补光灯功能; */
    public static String TYPE_CAMERA_TORCH_ON = "cameraTorchOn"; // 补光灯功能
    /** 切换摄像头功能; */
    public static String TYPE_CAMERA_CHANGE_ON = "cameraChange"; // 切换摄像头功能

    /** VEC 独立视频模式; */
    public static String TYPE_VIDEO = "video";
    /** 当前正在视讯中;（正在和其他坐席视讯中） */
    public static String TYPE_AGENT_REJECT = "agentReject";


    /**
     * VEC 独立视频模式; 坐席主动发送视频邀请接通，访客发送接通信令回调
     * @param ticket 使用 IM包 bodyMessage.getStringExtra("ext") 获取
     */
    public static void visitorAnswerResponse(Message message, String ticket, String callNickName, String to, String from, String sessionId) {
        // Parses the ticket, stamps the addressees and hands the object to the synchronized
        // overload below. A malformed ticket or a missing required key makes parseTicket throw,
        // which is printed here, so nothing is dispatched and no broadcast is sent.
        try {
            ZuoXiSendRequestObj obj = parseTicket(message, ticket, callNickName);
            obj.setTo(to);
            obj.setFrom(from);

            EMLog.d(TAG, "VEC 坐席主动发起视频邀请，访客接听响应 通知本地");
            visitorAnswerResponse(message, obj, sessionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * VEC 独立视频模式; 访客主动发送视频邀请，坐席接通
     * @param ticket 使用 IM包 bodyMessage.getStringExtra("ext") 获取
     */
    public static void agentAnswerResponse(Message item, String ticket, String callNickName, String to, String from, String sessionId) {
        // Routes to the agent-answer overload. That overload runs its three-party listener loop
        // outside any try, so an exception from a VEC notify listener ends up in this catch and is
        // logged with its message.
        try {
            ZuoXiSendRequestObj obj = parseTicket(item, ticket, callNickName);
            obj.setTo(to);
            obj.setFrom(from);

            agentAnswerResponse(item, obj, sessionId);
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.d(TAG, "putTicket Exception = " + e.getMessage());
        }
    }

    /**
     * niceName, trueName, callId, uid, token, appId and channel are required at the top level, so
     * a missing one throws JSONException. isThirdAgent and agentTicket are optional. Inside
     * agentTicket, the trueName key decides whether niceName, uid and callId are read, and those
     * three must then all be present.
     */
    private static ZuoXiSendRequestObj parseTicket(Message message, String ticket, String nickName) throws JSONException {
        ZuoXiSendRequestObj obj = new ZuoXiSendRequestObj();
        JSONObject ticketObj = new JSONObject(ticket);
        if (ticketObj.has("isThirdAgent")) {
            boolean isThirdAgent = ticketObj.getBoolean("isThirdAgent");
            obj.setIsAddThreeUser(isThirdAgent);
        }
        if (ticketObj.has("agentTicket")) {
            JSONObject agentTicket = ticketObj.getJSONObject("agentTicket");
            if (agentTicket.has("trueName")) {
                obj.setThreeTrueName(agentTicket.getString("trueName"));
                obj.setThreeNiceName(agentTicket.getString("niceName"));
                obj.setThreeUid(agentTicket.getInt("uid"));
                obj.setThreeCallId(agentTicket.getInt("callId"));
            }
        }
        obj.setNiceName(ticketObj.getString("niceName"));
        obj.setTrueName(ticketObj.getString("trueName"));
        obj.setCallId(ticketObj.getInt("callId"));
        obj.setUid(ticketObj.getInt("uid"));
        obj.setToken(ticketObj.getString("token"));
        obj.setAppId(ticketObj.getString("appId"));
        obj.setChannel(ticketObj.getString("channel"));
        // An empty nickName, or the text null in any letter case, falls back to the third agent's
        // true name, or to its nice name when the true name is empty. For example nickName "NULL"
        // with agentTicket trueName "" and niceName "agent-a" gives "agent-a", while nickName
        // "guest1" is kept as is.
        if (TextUtils.isEmpty(nickName) || "null".equalsIgnoreCase(nickName)) {
            obj.setNickName(TextUtils.isEmpty(obj.getThreeTrueName()) ? obj.getThreeNiceName() : obj.getThreeTrueName());
        } else {
            obj.setNickName(nickName);
        }
        return obj;
    }



    /**
     * Broadcast listeners sit in lists, so the same listener added twice is called twice per
     * event.
     */
    private static final List<IVecBroadcast> mVecBroadcast = new ArrayList<>();
    private static final List<ICecBroadcast> mCecBroadcast = new ArrayList<>();
    /**
     * Notify listeners are keyed by a caller-chosen class key; registering again under a key
     * replaces the earlier entry.
     */
    private static final Map<String, IVecMessageNotify> mMapVec = new HashMap<>();
    private static final Map<String, ICecMessageNotify> mMapCec = new HashMap<>();
    /**
     * Registrations for these two maps keep the first callback under a key and ignore later ones,
     * so a key must be unregistered before its callback can be replaced.
     */
    private static final Map<String, IVecEndCallback> mMapIEnd = new HashMap<>();
    private static final Map<String, IVecPushMessage> mPushMessage = new HashMap<>();

    /**
     * Registration takes the AgoraMessage class lock, the same lock the static synchronized
     * dispatch methods hold while they iterate these collections, so changes from other threads
     * never overlap a dispatch. A callback should not register or unregister on the dispatching
     * thread, because the collection is being walked at that moment.
     */
    public void registerVecMessageNotify(String classKey, IVecMessageNotify message) {
        synchronized (AgoraMessage.class) {
            mMapVec.put(classKey, message);
        }
    }
    public void unRegisterVecMessageNotify(String classKey) {
        synchronized (AgoraMessage.class) {
            mMapVec.remove(classKey);
        }
    }

    public void registerCecMessageNotify(String classKey, ICecMessageNotify message) {
        synchronized (AgoraMessage.class) {
            mMapCec.put(classKey, message);
        }
    }
    public void unRegisterCecMessageNotify(String classKey) {
        synchronized (AgoraMessage.class) {
            mMapCec.remove(classKey);
        }
    }

    public void registerVecBroadcast(IVecBroadcast vecBroadcast) {
        synchronized (AgoraMessage.class) {
            mVecBroadcast.add(vecBroadcast);
        }
    }
    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice must be
     * removed twice.
     */
    public void unRegisterVecBroadcast(IVecBroadcast vecBroadcast) {
        synchronized (AgoraMessage.class) {
            mVecBroadcast.remove(vecBroadcast);
        }
    }
    public void registerCecBroadcast(ICecBroadcast cecBroadcast) {
        synchronized (AgoraMessage.class) {
            mCecBroadcast.add(cecBroadcast);
        }
    }
    public void unRegisterCecBroadcast(ICecBroadcast cecBroadcast) {
        synchronized (AgoraMessage.class) {
            mCecBroadcast.remove(cecBroadcast);
        }
    }


    /**
     * Calls every VEC broadcast listener in list order; the class lock is held for the whole loop,
     * so a slow listener delays registration and all other dispatches.
     */
    static synchronized void onSessionCreateEvent(Message message, String sessionId, String visitorUserId) {
        for (IVecBroadcast videoMessage : mVecBroadcast) {
            videoMessage.onSessionCreateEvent(message, sessionId, visitorUserId);
        }
    }

    /** 坐席向访客发起视频邀请通知; */
    static synchronized void onAgentRequest(Message message, String msg, String sessionId) {
        // The listener's argument order differs from this method's: msg and sessionId come before
        // the message.
        for (IVecBroadcast videoMessage : mVecBroadcast) {
            videoMessage.onAgentRequest(msg, sessionId, message);
        }
    }
    /** 坐席主动发起视频邀请，访客接听，响应; */
    static synchronized void onVisitorAnswerResponse(Message message, String sessionId, ZuoXiSendRequestObj obj) {
        // The listener receives the parsed ticket object first, then the session id and the
        // message.
        for (IVecBroadcast videoMessage : mVecBroadcast) {
            videoMessage.onVisitorAnswerResponse(obj, sessionId, message);
        }
    }
    /** 访客主动发起视频邀请，坐席接听，响应; */
    static synchronized void onAgentAnswerResponse(Message message, String sessionId, ZuoXiSendRequestObj obj) {
        for (IVecBroadcast videoMessage : mVecBroadcast) {
            videoMessage.onAgentAnswerResponse(obj, sessionId, message);
        }
    }
    /** 评价; */
    static synchronized void onEvaluation(Message message, String content) {
        for (IVecBroadcast videoMessage : mVecBroadcast) {
            videoMessage.onEvaluation(content, message);
        }
    }



    /**
     * The only dispatch to CEC broadcast listeners; zuoXiSendRequestLine calls it for a regular,
     * non-three-party answer.
     */
    static synchronized void onCecAgentAnswerResponse(Message message, String sessionId, ZuoXiSendRequestObj obj) {
        for (ICecBroadcast videoMessage : mCecBroadcast) {
            videoMessage.onAgentAnswerResponse(obj, sessionId, message);
        }
    }


    public void registerIEndCallback(String classKey, IVecEndCallback callback) {
        synchronized (AgoraMessage.class) {
            if (mMapIEnd.containsKey(classKey)) return;
            mMapIEnd.put(classKey, callback);
        }
    }
    public void unRegisterIEndCallback(String classKey) {
        synchronized (AgoraMessage.class) {
            mMapIEnd.remove(classKey);
        }
    }

    public void registerVecPushMessage(String classKey, IVecPushMessage callback) {
        synchronized (AgoraMessage.class) {
            if (mPushMessage.containsKey(classKey)) return;
            mPushMessage.put(classKey, callback);
        }
    }
    public void unRegisterVecPushMessage(String classKey) {
        synchronized (AgoraMessage.class) {
            mPushMessage.remove(classKey);
        }
    }
    /**
     * Passes content and type to every push listener; HashMap iteration gives no fixed order
     * between listeners.
     */
    static synchronized void pushVecMessage(String content, String type) {
        for (String key : mPushMessage.keySet()) {
            mPushMessage.get(key).pushMessage(content, type);
        }
    }

    /**
     * Despite its name this returns the single shared instance rather than a new one.
     */
    public static AgoraMessage newAgoraMessage(){
        return sAgoraMessage;
    }

    /**
     * 坐席断开，通知已注册的 CEC 监听
     */
    static synchronized void zuoXiToBreakOff() {
        // Walks the CEC notify map; VEC disconnection goes to mMapIEnd through vecBreakOff
        // instead.
        for (String key : mMapCec.keySet()) {
            mMapCec.get(key).zuoXiToBreakOff();
        }
    }

    /**
     * 通知初始化等待页面。
     */
    static synchronized void waitResponse(int callType, String rtcSessionId, String tenantId) {
        // Only callbacks registered through registerIEndCallback receive the wait-page events.
        for (String key : mMapIEnd.keySet()) {
            mMapIEnd.get(key).onInitWaitPage(callType, rtcSessionId, tenantId);
        }
    }
    /**
     * 等待超时，关闭等待页面
     */
    static synchronized void waitTimeoutCloseRtcWaitCall(Message message) {
        for (String key : mMapIEnd.keySet()) {
            mMapIEnd.get(key).onWaitTimeout(message);
        }
    }

    /**
     * VEC 独立视频，坐席断开通知
     */
    static synchronized void vecBreakOff() {
        // The popup flag is cleared before the callbacks run, so a callback that reads VecConfig
        // already sees it off.
        VecConfig.newVecConfig().setPopupView(false);

        for (String key : mMapIEnd.keySet()) {
            mMapIEnd.get(key).onVecZuoXiToBreakOff();
        }
    }

    /**
     * 创建Flat频道
     */
    static synchronized void createFlatRoom(Message message, ZuoXiSendRequestObj obj) {
        // CEC notify listeners get this; createVecFlatRoom below sends the same event to the VEC
        // notify map.
        for (String key : mMapCec.keySet()) {
            mMapCec.get(key).createFlatRoom(message, obj);
        }
    }
    /**
     * VEC 独立视频
     *      创建Flat频道
     */
    static synchronized void createVecFlatRoom(Message message, ZuoXiSendRequestObj obj) {
        for (String key : mMapVec.keySet()) {
            mMapVec.get(key).createFlatRoom(message, obj);
        }
    }

    /**
     * VEC 独立视频模式，收到坐席主动邀请
     */
    static synchronized void agentRequest(Message message, String msg, String to, String from, String sessionId) {
        // Listener dispatch and the broadcast sit in separate try blocks, so a failing listener
        // still lets the broadcast go out.
        try {
            onAgentRequest(message, msg, sessionId);
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "zuoXiActiveRequest notifyVideoMessage error = " + e.getMessage());
        }

        try {
            EMLog.e(TAG, "VEC 收到坐席主动邀请 发送本地广播 from = " + from + ", to = " + to);

            // 坐席主动发起视频邀请，通知访客
            VecConfig.newVecConfig().setPopupView(true);

            // Receivers tell events apart by extras. zuo_xi_active is 1 here for an agent
            // invitation, 2 when the visitor answers an agent invitation and 0 when the agent
            // answers a visitor invitation. The CEC answer in zuoXiSendRequestLine sets no
            // zuo_xi_active and sends isVecVideo false.
            Intent intent = new Intent(ChatClient.getInstance().callManager().getIncomingCallBroadcastAction());
            intent.putExtra("zuo_xi_active", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", "video");
            intent.putExtra("msg", msg);
            intent.putExtra("to", to);
            intent.putExtra("from", from);
            intent.putExtra("message", message);

            // VEC 独立视频
            intent.putExtra("isVecVideo", true);
            intent.putExtra("sessionId", sessionId);

            // The intent first goes through CustomBroadcastManager, then is limited to this app's
            // package and sent as a system broadcast, so both kinds of receiver get the same
            // extras.
            sendCustom(intent);
            intent.setPackage(ChatClient.getInstance().getContext().getPackageName());
            ChatClient.getInstance().getContext().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "VEC 坐席主动邀请 发送广播 发送广播sendBroadcast 异常 Exception = " + e.getMessage());
        }
    }
    /** VEC 独立视频，坐席拒绝（正在视讯中）时发送广播 */
    public static void vecBreakOffSendBroadcast(Message item) {
        try {
            // No listener dispatch and no lock here: only the broadcast is sent, typed agentReject
            // and carrying neither sessionId nor zuo_xi_active.
            Intent intent = new Intent(ChatClient.getInstance().callManager().getIncomingCallBroadcastAction());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", AgoraMessage.TYPE_AGENT_REJECT); // 当前正在视讯中
            intent.putExtra("to", item.to());
            intent.putExtra("from", item.from());
            intent.putExtra("message", item);

            // VEC 独立视频
            intent.putExtra("isVecVideo", true);

            sendCustom(intent);
            intent.setPackage(ChatClient.getInstance().getContext().getPackageName());
            ChatClient.getInstance().getContext().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * VEC 坐席主动发起的视频邀请，访客接听，进行响应操作。
     */
    static synchronized void visitorAnswerResponse(Message message, ZuoXiSendRequestObj obj, String sessionId) {
        EMLog.e(TAG, "VEC 坐席主动发起视频邀请，访客接听，响应 isAddThreeUser = " + obj.isAddThreeUser());

        // When the ticket marked isThirdAgent, only the VEC notify listeners are told and the
        // method returns before the answer listeners and the broadcast. An exception in that loop
        // also returns early, so a half-finished three-party notice never falls through to the
        // regular answer.
        try {
            if (obj.isAddThreeUser()) {
                // 通知三方邀请
                for (String key : mMapVec.keySet()) {
                    mMapVec.get(key).zuoXiSendThreeUserRequest(message, obj);
                }
                EMLog.e(TAG, "VEC 坐席主动发起视频邀请 三方邀请 return 不执广播");
                return ;
            }
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "VEC 坐席主动发起视频邀请 三方邀请 error = " + e.getMessage());
            return;
        }

        // Regular answer: broadcast listeners run first, then the app broadcast carries the whole
        // ZuoXiSendRequestObj under zuoXiSendRequestObj together with appid, to, from and the
        // session id.
        try {
            onVisitorAnswerResponse(message, sessionId, obj);
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "fangKeAnswer notifyVideoMessage error = " + e.getMessage());
        }


        try {
            EMLog.e(TAG, "VEC 坐席主动发起视频邀请 访客接听 响应 发送本地广播 from = " + obj.getFrom() + ", to = " + obj.getTo());
            Intent intent = new Intent(ChatClient.getInstance().callManager().getIncomingCallBroadcastAction());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("zuo_xi_active", 2);
            intent.putExtra("type", "video");
            intent.putExtra("appid", obj.getAppId());
            intent.putExtra("zuoXiSendRequestObj", obj);
            intent.putExtra("to", obj.getTo());
            intent.putExtra("from", obj.getFrom());
            intent.putExtra("message", message);

            // VEC 独立视频
            intent.putExtra("isVecVideo", true);
            intent.putExtra("sessionId", sessionId);

            sendCustom(intent);
            intent.setPackage(ChatClient.getInstance().getContext().getPackageName());
            ChatClient.getInstance().getContext().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.d(TAG, "VEC 坐席主动发起视频邀请 访客接听 响应 发送广播sendBroadcast 异常 Exception = " + e.getMessage());
        }
    }

    /**
     * VEC 独立视频模式，访客主动发起视频邀请，坐席接通操作。
     */
    static synchronized void agentAnswerResponse(Message message, ZuoXiSendRequestObj obj, String sessionId) {
        EMLog.e(TAG, "VEC 访客主动发送视频邀请，坐席接通 zuoXiAnswer isAddThreeUser = " + obj.isAddThreeUser());
        // This three-party loop has no try around it, so an exception from a VEC notify listener
        // propagates to the caller; the public agentAnswerResponse catches and logs it.
        if (obj.isAddThreeUser()) {
            // 通知三方邀请
            for (String key : mMapVec.keySet()) {
                mMapVec.get(key).zuoXiSendThreeUserRequest(message, obj);
            }
            EMLog.e(TAG, "VEC 访客主动发送视频邀请 三方邀请 return 不执广播");
            return ;
        }

        try {
            onAgentAnswerResponse(message, sessionId, obj);
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "zuoXiAnswer notifyVideoMessage error = " + e.getMessage());
        }

        try {
            EMLog.d(TAG, "VEC 访客主动发送视频邀请，坐席接通 发送广播");
            Intent intent = new Intent(ChatClient.getInstance().callManager().getIncomingCallBroadcastAction());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("zuo_xi_active", 0);
            intent.putExtra("type", "video");
            intent.putExtra("appid", obj.getAppId());
            intent.putExtra("zuoXiSendRequestObj", obj);
            intent.putExtra("to", obj.getTo());
            intent.putExtra("from", obj.getFrom());
            intent.putExtra("message", message);

            // VEC 独立视频
            intent.putExtra("isVecVideo", true);
            intent.putExtra("sessionId", sessionId);

            sendCustom(intent);
            intent.setPackage(ChatClient.getInstance().getContext().getPackageName());
            ChatClient.getInstance().getContext().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.d(TAG, "VEC 访客主动发送视频邀请，坐席接通 发送广播sendBroadcast 异常 Exception = " + e.getMessage());
        }
    }

    /**
     * 满意度评价：通知已注册的监听并发送广播。
     */
    public static synchronized void sendEvaluation(Message message, JSONObject enquiryInvite, String to, String from) {
        // Listeners get the invitation as JSON text, and the broadcast carries the same text under
        // content with type enquiryInvite. A null enquiryInvite makes toString throw in both
        // blocks; each is caught and logged, so neither listeners nor broadcast run.
        try {
            EMLog.e(TAG, "发送满意度评价广播 sendEvaluation error from = " + from);
            onEvaluation(message, enquiryInvite.toString());
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "发送满意度评价广播 notifyVideoMessage error = " + e.getMessage());
        }

        try {
            Intent intent = new Intent(ChatClient.getInstance().callManager().getIncomingCallBroadcastAction());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", TYPE_ENQUIRYINVITE);
            intent.putExtra("content", enquiryInvite.toString());
            intent.putExtra("to", to);
            intent.putExtra("from", from);
            intent.putExtra("isVecVideo", true);
            intent.putExtra("message", message);

            sendCustom(intent);
            intent.setPackage(ChatClient.getInstance().getContext().getPackageName());
            ChatClient.getInstance().getContext().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "发送满意度评价广播 sendBroadcast error = " + e.getMessage());
        }
    }

    /**
     * 在线视频，坐席接通后通知已注册的监听并发送广播
     */
    static synchronized void zuoXiSendRequestLine(Message message, ZuoXiSendRequestObj obj, String sessionId) {
        EMLog.e(TAG, "在线 zuoXiSendRequest obj.isAddThreeUser() = " + obj.isAddThreeUser());
        // Counterpart of agentAnswerResponse for the CEC side. Three-party tickets go to the CEC
        // notify map and stop, and an exception there propagates to the caller. Otherwise CEC
        // broadcast listeners run, followed by a broadcast with isVecVideo false and no
        // zuo_xi_active.
        if (obj.isAddThreeUser()) {
            // 通知三方邀请
            for (String key : mMapCec.keySet()) {
                mMapCec.get(key).zuoXiSendThreeUserRequest(message, obj);
            }
            EMLog.e(TAG, "在线 zuoXiSendRequest obj.isAddThreeUser() return 不执行发送广播坐席接通");
            return ;
        }


        try {
            onCecAgentAnswerResponse(message, sessionId, obj);
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "fangKeAnswer notifyVideoMessage error = " + e.getMessage());
        }


        try {
            EMLog.d(TAG, "无论是主动还是被动邀请 发送广播");
            Intent intent = new Intent(ChatClient.getInstance().callManager().getIncomingCallBroadcastAction());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", "video");
            intent.putExtra("appid", obj.getAppId());
            intent.putExtra("zuoXiSendRequestObj", obj);
            intent.putExtra("to", obj.getTo());
            intent.putExtra("from", obj.getFrom());
            intent.putExtra("message", message);

            // 非 VEC 独立视频
            intent.putExtra("isVecVideo", false);
            intent.putExtra("sessionId", sessionId);

            sendCustom(intent);
            intent.setPackage(ChatClient.getInstance().getContext().getPackageName());
            ChatClient.getInstance().getContext().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.d(TAG, "在线 无论是主动还是被动邀请，坐席接通 发送广播sendBroadcast 异常 Exception = " + e.getMessage());
        }
    }

    /**
     * Failures of the custom broadcast are printed and swallowed, so the system broadcast that
     * follows it in each caller still goes out.
     */
    private static void sendCustom(Intent intent) {
        try {
            CustomBroadcastManager.getCustomBroadcastManager().sendBroadcast(ChatClient.getInstance().getContext(), intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored number addresses outgoing VEC signals; createVecFlatRoom and sendNotify read it
     * back and throw when it is empty.
     */
    public synchronized void setVecImServiceNumber(String vecImServiceNumber) {
        mVecImServiceNumber =  vecImServiceNumber;
        EMLog.e(TAG, "已调用setVecImServiceNumber方法 设置VEC IM服务号 提供给视频使用 = " + mVecImServiceNumber);
    }
    /**
     * Not synchronized; because the field is volatile, a reader still sees the latest value a
     * setter wrote.
     */
    public String getVecImServiceNumber() {
        EMLog.e(TAG, "AgoraMessage getVecImServiceNumber = " + mVecImServiceNumber);
        return mVecImServiceNumber;
    }

    /**
     * Within this class the CEC number is only stored here and returned by its getter.
     */
    public synchronized void setCecImServiceNumber(String cecImServiceNumber) {
        mCecImServiceNumber =  cecImServiceNumber;
        EMLog.e(TAG, "已调用setCecImServiceNumber方法 设置CEC IM服务号 提供给视频使用 = " + mCecImServiceNumber);
    }
    public String getCecImServiceNumber() {
        EMLog.e(TAG, "AgoraMessage getCecImServiceNumber = " + mCecImServiceNumber);
        return mCecImServiceNumber;
    }

    /**
     * Clears only instance state; the static listener lists and maps keep their registrations, so
     * owners must still unregister. Afterwards createVecFlatRoom and the camera-state senders
     * throw until a VEC number is set again.
     */
    public void onDestroy() {
        mVecImServiceNumber = null;
        mCecImServiceNumber = null;
        mVisitorInfo = null;
    }



    /**
     * Read from ChatClient on each call; nothing is cached here.
     */
    public String getTenantId() {
        return ChatClient.getInstance().tenantId();
    }


    /**
     * An empty tenantId returns without calling callBack, so the caller then gets no reply at all;
     * callBack itself must be non-null for every other outcome.
     */
    public static void asyncGetTenantIdFunctionIcons(String tenantId, ValueCallBack<List<FunctionIconItem>> callBack) {
        if (TextUtils.isEmpty(tenantId)) {
            EMLog.e(TAG, "asyncGetTenantIdFunctionIcons tenantId is null.");
            return ;
        }
        MarketingHttpClient.asyncGetTenantIdFunctionIcons(tenantId, new ValueCallBack<String>() {
            @Override
            public void onSuccess(String value) {
                try {
                    List<FunctionIconItem> list = new ArrayList<>();

                    // A body that is not JSON, or an entity that is not an object, ends in the
                    // JSONException branch. That branch turns VEC video off and reports -1 with
                    // the exception text.
                    JSONObject object = new JSONObject(value);
                    // A missing or JSON-null status counts as failure: VEC video is switched off
                    // and the raw body goes to onError with code -1.
                    if (object.isNull("status")) {
                        VecConfig.newVecConfig().setEnableVecVideo(false);
                        callBack.onError(-1, value);
                        return ;
                    }

                    // Only "ok", in any case, counts as success. On any other status, VEC video is
                    // disabled and onError(-1) reports the raw body.
                    String status = object.getString("status");
                    if ("ok".equalsIgnoreCase(status)) {
                        // An ok response without entities still succeeds, with an empty list and
                        // no switch changed.
                        if (!object.isNull("entities")) {
                            JSONArray entities = object.getJSONArray("entities");
                            for (int i = 0; i < entities.length(); i++) {
                                JSONObject jsonObject = entities.getJSONObject(i);
                                if (jsonObject != null) {
                                    // Entities without grayName are skipped. grayName, matched
                                    // case-insensitively, decides the effect: visitorLeave sets
                                    // the report switch, whiteBoard and shareDesktop become icons,
                                    // agoraVideo sets the CEC video switch and vecIndependentVideo
                                    // the VEC one.
                                    if (jsonObject.has("grayName")) {

                                        String grayName = jsonObject.getString("grayName");
                                        if ("visitorLeave".equalsIgnoreCase(grayName)) {
                                            if (jsonObject.has("status")) {
                                                // A switch is on only for a status of enable in any
                                                // case, and any other text turns it off. For example
                                                // {"grayName":"visitorLeave","status":"Enable"}
                                                // turns reporting on, so the invite senders then
                                                // call sendVecReport after each successful send.
                                                VecConfig.newVecConfig().setEnableReport("enable".equalsIgnoreCase(jsonObject.getString("status")));
                                            }
                                        } else if ("whiteBoard".equalsIgnoreCase(grayName) || "shareDesktop".equalsIgnoreCase(grayName)) {

                                            FunctionIconItem iconItem = new FunctionIconItem(grayName);
                                            if (!jsonObject.isNull("status")) {
                                                iconItem.setStatus(jsonObject.getString("status"));
                                            }
                                            if (!jsonObject.isNull("description")) {
                                                iconItem.setDescription(jsonObject.getString("description"));
                                            }
                                            // Only icons that FunctionIconItem reports as enabled
                                            // reach the caller; the init variant below keeps every
                                            // whiteBoard and shareDesktop icon regardless of
                                            // status.
                                            if (iconItem.isEnable()) {
                                                list.add(iconItem);
                                            }
                                        } else {
                                            if ("agoraVideo".equalsIgnoreCase(grayName) && jsonObject.has("status")) {
                                                VecConfig.newVecConfig().setEnableCecVideo("enable".equalsIgnoreCase(jsonObject.getString("status")));
                                            }
                                            if ("vecIndependentVideo".equalsIgnoreCase(grayName) && jsonObject.has("status")) {
                                                // 独立视讯开关
                                                VecConfig.newVecConfig().setEnableVecVideo("enable".equalsIgnoreCase(jsonObject.getString("status")));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The list goes only to the caller; this variant does not store it in
                        // FunctionUtils.
                        callBack.onSuccess(list);
                    } else {
                        VecConfig.newVecConfig().setEnableVecVideo(false);
                        EMLog.e(TAG, "asyncGetTenantIdFunctionIcons --> status = " + status);
                        callBack.onError(-1, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    VecConfig.newVecConfig().setEnableVecVideo(false);
                    callBack.onError(-1 , e.toString());
                    EMLog.e(TAG, "asyncGetTenantIdFunctionIcons --> JSONException e = " + e.toString());
                }
            }

            @Override
            public void onError(int error, String errorMsg) {
                EMLog.e(TAG, "asyncGetTenantIdFunctionIcons --> error = " + error + ", errorMsg = " + errorMsg);
                callBack.onError(error , errorMsg);
            }
        });
    }

    /**
     * Init-time variant with the same parsing and switches but no caller callback: results land in
     * VecConfig and FunctionUtils, and HTTP errors are only logged. It tests status and
     * description with has() rather than isNull().
     */
    static void asyncGetTenantIdFunctionIcons(String tenantId) {
        if (TextUtils.isEmpty(tenantId)) {
            EMLog.e(TAG, "init asyncGetTenantIdFunctionIcons tenantId is null.");
            return ;
        }
        MarketingHttpClient.asyncGetTenantIdFunctionIcons(tenantId, new ValueCallBack<String>() {
            @Override
            public void onSuccess(String value) {
                try {
                    JSONObject object = new JSONObject(value);
                    if (object.isNull("status")) {
                        VecConfig.newVecConfig().setEnableVecVideo(false);
                        return ;
                    }

                    String status = object.getString("status");
                    if ("ok".equalsIgnoreCase(status)) {

                        if (!object.isNull("entities")) {
                            List<FunctionIconItem> list = new ArrayList<>();

                            JSONArray entities = object.getJSONArray("entities");
                            for (int i = 0; i < entities.length(); i++) {
                                JSONObject jsonObject = entities.getJSONObject(i);
                                if (jsonObject != null) {
                                    if (jsonObject.has("grayName")) {
                                        String grayName = jsonObject.getString("grayName");
                                        if ("visitorLeave".equalsIgnoreCase(grayName)) {
                                            if (jsonObject.has("status")) {
                                                VecConfig.newVecConfig().setEnableReport("enable".equalsIgnoreCase(jsonObject.getString("status")));
                                            }
                                        } else if ("whiteBoard".equalsIgnoreCase(grayName) || "shareDesktop".equalsIgnoreCase(grayName)) {

                                            FunctionIconItem iconItem = new FunctionIconItem(grayName);

                                            if (jsonObject.has("status")) {
                                                iconItem.setStatus(jsonObject.getString("status"));
                                            }
                                            if (jsonObject.has("description")) {
                                                iconItem.setDescription(jsonObject.getString("description"));
                                            }

                                            list.add(iconItem);
                                        } else {
                                            if ("agoraVideo".equalsIgnoreCase(grayName) && jsonObject.has("status")) {
                                                VecConfig.newVecConfig().setEnableCecVideo("enable".equalsIgnoreCase(jsonObject.getString("status")));
                                            }
                                            if ("vecIndependentVideo".equalsIgnoreCase(grayName) && jsonObject.has("status")) {
                                                // 独立视讯开关
                                                VecConfig.newVecConfig().setEnableVecVideo("enable".equalsIgnoreCase(jsonObject.getString("status")));
                                            }
                                        }
                                    }
                                }
                            }
                            // Stored only when entities is present, so an ok response without
                            // entities leaves the earlier icon list in FunctionUtils as it was.
                            FunctionUtils.get().setIconItems(list);
                        }
                    } else {
                        VecConfig.newVecConfig().setEnableVecVideo(false);
                        EMLog.e(TAG, "asyncGetTenantIdFunctionIcons --> status = " + status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    VecConfig.newVecConfig().setEnableVecVideo(false);
                    EMLog.e(TAG, "asyncGetTenantIdFunctionIcons --> JSONException e = " + e.toString());
                }
            }

            @Override
            public void onError(int error, String errorMsg) {
                EMLog.e(TAG, "asyncGetTenantIdFunctionIcons --> error = " + error + ", errorMsg = " + errorMsg);
            }
        });
    }





    /**
     * The token argument can come from getToken, which throws unless a user has logged in before.
     */
    public static void asyncUploadFile(String file, String token, int callId, String tenantId,ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncUploadFile(file, token, callId, tenantId, callBack);
    }

    /**
     * Throws an unchecked exception with no message when no login has happened, so callers must
     * check ChatClient.isLoggedInBefore or be ready to catch.
     */
    public static String getToken() {
        if (!ChatClient.getInstance().isLoggedInBefore()) {
            throw new RuntimeException();
        }
        return ChatClient.getInstance().imAccessToken();
    }

    public static void asyncFileConverted(String file, String token, int callId, String tenantId, String type,ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncFileConverted(file, token, callId, tenantId, type, callBack);
    }

    public static void asyncFileConvertedProgress(String tenantId, String token, int callId, String type, String taskId,ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncFileConvertedProgress(tenantId, token, callId, type, taskId, callBack);
    }

    /**
     * 初始化语言设置
     * @param tenantId
     * @param language 语言参数，由sdk使用者传
     * @param appKey    环信 appKey
     * @param visitorUserName
     * @param callBack
     */
    public static void asyncInitLanguage(String tenantId, String language, String appKey,String visitorUserName, ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncInitLanguage(tenantId, language, appKey, visitorUserName, callBack);
    }
    public static void asyncInitStyle(String tenantId, String configId, ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncInitStyle(tenantId, configId, callBack);
    }

    /**
     * Both close calls take the same arguments; endVecCallFromOn uses this asynchronous one.
     */
    public static void asyncCloseVec(String tenantId, String rtcSessionId, String visitorId, ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncCloseVec(tenantId, rtcSessionId, visitorId, callBack);
    }
    public static void closeVec(String tenantId, String rtcSessionId, String visitorId, ValueCallBack<String> callBack) {
        MarketingHttpClient.closeVec(tenantId, rtcSessionId, visitorId, callBack);
    }

    /**
     * 通过会话ID 获取 访客ID;
     */
    public static void getAsyncVisitorId(String conversationId, ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncVisitorId(conversationId, callBack);
    }

    /**
     * 通过会话ID 获取 访客ID 及 VEC 会话ID;
     */
    public static void getVisitorId(String conversationId, ValueCallBack<String> callBack) {
        MarketingHttpClient.getVisitorIdAndVecSessionId(conversationId, callBack);
    }

    /**
     * 结果上报
     * @param resultObj 上报内容
     */
    public static void asyncResultReporting(String tenantId, String visitorId, String type, JSONObject resultObj, ValueCallBack<String> callBack){
        MarketingHttpClient.asyncResultReporting(tenantId, visitorId, type, resultObj, callBack);
    }
    /**
     * 结果上报
     * @param resultObj 上报内容
     */
    public static void resultReporting(String tenantId, String visitorId, String type, JSONObject resultObj, ValueCallBack<String> callBack){
        MarketingHttpClient.resultReporting(tenantId, visitorId, type, resultObj, callBack);
    }


    /**
     * 请求访客获取 排队技能组菜单
     */
    public static void getSkillGroupMenuWithVisitorUserName(String tenantId, String visitorUserName, ValueCallBack<String> callBack) {
        MarketingHttpClient.getSkillGroupMenuWithVisitorUserName(tenantId, visitorUserName, callBack);
    }

    /**
     * 请求访客获取 排队技能组菜单
     * @param easeMobIMNumber 环信 IM 服务号
     */
    public static void getAppRelevanceSkillGroupMenuWithVisitorUserName(String easeMobIMNumber, String visitorUserName, ValueCallBack<String> callBack) {
        MarketingHttpClient.getAppRelevanceSkillGroupMenuWithVisitorUserName(easeMobIMNumber, visitorUserName, callBack);
    }
    /**
     * 获取企业欢迎语
     * @param easeMobIMNumber 环信 IM 服务号
     * @param callback
     */
    public static void getAppRelevanceEnterpriseWelcomeWithVisitorUserName(String easeMobIMNumber, String visitorUserName, ValueCallBack<String> callback) {
        // Unlike the methods around it, this one goes through KefuHttpClient rather than
        // MarketingHttpClient.
        KefuHttpClient.getAppRelevanceEnterpriseWelcomeWithVisitorUserName(easeMobIMNumber, visitorUserName, callback);
    }


    /**
     * 上传电子签名图片
     * @param file 签名文件
     * @param callBack
     */
    public static void asyncUploadSignatureImage(File file, String token, String tenantId, String flowId, ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncUploadSignatureImage(file, token, tenantId, flowId, callBack);
    }


    /**
     * 获取等待人数
     * @param rtcSessionId 视讯会话id
     */
    public static void getWaitNumber(String tenantId, String rtcSessionId, ValueCallBack<String> callBack) {
        MarketingHttpClient.getWaitNumber(tenantId, rtcSessionId, callBack);
    }

    /**
     * 访客保存满意度评价数据
     * @param tenantId
     * @param jsonData json对象数据
     */
    public static void asyncSubmitEvaluate(String tenantId, String jsonData, ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncSubmitEvaluate(tenantId, jsonData, callBack);
    }

    public static void asyncGetInfo(String tenantId, ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncGetInfo(tenantId, callBack);
    }

    public static void asyncProblemSolvingOnServiceSessionResolved(String tenantId, ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncProblemSolvingOnServiceSessionResolved(tenantId, callBack);
    }

    public static void asyncEvalSolveWord(String tenantId, String serviceSessionId, ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncEvalSolveWord(tenantId, serviceSessionId, callBack);
    }

    public static void asyncResolutionParams(String tenantId, String serviceSessionId, ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncResolutionParams(tenantId, serviceSessionId, callBack);
    }

    /**
     * 邀请访客进行满意度评价接口
     * @param tenantId
     * @param serviceSessionId
     */
    public static void asyncGreetingMsgEnquiryInvite(String tenantId, String serviceSessionId, ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncGreetingMsgEnquiryInvite(tenantId, serviceSessionId, callBack);
    }


    /**
     * 在 Message IM包 中提取serviceSessionId;
     * @return 返回null 失败，返回其他成功;
     */
    public static String getSessionIdFromMessage(Message message) {
        // Reads weichat.service_session.serviceSessionId. For example weichat
        // {"service_session":{"serviceSessionId":"s1"}} gives "s1", and {"service_session":{}}
        // gives null without an exception. A missing or unparsable weichat attribute throws, and
        // the exception is printed and null returned.
        String sessionId = null;
        try {
            String weichat = message.getStringAttribute("weichat");
            JSONObject wc = new JSONObject(weichat);
            if (wc.has("service_session")) {
                JSONObject service_session = wc.getJSONObject("service_session");
                if (service_session.has("serviceSessionId")) {
                    sessionId = service_session.getString("serviceSessionId");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionId;
    }


    /**
     * 标记所有消息为已读;
     * @param tenantId
     * @param sessionId weichat.service_session.serviceSessionId，可由 getSessionIdFromMessage 获取
     * @param callBack
     */
    public static void asyncMarkAllMessagesAsRead(String tenantId, String sessionId, ValueCallBack<String> callBack) {
        MarketingHttpClient.asyncMarkAllMessagesAsRead(tenantId, sessionId, callBack);
    }


    /**
     * 坐席发起视频邀请，访客接通，发送接通信令。
     */
    public static void acceptVecCallFromZuoXi(String content, String vecImServiceNumber) {
        // The message is created before the number check, but an empty number throws before
        // anything is sent. If building the JSON fails, the error is logged and the message is
        // still sent, possibly without its signalling attributes.
        Message message = Message.createSendMessage(Message.Type.TXT);
        if (TextUtils.isEmpty(vecImServiceNumber)) {
            throw new RuntimeException("mVecImServiceNumber is null.");
        }

        try {
            newAgoraMessage().addVisitorInfoToMessage(message);
            message.setBody(new EMTextMessageBody(content));
            message.setTo(vecImServiceNumber);

            // Produces msgtype {"visitorAcceptInvitation":{"msg":content}} with type
            // agorartcmedia/video and targetSystem kefurtc, the same envelope the reject, cancel
            // and camera-state signals use.
            JSONObject object = new JSONObject();
            JSONObject visitorAcceptInvitation = new JSONObject();
            visitorAcceptInvitation.put("msg", content);
            object.put("visitorAcceptInvitation", visitorAcceptInvitation);
            message.setAttribute("type", "agorartcmedia/video");
            message.setAttribute("msgtype", object);
            message.setAttribute("targetSystem", "kefurtc");
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "座席端请求视频，访客接通 指令 acceptCallFromZuoXi error = " + e.toString());
        }
        EMLog.e(TAG, "坐席发起视频邀请。访客发送接通信令 vecImServiceNumber = " + vecImServiceNumber);
        ChatManager.getInstance().sendMessage(message);
        EMLog.e(TAG, "座席端请求视频，访客接通 指令 acceptCallFromZuoXi vecImServiceNumber = " + vecImServiceNumber);
    }

    /**
     * 坐席发起视频邀请，访客未接通，进行挂断。
     */
    public static void endVecCallFromZuoXi(String content, String vecImServiceNumber) {
        // Unlike the accept signal, the number is checked before the message is created; the body
        // and attributes follow the same envelope with visitorRejectInvitation as the key.
        if (TextUtils.isEmpty(vecImServiceNumber)) {
            throw new RuntimeException("mVecImServiceNumber is null.");
        }

        Message message = Message.createSendMessage(Message.Type.TXT);
        message.setBody(new EMTextMessageBody(content));
        newAgoraMessage().addVisitorInfoToMessage(message);

        try {
            message.setTo(vecImServiceNumber);

            JSONObject object = new JSONObject();
            JSONObject visitorRejectInvitation = new JSONObject();
            visitorRejectInvitation.put("msg", content);
            object.put("visitorRejectInvitation", visitorRejectInvitation);
            message.setAttribute("type", "agorartcmedia/video");
            message.setAttribute("msgtype", object);
            message.setAttribute("targetSystem", "kefurtc");
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e("VECVideo", "坐席发起邀请，未接通，访客挂断 指令 endCallFromZuoXi error = " + e.toString());
        }
        ChatManager.getInstance().sendMessage(message);
        // The popup flag is cleared right after sendMessage returns, without waiting for delivery.
        VecConfig.newVecConfig().setPopupView(false);
        EMLog.e("VECVideo", "坐席发起邀请，未接通，访客挂断 指令 endCallFromZuoXi content = " + content);
    }

    /**
     * VEC 通话中, 访客挂断视讯接口
     */
    public static void endVecCallFromOn(ValueCallBack<String> callBack) {
        // Closes the call over HTTP with the session and visitor ids stored in VecConfig; the
        // popup flag is cleared as soon as the request is started, whatever its outcome.
        EMLog.e("VECVideo", "接通挂断 指令 endCallFromOn getSessionId = " + VecConfig.newVecConfig().getSessionId() + ", tenantId = " + ChatClient.getInstance().tenantId());
        asyncCloseVec(ChatClient.getInstance().tenantId(), VecConfig.newVecConfig().getSessionId(), VecConfig.newVecConfig().getVisitorId(), callBack);
        VecConfig.newVecConfig().setPopupView(false);
    }
    /**
     * Same close with explicit ids, for callers whose ids are not kept in VecConfig.
     */
    public static void endVecCallFromOn(String sessionId, String visitorId, ValueCallBack<String> callBack) {
        EMLog.e("VECVideo", "接通挂断 指令 endCallFromOn sessionId = " + sessionId + ", tenantId = " + ChatClient.getInstance().tenantId() + ", visitorId = " + visitorId);
        asyncCloseVec(ChatClient.getInstance().tenantId(), sessionId, visitorId, callBack);
        VecConfig.newVecConfig().setPopupView(false);
    }

    /**
     * 未接通时访客挂断，发送取消邀请信令。
     */
    public static void endVecCallFromOff(String vecImServiceNumber) {
        if (TextUtils.isEmpty(vecImServiceNumber)) {
            throw new RuntimeException("mVecImServiceNumber is null.");
        }

        try {
            // Passing callId 0 makes the cancel signal carry the text null as its callId.
            Message message = requestOnAndOffMessage(0, vecImServiceNumber);
            ChatManager.getInstance().sendMessage(message);
            EMLog.e("VECVideo", "未接通挂断 指令 endCallFromOff to = " + vecImServiceNumber);
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "endCallFromOff error = " + e.getMessage());
        }
        // Cleared even when building or sending the cancel signal failed.
        VecConfig.newVecConfig().setPopupView(false);
    }


    /**
     * 发送创建 VEC Flat 频道的消息
     * @param callId
     */
    public static void createVecFlatRoom(int callId) {
        // Uses the stored VEC number rather than a parameter, so setVecImServiceNumber must have
        // run and onDestroy must not have cleared it since.
        String to = newAgoraMessage().getVecImServiceNumber();
        if (TextUtils.isEmpty(to)) {
            throw new RuntimeException("mVecImServiceNumber is null.");
        }

        Message message = Message.createVecFlatRoomMessage(callId, to);
        ChatManager.getInstance().sendMessage(message);
    }


    /**
     * 创建视频邀请消息
     *
     * @param vecImServiceNumber vec 绑定的 im服务号
     * @return Message
     */
    public static Message createCallVecVideoMessage(String content, String vecImServiceNumber) {
        // Sets the popup flag before building the message and returns null if building fails.
        // Unlike the callVecVideo variants, no visitor info is attached; the caller sends the
        // result through sendCallVecVideoMessage.
        if (TextUtils.isEmpty(vecImServiceNumber)) {
            throw new RuntimeException("mVecImServiceNumber is null.");
        }
        VecConfig.newVecConfig().setPopupView(true);

        Message message = null;
        try {
            EMLog.e(TAG, "createCallVecVideoMessage 发送请求建立视频 sendCmd vecImServiceNumber = " + vecImServiceNumber);
            message = Message.createVecVideoInviteSendMessage(content, vecImServiceNumber);
            EMLog.e(TAG, "createCallVecVideoMessage 发送请求建立视频 sendCmd from = " + message.from());
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "callVecVideo 发送请求建立视频 e = " + e.getMessage());
        }

        return message;
    }

    /**
     * 发送视频邀请消息。
     * @param callback
     */
    public static void sendCallVecVideoMessage(Message message, Callback callback) {
        // The target comes from the message itself, so a null message from
        // createCallVecVideoMessage throws NullPointerException here; the same number is used for
        // sendVecReport.
        String vecImServiceNumber = message.to();
        if (TextUtils.isEmpty(vecImServiceNumber)) {
            throw new RuntimeException("Message 未指定IM服务号 vecImServiceNumber is null.");
        }

        ChatClient.getInstance().chatManager().sendMessage(message, new Callback() {
            @Override
            public void onSuccess() {
                // Reporting depends on the visitorLeave switch from the function-icon fetch, and
                // the report is sent before the caller's onSuccess runs.
                if (VecConfig.newVecConfig().isEnableReport()) {
                    ChatClient.getInstance().chatManager().sendVecReport(vecImServiceNumber);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                if (callback != null) {
                    callback.onProgress(progress, status);
                }
            }
        });
    }

    /**
     * Returns the first usable name in this order: visitor info userNickname, its trueName, the
     * VecConfig user name, then the current IM user. An empty string or the exact lowercase text
     * null is unusable, case-sensitive here unlike parseTicket. For example userNickname "null"
     * with trueName "guest1" returns "guest1"; without visitor info the first two steps are
     * skipped.
     */
    String getNickname() {
        if (mVisitorInfo != null) {

            JSONObject content = mVisitorInfo.getContent();
            String name = content.optString("userNickname");
            if (TextUtils.isEmpty(name) || "null".equals(name)) {
                name = content.optString("trueName");

                if (TextUtils.isEmpty(name) || "null".equals(name)) {
                    name = VecConfig.newVecConfig().getUserName();
                }
                if (TextUtils.isEmpty(name) || "null".equals(name)) {
                    name = ChatClient.getInstance().currentUserName();
                }
            }
            return name;

        } else {

            String name = VecConfig.newVecConfig().getUserName();
            if (!TextUtils.isEmpty(name) && !"null".equals(name)) {
                return name;
            }
            return ChatClient.getInstance().currentUserName();
        }
    }

    /**
     * Sets the popup flag, attaches visitor info and sends the invite. Send errors and progress
     * are ignored; a successful send may trigger the report.
     */
    public static void callVecVideo(String content, String vecImServiceNumber) {
        if (TextUtils.isEmpty(vecImServiceNumber)) {
            throw new RuntimeException("mVecImServiceNumber is null.");
        }
        VecConfig.newVecConfig().setPopupView(true);

        try {
            EMLog.e(TAG, "callVecVideo 发送请求建立视频 sendCmd vecImServiceNumber = " + vecImServiceNumber);
            Message message = Message.createVecVideoInviteSendMessage(content, vecImServiceNumber);
            newAgoraMessage().addVisitorInfoToMessage(message);

            EMLog.e(TAG, "callVecVideo 发送请求建立视频 sendCmd from = " + message.from());


            ChatClient.getInstance().chatManager().sendMessage(message, new Callback() {
                @Override
                public void onSuccess() {
                    if (VecConfig.newVecConfig().isEnableReport()) {
                        ChatClient.getInstance().chatManager().sendVecReport(vecImServiceNumber);
                    }
                }

                @Override
                public void onError(int code, String error) {

                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "callVecVideo 发送请求建立视频 e = " + e.getMessage());
        }
    }

    /**
     * Gives a caller the invite message before it is sent.
     */
    public interface MessageCall {
        void getMessage(Message message);
    }

    /**
     * The MessageCall receives the message after visitor info is added and before sending. An
     * exception thrown from it is caught below, and the message is then not sent.
     */
    public static void callVecVideo(String content, String vecImServiceNumber, MessageCall messageCall) {
        if (TextUtils.isEmpty(vecImServiceNumber)) {
            throw new RuntimeException("mVecImServiceNumber is null.");
        }
        VecConfig.newVecConfig().setPopupView(true);

        EMLog.e(TAG, "callVecVideo 发送请求建立视频 sendCmd vecImServiceNumber = " + vecImServiceNumber);
        try {
            Message message = Message.createVecVideoInviteSendMessage(content, vecImServiceNumber);
            newAgoraMessage().addVisitorInfoToMessage(message);
            if (messageCall != null) {
                messageCall.getMessage(message);
            }
            EMLog.e(TAG, "callVecVideo 发送请求建立视频 sendCmd from = " + message.from());

            ChatClient.getInstance().chatManager().sendMessage(message, new Callback() {
                @Override
                public void onSuccess() {
                    if (VecConfig.newVecConfig().isEnableReport()) {
                        ChatClient.getInstance().chatManager().sendVecReport(vecImServiceNumber);
                    }
                }

                @Override
                public void onError(int code, String error) {

                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "callVecVideo 发送请求建立视频 e = " + e.getMessage());
        }
    }

    /**
     * Merges a visitor object with tags vip1 and vip2 into the message's weichat attribute,
     * starting from an empty object when reading weichat fails or yields null; any earlier visitor
     * entry is replaced.
     */
    private static void test(Message message) {
        JSONObject weichat = null;
        try {
            weichat = message.getJSONObjectAttribute("weichat");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (weichat == null) {
                weichat = new JSONObject();
            }
            JSONObject visitor = new JSONObject();
            JSONArray tags = new JSONArray();
            tags.put("vip1");
            tags.put("vip2");
            visitor.put("tags", tags);
            weichat.put("visitor", visitor);
            message.setAttribute("weichat", weichat);
            Log.e("oooooooooo", "weichat = " + weichat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 从会话 请求视频
     *
     * @param content
     * @param vecImServiceNumber
     * @param relatedSessionId
     * @param relatedVisitorUserId
     */
    public static void callVecVideo(String content, String vecImServiceNumber, String relatedSessionId, String relatedVisitorUserId, String relatedImServiceNumber, int guideQueueId, int guideMenuId, String guideQueueType) {
        // The popup flag is set before the number check here, so it stays true when the check
        // throws.
        VecConfig.newVecConfig().setPopupView(true);

        if (TextUtils.isEmpty(vecImServiceNumber)) {
            throw new RuntimeException("mVecImServiceNumber is null.");
        }

        try {
            EMLog.e(TAG, "callVecVideo 发送请求建立视频 sendCmd vecImServiceNumber = " + vecImServiceNumber);
            Message message = Message.createVecVideoInviteSendMessage(content, vecImServiceNumber);
            newAgoraMessage().addVisitorInfoToMessage(message);
            EMLog.e(TAG, "callVecVideo 发送请求建立视频 sendCmd from = " + message.from());

            // sessionExt is attached only when a related session id is given, and it is built as a
            // new object. For example relatedSessionId "r1", queue 3, menu 5 and type "q" yield
            // relatedSessionId r1, source relatedSession, queueId 3, menuId 5 and queueType q,
            // plus the related visitor and service number.
            if (!TextUtils.isEmpty(relatedSessionId)) {
                JSONObject sessionExt = new JSONObject();
                sessionExt.put("relatedSessionId", relatedSessionId);
                sessionExt.put("relatedVisitorUserId", relatedVisitorUserId);
                sessionExt.put("source", "relatedSession");
                sessionExt.put("relatedImServiceNum", relatedImServiceNumber);

                sessionExt.put("queueId", guideQueueId);
                sessionExt.put("menuId", guideMenuId);
                sessionExt.put("queueType", guideQueueType);

                message.setAttribute("sessionExt", sessionExt);
            }

            ChatClient.getInstance().chatManager().sendMessage(message, new Callback() {
                @Override
                public void onSuccess() {
                    if (VecConfig.newVecConfig().isEnableReport()) {
                        ChatClient.getInstance().chatManager().sendVecReport(vecImServiceNumber);
                    }
                }

                @Override
                public void onError(int code, String error) {

                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "callVecVideo 发送请求建立视频 e = " + e.getMessage());
        }
    }

    /**
     * Differs from the eight-argument form in two ways: MessageCall sees the message before
     * sessionExt is added, and addSessionExt merges into any existing sessionExt rather than
     * building a new one.
     */
    public static void callVecVideo(String content, String vecImServiceNumber, String relatedSessionId, String relatedVisitorUserId, String relatedImServiceNumber, int guideQueueId, int guideMenuId, String guideQueueType, MessageCall messageCall) {
        VecConfig.newVecConfig().setPopupView(true);

        if (TextUtils.isEmpty(vecImServiceNumber)) {
            throw new RuntimeException("mVecImServiceNumber is null.");
        }

        try {
            EMLog.e(TAG, "callVecVideo 发送请求建立视频 sendCmd vecImServiceNumber = " + vecImServiceNumber);
            Message message = Message.createVecVideoInviteSendMessage(content, vecImServiceNumber);
            newAgoraMessage().addVisitorInfoToMessage(message);
            EMLog.e(TAG, "callVecVideo 发送请求建立视频 sendCmd from = " + message.from());

            if (messageCall != null) {
                messageCall.getMessage(message);
            }

            if (!TextUtils.isEmpty(relatedSessionId)) {
                addSessionExt(message, relatedSessionId, relatedVisitorUserId, relatedImServiceNumber, guideQueueId, guideMenuId, guideQueueType);
            }

            ChatClient.getInstance().chatManager().sendMessage(message, new Callback() {
                @Override
                public void onSuccess() {
                    if (VecConfig.newVecConfig().isEnableReport()) {
                        ChatClient.getInstance().chatManager().sendVecReport(vecImServiceNumber);
                    }
                }

                @Override
                public void onError(int code, String error) {

                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "callVecVideo 发送请求建立视频 e = " + e.getMessage());
        }
    }

    /**
     * A failed read counts as no sessionExt. Only the seven keys below are overwritten, so other
     * keys survive; for example an existing {"channel":"x"} keeps channel and gains the seven.
     */
    private static void addSessionExt(Message message, String relatedSessionId, String relatedVisitorUserId, String relatedImServiceNumber, int guideQueueId, int guideMenuId, String guideQueueType) {
        JSONObject sessionExt = null;
        try {
            sessionExt = message.getJSONObjectAttribute("sessionExt");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sessionExt == null) {
            sessionExt = new JSONObject();
        }
        try {
            sessionExt.put("relatedSessionId", relatedSessionId);
            sessionExt.put("relatedVisitorUserId", relatedVisitorUserId);
            sessionExt.put("source", "relatedSession");
            sessionExt.put("relatedImServiceNum", relatedImServiceNumber);

            sessionExt.put("queueId", guideQueueId);
            sessionExt.put("menuId", guideMenuId);
            sessionExt.put("queueType", guideQueueType);

            message.setAttribute("sessionExt", sessionExt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 创建访客取消视频邀请的 CMD 消息
     * @param callId 大于0时写入，否则为 "null"
     */
    private static Message requestOnAndOffMessage(int callId, String toUserName) {
        // Builds an empty-bodied CMD message carrying the visitorCancelInvitation signal; callId
        // 42 is written as the text "42", while 0 from endVecCallFromOff is written as "null".
        Message message = Message.createSendMessage(Message.Type.CMD);
        message.setBody(new EMCmdMessageBody(""));
        message.setTo(toUserName);

        try {
            JSONObject object = new JSONObject();
            JSONObject call = new JSONObject();
            call.put("callId", callId > 0 ? String.valueOf(callId) : "null");
            object.put("visitorCancelInvitation", call);
            message.setAttribute("type", "agorartcmedia/video");
            message.setAttribute("msgtype", object);
            message.setAttribute("targetSystem", "kefurtc");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Shared builder for the camera-state replies: callers pass the same text as body action and
     * as the key under msgtype. sendFlashLight(true, "m") gives body action flashlightcallback and
     * msgtype {"msg":"m","flashlightcallback":{"action":"on"}}. A missing VEC number throws, and a
     * JSON failure is logged while the message is still sent.
     */
    private static void sendNotify(String action, String type, String state, String msg) {
        Message message = Message.createSendMessage(Message.Type.CMD);
        message.setBody(new EMCmdMessageBody(action));

        String toUserName = newAgoraMessage().getVecImServiceNumber();
        if (TextUtils.isEmpty(toUserName)) {
            throw new RuntimeException("mVecImServiceNumber is null.");
        }

        try {
            message.setTo(toUserName);
            JSONObject obj = new JSONObject();
            JSONObject callbackObj = new JSONObject();
            callbackObj.put("action", state);
            obj.put("msg", msg);
            obj.put(type, callbackObj);
            message.setAttribute("type", "agorartcmedia/video");
            message.setAttribute("msgtype", obj);
            message.setAttribute("targetSystem", "kefurtc");
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "sendNotify error = " + e.getMessage());
        }
        ChatManager.getInstance().sendMessage(message);
    }


    /**
     * 手电筒状态，访客给坐席发送消息
     * @param isOk 状态位
     * @param msg 消息内容
     */
    public static void sendFlashLight(boolean isOk, String msg) {
        sendNotify("flashlightcallback", "flashlightcallback", isOk ? "on" : "off", msg);
    }

    /**
     * 补光灯状态，访客给坐席发送消息
     * @param isOk 状态位
     * @param msg 消息内容
     */
    public static void sendCameraTorch(boolean isOk, String msg) {
        sendNotify("cameraTorchOncallback", "cameraTorchOncallback", isOk ? "on" : "off", msg);
    }

    /**
     * 调焦，访客给坐席发送消息
     * @param msg 消息内容
     */
    public static void sendCameraFocus(String msg) {
        // Focus, microphone, camera and camera-switch replies pass an empty action state; only the
        // flashlight and torch replies carry on or off.
        sendNotify("focusCameracallback", "focusCameracallback", "", msg);
    }
    /**
     * 麦克风，访客给坐席发送消息
     * @param msg 消息内容
     */
    public static void sendMicrophone(String msg) {
        sendNotify("microphonecallback", "microphonecallback", "", msg);
    }
    /**
     * 相机，访客给坐席发送消息
     * @param msg 消息内容
     */
    public static void sendCamera(String msg) {
        sendNotify("cameracallback", "cameracallback", "", msg);
    }
    /**
     * 切换摄像头，访客给坐席发送消息
     * @param msg 消息内容
     */
    public static void sendChangeCamera(String msg) {
        sendNotify("cameraChangecallback", "cameraChangecallback", "", msg);
    }

    /**
     * 保存访客所在区域
     *
     * @param callBack
     */
    public static void saveVisitorRegion(String visitorId, ValueCallBack<String> callBack) {
        MarketingHttpClient.saveVisitorRegion(visitorId, callBack);
    }

}
