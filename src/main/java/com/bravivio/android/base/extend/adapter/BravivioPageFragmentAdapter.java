package com.bravivio.android.base.extend.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 以Fragment为页面的PagerAdapter，页面和标题通过getFragments()、getTitles()添加，然后notifyDataSetChanged
 */
public class BravivioPageFragmentAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    /**
     * 为true时每次notifyDataSetChanged都重建所有页面，用于替换了Fragment的情况
     */
    private boolean refresh;

    /**
     * Uses the behaviour that calls setUserVisibleHint on the pages, which the lazy-loading
     * fragments rely on.
     */
    public BravivioPageFragmentAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    public List<Fragment> getFragments() {
        return fragments;
    }

    public List<String> getTitles() {
        return titles;
    }

    /**
     * 清空页面和标题
     */
    public void clear() {
        fragments.clear();
        titles.clear();
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * In refresh mode each fragment gets its own id, so the pager shows the new fragment at a
     * position instead of re-attaching the old one stored under the same position tag.
     */
    @Override
    public long getItemId(int position) {
        return refresh ? System.identityHashCode(fragments.get(position)) : position;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return refresh ? POSITION_NONE : super.getItemPosition(object);
    }

    /**
     * The title at the same index, or null when fewer titles than pages were added.
     */
    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return position < titles.size() ? titles.get(position) : null;
    }
}
