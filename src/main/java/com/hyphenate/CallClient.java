/*
 * Collects the settings for a customer-service video call and starts the call screen with them.
 * Builder is the only way to get a CallClient, because the constructor is private. Its setters
 * fill one shared instance, and makeCall copies those fields into Intent extras under the keys in
 * Constants before starting CallActivity. CallParam travels inside that Intent as a Parcelable.
 * CallManager gives callers the broadcast action and extra key for call results and closes the
 * call screen by local broadcast, while CallCode lists the result codes.
 */
package com.hyphenate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.hyphenate.chat.EMClient;
import com.hyphenate.ui.CallActivity;
import com.hyphenate.util.EMLog;
import com.hyphenate.utils.Constants;

import org.json.JSONObject;

/**
 * 通话客户端实体类
 */
public class CallClient {

    private static final String TAG = "CallClient";

    /**
     * Target IM number for the call; makeCall refuses to run while this is null.
     */
    private String imServiceNum;

    private String username;

    private String password;

    /**
     * 通话时的扩展信息
     */
    private JSONObject extensionJson;


    /**
     * 视频通话参数
     */
    private CallParam callParam;

    private CallClient() {

    }

    /**
     * Display options for the call screen, passed through the Intent as a Parcelable and rebuilt
     * on the receiving side through CREATOR.
     */
    public static class CallParam implements Parcelable {

        /**
         * 默认坐席头像
         */
        private int defaultAgentAvatar;

        /**
         * 默认坐席bitmap对象
         */
        private Bitmap defaultAgentBitmap;

        /**
         * 默认坐席昵称
         */
        private String defaultAgentNick;

        /**
         * 访客昵称
         */
        private String selfNick;

        /**
         * 默认的等待超时标题
         */
        private String timeoutTitle;

        /**
         * 默认的等待超时内容
         */
        private String timeoutContent;

        public CallParam() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: avatar int, agent nick, own
         * nick, timeout title, timeout content, then the bitmap. Changing one order without the
         * other shifts every later value.
         */
        protected CallParam(Parcel in) {
            defaultAgentAvatar = in.readInt();
            defaultAgentNick = in.readString();
            selfNick = in.readString();
            timeoutTitle = in.readString();
            timeoutContent = in.readString();
            // The Bitmap class loader lets the parcel rebuild the bitmap object; a null bitmap
            // written earlier comes back as null.
            defaultAgentBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        }

        public static final Creator<CallParam> CREATOR = new Creator<CallParam>() {
            @Override
            public CallParam createFromParcel(Parcel in) {
                return new CallParam(in);
            }

            @Override
            public CallParam[] newArray(int size) {
                return new CallParam[size];
            }
        };

        public int getDefaultAgentAvatar() {
            return defaultAgentAvatar;
        }

        @Deprecated
        public Bitmap getDefaultAgentBitmap() {
            return defaultAgentBitmap;
        }

        @Deprecated
        public void setDefaultAgentBitmap(Bitmap defaultAgentBitmap) {
            this.defaultAgentBitmap = defaultAgentBitmap;
        }

        public void setDefaultAgentAvatar(int defaultAgentAvatar) {
            this.defaultAgentAvatar = defaultAgentAvatar;
        }

        public String getDefaultAgentNick() {
            return defaultAgentNick;
        }

        public void setDefaultAgentNick(String defaultAgentNick) {
            this.defaultAgentNick = defaultAgentNick;
        }

        public String getSelfNick() {
            return selfNick;
        }

        public void setSelfNick(String selfNick) {
            this.selfNick = selfNick;
        }

        public String getTimeoutTitle() {
            return timeoutTitle;
        }

        public void setTimeoutTitle(String timeoutTitle) {
            this.timeoutTitle = timeoutTitle;
        }

        public String getTimeoutContent() {
            return timeoutContent;
        }

