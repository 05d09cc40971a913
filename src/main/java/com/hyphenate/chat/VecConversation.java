package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of the open video-session chat page: cleared when the page is unbound, appended by
 * sends and pulled history.
 */
public class VecConversation {
    private static final VecConversation sVecConversation = new VecConversation();
    /** Set while a chat page is bound. */
    public boolean mIsOpen;
    private final List<Message> messages = new ArrayList<>();

    public static VecConversation getInstance() {
        return sVecConversation;
    }

    public synchronized List<Message> getAllMessages() {
        return new ArrayList<>(messages);
    }

    /** Empties the page and marks it closed. */
    public synchronized void clear() {
        messages.clear();
        mIsOpen = false;
    }

    public synchronized void addMessage(Message message) {
        messages.add(message);
    }

    public synchronized void addMessageToList(List<Message> list) {
        messages.addAll(list);
    }
}
