package com.bravivio.base.link.listener;

/**
 * 支付结果
 */
public interface OnBravivioPayListener {

    /**
     * @param payType 支付方式 LConstant.AppPayTypeEnum 的 ordinal()，关闭支付对话框时为 -1
     * @param success 是否已支付
     */
    void onPayResult(int payType, boolean success);
}
