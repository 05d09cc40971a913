/*
 * Describes a circle channel through accessors that each forward to a native getter or setter,
 * with no Java fields: server, channel and category ids, name, description, custom string, default
 * flag, type, user limit and mode. nativeInit runs in the constructor and nativeFinalize in
 * finalize. EMACircleChannelListener's create and update callbacks deliver instances of this
 * class.
 */
package com.hyphenate.chat.adapter;

import com.hyphenate.chat.EMCircleChannelMode;

public class EMACircleChannel extends EMABase {
  public EMACircleChannel() {
    this.nativeInit();
  }

  public String getServerlId() {
    return nativeGetServerlId();
  }

  public void setServerlId(String mServerlId) {
    nativeSetServerlId(mServerlId);
  }

  public String getChannelId() {
    return nativeGetChannelId();
  }

  public void setChannelId(String mChannelId) {
    nativeSetChannelId(mChannelId);
  }

  public String getName() {
    return nativeGetName();
  }

  public void setName(String mName) {
    nativeSetName(mName);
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

  public boolean isDefault() {
    return nativeGetIsDefault();
  }

  public void setIsDefault(boolean isDefault) {
    nativeSetIsDefault(isDefault);
  }

  /**
   * Returns the native int type unchanged; no range is checked in Java on either this side or in
   * setType.
   */
  public int type() {
    return nativeGetType();
  }

  public void setType(int type) {
    nativeSetType(type);
  }

  public int getMaxUsers() {
    return nativeGetMaxUsers();
  }

  /**
   * The limit is passed through as given, so zero or negative values are not filtered in Java.
   */
  public void setMaxUsers(int MaxUsers) {
    nativeSetMaxUsers(MaxUsers);
  }

  /**
   * Only the enum's int code crosses to native code, so getMode returns that int rather than an
   * EMCircleChannelMode. A null mode throws NullPointerException here, before any native call.
   */
  public void setMode(EMCircleChannelMode mode) {
    nativeSetMode(mode.getCode());
  }

  public int getMode() {
    return nativeGetMode();
  }

  public void setCategoryId(String categoryId) {
    nativeSetCategoryId(categoryId);
  }

  public String getCategoryId() {
    return nativeGetCateGoryId();
  }

  native String nativeGetServerlId();
  native void nativeSetServerlId(String serverId);

  native String nativeGetChannelId();
  native void nativeSetChannelId(String channelId);

  native String nativeGetName();
  native void nativeSetName(String name);

  native String nativeGetDesc();
  native void nativeSetDesc(String desc);

  native String nativeGetCustom();
  native void nativeSetCustom(String custom);

  native boolean nativeGetIsDefault();
  native void nativeSetIsDefault(boolean isDefault);

  native int nativeGetType();
  native void nativeSetType(int type);

  native int nativeGetMaxUsers();
  native void nativeSetMaxUsers(int maxUsers);

  native void nativeSetMode(int mode);
  native int nativeGetMode();

  native void nativeSetCategoryId(String categoryId);
  native String nativeGetCateGoryId();

  native void nativeInit();
  native void nativeFinalize();

  @Override
  public void finalize() throws Throwable {
    nativeFinalize();
    super.finalize();
  }

}
