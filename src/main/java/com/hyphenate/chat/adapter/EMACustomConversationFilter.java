/*
 * Adapts a public EMCustomConversationFilter to the adapter layer by wrapping each EMAConversation
 * in an EMConversation.
 */
package com.hyphenate.chat.adapter;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMCustomConversationFilter;

public class EMACustomConversationFilter {
    private EMCustomConversationFilter owner;

    public EMACustomConversationFilter(EMCustomConversationFilter owner) {
        this.owner = owner;
    }

    public boolean filter(EMAConversation conversation) {
        // Copies the field to a local so the null check and the call use the same reference.
        EMCustomConversationFilter owner = this.owner;
        if(null != owner) {
            return owner.filter(new EMConversation(conversation));
        }
        // With no owner set, every conversation passes the filter.
        return true;
    }
}
