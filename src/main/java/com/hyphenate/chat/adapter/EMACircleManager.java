/*
 * Gives Java callers a native circle service covering servers, their members, roles and tags, plus
 * categories, channels, channel members and mutes. Each public method hands its arguments and the
 * caller's EMAError to a native method and returns that method's result, which is an adapter
 * object, a plain list or map, a boolean or int, or an EMCursorResult page. Paged queries take a
 * pageSize and a cursor string, and these reach native code untouched. Listener registration and
 * finalize add no Java-side state, so native code holds whatever state the calls share.
 */
package com.hyphenate.chat.adapter;

import com.hyphenate.chat.EMCircleServerSearchType;
import com.hyphenate.chat.EMCursorResult;

import java.util.List;
import java.util.Map;

/**
 * A thin pass-through to native code: every public method forwards its arguments unchanged, except
 * queryServers, which turns its enum into an int. Each call hands the caller's EMAError to native
 * code. The Java side neither throws nor reads it, so callers check it after the call.
 */
public class EMACircleManager extends  EMABase {
  /**
   * The server object is returned exactly as native code produced it. No null check happens here,
   * so after a failed call e is the only reliable signal.
   */
  public EMACircleServer createServer(EMACircleServerAttribute attribute, EMAError e) {
    return nativeCreateServer(attribute, e);
  }

  /**
   * Native methods are bound by exact name and signature. Renaming one without the native side
   * gives UnsatisfiedLinkError at its first call.
   */
  native EMACircleServer nativeCreateServer(EMACircleServerAttribute attribute, EMAError e);
  /**
   * Only finalize calls this.
   */
  native void nativeFinalize();

  /**
   * Frees the native object before super.finalize; the manager is not to be used after this.
   */
  @Override
  public void finalize() throws Throwable {
    // Runs before super.finalize so that native cleanup happens while this Java object is still
    // fully intact.
    nativeFinalize();
    super.finalize();
  }

  /**
   * Returns nothing, so the caller can learn whether the delete worked only by reading e.
   */
  public void deleteServer(String serverId, EMAError e) {
    nativeDeleteServer(serverId, e);
  }

  native void nativeDeleteServer(String serverId, EMAError e);

  /**
   * The returned server is whatever native code reports after applying attribute. Nothing on the
   * Java side merges attribute into an earlier object.
   */
  public EMACircleServer updateServer(String serverId, EMACircleServerAttribute attribute, EMAError e) {
    return nativeUpdateServer(serverId, attribute, e);
  }

  native EMACircleServer nativeUpdateServer(String serverId, EMACircleServerAttribute attribute, EMAError e);

  public EMACircleServer joinToServer(String serverId, EMAError e) {
    return nativeJoinToServer(serverId, e);
  }

  native EMACircleServer nativeJoinToServer(String serverId, EMAError e);

  public void exitFromServer(String serverId, EMAError e) {
    nativeExitFromServer(serverId, e);
  }

  native void nativeExitFromServer(String serverId, EMAError e);

  /**
   * The public name and the native name are spelled differently. Callers bind to the public name
   * and JNI binds to the native one, so renaming either side alone breaks its own link.
   */
  public void kickFormServer(String serverId, String userName, EMAError e) {
    nativeKickFromServer(serverId, userName, e);
  }

  native void nativeKickFromServer(String serverId, String userName, EMAError e);

  /**
   * ext is forwarded as an opaque string. No format or length is imposed here, and the same holds
   * for inviteJoinToChannel.
   */
  public void inviteJoinToServer(String serverId, String username, String ext, EMAError e) {
    nativeInviteJoinToServer(serverId, username, ext, e);
  }

  native void nativeInviteJoinToServer(String serverId, String username, String ext, EMAError e);

  /**
   * inviter is passed with serverId to native code. The server returned on acceptance comes back
   * exactly as native code produced it.
   */
  public EMACircleServer agreeInviteJoinToServer(String serverId, String inviter, EMAError e) {
    return nativeAgreeInviteJoinToServer(serverId, inviter, e);
  }

