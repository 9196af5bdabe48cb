/*
 * Read-only holder of an app's name and logo; both fields have getters only and stay null unless
 * populated from outside.
 */
package com.bravivio.base.link.entity;

/**
 * 开放授权验证通过的应用
 */
public class AuthorizationEntity {

    private String appName;

    /**
     * 应用图标，服务端的相对地址
     */
    private String appLogo;

    public String getAppName() {
        return appName;
    }

    public String getAppLogo() {
        return appLogo;
    }
}
