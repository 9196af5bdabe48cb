package com.bravivio.android.base.server;

import android.net.Uri;

/**
 * Builds the app's own scheme links (the content of its QR codes).
 */
public class BaseAppScheme {

    /**
     * @param schemePrefix the link up to the parameter, e.g. "bravivio://bravivio.add.friend/"
     * @param content      the parameter, e.g. a user or group code
     * @return the prefix followed by the URI-encoded content
     */
    public static String buildSchemeContent(String schemePrefix, String content) {
        return schemePrefix + Uri.encode(content);
    }
}
