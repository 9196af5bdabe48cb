package com.bravivio.android.base.server;

import org.apache.commons.lang3.StringUtils;

/**
 * Server settings of the base library, set by the app at start.
 */
public class BaseRequest {

    /** Root of the server; relative image paths in answers are resolved against it. */
    public static String mainUrl = "";

    /** Where the app's latest version is checked. */
    public static String checkVersionUrl;

    /**
     * A module's request URL, built while its main URL was lastMainUrl, moved to mainUrl: a relative
     * URL gets mainUrl in front, one that starts with lastMainUrl gets mainUrl instead, and any
     * other full URL (set by the app) stays as it is.
     */
    public static String withMainUrl(String lastMainUrl, String mainUrl, String url) {
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return mainUrl + url;
        }
        if (StringUtils.isNotEmpty(lastMainUrl) && url.startsWith(lastMainUrl)) {
            return mainUrl + url.substring(lastMainUrl.length());
        }
        return url;
    }
}
