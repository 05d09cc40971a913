/*
 * Abstract callback base for category events: subclasses implement the four handlers, which carry
 * either a whole EMACircleCategory or plain server and category ids, plus the operator. The
 * constructor runs nativeInit and finalize runs nativeFinalize.
 */
package com.hyphenate.chat.adapter;

public abstract class EMACircleCategoryListener extends EMABase {
  public EMACircleCategoryListener() {
    this.nativeInit();
  }

  public abstract void onCreateCategory(EMACircleCategory category, String operator);

  public abstract void onDeleteCategory(String serverId, String categoryId, String operator);

  public abstract void onUpdateCategory(EMACircleCategory category, String operator);

  public abstract void onTransferChannel(String serverId, String channelId, String categoryId, String categoryName, String operator);

  @Override
  public void finalize() throws Throwable {
    nativeFinalize();
    super.finalize();
  }

  native void nativeInit();
  native void nativeFinalize();
}
