package com.hyphenate.agora;

/**
 * Has two abstract methods, so implementers need a class, not a lambda.
 */
public interface IEndCallback {

    void onVecZuoXiToBreakOff();

    // 进入等待页面
    void onInitWaitPage(int i, String s, String gId );

}
