/*
 * Abstract callback for circle-server events. A subclass implements the handlers, and the
 * constructor registers a native counterpart through nativeInit. Handlers receive either plain
 * user and server ids or EMACircleServer and EMACircleServerEvent objects.
 */
package com.hyphenate.chat.adapter;

import java.util.List;

public abstract class EMACircleServerListener extends EMABase {
    /**
     * Subclass constructors run after this one, so the native counterpart exists before their own
     * setup.
     */
    public EMACircleServerListener() {
        nativeInit();
    }

    public abstract void onServerCreated(EMACircleServer server);
    public abstract void onServerDeleted(String uid, String serverId);
    public abstract void onServerUpdated(EMACircleServerEvent operation);
    public abstract void onMemberJoinedServer(String uid, String serverId);
    public abstract void onMemberExitServer(String uid, String serverId);
    /**
     * Unlike the other member handlers, this one takes the server id first and a list of removed
     * members rather than a single uid.
     */
    public abstract void onMemberRemovedFromServer(String serverId, List<String> members);
    public abstract void onReceiveInvitation(EMACircleServerEvent circleServerEvent, String serverId);
    public abstract void onInvitationBeAccepted(String uid, String serverId);
    public abstract void onInvitationBeDeclined(String uid, String serverId);
    public abstract void onRoleAssigned(String uid, String serverId, int role);

    /**
     * Releases the native counterpart before the superclass finalize.
     */
    @Override
    public void finalize()throws Throwable {
        nativeFinalize();
        super.finalize();
    }

    native void nativeInit();
    native void nativeFinalize();
}
