package com.quaveren.mediamanager;

/**
 * Stand-in for the media engine's entities (see EMediaManager).
 */
public class EMediaEntities {

    public static class EMediaMember {
        public final String memberName;
        public final String extension;

        EMediaMember(String memberName, String extension) {
            this.memberName = memberName;
            this.extension = extension;
        }
    }

    /** The answer to one request: the result, or an error. */
    public interface EMediaIdBlockType {
        void onDone(Object uid, EMediaError error);
    }

    public enum EMediaErrorCode {
        EMEDIA_ERROR_NO_SESSION(1), EMEDIA_ERROR_NO_STREAM(2), EMEDIA_ERROR_NO_MEMBER(3);

        public final int errorcode;

        EMediaErrorCode(int errorcode) {
            this.errorcode = errorcode;
        }
    }

    public static class EMediaError {
        public final EMediaErrorCode code;
        public final String errorDescription;

        EMediaError(EMediaErrorCode code, String errorDescription) {
            this.code = code;
            this.errorDescription = errorDescription;
        }
    }
}
