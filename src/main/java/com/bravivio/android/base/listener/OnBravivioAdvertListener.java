package com.bravivio.android.base.listener;

import android.widget.ImageView;

import java.util.List;

/**
 * Data source and page renderer of a BravivioAdvertViewPageLayout (banner).
 */
public interface OnBravivioAdvertListener<T> {

    /**
     * Receives the loaded adverts.
     */
    interface AdvertCallBack<T> {
        void loadData(List<T> data);
    }

    /**
     * Loads the adverts and hands them to callBack.
     */
    void getAdvertData(AdvertCallBack<T> callBack);

    /**
     * Renders one advert into its page.
     *
     * @return true when the advert was rendered
     */
    boolean onRenderAdvertView(T advert, int position, ImageView imageView);
}
