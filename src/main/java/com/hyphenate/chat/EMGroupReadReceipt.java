/*
 * Exposes a group read receipt by forwarding every getter to a wrapped adapter receipt, and turns
 * the adapter's sender into a group member info wrapper before returning it.
 */
package com.hyphenate.chat;

import com.hyphenate.chat.adapter.EMAGroupMemberInfo;
import com.hyphenate.chat.adapter.EMAGroupReadReceipt;

public class EMGroupReadReceipt extends EMBase<EMAGroupReadReceipt> {

    EMAGroupReadReceipt emaObject;

    public EMGroupReadReceipt() {
        emaObject = new EMAGroupReadReceipt();
    }

    public EMGroupReadReceipt(EMAGroupReadReceipt groupReadReceipt) {
        // Wraps a newly constructed adapter that is initialised from the given one, not the
        // caller's instance itself.
        emaObject = new EMAGroupReadReceipt(groupReadReceipt);
    }

    public String getAckId() {
        return emaObject.getAckId();
    }
    public String getMsgId() {
        return emaObject.getMsgId();
    }
    public EMGroupMemberInfo getFrom() {
        EMAGroupMemberInfo from = emaObject.getFrom();
        // A missing sender yields null rather than a wrapper around null.
        if(from == null) {
            return null;
        }
        return new EMGroupMemberInfo(from);
    }
    public int getCount() {
        return emaObject.getCount();
    }
    public long getTimestamp() {
        return emaObject.getTimestamp();
    }
}
