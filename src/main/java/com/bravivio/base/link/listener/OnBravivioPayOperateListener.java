package com.bravivio.base.link.listener;

import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.android.base.views.menu.BravivioPopupMenu;

/**
 * 支付密码验证通过后的操作
 */
public interface OnBravivioPayOperateListener {

    /**
     * @param popupMenu  支付密码对话框，由操作方关闭
     * @param etPassword 已验证的支付密码输入框
     * @param tvError    错误提示
     */
    void onPayOperate(BravivioPopupMenu popupMenu, EditText etPassword, TextView tvError);
}
