package com.hyphenate.chat;

import com.hyphenate.chat.adapter.message.EMASenderInfo;

/**
 * Sender Info
 */
public class EMSenderInfo extends EMBase<EMASenderInfo> {

    /**
     * Creates an empty adapter object, so the getters read from it rather than hitting the null
     * guards.
     */
    protected EMSenderInfo() {
        emaObject = new EMASenderInfo();
    }

    /**
     * The given adapter may be null, and every getter then returns null instead of throwing.
     */
    public EMSenderInfo(EMASenderInfo info) {
        emaObject = info;
    }

    /**
     * Gets the user ID
     *
     * @return user ID
     */
    public String getUserId() {
        return emaObject != null ? emaObject.userId() : null;
    }

    /**
     * Gets the user's nickname
     *
     * @return nickname
     */
    public String getNickname() {
        return emaObject != null ? emaObject.nickname() : null;
    }

    /**
     * Obtain user avatar information
     *
     * @return avatar
     */
    public String getAvatar() {
        return emaObject != null ? emaObject.avatar() : null;
    }

    /**
     * Obtain user business card information
     *
     * @return namecard
     */
    public String getNamecard() {
        return emaObject != null ? emaObject.namecard() : null;
    }

    /**
     * Obtain the remark of a user
     *
     * @return remark
     */
    public String getRemark() {
        return emaObject != null ? emaObject.remark() : null;
    }

    /**
     * Printing related information of sender
     *
     * @return
     */
    @Override
    public String toString() {
        // Builds through the getters, so a null adapter or a missing field prints as the text
        // null.
        final StringBuilder sb = new StringBuilder();
        sb.append("EMSenderInfo{");
        sb.append("userId='").append(getUserId()).append('\'');
        sb.append(", nickname='").append(getNickname()).append('\'');
        sb.append(", avatar='").append(getAvatar()).append('\'');
        sb.append(", namecard='").append(getNamecard()).append('\'');
        sb.append(", remark='").append(getRemark()).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
