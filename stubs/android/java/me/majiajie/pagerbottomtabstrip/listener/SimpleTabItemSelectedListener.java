// Stand-in for PagerBottomTabStrip's SimpleTabItemSelectedListener (me.majiajie.pagerbottomtabstrip.listener), which no registry here serves.
package me.majiajie.pagerbottomtabstrip.listener;

/**
 * Told when another item of the bar is selected.
 */
public interface SimpleTabItemSelectedListener {

    void onSelected(int index, int old);
}
