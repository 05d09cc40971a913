package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor IM SDK's push manager: reports a push action (a notification click) to
 * the stand-in IM server, which records it with the logged-in user, if any.
 */
public class EMPushManager {

    public enum EMPushAction {
        CLICK
    }

    EMPushManager() {
    }

    /** Reports on a background thread. */
    public void reportPushAction(final JSONObject data, final EMPushAction action, final EMCallBack callback) {
        new Thread("EMPushManager-report") {
            @Override
            public void run() {
                try {
                    ImHttp.call("POST", "/im/push/actions", EMClient.getInstance().getAccessToken(),
                            new JSONObject().put("action", action.name()).put("data", data));
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } catch (HyphenateException e) {
                    if (callback != null) {
                        callback.onError(e.getErrorCode(), e.getMessage());
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onError(1, e.getMessage());
                    }
                }
            }
        }.start();
    }
}
