package com.quaveren.mediamanager;

import com.quaveren.mediamanager.EMediaDefines.EMediaNoticeCode;
import com.quaveren.mediamanager.EMediaDefines.EMediaStreamType;
import com.quaveren.mediamanager.EMediaEntities.EMediaMember;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the media SDK's session (the SDK itself can't be had): one member's place in one
 * conference of the media server, made from a ticket by {@link EMediaManager#newSessionWithTicket}.
 * Once joined, its delegate is told, on the session's polling thread, what the other members do.
 */
public class EMediaSession {

    public interface EMediaSessionDelegate {
        void joinMember(EMediaSession session, EMediaMember member);

        void exitMember(EMediaSession session, EMediaMember member);

        void addStream(EMediaSession session, EMediaStream stream);

        void removeStream(EMediaSession session, EMediaStream stream);

        void updateStream(EMediaSession session, EMediaStream stream);

        /** The server closed the conference for this member. */
        void passiveCloseReason(EMediaSession session, int reason, String desc);

        /** A notice: a control message of another member (user), or one of the server's. */
        void notice(EMediaSession session, EMediaNoticeCode code, String user, String desc, Object ext);

        void changeRole(EMediaSession session);

        void updateAttrs(EMediaSession session, EMediaAttribute[] attributes);
    }

    /** Unique per session. */
    public String instanceId;
    /** The member name: the ticket's "memName" until joined, then the one the server joined. */
    public String myName;
    public int role;

    final String confrId;
    final String extension;
    final EMediaSessionDelegate delegate;
    /** Published stream ids and their types. */
    final Map<String, EMediaStreamType> published = new ConcurrentHashMap<>();
    final Set<String> subscribed = Collections.synchronizedSet(new HashSet<String>());
    /** From a successful join until exit. */
    volatile boolean joined;
    /** Forgotten by the server: only exit is left. */
    volatile boolean closed;
    volatile boolean statistics;

    EMediaSession(String instanceId, String confrId, String myName, String extension,
                  EMediaSessionDelegate delegate) {
        this.instanceId = instanceId;
        this.confrId = confrId;
        this.myName = myName;
        this.extension = extension;
        this.delegate = delegate;
    }
}
