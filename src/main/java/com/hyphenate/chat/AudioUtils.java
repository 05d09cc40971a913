/*
 * Exposes the chat manager's current chat username as a static call.
 */
package com.hyphenate.chat;

/**
 * 音频工具
 */
public class AudioUtils {

    public static String currentUsername(){
        return ChatClient.getInstance().chatManager().currentChatUsername();
    }
}
