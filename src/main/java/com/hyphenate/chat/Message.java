/*
 * Models one chat message and builds the common kinds of outgoing message. The factories set type,
 * direction and ChatClient's current user name, then the body and extension attributes; the
 * invitation and flat-room factories share the keys "type", "msgtype" and "targetSystem".
 * Attributes live in one table whose setters drop a key given null, and typed readers convert
 * stored values on the way out. Java serialization replaces the object with its encoder JSON and
 * rebuilds it from that text.
 */
package com.hyphenate.chat;

import android.net.Uri;

import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.model.VisitorInfo;

import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message of the customer-service conversation: type, body, extension attributes, local
 * and IM ids, time, direction, status and flags. The local id is the one the SDK stores and acks
 * by; the IM id is the one the IM server gave. Serialized (for intents) as its JSON form.
 *
 * Video invitations are text messages whose extension names the media system under "type" and the
 * request under "msgtype": {"visitorInvitation": {"msg": text}}.
 */
public class Message implements Serializable {

    /** Same names as EMMessage.Type. */
    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
    }

    /** Same order as EMMessage.Status: stored rows keep the ordinal. */
    public enum Status {
        /**
         * Stored rows keep the ordinal, so new values go at the end only; reordering would change
         * what existing rows read back as.
         */
        CREATE, INPROGRESS, SUCCESS, FAIL
    }

    public enum Direct {
        SEND, RECEIVE
    }

    EMMessageBody body;
    /**
     * A Hashtable rejects null keys and values, which is why putAttribute removes the key on a
     * null value; a null key throws NullPointerException.
     */
    Hashtable<String, Object> attributes = new Hashtable<>();
    boolean isAcked;
    /** Told of this message's send or download progress, success and failure. */
    public Callback messageStatusCallBack;

    private final Type type;
    private Direct direct = Direct.SEND;
    private Status status = Status.CREATE;
    private String msgId;
    private String imMsgId;
    private String from;
    private String to;
    private long msgTime = System.currentTimeMillis();
    private boolean kefuReceived;
    private boolean listened;
    private boolean unread;
    private String vecUserName;

    public Message(Type type) {
        this.type = type;
    }

    /**
     * The sender is ChatClient's current user name at creation time; a later user switch does not
     * change it.
     */
    public static Message createSendMessage(Type type) {
        Message message = new Message(type);
        message.from = ChatClient.getInstance().currentUserName();
        return message;
    }

    public static Message createReceiveMessage(Type type) {
        Message message = new Message(type);
        // Received messages are addressed to the current user; the sender is left null for the
        // caller to fill.
        message.direct = Direct.RECEIVE;
        message.to = ChatClient.getInstance().currentUserName();
        return message;
    }

    public static Message createTxtSendMessage(String content, String to) {
        Message message = createSendMessage(Type.TXT);
        message.body = new EMTextMessageBody(content);
        message.to = to;
        return message;
    }

    public static Message createImageSendMessage(String filePath, boolean sendOriginal, String to) {
        Message message = createSendMessage(Type.IMAGE);
        // The body keeps both the file Uri and the plain path; the file name is the path's last
        // part, so "/sdcard/a/pic.jpg" gives "pic.jpg".
        EMImageMessageBody body = new EMImageMessageBody(Uri.fromFile(new File(filePath)), null);
        body.setLocalUrl(filePath);
        body.setFileName(new File(filePath).getName());
        body.setSendOriginalImage(sendOriginal);
        message.body = body;
        message.to = to;
        return message;
    }

    /** An invitation to a video call of the online (CEC) kind. */
    public static Message createVideoInviteSendMessage(String content, String to) {
        // targetSystem is null here and putAttribute removes null values, so a CEC invitation
        // carries no "targetSystem" key at all, while the VEC one gets "kefurtc".
        return createInvitation(content, to, "rtcmedia/video", null);
    }

    /** An invitation to a video session of the newer (VEC) kind. */
    public static Message createVecVideoInviteSendMessage(String content, String to) {
        return createInvitation(content, to, "agorartcmedia/video", "kefurtc");
    }

    private static Message createInvitation(String content, String to, String mediaType, String targetSystem) {
        Message message = createTxtSendMessage(content, to);
        JSONObject msgtype = new JSONObject();
        try {
            msgtype.put("visitorInvitation", new JSONObject().put("msg", content));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message.setAttribute("type", mediaType);
        message.setAttribute("msgtype", msgtype);
        message.setAttribute("targetSystem", targetSystem);
        return message;
    }

    /** A command asking to create the flat (whiteboard) room of a VEC call. */
    public static Message createVecFlatRoomMessage(int callId, String to) {
        Message message = createSendMessage(Type.CMD);
        message.body = new EMCmdMessageBody("");
        message.to = to;
        JSONObject msgtype = new JSONObject();
        try {
            // The call id is sent as text, so callId 42 gives {"createFlatRoom": {"callId":
            // "42"}}; if building fails, the error is only printed and "msgtype" is set empty.
            msgtype.put("createFlatRoom", new JSONObject().put("callId", String.valueOf(callId)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message.setAttribute("type", "agorartcmedia/video");
        message.setAttribute("msgtype", msgtype);
        message.setAttribute("targetSystem", "kefurtc");
        return message;
    }

    /** Puts the visitor's card into the "weichat" extension under "visitor". */
    public void addContent(VisitorInfo info) {
        // Merges rather than replaces: other keys of "weichat" and "visitor" stay, and a key in
        // both takes the card's value. A stored JSONObject is edited in place; stored text is
        // parsed and the copy written back. Any failure, including text that is not a JSON object,
        // is caught and printed.
        try {
            JSONObject weichat = getJSONObjectAttribute("weichat");
            weichat = weichat == null ? new JSONObject() : weichat;
            JSONObject visitor = weichat.optJSONObject("visitor");
            visitor = visitor == null ? new JSONObject() : visitor;
            JSONObject content = info.getContent();
            for (Iterator<String> keys = content.keys(); keys.hasNext(); ) {
                String key = keys.next();
                visitor.put(key, content.get(key));
            }
            weichat.put("visitor", visitor);
            setAttribute("weichat", weichat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Type getType() {
        return type;
    }

    /**
     * body() and getBody() read the same field, as do the other paired accessors below
     * (messageId/getMsgId, messageTime/getMsgTime, from/getFrom, to/getTo, status/getStatus).
     */
    public EMMessageBody body() {
        return body;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public void setBody(EMMessageBody body) {
        this.body = body;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public String messageId() {
        return msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getIMMsgId() {
        return imMsgId;
    }

    public void setIMMsgId(String imMsgId) {
        this.imMsgId = imMsgId;
    }

    public long messageTime() {
        return msgTime;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMessageTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public String from() {
        return from;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String to() {
        return to;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Direct direct() {
        return direct;
    }

    public void setDirection(Direct direct) {
        this.direct = direct;
    }

    public Status status() {
        return status;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Returns the live table, not a copy: changes through it show in the message, and putting null
     * through it throws instead of removing.
     */
    public Map<String, Object> ext() {
        return attributes;
    }

    public void setAttribute(String key, String value) {
        putAttribute(key, value);
    }

    public void setAttribute(String key, int value) {
        putAttribute(key, value);
    }

    public void setAttribute(String key, boolean value) {
        putAttribute(key, value);
    }

    public void setAttribute(String key, long value) {
        putAttribute(key, value);
    }

    public void setAttribute(String key, JSONObject value) {
        putAttribute(key, value);
    }

    public void setAttribute(String key, JSONArray value) {
        putAttribute(key, value);
    }

    private void putAttribute(String key, Object value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    /** The attribute as text (JSON values as their JSON text). */
    public String getStringAttribute(String key) throws HyphenateException {
        // Any stored value counts: 5 gives "5", a JSONObject its JSON text. Only an absent key
        // throws, with code 1.
        Object value = attributes.get(key);
        if (value == null) {
            throw new HyphenateException(1, "attribute " + key + " not found");
        }
        return value.toString();
    }

    /** The attribute as a JSON object (text is parsed); null when absent. */
    public JSONObject getJSONObjectAttribute(String key) throws HyphenateException {
        // A stored JSONObject comes back as the same object, so changing it changes the message;
        // other values are parsed from their text into a new object, so a stored int such as 5
        // throws code 1.
        Object value = attributes.get(key);
        try {
            return value == null || value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
        } catch (JSONException e) {
            throw new HyphenateException(1, "attribute " + key + " is not a JSON object");
        }
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        Object value = attributes.get(key);
        // Other values are read by Boolean.parseBoolean: "true" in any case gives true, any other
        // text, such as "1", gives false; only an absent key gives the default.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    public boolean kefuReceived() {
        return kefuReceived;
    }

    public void setKefuReceived(boolean kefuReceived) {
        this.kefuReceived = kefuReceived;
    }

    public boolean isListened() {
        return listened;
    }

    public void setListened(boolean listened) {
        this.listened = listened;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /** A notification from the service side: published to listeners, never stored. */
    public boolean isNotificationMessage() {
        // A missing or unparsable "weichat" gives false.
        JSONObject weichat = weichat();
        return weichat != null && weichat.optBoolean("notification", false);
    }

    /** The official account named in the "weichat" extension, if any. */
    public OfficialAccount getOfficialAccount() {
        JSONObject weichat = weichat();
        JSONObject account = weichat == null ? null : weichat.optJSONObject("official_account");
        // OfficialAccount.parse gives null without official_account_id, so such an entry counts as
        // no account.
        return account == null ? null : OfficialAccount.parse(account.toString());
    }

    /** The marketing task data of the "weichat" extension (JSON text), if any. */
    public String getMarketings() {
        JSONObject weichat = weichat();
        Object marketing = weichat == null ? null : weichat.opt("marketing");
        return marketing == null ? null : marketing.toString();
    }

    private JSONObject weichat() {
        try {
            // Swallows the lookup error, so every weichat reader treats a "weichat" that is not a
            // JSON object as absent.
            return getJSONObjectAttribute("weichat");
        } catch (HyphenateException e) {
            return null;
        }
    }

    public String getVecUserName() {
        return vecUserName;
    }

    public void setVecUserName(String vecUserName) {
        this.vecUserName = vecUserName;
    }

    /**
     * Java serialization writes a Form instead, so only what the encoder's JSON carries survives a
     * round trip.
     */
    private Object writeReplace() {
        return new Form(KefuMessageEncoder.getJSONMsg(this, true));
    }

    /** The serialized form: the message's JSON. */
    private static class Form implements Serializable {
        private final String json;

        Form(String json) {
            this.json = json;
        }

        /**
         * On reading, the Message the decoder rebuilds from the text takes the Form's place.
         */
        private Object readResolve() {
            return KefuMessageEncoder.getMsgFromJson(json);
        }
    }
}
