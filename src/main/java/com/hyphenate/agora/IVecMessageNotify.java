package com.hyphenate.agora;

import com.hyphenate.chat.Message;

/**
 * Agent requests of a video session (VEC): a third user, or a flat room.
 */
public interface IVecMessageNotify {

    void zuoXiSendThreeUserRequest(Message msg, ZuoXiSendRequestObj requestObj);

    void createFlatRoom(Message msg, ZuoXiSendRequestObj requestObj);
}
