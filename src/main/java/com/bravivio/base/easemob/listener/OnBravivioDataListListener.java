package com.bravivio.base.easemob.listener;

import com.bravivio.android.base.views.control.BravivioViewHolder;

/**
 * Adapter-style hooks for a list of T. The layout id returned for a viewType is the one
 * onRenderView then fills.
 */
public interface OnBravivioDataListListener<T> {

    /**
     * 渲染数据到view
     *
     * @param t        数据
     * @param index    数据所在位置
     * @param viewType view类型
     * @param holder   view持有者
     */
    boolean onRenderView(T t, int index, int viewType, BravivioViewHolder holder);

    /**
     * 返回当前ViewType对应的layout的id
     *
     * @param t
     * @param index
     * @param viewType
     * @return
     */
    int getItemViewLayout(T t, int index, int viewType);

}
