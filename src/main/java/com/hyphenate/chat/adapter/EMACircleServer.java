/*
 * A Java wrapper over a native circle-server record. The class has no fields of its own, so every
 * getter and setter forwards straight to a native method. The constructor calls nativeInit before
 * any accessor is used, and finalize calls nativeFinalize when the object is collected. Tags are
 * set as plain strings but read back as EMACircleTag objects, and the default channel id can only
 * be read.
 */
package com.hyphenate.chat.adapter;

import com.hyphenate.chat.EMCircleServerType;

import java.util.ArrayList;
import java.util.List;

public class EMACircleServer extends EMABase {
    /**
     * Runs nativeInit first, because each accessor below works through the native side.
     */
    public EMACircleServer() {
        nativeInit();
    }

    public String getServerId() {
        return nativeGetServerId();
    }
    public void setServerId(String mServerId) {
        nativeSetServerId(mServerId);
    }
    public int getInviteMode() {
        return nativeGetInviteMode();
    }
    public void setInviteMode(int mInviteMode) {
        nativeSetInviteMode(mInviteMode);
    }
    public String getName() {
        return nativeGetName();
    }
    public void setName(String mName) {
        nativeSetName(mName);
    }
    public String getIcon() {
        return nativeGetIcon();
    }
    public void setIcon(String mIcon) {
        nativeSetIcon(mIcon);
    }
    public String getDesc() {
        return nativeGetDesc();
    }
    public void setDesc(String mDesc) {
        nativeSetDesc(mDesc);
    }
    public String getCustom() {
        return nativeGetCustom();
    }
    public void setCustom(String mCustom) {
        nativeSetCustom(mCustom);
    }
    public String getOwner() {
        return nativeGetOwner();
    }
    public void setOwner(String mOwner) {
        nativeSetOwner(mOwner);
    }
    /**
     * Returns tag objects, while setTags takes only strings, so a list read here can't be passed
     * straight back to setTags.
     */
    public List<EMACircleTag> getTags() {
        return nativeGetTags();
    }
    public void setTags(ArrayList<String> mTags) {
        nativeSetTags(mTags);
    }

    /**
     * There is no setter for the default channel id, so it can only be read through this class.
     */
    public String getDefaultChannelId() {
        return nativeGetDefaultChannelId();
    }

    native String nativeGetServerId();
    native void nativeSetServerId(String serverId);
    native int nativeGetInviteMode();
    native void nativeSetInviteMode(int inviteMode);
    native String nativeGetName();
    native void nativeSetName(String name);
    native String nativeGetIcon();
    native void nativeSetIcon(String icon);
    native String nativeGetDesc();
    native void nativeSetDesc(String desc);
    native String nativeGetCustom();
    native void nativeSetCustom(String custom);
    native String nativeGetOwner();
    native void nativeSetOwner(String owner);
    native List<EMACircleTag> nativeGetTags();
    native void nativeSetTags(ArrayList<String> tags);
    native String nativeGetDefaultChannelId();
    native void nativeInit();
    native void nativeFinalize();
    /**
     * Releases the native side first and then runs the superclass finalize; the object must not be
     * used after this.
     */
    @Override
    public void finalize()throws Throwable {
        nativeFinalize();
        super.finalize();
    }

    /**
     * Sends the enum's ordinal, so reordering the constants in EMCircleServerType changes the
     * number stored natively; a null type throws NullPointerException.
     */
    public void setType(EMCircleServerType type) {
        nativeSetType(type.ordinal());
    }

    /**
     * Returns the raw long, not an EMCircleServerType; callers have to map the number back to the
     * enum themselves.
     */
    public long getType() {
        return nativeGetType();
    }

    public void setBackground(String backgroundUrl) {
        nativeSetBackground(backgroundUrl);
    }

    public String getBackground() {
        return nativeGetBackground();
    }

    native void nativeSetType(int type);

    native long nativeGetType();

    native void nativeSetBackground(String backgroundUrl);

    native String nativeGetBackground();
}
