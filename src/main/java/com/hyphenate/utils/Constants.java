/*
 * Shared string constants: Intent extra keys that CallClient.Builder uses to hand call settings to
 * CallActivity, the extra key and action for the result and end-call broadcasts, and default
 * display texts. The key values must match on the reading side, so changing one here changes what
 * every reader must look up.
 */
package com.hyphenate.utils;

public class Constants {

    /**
     * 在同一进程下，页面跳转传递IM号码标记
     */
    public static final String INTENT_EXTRA_IM_SERVICE_NUM = "im_service_number";

    /**
     * 在同一进程下，是否是外部主动呼叫标记
     */
    public static final String INTENT_EXTRA_ISCOMING_CALL = "isComingCall";

    /**
     * 会话标识符扩展,一定要使用这个key
     */
    public static final String ATTRIBUTE_KEY_MESSAGE_EXTENSION = "taibao_ext";
    /**
     * These four keys carry the extension JSON string, username, password and the Parcelable
     * CallParam in the Intent built by makeCall.
     */
    public static final String INTENT_EXTRA_EXTENSION = "extension";
    public static final String INTENT_EXTRA_USERNAME = "username";
    public static final String INTENT_EXTRA_PASSWORD = "password";
    public static final String INTENT_EXTRA_CALL_PARAMS = "call_params";

    /**
     * 通话的时长
     */
    public static final String INTENT_EXTRA_DURATION = "duration";

    /**
     * Returned by CallManager.getCallResultKey as the key of the result extra.
     */
    public static final String RECEIVER_INTENT_KEY = "call_intent_key";
    /**
     * Action sent by CallManager.closeCallWindow through the local broadcast manager; a receiver
     * must register for this exact string.
     */
    public static final String ACTION_BROADCAST_ENDCALL = "com.easemob.callclient.endcall";

    /**
     * 默认的等待超时标题
     */
    public static final String DEFAULT_TIMEOUT_TITLE = "等待超时";

    /**
     * 默认的等待超时内容
     */
    public static final String DEFAULT_TIMEOUT_CONTENT = "尊敬的客户，感谢您对示例寿险的信任，由于目前线路繁忙，您的业务暂时无法办理，请您稍后再试或到我司柜面办理。";

    /**
     * 默认的按钮内容
     */
    public static final String DEFAULT_BUTTON_TEXT = "退出";

    /**
     * 默认的坐席昵称
     */
    public static final String DEFAULT_AGENT_NICK = "示例寿险云柜员";

    /**
     * 默认邀请消息内容
     */
    public static final String DEFAULT_INVITE_MSG_CONTENT = "邀请您进行实时视频";

    /**
     * 默认接通视频消息内容
     */
    public static final String DEFAULT_OPEN_MSG_CONTENT = "为您接通视频通话";

    /**
     * 默认访客通话结束消息内容
     */
    public static final String DEFAULT_VISITOR_HANGUP_CANCEL = "访客已经取消视频邀请";
    public static final String DEFAULT_VISITOR_HANGUP_TIMEOUT = "访客视频邀请已超时";
    public static final String DEFAULT_VISITOR_HANGUP_END = "访客已挂断视频通话";

    /**
     * 默认访客通话中断网络
     */
    public static final String DEFAULT_VISITOR_NETWORK_LOST= "网络不好，建议挂断重新发起";

    /**
     * 默认访客摄像头授权失败显示文案
     */
    public static final String DEFAULT_CAMERA_OPEN_FAIL = "当前访客摄像头没有授权";
    public static final String DEFAULT_MIC_OPEN_FAIL = "当前访客麦克风没有授权";

    /**
     * 默认访客主动挂断扩展字段
     */
    public static final String DEFAULT_EXT_KEY_VISITOR_CLOSE = "visitorClose";
}
