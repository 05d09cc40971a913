package com.quaveren.mediamanager;

/**
 * Stand-in for the media SDK's entities (the SDK itself can't be had): a conference member, an
 * error, and the callback every asynchronous call ends with.
 */
public class EMediaEntities {

    /** A member of a conference; extension is the JSON text the member joined with. */
    public static class EMediaMember {
        public String memberName;
        public String extension;

        @Override
        public String toString() {
            return memberName;
        }
    }

    public enum EMediaErrorCode {
        /** The media server could not be reached (or none is set). */
        EMEDIA_ERROR_NETWORK(1),
        /** The session has not joined (or has left) its conference. */
        EMEDIA_ERROR_NOT_JOINED(2),
        /** The media server refused the call (no such conference, member or stream). */
        EMEDIA_ERROR_REFUSED(3);

        public final int errorcode;

        EMediaErrorCode(int code) {
            errorcode = code;
        }
    }

    public static class EMediaError {
        public final EMediaErrorCode code;
        public final String errorDescription;

        public EMediaError(EMediaErrorCode code, String errorDescription) {
            this.code = code;
            this.errorDescription = errorDescription;
        }

        @Override
        public String toString() {
            return code + "(" + code.errorcode + "): " + errorDescription;
        }
    }

    /** The end of an asynchronous call: uid is its result (the stream id of a publish), error null on success. */
    public interface EMediaIdBlockType {
        void onDone(Object uid, EMediaError error);
    }
}