  native EMACircleServer nativeAgreeInviteJoinToServer(String serverId, String inviter, EMAError e);

  public void declineInviteJoinToServer(String serverId, String inviter, EMAError e) {
    nativeDeclineInviteJoinToServer(serverId, inviter, e);
  }

  native void nativeDeclineInviteJoinToServer(String serverId, String inviter, EMAError e);

  /**
   * Takes tag names and returns EMACircleTag objects. removeTagsFromServer takes tag ids instead,
   * so a caller removing tags gets those ids from the result of this method or of fetchServerTags.
   */
  public List<EMACircleTag> addTagsToServer(String serverId, List<String> tagNames, EMAError e) {
    return nativeAddTagsToServer(serverId, tagNames, e);
  }

  native List<EMACircleTag> nativeAddTagsToServer(String serverId, List<String> tagNames, EMAError e);

  public List<EMACircleTag> fetchServerTags(String serverId, EMAError e) {
    return nativeFetchServerTags(serverId, e);
  }

  native List<EMACircleTag> nativeFetchServerTags(String serverId, EMAError e);

  /**
   * tagIds are forwarded without de-duplication or an empty-list check.
   */
  public void removeTagsFromServer(String serverId, List<String> tagIds, EMAError e) {
    nativeRemoveTagsFromServer(serverId, tagIds, e);
  }

  native void nativeRemoveTagsFromServer(String serverId, List<String> tagIds, EMAError e);

  /**
   * role is sent as a raw int, and fetchSelfServerRole likewise returns a raw int. Neither
   * direction converts to an enum in this class.
   */
  public void setServerRole(String serverId, String username, int role, EMAError e) {
    nativeSetServerRole(serverId, username, role, e);
  }

  native void nativeSetServerRole(String serverId, String username, int role, EMAError e);

  /**
   * Forwards to nativeQueryServerRole and returns its int as is; no mapping to a role type happens
   * here.
   */
  public int fetchSelfServerRole(String serverId, EMAError e) {
    return nativeQueryServerRole(serverId,e);
  }

  native int nativeQueryServerRole(String serverId, EMAError e);

  /**
   * pageSize and cursor go to native code unchecked. Nothing here limits pageSize or replaces a
   * null cursor, and the same holds for every paged query below.
   */
  public EMCursorResult<EMACircleServer> queryJoinedServers(int pageSize, String cursor, EMAError e) {
    return nativeQueryJoinedServers(pageSize, cursor, e);
  }

  native EMCursorResult<EMACircleServer> nativeQueryJoinedServers(int pageSize, String cursor, EMAError e);

  /**
   * A single lookup by id with no cursor, unlike the paged queries around it.
   */
  public EMACircleServer queryServerDetail(String serverId, EMAError e) {
    return nativeQueryServerDetail(serverId, e);
  }

  native EMACircleServer nativeQueryServerDetail(String serverId, EMAError e);

  /**
   * Returns a plain List with no cursor. queryServers is the paged, typed search.
   */
  public List<EMACircleServer> queryServersWithKeyword(String keyword, EMAError e) {
    return nativeQueryServerWithKeyword(keyword, e);
  }

  native List<EMACircleServer> nativeQueryServerWithKeyword(String keyword, EMAError e);

  /**
   * A paged query like queryJoinedServers that also takes serverId, so pages of different servers
   * are fetched independently.
   */
  public EMCursorResult<EMACircleUser> queryServerMembers(String serverId, int pageSize, String cursor, EMAError e) {
    return nativeQueryServerMembers(serverId, pageSize, cursor, e);
  }

  native EMCursorResult<EMACircleUser> nativeQueryServerMembers(String serverId, int pageSize, String cursor, EMAError e);

  /**
   * mode goes to native code as a raw int with no range check. EMACircleChannel.setMode, by
   * contrast, sends EMCircleChannelMode.getCode().
   */
  public EMACircleChannel createChannel(int mode, String serverId, String categoryId, EMACircleChannelAttribute orgChannelAttribute, EMAError e) {
    return nativeCreateChannel(mode, serverId, categoryId, orgChannelAttribute, e);
  }

