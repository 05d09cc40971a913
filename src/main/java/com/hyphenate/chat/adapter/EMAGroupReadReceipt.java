/*
 * Backs a group read receipt with native code: each constructor calls a native init and each
 * public getter delegates to its matching native method, while finalization calls the native
 * finalizer before the superclass's.
 */
package com.hyphenate.chat.adapter;

public class EMAGroupReadReceipt extends EMABase{

    public EMAGroupReadReceipt() {
        nativeInit();
    }

    public EMAGroupReadReceipt(EMAGroupReadReceipt groupReadReceipt) {
        // Initialises the native side from the given receipt rather than from a blank state.
        nativeInit(groupReadReceipt);
    }

    public String getAckId() {
        return nativeGetAckId();
    }

    native
    String nativeGetAckId();

    public String getMsgId() {
        return nativeGetMsgId();
    }

    native
    String nativeGetMsgId();

    public EMAGroupMemberInfo getFrom() {
        return nativeGetFrom();
    }

    native
    EMAGroupMemberInfo nativeGetFrom();

    public int getCount() {
        return nativeGetCount();
    }

    native
    int nativeGetCount();

    public long getTimestamp() {
        return nativeGetTimestamp();
    }

    native
    long nativeGetTimestamp();

    @Override
    public void finalize() throws Throwable {
        nativeFinalize();
        // Chaining after the native call keeps the superclass's finalization running.
        super.finalize();
    }

    native
    void nativeInit();

    native
    void nativeInit(EMAGroupReadReceipt groupReadReceipt);

    native
    void nativeFinalize();
}
