package com.bravivio.android.base.server;

/**
 * Server settings of the base library, set by the app at start.
 */
public class BaseRequest {

    /** Root of the server; relative image paths in answers are resolved against it. */
    public static String mainUrl = "";

    /** Where the app's latest version is checked. */
    public static String checkVersionUrl;
}
