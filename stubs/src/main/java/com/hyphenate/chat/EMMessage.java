/*
 * Models one IM message with a single body and an ext attribute map that keeps insertion order,
 * and converts it to and from the server's JSON. toJson copies ext while holding the map's lock,
 * so a concurrent setAttribute cannot change it mid-copy. fromJson builds a received message, and
 * its body kind comes from the body's own "type" or else from the message type. Setting a null
 * string, JSONObject or JSONArray attribute removes the key rather than storing null.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.util.PathUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the vendor IM SDK's message: type, direction, from/to, id, time, one body and
 * the ext attributes. Its wire form is that of the stand-in server (standin.ImService):
 * {"id", "from", "to", "type", "body", "ext", "time"}.
 */
public class EMMessage {

    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
    }

    public enum Direct {
        SEND, RECEIVE
    }

    /** The order matters: stored ordinals are compared with those of the helpdesk Message.Status. */
    public enum Status {
        CREATE, INPROGRESS, SUCCESS, FAIL
    }

    EMMessageBody body;
    private final Type type;
    private final Direct direct;
    private String msgId = UUID.randomUUID().toString();
    private String from;
    private String to;
    private long msgTime = System.currentTimeMillis();
    private final Map<String, Object> ext = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    EMCallBack statusCallback;

    private EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.SEND);
        message.from = EMClient.getInstance().getCurrentUser();
        return message;
    }

    public static EMMessage createReceiveMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.RECEIVE);
        message.to = EMClient.getInstance().getCurrentUser();
        return message;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public Direct direct() {
        return direct;
    }

    public Map<String, Object> ext() {
        return ext;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public Type getType() {
        return type;
    }

    /** The attribute as text (a JSON value as its JSON text), or the default when absent. */
    public String getStringAttribute(String key, String defaultValue) {
        Object value = ext.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public void setAttribute(String key, boolean value) {
        ext.put(key, value);
    }

    public void setAttribute(String key, int value) {
        ext.put(key, value);
    }

    public void setAttribute(String key, long value) {
        ext.put(key, value);
    }

    public void setAttribute(String key, String value) {
        put(key, value);
    }

    public void setAttribute(String key, JSONObject value) {
        put(key, value);
    }

    public void setAttribute(String key, JSONArray value) {
        put(key, value);
    }

    private void put(String key, Object value) {
        if (value == null) {
            ext.remove(key);
        } else {
            ext.put(key, value);
        }
    }

    /** Gets SUCCESS or FAIL of the send (and progress of an upload). */
    public void setMessageStatusCallback(EMCallBack callback) {
        this.statusCallback = callback;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("id", msgId).put("from", from).put("to", to).put("type", type.name())
                .put("time", msgTime).put("body", body == null ? new JSONObject() : body.toJson());
        JSONObject attributes = new JSONObject();
        synchronized (ext) {
            for (Map.Entry<String, Object> e : ext.entrySet()) {
                attributes.put(e.getKey(), e.getValue());
            }
        }
        return json.put("ext", attributes);
    }

    /**
     * A received message from its wire form. Attachments get local paths in the SDK's directories
     * (id + "_" + file name, thumbnails with a "thumb_" prefix), where downloads put them.
     */
    static EMMessage fromJson(JSONObject json) throws JSONException {
        EMMessage message = new EMMessage(Type.valueOf(json.getString("type")), Direct.RECEIVE);
        message.msgId = json.getString("id");
        message.from = json.optString("from", null);
        message.to = json.optString("to", null);
        message.msgTime = json.optLong("time", message.msgTime);
        message.body = EMMessageBody.fromJson(json.optJSONObject("body") == null ? new JSONObject()
                : json.getJSONObject("body"), message.type);
        JSONObject attributes = json.optJSONObject("ext");
        if (attributes != null) {
            for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                message.put(key, attributes.get(key));
            }
        }
        if (message.body instanceof EMFileMessageBody && EMClient.getInstance().getContext() != null) {
            EMFileMessageBody file = (EMFileMessageBody) message.body;
            String name = message.msgId + "_" + (file.fileName == null ? "file" : new File(file.fileName).getName());
            File dir = message.body instanceof EMNormalFileMessageBody ? PathUtil.getInstance().getFilePath()
                    : PathUtil.getInstance().getImagePath();
            file.localUrl = new File(dir, name).getPath();
            if (file instanceof EMImageMessageBody) {
                ((EMImageMessageBody) file).setThumbnailLocalPath(new File(dir, "thumb_" + name).getPath());
            } else if (file instanceof EMVideoMessageBody) {
                ((EMVideoMessageBody) file).setLocalThumb(new File(dir, "thumb_" + name).getPath());
            }
        }
        return message;
    }
}
