/*
 * Holds a circle category's server id, category id, name and default flag, with each getter and
 * setter forwarding straight to a native method and no value kept in a Java field. The constructor
 * calls nativeInit and finalize calls nativeFinalize. EMACircleCategoryListener receives instances
 * of this class in its create and update callbacks.
 */
package com.hyphenate.chat.adapter;

public class EMACircleCategory extends EMABase {

  public EMACircleCategory() {
    this.nativeInit();
  }

  /**
   * setServerlId pairs with getServerId; both go through the same native server id accessors.
   */
  public void setServerlId(String serverId) {
    nativeSetServerId(serverId);
  }

  public String getServerId() {
    return nativeGetServerId();
  }

  public void setCategoryId(String categoryId) {
    nativeSetCategoryId(categoryId);
  }

  public String getCategoryId() {
    return nativeGetCategoryId();
  }

  public void setName(String name) {
    nativeSetName(name);
  }

  public String getName() {
    return nativeGetName();
  }

  public void setDefault(boolean isDefault) {
    nativeSetDefault(isDefault);
  }

  public boolean isDefault() {
    return nativeIsDefault();
  }

  native void nativeSetServerId(String serverId);
  native String nativeGetServerId();

  native void nativeSetCategoryId(String categoryId);
  native String nativeGetCategoryId();

  native void nativeSetName(String name);
  native String nativeGetName();

  native void nativeSetDefault(boolean isDefault);
  native boolean nativeIsDefault();

  native void nativeInit();
  native void nativeFinalize();

  @Override
  public void finalize() throws Throwable {
    nativeFinalize();
    super.finalize();
  }

}
