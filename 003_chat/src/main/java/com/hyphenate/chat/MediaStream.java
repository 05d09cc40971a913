package com.hyphenate.chat;

import com.quaveren.mediamanager.EMediaDefines.EMediaStreamType;

/**
 * A media stream of the call, as the call's delegates see it.
 */
public class MediaStream {
    public final String streamId;
    public final String memberName;
    public final EMediaStreamType streamType;
    public final String streamName;
    public final boolean videoOff;
    public final boolean audioOff;
    /** JSON text the member published the stream with. */
    public final String extension;
    public final int csrc;

    public MediaStream(String streamId, String memberName, EMediaStreamType streamType, String streamName,
                       boolean videoOff, boolean audioOff, String extension, int csrc) {
        this.streamId = streamId;
        this.memberName = memberName;
        this.streamType = streamType;
        this.streamName = streamName;
        this.videoOff = videoOff;
        this.audioOff = audioOff;
        this.extension = extension;
        this.csrc = csrc;
    }
}
