/*
 * Holds app URL overrides, each with an enable flag, and picks which URL to use. getInstance loads
 * one shared instance from the "ConfigData" attribute of the "AppConfig" record. Setters change
 * only memory until save writes the whole object back. The URL-resolving getters return an
 * override or fall back to the caller's default.
 */
package com.bravivio.android.base.entity;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.BaseApplication;
import com.bravivio.android.base.utils.BaseAppUtils;

import org.apache.commons.lang3.StringUtils;

public class AppConfigEntity {

    private String mainUrl;
    private String h5Url;
    private String serverH5Url;

    /**
     * Flags start true, so a URL that is set counts unless it is switched off.
     */
    private boolean mainUrlEnable = true;
    private boolean h5UrlEnable = true;
    private boolean serverH5UrlEnable = true;

    private static AppConfigEntity appConfig;

    /**
     * Synchronized so that concurrent first calls load only once. Later calls return the cached
     * object without reading the record again.
     */
    public synchronized static AppConfigEntity getInstance() {
        if (appConfig == null) {
            appConfig = ARecord.get("AppConfig").getObject("ConfigData", AppConfigEntity.class);
        }
        return appConfig;
    }

    public String getH5Url() {
        return h5Url;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public String getServerH5Url() {
        return serverH5Url;
    }

    public boolean isH5UrlEnable() {
        return h5UrlEnable;
    }

    public boolean isMainUrlEnable() {
        return mainUrlEnable;
    }

    public boolean isServerH5UrlEnable() {
        return serverH5UrlEnable;
    }

    public void save() {
        // Serializes every field, flags included, as JSON. The setters alone never persist
        // anything.
        ARecord.get("AppConfig").setAttr("ConfigData", JSON.toJSONString(this));
    }

    public void setH5Url(String h5Url) {
        this.h5Url = h5Url;
    }

    public void setH5UrlEnable(boolean h5UrlEnable) {
        this.h5UrlEnable = h5UrlEnable;
    }

    public void setMainUrl(String mainUrl) {
        this.mainUrl = mainUrl;
    }

    public void setMainUrlEnable(boolean mainUrlEnable) {
        this.mainUrlEnable = mainUrlEnable;
    }

    public void setServerH5Url(String serverH5Url) {
        this.serverH5Url = serverH5Url;
    }

    public void setServerH5UrlEnable(boolean serverH5UrlEnable) {
        this.serverH5UrlEnable = serverH5UrlEnable;
    }

    // Local override applies only in debuggable builds; then the server value, then the default.
    public String getH5Url(String defaultH5Url) {
        if (StringUtils.isNotEmpty(h5Url) && BaseAppUtils.isApkDebuggable(BaseApplication.GlobalContext) && isH5UrlEnable()) {
            return h5Url;
        }
        // The server value applies in any build, but only when it is non-empty and enabled. For
        // example, with h5Url "x" in a non-debuggable build and serverH5Url empty, the default is
        // returned.
        if (StringUtils.isNotEmpty(serverH5Url) && isServerH5UrlEnable()) {
            return serverH5Url;
        }
        return defaultH5Url;
    }

    // Local override applies only in debuggable builds.
    public String getMainUrl(String defaultMainUrl) {
        // There is no server step here, so a non-debuggable build always gets the default.
        if (StringUtils.isNotEmpty(mainUrl) && BaseAppUtils.isApkDebuggable(BaseApplication.GlobalContext) && isMainUrlEnable()) {
            return mainUrl;
        }
        return defaultMainUrl;
    }

}
