package com.bravivio.android.base.extend.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 以View列表为页面的PagerAdapter，页面直接通过getItems()增删，然后notifyDataSetChanged
 */
public class BravivioPageAdapter extends PagerAdapter {

    private final List<View> items = new ArrayList<>();

    /**
     * 页面列表
     */
    public List<View> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = items.get(position);
        // A page may still hang in the container (or elsewhere) when the pager rebuilds.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Pages follow their index in the list, and a page no longer in it is dropped, so
     * notifyDataSetChanged() shows added, removed or replaced pages.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        int index = items.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }
}
