package com.bravivio.base.link.listener;

/**
 * 第三方登录（授权）结果
 *
 * @param <T> 登录成功时得到的数据：用户信息或授权码
 */
public interface OnBravivioLoginListener<T> {

    void onLoginSuccess(T data);

    /**
     * @param message 失败原因
     */
    void onLoginFail(String message);
}
