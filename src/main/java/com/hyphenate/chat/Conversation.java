package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat thread of the conversation list: the loaded messages (oldest first), the unread count,
 * the official account, marketing data and latest session.
 */
public class Conversation {
    private final String id;
    private final List<Message> messages;
    private int unreadMsgCount;
    private OfficialAccount officialAccount;
    private String marketings;
    private ConversationInfo conversationInfo;

    Conversation(String id, List<Message> msgs, long count) {
        this.id = id;
        this.messages = new ArrayList<>(msgs);
    }

    public String conversationId() {
        return id;
    }

    /** A copy of the loaded messages, oldest first. */
    public synchronized List<Message> getAllMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    synchronized void setUnreadMsgCount(int count) {
        unreadMsgCount = count;
    }

    /** Adds the message unless one with its id is loaded already; false then. */
    synchronized boolean addMessage(Message message) {
        for (Message m : messages) {
            if (m.messageId() != null && m.messageId().equals(message.messageId())) {
                return false;
            }
        }
        messages.add(message);
        return true;
    }

    synchronized Message getMessage(String msgId) {
        for (Message m : messages) {
            if (msgId.equals(m.messageId())) {
                return m;
            }
        }
        return null;
    }

    synchronized void clear() {
        messages.clear();
        unreadMsgCount = 0;
    }

    public OfficialAccount getOfficialAccount() {
        return officialAccount;
    }

    void setOfficialAccount(String serialized) {
        officialAccount = serialized == null ? null : OfficialAccount.parse(serialized);
    }

    void setOfficialAccount(OfficialAccount officialAccount) {
        this.officialAccount = officialAccount;
    }

    void setMarketings(String marketings) {
        this.marketings = marketings;
    }

    void setConversationInfo(ConversationInfo conversationInfo) {
        this.conversationInfo = conversationInfo;
    }
}