  native EMACircleChannel nativeCreateChannel(int mode, String serverId, String categoryId, EMACircleChannelAttribute orgChannelAttribute, EMAError e);

  public void deleteChannel(String serverId, String channelId, EMAError e) {
    nativeDeleteChannel(serverId, channelId, e);
  }

  native void nativeDeleteChannel(String serverId, String channelId, EMAError e);

  /**
   * Takes both serverId and channelId. Every channel operation below follows the same serverId,
   * channelId argument order.
   */
  public EMACircleChannel updateChannel(String serverId, String channelId, EMACircleChannelAttribute orgChannelAttribute, EMAError e) {
    return nativeUpdateChannel(serverId, channelId, orgChannelAttribute, e);
  }

  native EMACircleChannel nativeUpdateChannel(String serverId, String channelId, EMACircleChannelAttribute orgChannelAttribute, EMAError e);

  /**
   * Returns the channel as native code reports it after the join. Void methods such as
   * exitFromChannel report only through e.
   */
  public EMACircleChannel joinToChannel(String serverId, String channelId, EMAError e) {
    return nativeJoinToChannel(serverId, channelId, e);
  }

  native EMACircleChannel nativeJoinToChannel(String serverId, String channelId, EMAError e);

  public void exitFromChannel(String serverId, String channelId, EMAError e) {
    nativeExitFromChannel(serverId, channelId, e);
  }

  native void nativeExitFromChannel(String serverId, String channelId, EMAError e);

  /**
   * username names the member being removed from the channel. The caller's own identity is not
   * passed here.
   */
  public void kickFromChannel(String serverId, String channelId, String username, EMAError e) {
    nativeKickFromChannel(serverId, channelId, username, e);
  }

  native void nativeKickFromChannel(String serverId, String channelId, String username, EMAError e);

  public void inviteJoinToChannel(String serverId, String channelId, String username, String ext, EMAError e) {
    nativeInviteJoinToChannel(serverId, channelId, username, ext, e);
  }

  native void nativeInviteJoinToChannel(String serverId, String channelId, String username, String ext, EMAError e);

  public EMACircleChannel agreeInviteJoinToChannel(String serverId, String channelId, String inviter, EMAError e) {
    return nativeAgreeInviteJoinToChannel(serverId, channelId, inviter, e);
  }

  native EMACircleChannel nativeAgreeInviteJoinToChannel(String serverId, String channelId, String inviter, EMAError e);

  public void declineInviteJoinToChannel(String serverId, String channelId, String inviter, EMAError e) {
    // The native name here is spelled differently from this method. It must stay as is, because
    // JNI binds it by exact name.
    nativeDeclineInviteJoinToChannle(serverId, channelId, inviter, e);
  }

  native void nativeDeclineInviteJoinToChannle(String serverId, String channelId, String inviter, EMAError e);

  /**
   * muteDuration is passed through as a long with no range or sign check.
   */
  public void muteUserInChannel(String serverId, String channelId, String username, long muteDuration, EMAError e) {
    nativeMuteUserInChannel(serverId, channelId, username, muteDuration, e);
  }

  native void nativeMuteUserInChannel(String serverId, String channelId, String username, long muteDuration, EMAError e);

  /**
   * Unlike muteUserInChannel, no duration is passed.
   */
  public void unmuteUserInChannel(String serverId, String channelId, String username, EMAError e) {
    nativeUnMuteUserInChannel(serverId, channelId, username, e);
  }

  native void nativeUnMuteUserInChannel(String serverId, String channelId, String username, EMAError e);

  /**
   * The channel object is returned exactly as native code produced it.
   */
  public EMACircleChannel queryChannelDetail(String serverId, String channelId, EMAError e) {
    return nativeQueryChannelDetail(serverId, channelId, e);
  }

