package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor IM SDK's message body. On the wire a body is a JSON object whose "type"
 * names its kind (txt, cmd, img, video, file); without it the message type decides.
 */
public abstract class EMMessageBody {

    abstract String kind();

    /** Writes the body's fields (the kind is added by the caller). */
    abstract void write(JSONObject json) throws JSONException;

    abstract void read(JSONObject json);

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("type", kind());
        write(json);
        return json;
    }

    static EMMessageBody fromJson(JSONObject json, EMMessage.Type type) {
        String kind = json.optString("type", type == EMMessage.Type.TXT || type == EMMessage.Type.LOCATION ? "txt"
                : type == EMMessage.Type.CMD ? "cmd" : type == EMMessage.Type.IMAGE ? "img"
                : type == EMMessage.Type.VIDEO ? "video" : "file");
        EMMessageBody body;
        switch (kind) {
            case "txt":
                body = new EMTextMessageBody(null);
                break;
            case "cmd":
                body = new EMCmdMessageBody(null);
                break;
            case "img":
                body = new EMImageMessageBody(null, null);
                break;
            case "video":
                body = new EMVideoMessageBody(null, null, null, 0);
                break;
            default:
                body = new EMNormalFileMessageBody(null, null);
                break;
        }
        body.read(json);
        return body;
    }
}
