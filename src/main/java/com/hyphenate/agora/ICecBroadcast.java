package com.hyphenate.agora;

import com.hyphenate.chat.Message;

/**
 * The agent answered an online (CEC) video call.
 */
public interface ICecBroadcast {

    void onAgentAnswerResponse(ZuoXiSendRequestObj requestObj, String sessionId, Message message);
}
