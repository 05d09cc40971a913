/*
 * Callback interface with three notifications, two of which pass a Message together with a
 * ZuoXiSendRequestObj.
 */
package com.hyphenate.agora;

import com.hyphenate.chat.Message;

public interface ICecMessageNotify {

    void zuoXiToBreakOff();

    void zuoXiSendThreeUserRequest(Message msg,ZuoXiSendRequestObj requestObj);


    void createFlatRoom(Message msg, ZuoXiSendRequestObj requestObj);


}
