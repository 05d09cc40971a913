/*
 * Holds the criteria for a local message search by writing each setting straight into a wrapped
 * adapter option object, with enum settings stored as their ordinal ints. The public constructor
 * seeds defaults (empty keyword list, OR matching, start and end time of -1, content scope), while
 * the package constructor wraps an existing adapter object without touching it. Setters can be
 * called in any order, and a later call replaces the earlier value.
 */
package com.hyphenate.chat;

import com.hyphenate.chat.adapter.EMAMessageSearchOption;
import com.hyphenate.util.EMLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Message Local Search Options
 */
public class EMMessageSearchOption extends EMBase<EMAMessageSearchOption> {

    public EMMessageSearchOption() {
        EMAMessageSearchOption adapterOption = new EMAMessageSearchOption();
        emaObject = adapterOption;
        // The option starts with an empty keyword list rather than leaving the list unset.
        adapterOption.setKeywordList(new ArrayList<String>());
        adapterOption.setKeywordMatchType(EMKeywordListMatchType.OR.ordinal());
        // Both bounds start at -1; setStartTime and setEndTime pass any long through unchecked.
        adapterOption.setStartTime(-1);
        adapterOption.setEndTime(-1);
        adapterOption.setSearchScope(EMConversation.EMMessageSearchScope.CONTENT.ordinal());
    }

    /**
     * No defaults are applied here; the adapter object keeps whatever it already holds.
     */
    EMMessageSearchOption(EMAMessageSearchOption searchOption) {
        emaObject = searchOption;
    }

    /**
     * Sets the keyword
     *
     * @param keywordList keyword
     */
    public void setKeywordList(List<String> keywordList) {
        // The list is copied, so later edits to the caller's list do not reach the option; null
        // becomes an empty list.
        emaObject.setKeywordList(keywordList == null ? new ArrayList<String>() : new ArrayList<String>(keywordList));
    }

    /**
     * Set keyword matching type
     *
     * @param type Matching type
     */
    public void setKeywordMatchType(EMKeywordListMatchType type) {
        // Null falls back to OR, matching the constructor default; only the ordinal is stored, so
        // reordering the enum changes the stored value.
        emaObject.setKeywordMatchType((type == null ? EMKeywordListMatchType.OR : type).ordinal());
    }

    /**
     * Set message source dialog id
     *
     * @param id dialog id
     */
    public void setConversationId(String id) {
        emaObject.setConversationId(id);
    }

    /**
     * Method to set the type of the searched message
     *
     * @param messageTypes Message type list
     */
    public void setMsgTypes(List<EMMessage.Type> messageTypes) {
        // A null list is logged and ignored, so any earlier type list stays in place.
        if(messageTypes == null) {
            EMLog.e(getClass().getSimpleName(), "setMsgTypes-->msgTypes is null");
            return;
        }

        List<EMMessage.Type> messageTypesList = new ArrayList<>();
        // Elements are checked as Object, so a null or a wrong type slipped in through an
        // unchecked list is logged and skipped instead of throwing ClassCastException.
        for(Object object : messageTypes) {
            if(object instanceof EMMessage.Type) {
                messageTypesList.add((EMMessage.Type)object);
            } else {
                EMLog.e(getClass().getSimpleName(), "setMsgTypes-->Invalid argument type:" + (object == null ? "null" : object.getClass().getName()));
            }
        }

        // If nothing valid remains, for example [null], the previous setting is kept; an empty
        // list cannot clear it.
        if(!messageTypesList.isEmpty()) {
            emaObject.setMsgTypes(messageTypesList);
        }
    }

    /**
     * Set start time
     *
     * @param startTime start time
     */
    public void setStartTime(long startTime) {
        emaObject.setStartTime(startTime);
    }

    /**
     * Set cutoff time
     *
     * @param endTime endtime
     */
    public void setEndTime(long endTime) {
        emaObject.setEndTime(endTime);
    }

    public void setSearchScope(EMConversation.EMMessageSearchScope searchScope) {
        // Null falls back to CONTENT, the constructor default.
        emaObject.setSearchScope((searchScope == null ? EMConversation.EMMessageSearchScope.CONTENT : searchScope).ordinal());
    }

}
