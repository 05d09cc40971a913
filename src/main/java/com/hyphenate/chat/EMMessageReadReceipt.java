/*
 * Presents a message read receipt by forwarding each getter to the adapter receipt passed in.
 */
package com.hyphenate.chat;

import com.hyphenate.chat.adapter.EMAMessageReadReceipt;

public class EMMessageReadReceipt extends EMBase<EMAMessageReadReceipt> {

    public EMMessageReadReceipt(EMAMessageReadReceipt receipt) {
        // Stores the caller's adapter instance directly, so this wrapper and the caller use the
        // same object.
        emaObject = receipt;
    }

    public String getMessageId() {
        return emaObject.getMessageId();
    }

    public String getConversationId() {
        return emaObject.getConversationId();
    }

    public boolean isPeerReceipt() {
        return emaObject.isPeerReceipt();
    }

    public int getReadCount() {
        return emaObject.getReadCount();
    }
}
