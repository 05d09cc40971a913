/*
 * A native-backed event describing a change to a circle server: the operation, the server's id,
 * name and mode, custom data, URL, timestamp, sender, recipients and role. It is the type passed
 * to onServerUpdated and onReceiveInvitation on the server listener. Each accessor forwards to a
 * native method with no Java-side copy. The constructor runs nativeInit and finalize runs
 * nativeFinalize.
 */
package com.hyphenate.chat.adapter;

import java.util.List;

public class EMACircleServerEvent extends EMABase {
    public EMACircleServerEvent() {
        nativeInit();
    }

    public String getOperation() {
        return nativeGetOperation();
    }

    public void setOperation(String operation) {
        nativeSetOperation(operation);
    }

    public String getId() {
        return nativeGetId();
    }

    public void setId(String id) {
        nativeSetId(id);
    }

    public String getName() {
        return nativeGetName();
    }

    public void setName(String name) {
        nativeSetName(name);
    }

    public String getMode() {
        return nativeGetMode();
    }

    public void setMode(String mode) {
        nativeSetMode(mode);
    }

    public String getCustom() {
        return nativeGetCustom();
    }

    public void setCustom(String custom) {
        nativeSetCustom(custom);
    }

    public String getUrl() {
        return nativeGetUrl();
    }

    public void setUrl(String url) {
        nativeSetUrl(url);
    }

    /**
     * The timestamp is carried as a String, not a number, so callers parse it themselves if they
     * need to compare times.
     */
    public String getTs() {
        return nativeGetTs();
    }

    public void setTs(String ts) {
        nativeSetTs(ts);
    }

    public String getFrom() {
        return nativeGetFrom();
    }

    public void setFrom(String from) {
        nativeSetFrom(from);
    }

    /**
     * Returns whatever list the native side builds; the recipients are plain id strings.
     */
    public List<String> getTos() {
        return nativeGetTos();
    }

    public void setTos(List<String> tos) {
        nativeSetTos(tos);
    }

    /**
     * The role is a raw int that this class doesn't map to any type.
     */
    public int getRole() {
        return nativeGetRole();
    }

    public void setRole(int role) {
        nativeSetRole(role);
    }

    /**
     * Description and background have getters but no setters here, so they can only be read
     * through this class.
     */
    public String getDesc() {
        return nativeGetDesc();
    }

    public String getBackground() {
        return nativeGetBackground();
    }

    native String nativeGetBackground();
    native String nativeGetOperation();
    native void nativeSetOperation(String operation);
    native String nativeGetId();
    native void nativeSetId(String id);
    native String nativeGetName();
    native void nativeSetName(String name);
    native String nativeGetMode();
    native void nativeSetMode(String mode);
    native String nativeGetCustom();
    native void nativeSetCustom(String custom);
    native String nativeGetUrl();
    native void nativeSetUrl(String url);
    native String nativeGetTs();
    native void nativeSetTs(String ts);
    native String nativeGetFrom();
    native void nativeSetFrom(String from);
    native List<String> nativeGetTos();
    native void nativeSetTos(List<String> tos);
    native int nativeGetRole();
    native void nativeSetRole(int role);
    native String nativeGetUserId();
    native String nativeGetDesc();
    native void nativeInit();
    native void nativeFinalize();
    /**
     * Releases the native side and then runs the superclass finalize.
     */
    @Override
    public void finalize()throws Throwable {
        nativeFinalize();
        super.finalize();
    }
}
