package com.bravivio.android.base.listener;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页列表的数据回调：列表请求第 page 页时创建，取到数据后调用 loadData；
 * 第 1 页替换已有数据，之后的页追加，isLast（或空页）表示没有更多数据。
 */
public class PageDataCallBack<T> {

    /**
     * 由列表实现
     */
    public interface OnPageDataListener<T> {

        /** 一页数据到达（data 不为 null） */
        void onLoadData(int page, List<T> data, boolean isLast);

        /** 加载结束，不改动数据 */
        void onLoadDone();

        /** 在 index 处插入数据，返回是否插入 */
        boolean onAppendData(List<T> data, int index);
    }

    /**
     * The page this callback was created for; the page-less loadData overloads report against it.
     */
    private final int page;

    private final OnPageDataListener<T> listener;

    public PageDataCallBack(int page, OnPageDataListener<T> listener) {
        this.page = page;
        this.listener = listener;
    }

    public void loadData(int page, List<T> data) {
        // Without an explicit flag a null or empty page means the end: loadData(3, empty list)
        // reports page 3 with isLast true.
        loadData(page, data, data == null || data.isEmpty());
    }

    public void loadData(int page, List<T> data, boolean isLast) {
        // A null list is replaced by a new empty one, so onLoadData never receives null.
        listener.onLoadData(page, data == null ? new ArrayList<T>() : data, isLast);
    }

    /**
     * 作为本次请求的那一页
     */
    public void loadData(List<T> data) {
        loadData(page, data);
    }

    public void loadData(List<T> data, boolean isLast) {
        loadData(page, data, isLast);
    }

    public void loadDone() {
        listener.onLoadDone();
    }

    public boolean appendData(T item, int index) {
        // Wraps the single item in a one-element list and inserts it through the list overload.
        List<T> items = new ArrayList<>();
        items.add(item);
        return appendData(items, index);
    }

    public boolean appendData(List<T> items, int index) {
        return listener.onAppendData(items, index);
    }
}