  native EMACircleChannel nativeQueryChannelDetail(String serverId, String channelId, EMAError e);

  /**
   * Lists public channels only. queryVisiblePrivateChannelsInServer is the matching call for
   * private channels, so a full listing needs both.
   */
  public EMCursorResult<EMACircleChannel> queryPublicChannelsInServer(String serverId, int pageSize, String cursor, EMAError e) {
    return nativeQueryPublicChannelsInServer(serverId, pageSize, cursor, e);
  }

  native EMCursorResult<EMACircleChannel> nativeQueryPublicChannelsInServer(String serverId, int pageSize, String cursor, EMAError e);

  /**
   * Pages over members of one channel and returns EMACircleUser entries, the same element type as
   * queryServerMembers.
   */
  public EMCursorResult<EMACircleUser> queryChannelMembers(String serverId, String channelId, int pageSize, String cursor, EMAError e) {
    return nativeQueryChannelMembers(serverId, channelId, pageSize, cursor, e);
  }

  native EMCursorResult<EMACircleUser> nativeQueryChannelMembers(String serverId, String channelId, int pageSize, String cursor, EMAError e);

  public EMCursorResult<EMACircleChannel> queryVisiblePrivateChannelsInServer(String serverId, int pageSize, String cursor, EMAError e) {
    // The native name is spelled differently from the public method and has to stay as is for JNI
    // binding. The same is true of the two methods at the Visibel-named public method further
    // down.
    return nativeQueryVisibelPrivateChannelsInServer(serverId, pageSize, cursor, e);
  }

  native EMCursorResult<EMACircleChannel> nativeQueryVisibelPrivateChannelsInServer(String serverId, int pageSize, String cursor, EMAError e);

  /**
   * A boolean return cannot carry a failure by itself, so e is what separates "not joined" from a
   * call that failed.
   */
  public boolean queryUserIsJoinedChannel(String serverId, String channelId, EMAError e) {
    return nativeQueryUserIsJoinedChannel(serverId, channelId, e);
  }

  native boolean nativeQueryUserIsJoinedChannel(String serverId, String channelId, EMAError e);

  /**
   * Registration happens only on the native side. Nothing here keeps a Java reference, removes a
   * listener or drops duplicates, so whether adding the same listener twice matters is decided
   * natively.
   */
  public void addCircleServerListener(EMACircleServerListener serverListener){
    nativeAddServerListener(serverListener);
  }
  native void nativeAddServerListener(EMACircleServerListener serverListener);

  /**
   * Behaves like addCircleServerListener. No Java reference is kept and no remove method exists in
   * this class.
   */
  public void addCircleCategoryListener(EMACircleCategoryListener categoryListener){
    nativeAddCategoryListener(categoryListener);
  }

  native void nativeAddCategoryListener(EMACircleCategoryListener categoryListener);

  /**
   * Channel listener registration is forwarded in the same way.
   */
  public void addCircleChannelListener(EMACircleChannelListener channelListener){
    nativeAddChannelListener(channelListener);
  }

  native void nativeAddChannelListener(EMACircleChannelListener channelListener);

  /**
   * As with queryUserIsJoinedChannel, a false result has to be read together with e.
   */
  public boolean checkSelfIsInServer(String serverId, EMAError e) {
    return nativeCheckSelfIsInServer(serverId, e);
  }

  native boolean nativeCheckSelfIsInServer(String serverId, EMAError e);

  /**
   * The map comes straight from native code and is returned without change.
   */
  public Map<String, Long> fetchChannelMuteUsers(String serverId, String channelId, EMAError e) {
    return nativeFetchChannelMuteUsers(serverId, channelId, e);
  }

  native Map<String, Long> nativeFetchChannelMuteUsers(String serverId, String channelId, EMAError e);

  /**
   * Sends type.ordinal(), so reordering or inserting EMCircleServerSearchType constants changes
   * what native code receives: the first constant sends 0, the second 1. A null type throws
   * NullPointerException here, before any native call.
   */
  public EMCursorResult<EMACircleServer> queryServers(EMCircleServerSearchType type, String value, int pageSize, String cursor, EMAError e) {
    return nativeQueryServers(type.ordinal(), value, pageSize, cursor, e);
  }

