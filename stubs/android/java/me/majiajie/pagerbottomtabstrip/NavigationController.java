// Stand-in for PagerBottomTabStrip's NavigationController (me.majiajie.pagerbottomtabstrip), which no registry here serves; only the members the app calls.
package me.majiajie.pagerbottomtabstrip;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;
import me.majiajie.pagerbottomtabstrip.listener.SimpleTabItemSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection and badges of the bar's items. A tap on an item selects it; a selection reaches the
 * listeners and the paired ViewPager, and a page change of the ViewPager selects its item.
 */
public class NavigationController {

    private final List<BaseTabItem> items;

    private final List<SimpleTabItemSelectedListener> listeners = new ArrayList<>();

    private ViewPager viewPager;

    private int selected = -1;

    NavigationController(List<BaseTabItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            items.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelect(index);
                }
            });
            items.get(i).setChecked(false);
        }
        if (!items.isEmpty()) {
            selected = 0;
            items.get(0).setChecked(true);
        }
    }

    public void setupWithViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSelect(position);
            }
        });
    }

    public void addSimpleTabItemSelectedListener(SimpleTabItemSelectedListener listener) {
        listeners.add(listener);
    }

    /**
     * Selects the item (and its page); nothing happens when it is already selected
     */
    public void setSelect(int index) {
        if (index == selected || index < 0 || index >= items.size()) return;
        int old = selected;
        selected = index;
        items.get(old).setChecked(false);
        items.get(index).setChecked(true);
        if (viewPager != null) {
            viewPager.setCurrentItem(index, false);
        }
        for (SimpleTabItemSelectedListener listener : new ArrayList<>(listeners)) {
            listener.onSelected(index, old);
        }
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * The item's badge; 0 hides it
     */
    public void setMessageNumber(int index, int number) {
        items.get(index).setMessageNumber(number);
    }
}
