/*
 * Wraps a JSON object as a visitor card: nickName writes the "userNickname" field into that object
 * and returns the same card so calls can chain, and getContent hands back the same object.
 */
package com.hyphenate.helpdesk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The visitor's card, carried in a message's "weichat" extension under "visitor".
 */
public class VisitorInfo {
    private final JSONObject content;

    VisitorInfo(JSONObject content) {
        this.content = content;
    }

    public VisitorInfo nickName(String nickName) {
        try {
            // A failed put is only printed, and the card is still returned.
            content.put("userNickname", nickName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONObject getContent() {
        return content;
    }
}
