/*
 * Gives a read-only view of one message found by a server search, backed by an adapter result
 * object. Most getters hand back the adapter's values directly. getBody turns the adapter body
 * into the matching public body type on first use and caches it; the method is synchronized so
 * concurrent callers get the same cached instance. getChatType maps the adapter's int back onto
 * ChatType, using Chat as the fallback.
 */
package com.hyphenate.chat;

import com.hyphenate.chat.adapter.EMASearchServerMessageResult;
import com.hyphenate.chat.adapter.message.EMACmdMessageBody;
import com.hyphenate.chat.adapter.message.EMACombineMessageBody;
import com.hyphenate.chat.adapter.message.EMACustomMessageBody;
import com.hyphenate.chat.adapter.message.EMAFileMessageBody;
import com.hyphenate.chat.adapter.message.EMAImageMessageBody;
import com.hyphenate.chat.adapter.message.EMALocationMessageBody;
import com.hyphenate.chat.adapter.message.EMAMessageBody;
import com.hyphenate.chat.adapter.message.EMATextMessageBody;
import com.hyphenate.chat.adapter.message.EMAVideoMessageBody;
import com.hyphenate.chat.adapter.message.EMAVoiceMessageBody;

import java.util.List;
import java.util.Map;

/**
 * Server search message result model class
 */
public class EMSearchServerMessageResult extends EMBase<EMASearchServerMessageResult> {

    /**
     * Cached result of getBody. It stays null until a known body type has been converted, so an
     * unrecognized type is retried on every call.
     */
    private EMMessageBody body;

    public EMSearchServerMessageResult(EMASearchServerMessageResult message) {
        emaObject = message;
    }

    /**
     * get message id
     *
     * @return
     */
    public String getMessageId() {
        return emaObject.getMessageId();
    }

    /**
     * get message body
     *
     * @return
     */
    public synchronized EMMessageBody getBody() {
        // Repeated calls return the same wrapper object instead of building a new one.
        if (body != null) {
            return body;
        }
        EMAMessageBody emaBody = emaObject.getBody();
        // A missing adapter body yields null and nothing is cached.
        if (emaBody == null) {
            return null;
        }

        // The first matching instanceof check wins, so a more specific adapter type must be tested
        // before any type it extends; the file body is tested only after the image, video and
        // voice bodies.
        if (emaBody instanceof EMATextMessageBody) {
            body = new EMTextMessageBody((EMATextMessageBody) emaBody);
        } else if (emaBody instanceof EMACmdMessageBody) {
            body = new EMCmdMessageBody((EMACmdMessageBody) emaBody);
        } else if (emaBody instanceof EMAVideoMessageBody) {
            body = new EMVideoMessageBody((EMAVideoMessageBody) emaBody);
        } else if (emaBody instanceof EMAVoiceMessageBody) {
            body = new EMVoiceMessageBody((EMAVoiceMessageBody) emaBody);
        } else if (emaBody instanceof EMAImageMessageBody) {
            body = new EMImageMessageBody((EMAImageMessageBody) emaBody);
        } else if (emaBody instanceof EMACombineMessageBody) {
            body = new EMCombineMessageBody((EMACombineMessageBody) emaBody);
        } else if (emaBody instanceof EMALocationMessageBody) {
            body = new EMLocationMessageBody((EMALocationMessageBody) emaBody);
        } else if (emaBody instanceof EMAFileMessageBody) {
            body = new EMNormalFileMessageBody((EMAFileMessageBody) emaBody);
        } else if (emaBody instanceof EMACustomMessageBody) {
            // The custom body is the last case; any other adapter type leaves body null, and null
            // is returned.
            body = new EMCustomMessageBody((EMACustomMessageBody) emaBody);
        }

        return body;
    }

    /**
     * get message ext
     *
     * @return
     */
    public Map<String, Object> getExt() {
        return emaObject.getExt();
    }

    /**
     * get message sender
     *
     * @return
     */
    public String getFrom() {
        return emaObject.getFrom();
    }

    /**
     * get message receiver
     *
     * @return
     */
    public String getTo() {
        return emaObject.getTo();
    }

    /**
     * get message conversation id
     *
     * @return
     */
    public String getConversationId() {
        return emaObject.getConversationId();
    }

    /**
     * get message chat type
     *
     * @return
     */
    public EMMessage.ChatType getChatType() {
        // The adapter reports the chat type as an int that is compared with ChatType ordinals. For
        // example, a value equal to ChatRoom.ordinal() gives ChatRoom, while an unmatched value
        // such as 99 gives Chat.
        int ordinal = emaObject.getChatType();
        EMMessage.ChatType type;
        if (ordinal == EMMessage.ChatType.GroupChat.ordinal()) {
            type = EMMessage.ChatType.GroupChat;
        } else if (ordinal == EMMessage.ChatType.ChatRoom.ordinal()) {
            type = EMMessage.ChatType.ChatRoom;
        } else {
            type = EMMessage.ChatType.Chat;
        }

        return type;
    }

    /**
     * get message timestamp
     *
     * @return
     */
    public long getTimestamp() {
        return emaObject.getTimestamp();
    }

    /**
     * Search highlight text list
     *
     * @return
     */
    public List<String> getHighlightTexts() {
        return emaObject.getHighlightTexts();
    }
}
