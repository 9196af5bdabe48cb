package com.bravivio.wp.wxapi;

import com.bravivio.base.link.activity.BaseWXEntryActivity;

/**
 * 微信登录授权、分享的回调界面：微信按 包名.wxapi.WXEntryActivity 启动它，结果交给 BaseWXEntryActivity 处理
 */
public class WXEntryActivity extends BaseWXEntryActivity {
}
