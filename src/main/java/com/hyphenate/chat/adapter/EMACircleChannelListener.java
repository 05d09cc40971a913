/*
 * Abstract listener for channel events. Subclasses implement handlers for channel creation,
 * deletion and update; members joining, exiting, being removed or muted; and invitations received,
 * accepted or declined. The constructor calls nativeInit and finalize calls nativeFinalize.
 */
package com.hyphenate.chat.adapter;

import java.util.List;

public abstract class EMACircleChannelListener extends EMABase {

  public EMACircleChannelListener() {
    this.nativeInit();
  }

  public abstract void onCreateChannel(EMACircleChannel channel, String operator);

  public abstract void onDeleteChannel(String serverId, String categoryId, String channelId, String operator);

  public abstract void onUpdateChannel(EMACircleChannel channel, String operator);

  /**
   * A joining member arrives as a full EMACircleUser rather than a name string.
   */
  public abstract void onMemberJoinedChannel(String serverId, String categoryId, String channelId, EMACircleUser user);

  /** receive invite to channel
   * */
  public abstract void onReceiveInvitation(String serverId, EMACircleChannelInviteInfo inviteInfo);

  /** invite be accepted
   * */
  public abstract void onInvitationBeAccepted(String serverId, String channelId, String inviter, String invitee);

  /** invite be rejected
   * */
  public abstract void onInvitationBeDeclined(String serverId, String channelId, String inviter, String invitee);
  /**
   * Removal reports the operator who removed userName, whereas onExitChannel, which follows,
   * carries only the username of the member who left.
   */
  public abstract void onMemberRemovedFromChannel(String serverId, String categoryId, String channelId, String userName, String operator);
  public abstract void onExitChannel(String serverId, String categoryId, String channelId, String username);

  /** member get muted from channel
   * */
  public abstract void onMemberMuteEventFromChannel(String serverId, String channelId, String operator, boolean isMuted, List<String> members);

  @Override
  public void finalize() throws Throwable {
    nativeFinalize();
    super.finalize();
  }

  native void nativeInit();
  native void nativeFinalize();
}
