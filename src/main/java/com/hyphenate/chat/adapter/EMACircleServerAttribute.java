/*
 * A native-backed set of attributes for a circle server, such as name, icon, description,
 * extension text, operation, type and background. Each accessor forwards to a native method with
 * no Java-side copy. The constructor runs nativeInit and finalize runs nativeFinalize.
 */
package com.hyphenate.chat.adapter;

import com.hyphenate.chat.EMCircleServerType;

public class EMACircleServerAttribute extends EMABase {

    public EMACircleServerAttribute() {
        nativeInit();
    }

    public String getName() {
        return nativeGetName();
    }

    public void setName(String name) {
        nativeSetName(name);
    }

    public String getIcon() {
        return nativeGetIcon();
    }

    public void setIcon(String icon) {
        nativeSetIcon(icon);
    }

    public String getDesc() {
        return nativeGetDesc();
    }

    public void setDesc(String desc) {
        nativeSetDesc(desc);
    }

    public String getExt() {
        return nativeGetExt();
    }

    public void setExt(String ext) {
        nativeSetExt(ext);
    }

    /**
     * The operation is a plain long handed unchanged to and from the native side; this class gives
     * its values no meaning.
     */
    public long getOperation() {
        return nativeGetOperation();
    }

    public void setOperation(long operation) {
        nativeSetOperation(operation);
    }

    native String nativeGetName();
    native void nativeSetName(String name);
    native String nativeGetIcon();
    native void nativeSetIcon(String icon);
    native String nativeGetDesc();
    native void nativeSetDesc(String desc);
    native String nativeGetExt();
    native void nativeSetExt(String ext);
    native long nativeGetOperation();
    native void nativeSetOperation(long operation);

    native void nativeInit();
    native void nativeFinalize();
    /**
     * Frees the native side before the superclass finalize runs.
     */
    @Override
    public void finalize() throws Throwable {
        nativeFinalize();
        super.finalize();
    }

    /**
     * Stores the enum's ordinal, so the order of EMCircleServerType constants decides the number
     * sent; a null type throws NullPointerException.
     */
    public void setType(EMCircleServerType type) {
        nativeSetType(type.ordinal());
    }

    /**
     * Gives back the stored number as a long rather than the enum.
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
