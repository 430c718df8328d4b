package com.quaveren.mediamanager;

/**
 * Stand-in for the media engine's constants (see EMediaManager).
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
        EMEDIA_NOTICE_OPEN_MIC_FAIL(202);

        public final int noticeCode;

        EMediaNoticeCode(int noticeCode) {
            this.noticeCode = noticeCode;
        }
    }

    public enum EMediaStreamType {
        EMSTREAM_TYPE_NORMAL, EMSTREAM_TYPE_DESKTOP
    }
}
