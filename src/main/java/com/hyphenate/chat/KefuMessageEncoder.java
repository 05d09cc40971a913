/*
 * Turns a Message into a JSON text for the local store and back. getJSONMsg writes the type,
 * direction and status enum names, the ids, time, flags, an encoded body and the extension map;
 * getMsgFromJson rebuilds a Message from that text. The video-session methods are plain aliases of
 * the two. encodeBody and decodeBody handle text, command and file bodies, and on decoding the
 * message type decides which body class is rebuilt.
 */
package com.hyphenate.chat;

import android.net.Uri;

import com.hyphenate.util.EMLog;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON form of a Message for the local store: its type, direction, status, ids, time, flags,
 * body and extension. The video-session table keeps the same form.
 */
class KefuMessageEncoder {
    private static final String TAG = "KefuMessageEncoder";

    /** The whole message, or (withBody false) only its extension attributes. */
    static String getJSONMsg(Message message, boolean withBody) {
        try {
            JSONObject ext;
            // attributes is copied while holding its own monitor, so writers that lock the same
            // map can't change it mid-copy.
            synchronized (message.attributes) {
                ext = new JSONObject(message.attributes);
            }
            // With withBody false only the copied attributes are returned, e.g. {"k":"v"}, with no
            // type or ids.
            if (!withBody) {
                return ext.toString();
            }
            JSONObject json = new JSONObject();
            json.put("type", message.getType().name());
            json.put("direct", message.direct().name());
            json.put("status", message.status().name());
            json.put("msgId", message.messageId());
            json.put("imMsgId", message.getIMMsgId());
            json.put("from", message.from());
            json.put("to", message.to());
            json.put("time", message.messageTime());
            json.put("acked", message.isAcked);
            json.put("kefuReceived", message.kefuReceived());
            json.put("listened", message.isListened());
            json.put("unread", message.isUnread());
            json.put("vecUserName", message.getVecUserName());
            // encodeBody returns null for body types it does not know, and org.json drops a key
            // put with null, so such messages are stored with no body key.
            json.put("body", encodeBody(message.body()));
            json.put("ext", ext);
            return json.toString();
        } catch (JSONException e) {
            EMLog.e(TAG, "encode message: " + e);
            // Encoding failures give null rather than an exception.
            return null;
        }
    }

    /** The message of a {@link #getJSONMsg} text; null when it can't be read. */
    static Message getMsgFromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // Unknown enum names make valueOf throw IllegalArgumentException; the catch below
            // turns it, like any other error, into null.
            Message message = new Message(Message.Type.valueOf(json.getString("type")));
            message.setDirection(Message.Direct.valueOf(json.getString("direct")));
            message.setStatus(Message.Status.valueOf(json.getString("status")));
            message.setMsgId(json.optString("msgId", null));
            message.setIMMsgId(json.optString("imMsgId", null));
            message.setFrom(json.optString("from", null));
            message.setTo(json.optString("to", null));
            // time and ext are read with get, not opt: a text missing either decodes to null,
            // whereas missing ids or flags just become null or false.
            message.setMessageTime(json.getLong("time"));
            message.isAcked = json.optBoolean("acked");
            message.setKefuReceived(json.optBoolean("kefuReceived"));
            message.setListened(json.optBoolean("listened"));
            message.setUnread(json.optBoolean("unread"));
            message.setVecUserName(json.optString("vecUserName", null));
            // decodeBody receives null when no body was stored and then returns null, so the
            // message gets a null body.
            message.setBody(decodeBody(message.getType(), json.optJSONObject("body")));
            JSONObject ext = json.getJSONObject("ext");
            for (Iterator<String> keys = ext.keys(); keys.hasNext(); ) {
                String key = keys.next();
                message.attributes.put(key, ext.get(key));
            }
            return message;
        } catch (Exception e) {
            EMLog.e(TAG, "decode message: " + e);
            return null;
        }
    }

    /**
     * The video-session store uses the same form, so these delegate unchanged.
     */
    static String getVecJSONMsg(Message message, boolean withBody) {
        return getJSONMsg(message, withBody);
    }

    static Message getVecMsgFromJson(String text) {
        return getMsgFromJson(text);
    }

    private static JSONObject encodeBody(EMMessageBody body) throws JSONException {
        JSONObject json = new JSONObject();
        if (body instanceof EMTextMessageBody) {
            json.put("msg", ((EMTextMessageBody) body).getMessage());
        } else if (body instanceof EMCmdMessageBody) {
            json.put("action", ((EMCmdMessageBody) body).action());
        } else if (body instanceof EMFileMessageBody) {
            EMFileMessageBody file = (EMFileMessageBody) body;
            json.put("localUrl", file.getLocalUrl());
            json.put("remoteUrl", file.getRemoteUrl());
            json.put("fileName", file.getFileName());
            if (body instanceof EMImageMessageBody) {
                EMImageMessageBody image = (EMImageMessageBody) body;
                json.put("thumbnailUrl", image.getThumbnailUrl());
                json.put("thumbLocalPath", image.thumbnailLocalPath());
                json.put("sendOriginal", image.isSendOriginalImage());
            } else if (body instanceof EMVideoMessageBody) {
                EMVideoMessageBody video = (EMVideoMessageBody) body;
                json.put("thumbnailUrl", video.getThumbnailUrl());
                json.put("thumbLocalPath", video.getLocalThumb());
            }
        } else {
            // Other body classes have no stored form.
            return null;
        }
        return json;
    }

    private static EMMessageBody decodeBody(Message.Type type, JSONObject json) {
        if (json == null) {
            return null;
        }
        // All fields are read up front with null defaults; each case uses only those its body
        // class needs.
        String localUrl = json.optString("localUrl", null);
        String remoteUrl = json.optString("remoteUrl", null);
        String fileName = json.optString("fileName", null);
        String thumbLocalPath = json.optString("thumbLocalPath", null);
        switch (type) {
            case TXT:
                return new EMTextMessageBody(json.optString("msg", null));
            case CMD:
                // A missing action becomes an empty string, not null.
                return new EMCmdMessageBody(json.optString("action", ""));
            case IMAGE: {
                // Local paths become file Uris, or null when absent.
                EMImageMessageBody image = new EMImageMessageBody(uri(localUrl), uri(thumbLocalPath));
                image.setLocalUrl(localUrl);
                image.setRemoteUrl(remoteUrl);
                image.setFileName(fileName);
                image.setThumbnailUrl(json.optString("thumbnailUrl", null));
                image.setSendOriginalImage(json.optBoolean("sendOriginal"));
                return image;
            }
            case VIDEO: {
                // The video length is not stored, so it comes back as 0.
                EMVideoMessageBody video = new EMVideoMessageBody(fileName, remoteUrl, thumbLocalPath, 0);
                video.setLocalUrl(localUrl);
                video.setThumbnailUrl(json.optString("thumbnailUrl", null));
                return video;
            }
            case FILE:
            // VOICE is rebuilt as a plain file body, with remoteUrl given for both constructor
            // arguments and the local path set afterwards.
            case VOICE: {
                EMNormalFileMessageBody file = new EMNormalFileMessageBody(remoteUrl, remoteUrl);
                file.setLocalUrl(localUrl);
                file.setFileName(fileName);
                return file;
            }
            default:
                return null;
        }
    }

    private static Uri uri(String path) {
        return path == null ? null : Uri.fromFile(new File(path));
    }
}
