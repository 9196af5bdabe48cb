package com.bravivio.android.base.listener;

/**
 * Result of paying an order.
 */
public interface OnBravivioPayOrderListener {

    /**
     * @param orderNo the order code
     * @param payType the payment way used
     * @param success whether the order was paid
     */
    void onPayResult(String orderNo, int payType, boolean success);
}
