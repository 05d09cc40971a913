package com.hyphenate.chat;

import com.quaveren.mediamanager.EMediaDefines.EMediaStreamType;

/**
 * A media stream of the call, as the call's delegates see it.
 */
public class MediaStream {
    public final String streamId;
    public final String memberName;
    public final String streamName;

    public MediaStream(String streamId, String memberName, EMediaStreamType streamType, String streamName,
                       boolean videoOff, boolean audioOff, String extension, int csrc) {
        this.streamId = streamId;
        this.memberName = memberName;
        this.streamName = streamName;
    }
}
