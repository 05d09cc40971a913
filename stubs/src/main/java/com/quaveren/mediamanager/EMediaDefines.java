package com.quaveren.mediamanager;

/**
 * Stand-in for the media SDK's constants (the SDK itself can't be had): the notice codes a session
 * delegate is given and the stream types. The codes are those of CallManager.HMediaNoticeCode.
 */
public class EMediaDefines {

    public enum EMediaNoticeCode {
        EMEDIA_NOTICE_NONE(0),
        EMEDIA_NOTICE_STATS(100),
        EMEDIA_NOTICE_DISCONN(120),
        EMEDIA_NOTICE_RECONN(121),
        EMEDIA_NOTICE_POOR_QUALITY(122),
        EMEDIA_NOTICE_PUBLISH_SETUP(123),
        EMEDIA_NOTICE_SUBSCRIPTION_SETUP(124),
        EMEDIA_NOTICE_TAKE_CAMERA_PICTURE(125),
        EMEDIA_NOTICE_CUSTOM_MSG(126),
        EMEDIA_NOTICE_OPEN_CAMERA_FAIL(201),
        EMEDIA_NOTICE_OPEN_MIC_FAIL(202),
        EMEDIA_NOTICE_TAKE_CAMERA_PICTURE_FAILED(203),
        EMEDIA_NOTICE_NO_REMOTE_AUDIO(204),
        EMEDIA_NOTICE_NO_REMOTE_VIDEO(205);

        public final int noticeCode;

        EMediaNoticeCode(int code) {
            noticeCode = code;
        }

        /** The constant of a numeric code; an unknown code is EMEDIA_NOTICE_NONE. */
        static EMediaNoticeCode of(int code) {
            for (EMediaNoticeCode c : values()) {
                if (c.noticeCode == code) {
                    return c;
                }
            }
            return EMEDIA_NOTICE_NONE;
        }
    }

    /** A camera stream, or a desktop (screen) stream. */
    public enum EMediaStreamType {
        EMSTREAM_TYPE_NORMAL,
        EMSTREAM_TYPE_DESKTOP
    }
}
