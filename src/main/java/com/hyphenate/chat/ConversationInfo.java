package com.hyphenate.chat;

/**
 * The latest service session of a conversation.
 */
public class ConversationInfo {
    public String session_id;
    public String visitor_id;
    public long skill_group_id;
    public String state;
}