        public void setTimeoutContent(String timeoutContent) {
            this.timeoutContent = timeoutContent;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(defaultAgentAvatar);
            dest.writeString(defaultAgentNick);
            dest.writeString(selfNick);
            dest.writeString(timeoutTitle);
            dest.writeString(timeoutContent);
            // Written last, matching the final read in the Parcel constructor.
            dest.writeParcelable(defaultAgentBitmap, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
    }


    /**
     * 通话管理
     */
    public static class CallManager {

        /**
         * 获取接通通话后回调消息的广播接收器
         */
        public static String getCallResultBroadcastAction() {
            // Returns a fixed action name; receivers that listen for call results must register
            // for this exact value.
            return "com.taibao.call.action.callresult";
        }

        /**
         * 获取接通通话后网络回调消息key
         */
        public static String getCallResultKey() {
            // Returns Constants.RECEIVER_INTENT_KEY, so callers and code that reads the constant
            // directly use one key for the result extra.
            return Constants.RECEIVER_INTENT_KEY;
        }

        /**
         * 外部关闭当前的视频界面
         */
        public static void closeCallWindow() {
            EMLog.d(TAG, "close call window");
            // Uses LocalBroadcastManager, so the end-call action reaches only receivers registered
            // in this process. The context comes from the chat client instance rather than from
            // the caller, so this works without an Activity at hand.
            LocalBroadcastManager.getInstance(EMClient.getInstance().getContext()).sendBroadcast(new Intent(Constants.ACTION_BROADCAST_ENDCALL));
        }

    }

    /**
     * Fluent setup for one call: each setter writes into mCallClient and returns this, so calls
     * can be chained before makeCall.
     */
    public static class Builder {

        /**
         * One CallClient per Builder; calling makeCall again reuses the same values, including any
         * set between calls.
         */
        CallClient mCallClient = new CallClient();

        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置注册环信账号时的IM号码
         */
        public Builder setIMServiceNumber(String imServiceNumber) {
            mCallClient.imServiceNum = imServiceNumber;
            return this;
        }


        public Builder setUsername(String username) {
            mCallClient.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            mCallClient.password = password;
            return this;
        }

        /**
         * 设置视频通话参数
         */
        public Builder setCallParam(CallParam callParam) {
            mCallClient.callParam = callParam;
            return this;
        }

        public Builder setExtension(JSONObject extension) {
            mCallClient.extensionJson = extension;
            return this;
        }

        /**
         * 发起视频呼叫
         */
        public void makeCall() {

            // Only null is rejected; an empty string passes this check. Other fields may stay null
            // and are then put into the Intent as null extras.
            if (mCallClient.imServiceNum == null) {
                throw new RuntimeException("The ImServiceNumber cannot be empty");
            }

            // The extension is sent as a JSON string, or null, because JSONObject is not itself an
            // Intent extra type; callParam goes as a Parcelable. FLAG_ACTIVITY_NEW_TASK lets a
            // non-Activity context, such as an application context, start the screen.
            context.startActivity(new Intent(context, CallActivity.class)
                    .putExtra(Constants.INTENT_EXTRA_IM_SERVICE_NUM, mCallClient.imServiceNum)
                    .putExtra(Constants.INTENT_EXTRA_EXTENSION, mCallClient.extensionJson == null ? null : mCallClient.extensionJson.toString())
                    .putExtra(Constants.INTENT_EXTRA_USERNAME, mCallClient.username)
                    .putExtra(Constants.INTENT_EXTRA_PASSWORD, mCallClient.password)
                    .putExtra(Constants.INTENT_EXTRA_CALL_PARAMS, mCallClient.callParam)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
        }

    }

    /**
     * Result codes for a call: 10001 to 10013 describe call and connection states, and 20001 and
     * 20002 the camera and microphone permission failures.
     */
    public static class CallCode {

        /**
         * 发起呼叫或呼叫中
         */
        public static final int Call_None = 10001;

        /**
         * 本地呼叫失败,请检查连接
         */
        public static final int Call_Failure = 10002;

        /**
         * 无效的IM帐户
         */
        public static final int Call_InvalidPassword = 10003;

        /**
         * 网络不可用
         */
        public static final int Call_NetworkUnavailable = 10004;

        /**
         * 坐席不在线
         */
        public static final int Call_NotFindChannel = 10005;

        /**
         * 等待超时
         */
        public static final int Call_Timeout = 10006;

        /**
         * 服务端未响应
         */
        public static final int Call_ServerUnKnow = 10007;

        /**
         * 对方结束接听
         */
        public static final int Call_End = 10008;

        /**
         * 本地取消了通话
         */
        public static final int Call_Cancel = 10009;

        /**
         * 接通视频成功
         */
        public static final int Call_Success = 10010;

        /**
         * 当前网络不好
         */
        public static final int Call_NetworkBad = 10011;

        /**
         * 帐号在别处登录
         */
        public static final int Call_LoginFromOtherDevice = 10012;

        /**
         * 存在未完成的任务
         */
        public static final int Call_ExistsCurrentSession = 10013;

        /**
         * 当前访客摄像头没有授权
         */
        public static final int Call_Open_Camera_Failed = 20001;

        /**
         * 当前访客麦克风没有授权
         */
        public static final int Call_Open_Mic_Failed = 20002;

    }
}