  native EMCursorResult<EMACircleServer> nativeQueryServers(int type, String value, int pageSize, String cursor, EMAError e);

  /**
   * categoryName is passed through without a check for empty or duplicate names.
   */
  public EMACircleCategory createCategory(String serverId, String categoryName, EMAError e) {
    return nativeCreateCategory(serverId, categoryName, e);
  }

  native EMACircleCategory nativeCreateCategory(String serverId, String categoryName, EMAError e);

  /**
   * Replaces the category's name by id. The returned category comes back exactly as native code
   * produced it.
   */
  public EMACircleCategory updateCategory(String serverId, String categoryId, String newCategoryName, EMAError e) {
    return nativeUpdateCategory(serverId, categoryId, newCategoryName, e);
  }

  native EMACircleCategory nativeUpdateCategory(String serverId, String categoryId, String newCategoryName, EMAError e);

  /**
   * Pages over categories with the same pageSize and cursor handling as the other paged queries.
   */
  public EMCursorResult<EMACircleCategory> fetchCategoryInServer(String serverId, int pageSize, String cursor, EMAError e) {
    return nativeFetchCategoryInServer(serverId, pageSize, cursor, e);
  }

  native EMCursorResult<EMACircleCategory> nativeFetchCategoryInServer(String serverId, int pageSize, String cursor, EMAError e);

  /**
   * Returns nothing, so the outcome is known only through e.
   */
  public void destoryCategory(String serverId, String categoryId, EMAError e) {
    nativeDestoryCategory(serverId, categoryId, e);
  }

  native void nativeDestoryCategory(String serverId, String categoryId, EMAError e);

  /**
   * Narrows the public channel listing to one category. The private counterpart follows.
   */
  public EMCursorResult<EMACircleChannel> fetchPublicChannelsInCategory(String serverId, String categoryId, int pageSize, String cursor, EMAError e) {
    return nativeFetchPublicChannelsInCategory(serverId, categoryId, pageSize, cursor, e);
  }

  native EMCursorResult<EMACircleChannel> nativeFetchPublicChannelsInCategory(String serverId, String categoryId, int pageSize, String cursor, EMAError e);

  /**
   * The public name is spelled differently from the other methods. It mirrors the native method
   * name, and both are bound by exact name.
   */
  public EMCursorResult<EMACircleChannel> fetchVisibelPrivateChannelsInCategory(String serverId, String categoryId, int pageSize, String cursor, EMAError e) {
    return nativeFetchVisibelPrivateChannelsInCategory(serverId, categoryId, pageSize, cursor, e);
  }

  native EMCursorResult<EMACircleChannel> nativeFetchVisibelPrivateChannelsInCategory(String serverId, String categoryId, int pageSize, String cursor, EMAError e);

  /**
   * The argument order is serverId, categoryId, channelId.
   * EMACircleCategoryListener.onTransferChannel gives channelId before categoryId.
   */
  public void transferCategory(String serverId, String categoryId, String channelId, EMAError e) {
    nativeTransferCategory(serverId, categoryId, channelId, e);
  }

  native void nativeTransferCategory(String serverId, String categoryId, String channelId, EMAError e);

  /**
   * Returns only channel id strings in each page rather than EMACircleChannel objects.
   * queryChannelDetail can fetch a full channel for each id.
   */
  public EMCursorResult<String> fetchJoinedChannelIdsInServer(String serverId, int pageSize, String cursor, EMAError e) {
    return nativeFetchJoinedChannelIdsInServer(serverId, pageSize, cursor, e);
  }

  /**
   * The only private native method here; all callers go through fetchJoinedChannelIdsInServer.
   */
  private native EMCursorResult<String> nativeFetchJoinedChannelIdsInServer(String serverId, int pageSize, String cursor, EMAError e);
}
