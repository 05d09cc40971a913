/*
 * Holds the VEC video state in one shared instance: newVecConfig returns the same object on every
 * call, so all callers see one set of switches and session ids. Each field is volatile, so a write
 * on one thread is seen by later reads on others, but writes to several fields are not made
 * together.
 */
package com.hyphenate.chat;

/**
 * State of the video sessions of the newer version (VEC): the tenant's feature switches and the
 * current session. {@link #newVecConfig()} returns the one shared instance.
 */
public class VecConfig {
    private static final VecConfig sVecConfig = new VecConfig();
    /** The last login-check reply. */
    public static String value;

    private volatile boolean popupView;
    private volatile boolean enableVecVideo;
    private volatile boolean enableCecVideo;
    private volatile boolean enableReport;
    private volatile String sessionId;
    private volatile String visitorId;
    private volatile String userName;

    public static VecConfig newVecConfig() {
        return sVecConfig;
    }

    public boolean isPopupView() {
        return popupView;
    }

    public void setPopupView(boolean popupView) {
        this.popupView = popupView;
    }

    public boolean isEnableVecVideo() {
        return enableVecVideo;
    }

    public void setEnableVecVideo(boolean enableVecVideo) {
        this.enableVecVideo = enableVecVideo;
    }

    public boolean isEnableCecVideo() {
        return enableCecVideo;
    }

    public void setEnableCecVideo(boolean enableCecVideo) {
        this.enableCecVideo = enableCecVideo;
    }

    public boolean isEnableReport() {
        return enableReport;
    }

    public void setEnableReport(boolean enableReport) {
        this.enableReport = enableReport;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public void setVisitorId(String visitorId) {
        this.visitorId = visitorId;
    }

    public String getUserName() {
        return userName;
    }
}
