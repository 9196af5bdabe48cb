// Stand-in for the QQ open SDK (com.tencent.connect), which no registry serves; only the members the app calls.
package com.tencent.connect.auth;

/**
 * After a login, the access token and openid of the QQ user.
 */
public class QQToken {

    private String accessToken;

    private String expiresIn;

    private String openId;

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }
}
