/*
 * Holds two enums whose constants carry meaning by position. AppPayTypeEnum's ordinal is reported
 * as the pay type, so reordering its constants changes the numbers callers receive.
 */
package com.bravivio.base.link;

/**
 * 主要功能：常量
 */
public class LConstant {

    /**
     * 可开启的功能（LConfig.addFunction），全部功能为开启所有功能
     */
    public enum LinkFunctionEnum {
        全部功能,
        微信支付,
        支付宝支付,
        余额支付,
        银行卡提现,
        分享到微信好友,
        分享到微信朋友圈,
        分享到微信收藏,
        分享到QQ好友,
        分享到QQ空间,
        红包用户详情
    }

    /**
     * 支付方式，以 ordinal() 作为支付结果的 payType；顺序同提现方式（0-支付宝，1-微信）
     */
    public enum AppPayTypeEnum {
        支付宝,
        微信,
        余额
    }
}
