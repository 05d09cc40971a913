/*
 * A native-backed voice channel that extends a circle channel with an RTC name stored on the
 * native side.
 */
package com.hyphenate.chat.adapter;

public class EMACircleVoiceChannel extends EMACircleChannel {
    public EMACircleVoiceChannel() {
        nativeInit();
    }

    public void setRtcName(String rtcName) {
        nativeSetRtcName(rtcName);
    }

    public String getRtcName() {
        return nativeGetRtcName();
    }

    native void nativeSetRtcName(String rtcName);
    native String nativeGetRtcName();

    /**
     * Overriding the init and finalize natives lets this subclass bind its own native functions
     * instead of the parent's.
     */
    @Override
    native void nativeInit();
    @Override
    native void nativeFinalize();
    @Override
    public void finalize()throws Throwable {
        nativeFinalize();
        super.finalize();
    }
}
