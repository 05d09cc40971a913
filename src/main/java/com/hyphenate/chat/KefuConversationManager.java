package com.hyphenate.chat;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * The conversations of the logged-in visitor in memory, over the local store (KefuDBManager):
 * saving and adding messages with unread counting, look-ups, loading, removing and clearing.
 */
class KefuConversationManager {
    private static final KefuConversationManager instance = new KefuConversationManager();
    /** Messages loaded per conversation. */
    private static final int LOAD_LIMIT = 20;
    private final Hashtable<String, Conversation> conversations = new Hashtable<>();

    static KefuConversationManager getInstance() {
        return instance;
    }

    /** Adds the message to its conversation and stores it. */
    void saveMessage(Message message) {
        addMessage(message);
        KefuDBManager.getInstance().saveMessage(message);
    }

    /** Adds the message; a received unread one raises the unread count. */
    void addMessage(Message message) {
        addMessage(message, message.direct() == Message.Direct.RECEIVE && message.isUnread());
    }

    void addMessage(Message message, boolean increaseUnread) {
        String id = message.direct() == Message.Direct.SEND ? message.to() : message.from();
        Conversation conversation = getConversation(id);
        if (conversation.addMessage(message) && increaseUnread) {
            conversation.setUnreadMsgCount(conversation.getUnreadMsgCount() + 1);
            KefuDBManager.getInstance().saveConversationUnreadCount(id, conversation.getUnreadMsgCount());
        }
    }

    Message getMessage(String id) {
        synchronized (conversations) {
            for (Conversation conversation : conversations.values()) {
                Message message = conversation.getMessage(id);
                if (message != null) {
                    return message;
                }
            }
        }
        return KefuDBManager.getInstance().getMessage(id);
    }

    /** The conversation with the user, loaded from the store or new. */
    Conversation getConversation(String id) {
        synchronized (conversations) {
            Conversation conversation = conversations.get(id);
            if (conversation == null) {
                KefuDBManager db = KefuDBManager.getInstance();
                List<Message> messages = db.findMessages(id, null, LOAD_LIMIT);
                Collections.reverse(messages);
                conversation = new Conversation(id, messages, 0);
                conversation.setUnreadMsgCount(db.getConversationUnreadCount(id));
                conversations.put(id, conversation);
            }
            return conversation;
        }
    }

    /** Drops the conversation, and its stored messages when asked. */
    boolean removeConversation(String id, boolean deleteMessages) {
        conversations.remove(id);
        KefuDBManager db = KefuDBManager.getInstance();
        db.deleteConversation(id);
        db.deleteConversationUnreadrecord(id);
        if (deleteMessages) {
            db.deleteChatMsgs(id);
        }
        return true;
    }

    void resetAllUnreadMsgCount() {
        synchronized (conversations) {
            for (Conversation conversation : conversations.values()) {
                conversation.setUnreadMsgCount(0);
                KefuDBManager.getInstance().saveConversationUnreadCount(conversation.conversationId(), 0);
            }
        }
    }

    /** Loads the stored conversations; one already in memory (and so up to date) is kept. */
    void loadAllConversations() {
        KefuDBManager db = KefuDBManager.getInstance();
        Hashtable<String, Conversation> loaded = db.loadAllParticipantsWithMsgs(LOAD_LIMIT);
        for (Conversation conversation : loaded.values()) {
            conversation.setUnreadMsgCount(db.getConversationUnreadCount(conversation.conversationId()));
            conversations.putIfAbsent(conversation.conversationId(), conversation);
        }
    }

    Hashtable<String, Conversation> getAllConversations() {
        return conversations;
    }

    int getUnreadMsgsCount() {
        int count = 0;
        synchronized (conversations) {
            for (Conversation conversation : conversations.values()) {
                count += conversation.getUnreadMsgCount();
            }
        }
        return count;
    }

    /** Deletes the conversation's messages; the conversation stays listed. */
    void clearConversation(String id) {
        KefuDBManager.getInstance().deleteChatMsgs(id);
        KefuDBManager.getInstance().deleteConversationUnreadrecord(id);
        Conversation conversation = conversations.get(id);
        if (conversation != null) {
            conversation.clear();
        }
    }

    void clear() {
        conversations.clear();
    }
}
