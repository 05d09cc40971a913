package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor IM SDK's command body ({"type": "cmd", "action": text} on the wire).
 */
public class EMCmdMessageBody extends EMMessageBody {
    private String action;

    public EMCmdMessageBody(String action) {
        this.action = action;
    }

    public String action() {
        return action;
    }

    @Override
    String kind() {
        return "cmd";
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("action", action);
    }

    @Override
    void read(JSONObject json) {
        action = json.optString("action", "");
    }
}
