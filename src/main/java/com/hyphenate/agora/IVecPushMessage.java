package com.hyphenate.agora;

/**
 * Push messages of a video session; type is one of AgoraMessage's TYPE_* names.
 */
public interface IVecPushMessage {

    void pushMessage(String content, String type);
}
