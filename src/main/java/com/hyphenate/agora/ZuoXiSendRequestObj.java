/*
 * Carries one agent request as plain fields with setters and some getters, and nothing is checked
 * or derived: a string never set stays null and an int never set stays 0. Being Serializable, the
 * whole object can travel at once, for example as an Intent extra.
 */
package com.hyphenate.agora;

import java.io.Serializable;

/**
 * An agent's video-call request, read from its ticket: the agent, the call and channel to join,
 * and an optional third user.
 */
public class ZuoXiSendRequestObj implements Serializable {
    private String to;
    private String from;
    private String appId;
    /**
     * Marks whether a third user is added; the three* fields are stored on their own, apart from
     * this flag.
     */
    private boolean isAddThreeUser;
    private String threeTrueName;
    private String threeNiceName;
    /**
     * The third user's ids, 0 until set.
     */
    private int threeUid;
    private int threeCallId;
    private String niceName;
    private String trueName;
    /**
     * callId and uid are ints, so a request that never sets them reads as 0, not null.
     */
    private int callId;
    private int uid;
    /**
     * token and channel are kept exactly as given; this class neither reads nor checks them.
     */
    private String token;
    private String channel;
    /**
     * nickName is a separate field from niceName, so setting one leaves the other unchanged.
     */
    private String nickName;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isAddThreeUser() {
        return isAddThreeUser;
    }

    public void setIsAddThreeUser(boolean isAddThreeUser) {
        this.isAddThreeUser = isAddThreeUser;
    }

    public String getThreeTrueName() {
        return threeTrueName;
    }

    public void setThreeTrueName(String threeTrueName) {
        this.threeTrueName = threeTrueName;
    }

    public String getThreeNiceName() {
        return threeNiceName;
    }

    public void setThreeNiceName(String threeNiceName) {
        this.threeNiceName = threeNiceName;
    }

    public void setThreeUid(int threeUid) {
        this.threeUid = threeUid;
    }

    public void setThreeCallId(int threeCallId) {
        this.threeCallId = threeCallId;
    }

    public void setNiceName(String niceName) {
        this.niceName = niceName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
