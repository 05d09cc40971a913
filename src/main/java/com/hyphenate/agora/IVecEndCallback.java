package com.hyphenate.agora;

import com.hyphenate.chat.Message;

/**
 * Has several abstract methods, so implementers need a class, not a lambda.
 */
public interface IVecEndCallback {

    void onVecZuoXiToBreakOff();

    // 进入等待页面
    void onInitWaitPage(int callType, String rtcSessionId, String gId );

    // waiting timed out
    void onWaitTimeout(Message message);

}
