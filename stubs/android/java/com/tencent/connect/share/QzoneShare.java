// Stand-in for the QQ open SDK (com.tencent.connect), which no registry serves; only the members the app calls.
package com.tencent.connect.share;

/**
 * Bundle keys and values of a share to Qzone (Tencent.shareToQzone).
 */
public class QzoneShare {

    public static final String SHARE_TO_QZONE_KEY_TYPE = "req_type";

    /** 图文 */
    public static final int SHARE_TO_QZONE_TYPE_IMAGE_TEXT = 1;

    public static final String SHARE_TO_QQ_TITLE = "title";

    public static final String SHARE_TO_QQ_SUMMARY = "summary";

    public static final String SHARE_TO_QQ_APP_NAME = "appName";

    public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";

    /** 图片地址，ArrayList&lt;String&gt; */
    public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";
}
