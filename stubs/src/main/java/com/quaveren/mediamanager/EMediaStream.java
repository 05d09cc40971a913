package com.quaveren.mediamanager;

import com.quaveren.mediamanager.EMediaDefines.EMediaStreamType;

/**
 * Stand-in for the media SDK's stream (the SDK itself can't be had): a stream published in a
 * conference, as the media server reports it.
 */
public class EMediaStream {
    public String streamId;
    public String memberName;
    public String streamName;
    public EMediaStreamType streamType;
    public boolean videoOff;
    public boolean audioOff;
    /** The JSON text the stream was published with. */
    public String extension;
    /** The stream's source id on the server. */
    public int csrc;
}
