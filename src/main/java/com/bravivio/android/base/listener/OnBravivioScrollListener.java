package com.bravivio.android.base.listener;

/**
 * Scroll position change of a view (BravivioWebView).
 */
public interface OnBravivioScrollListener {

    void onScrollChanged(int l, int t, int oldl, int oldt);
}
