/*
 * Carries the attributes of a circle channel: name, description, ext string, type, RTC channel id,
 * operation and user limit. Each accessor delegates to a native method, and no state is held in
 * Java. The constructor calls nativeInit and finalize calls nativeFinalize.
 */
package com.hyphenate.chat.adapter;

public class EMACircleChannelAttribute extends EMABase {
  public EMACircleChannelAttribute() {
    this.nativeInit();
  }

  public String getName() {
    return nativeGetName();
  }

  public void setName(String name) {
    nativeSetName(name);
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
   * Type and max users travel as plain ints and are not validated before reaching native code.
   */
  public int getType() {
    return nativeGetType();
  }

  public void setType(int type) {
    nativeSetType(type);
  }

  public void setRtcChannelId(String rtcChannelId) {
    this.nativeSetRtcChannelId(rtcChannelId);
  }

  public String getRtcChannelId() {
    return this.nativeGetRtcChannelId();
  }

  /**
   * Operation is the only long-valued attribute, and it is passed to and from native code without
   * conversion.
   */
  public long getOperation() {
    return nativeGetOperation();
  }

  public void setOperation(long operation) {
    nativeSetOperation(operation);
  }

  public int getMaxUsers() {
    return nativeGetMaxUsers();
  }

  public void setMaxUsers(int MaxUsers) {
    nativeSetMaxUsers(MaxUsers);
  }

  native String nativeGetName();
  native void nativeSetName(String name);

  native String nativeGetDesc();
  native void nativeSetDesc(String desc);

  native String nativeGetExt();
  native void nativeSetExt(String ext);

  native int nativeGetType();
  native void nativeSetType(int type);

  native long nativeGetOperation();
  native void nativeSetOperation(long operation);

  native int nativeGetMaxUsers();
  native void nativeSetMaxUsers(int MaxUsers);

  native void nativeSetRtcChannelId(String rtcChannelId);
  native String nativeGetRtcChannelId();

  native void nativeInit();
  native void nativeFinalize();

  /**
   * This runs only when the garbage collector finalizes the object, so the timing of
   * nativeFinalize is not predictable.
   */
  @Override
  public void finalize() throws Throwable {
    nativeFinalize();
    super.finalize();
  }

}
