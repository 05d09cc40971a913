/*
 * Callback contract for video-call and session events carried in chat messages: agent requests,
 * answer responses from either side, evaluations and session creation, each delivered with its
 * source message.
 */
package com.hyphenate.agora;

import com.hyphenate.chat.Message;

public interface IVecBroadcast {
    // 接收到坐席请求
    void onAgentRequest(String bizKey, String info, Message message);
    // 接收到访客应答响应
    void onVisitorAnswerResponse(ZuoXiSendRequestObj requestObj, String info, Message message);
    // 接收到坐席应答响应
    void onAgentAnswerResponse(ZuoXiSendRequestObj requestObj, String info, Message message);
    // 接收到会话评价
    void onEvaluation(String bizKey, Message message);
    // session created
    void onSessionCreateEvent(Message message, String sessionId, String visitorUserId);
}
