package com.bravivio.base.link.listener;

/**
 * 开放授权：由 APP 提供登录状态和授权信息，授权、分享给其他应用时使用
 */
public interface OnBravivioAuthorizationListener {

    /**
     * @return 授权成功后交给其他应用的授权信息
     */
    String getAuthorizationInfo();

    /**
     * @return 当前是否已登录
     */
    boolean isLogged();

    /**
     * 打开登录界面
     */
    void startLogin();
}
