/*
 * Describes a channel invitation. It holds the server's id, name, icon and description, plus the
 * channel's id, name, description and category id. Each setter and getter forwards to a native
 * method, and the Java object keeps no fields of its own.
 * EMACircleChannelListener.onReceiveInvitation delivers it, alongside a separate server id
 * argument.
 */
package com.hyphenate.chat.adapter;

public class EMACircleChannelInviteInfo extends EMABase {
  public EMACircleChannelInviteInfo() {
    // nativeInit runs once per instance, here in the constructor, and pairs with the
    // nativeFinalize call in finalize.
    nativeInit();
  }

  //region get,set
  public String getServerId() {
    return this.nativeGetServerId();
  }

  public void setServerId(String serverId) {
    this.nativeSetServerId(serverId);
  }

  public String getServerName() {
    return this.nativeGetServerName();
  }

  public void setServerName(String serverName) {
    this.nativeSetServerName(serverName);
  }

  public String getServerIcon() {
    return this.nativeGetServerIcon();
  }

  public void setServerIcon(String serverIcon) {
    this.nativeSetServerIcon(serverIcon);
  }

  public String getChannelId() {
    return this.nativeGetChannelId();
  }

  public void setChannelId(String channelId) {
    this.nativeSetChannelId(channelId);
  }

  public String getChannelName() {
    return this.nativeGetChannelName();
  }

  public void setChannelName(String channelName) {
    this.nativeSetChannelName(channelName);
  }

  public String getChannelDesc() {
    return this.nativeGetChannelDesc();
  }

  public void setChannelDesc(String channelDesc) {
    this.nativeSetChannelDesc(channelDesc);
  }

  /**
   * Server description and category id complete the invite details. Like the accessors above, they
   * are written and read only through native calls.
   */
  public void setServerDesc(String serverDesc) {
    this.nativeSetServerDesc(serverDesc);
  }

  public String getServerDesc() {
    return this.nativeGetServerDesc();
  }

  public void setCategoryId(String categoryId) {
    this.nativeSetCategoryId(categoryId);
  }

  public String getCategoryId() {
    return this.nativeGetCategoryId();
  }
  //endregion

  //region native
  native String nativeGetServerId();
  native void nativeSetServerId(String serverId);

  native String nativeGetServerName();
  native void nativeSetServerName(String serverName);

  native String nativeGetServerIcon();
  native void nativeSetServerIcon(String serverIcon);

  native String nativeGetChannelId();
  native void nativeSetChannelId(String channelId);

  native String nativeGetChannelName();
  native void nativeSetChannelName(String channelName);

  native String nativeGetChannelDesc();
  native void nativeSetChannelDesc(String channelDesc);

  native void nativeInit();
  native void nativeFinalize();

  native void nativeSetServerDesc(String serverDesc);
  native String nativeGetServerDesc();

  native void nativeSetCategoryId(String categoryId);
  native String nativeGetCategoryId();
  //endregion

  @Override
  public void finalize() throws Throwable {
    // nativeFinalize runs before super.finalize, so the native call happens before the
    // superclass's own finalization.
    nativeFinalize();
    super.finalize();
  }
}
