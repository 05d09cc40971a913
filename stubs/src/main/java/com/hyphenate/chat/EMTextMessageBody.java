package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor IM SDK's text body ({"type": "txt", "msg": text} on the wire).
 */
public class EMTextMessageBody extends EMMessageBody {
    private String message;

    public EMTextMessageBody(String text) {
        this.message = text;
    }

    public String getMessage() {
        return message;
    }

    @Override
    String kind() {
        return "txt";
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("msg", message);
    }

    @Override
    void read(JSONObject json) {
        message = json.optString("msg", null);
    }
}
