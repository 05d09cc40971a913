/*
 * Wraps an EMAGroupMemberInfo adapter object and exposes a group member's ID and join time,
 * returning an empty string or zero when no adapter object is held.
 */
package com.hyphenate.chat;

import com.hyphenate.chat.adapter.EMAGroupMemberInfo;

/**
 * 群成员信息
 */
public class EMGroupMemberInfo{
    private EMAGroupMemberInfo emaGroupMemberInfo;

    protected EMGroupMemberInfo(){
        emaGroupMemberInfo = new EMAGroupMemberInfo();
    }

    /**
     * The info passed here may be null, and the getters below then return their default values.
     */
    protected EMGroupMemberInfo(EMAGroupMemberInfo info){
        emaGroupMemberInfo = info;
    }

    /**
     * 群成员ID
     */
    public String getMemberId(){
        if(emaGroupMemberInfo == null){
            return "";
        }
        return emaGroupMemberInfo.getMemberId();
    }

    /**
     * 群成员的加入时间
     */
    public long getJoinTime(){
        if(emaGroupMemberInfo == null){
            return 0;
        }
        return emaGroupMemberInfo.getJoinTime();
    }
}
