package com.quaveren.mediamanager;

import android.view.View;

import com.quaveren.mediamanager.EMediaDefines.EMediaStreamType;

/**
 * Stand-in for the media SDK's publish settings (the SDK itself can't be had): what a publish sends.
 */
public class EMediaPublishConfiguration {
    boolean videoOff;
    boolean mute;
    boolean useBackCamera;
    EMediaStreamType pubType = EMediaStreamType.EMSTREAM_TYPE_NORMAL;
    View pubView;
    int vwidth;
    int vheight;
    String extension;

    public void setVideoOff(boolean videoOff) {
        this.videoOff = videoOff;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setUseBackCamera(boolean useBackCamera) {
        this.useBackCamera = useBackCamera;
    }

    public void setPubType(EMediaStreamType pubType) {
        this.pubType = pubType;
    }

    /** The view whose content a desktop stream shows. */
    public void setPubView(View pubView) {
        this.pubView = pubView;
    }

    public void setVwidth(int vwidth) {
        this.vwidth = vwidth;
    }

    public void setVheight(int vheight) {
        this.vheight = vheight;
    }

    /** JSON text the stream carries to the other members. */
    public void setExtension(String extension) {
        this.extension = extension;
    }
}
