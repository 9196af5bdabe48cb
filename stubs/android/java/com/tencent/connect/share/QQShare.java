// Stand-in for the QQ open SDK (com.tencent.connect), which no registry serves; only the members the app calls.
package com.tencent.connect.share;

/**
 * Bundle keys and values of a share to a QQ friend (Tencent.shareToQQ).
 */
public class QQShare {

    public static final String SHARE_TO_QQ_KEY_TYPE = "req_type";

    /** 图文 */
    public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;

    /** 音乐 */
    public static final int SHARE_TO_QQ_TYPE_AUDIO = 2;

    public static final String SHARE_TO_QQ_TITLE = "title";

    public static final String SHARE_TO_QQ_SUMMARY = "summary";

    public static final String SHARE_TO_QQ_APP_NAME = "appName";

    public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";

    public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";

    public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "imageLocalUrl";

    public static final String SHARE_TO_QQ_AUDIO_URL = "audio_url";
}
