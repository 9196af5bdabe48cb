/*
 * Lays out views in pages of a 4-by-2 grid inside a ViewPager. addView keeps every view other than
 * the pager in items instead of adding it as a child. relayoutChild rebuilds the pages from items,
 * each page a vertical LinearLayout of rows of cells, and hands them to the shared page adapter.
 * It runs on attach. Views added after that, or a new item padding, show only after relayoutChild
 * is called again.
 */
package com.bravivio.android.base.views.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bravivio.android.base.extend.adapter.BravivioPageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页网格布局：添加进来的子控件按每页4列2行排列，左右滑动翻页（聊天输入框的“更多”操作项）
 */
public class BravivioGridPagerLayout extends FrameLayout {

    /**
     * Together with ROW_COUNT this gives 8 items per page.
     */
    private static final int COLUMN_COUNT = 4;
    private static final int ROW_COUNT = 2;

    /**
     * 添加进来的子控件，按添加顺序排列
     */
    private final List<View> items = new ArrayList<>();
    private ViewPager viewPager;
    private BravivioPageAdapter pageAdapter;
    /**
     * 每个格子的内边距（px）
     */
    private int itemPadding;

    public BravivioGridPagerLayout(@NonNull Context context) {
        super(context);
        initView();
    }

    public BravivioGridPagerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioGridPagerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        viewPager = new ViewPager(getContext());
        pageAdapter = new BravivioPageAdapter();
        viewPager.setAdapter(pageAdapter);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Every view added here, from XML or code, becomes a grid item; only the pager itself is a
     * real child. The pages are built on attach and by relayoutChild().
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // initView adds the pager through this same method, so only that exact instance passes
        // through to the real child list.
        if (child == viewPager) {
            super.addView(child, index, params);
        } else {
            items.add(child);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        relayoutChild();
    }

    public void setItemPadding(int itemPadding) {
        this.itemPadding = itemPadding;
    }

    /**
     * 重新分页排列所有子控件，添加子控件后调用
     */
    public void relayoutChild() {
        // Only the pages are discarded; items is kept, so each call rebuilds from the same views
        // in the same order.
        pageAdapter.getItems().clear();
        LinearLayout page = null;
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // With 10 items, a page starts at i = 0 and i = 8, and a row starts at 0, 4 and 8.
            // Page 2 then holds one row with two cells, still half the page high because the
            // weight sum stays 2.
            if (i % (COLUMN_COUNT * ROW_COUNT) == 0) {
                page = new LinearLayout(getContext());
                page.setOrientation(LinearLayout.VERTICAL);
                // Fixed sums keep the cells of a part-filled page the same size as on a full one.
                page.setWeightSum(ROW_COUNT);
                pageAdapter.getItems().add(page);
            }
            if (i % COLUMN_COUNT == 0) {
                row = new LinearLayout(getContext());
                row.setWeightSum(COLUMN_COUNT);
                page.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            }
            View item = items.get(i);
            // On a second relayout each item still sits in its old cell. It has to be detached
            // first, because adding a view that already has a parent throws IllegalStateException.
            if (item.getParent() != null) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            FrameLayout cell = new FrameLayout(getContext());
            cell.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            // The item keeps its own width and height, centred in the cell.
            ViewGroup.LayoutParams params = item.getLayoutParams();
            // LayoutParams here is FrameLayout's, because this class extends FrameLayout. Items
            // without params are sized to their content.
            cell.addView(item, new LayoutParams(params != null ? params.width : LayoutParams.WRAP_CONTENT,
                    params != null ? params.height : LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        pageAdapter.notifyDataSetChanged();
    }
}
