// Stand-in for PagerBottomTabStrip's BaseTabItem (me.majiajie.pagerbottomtabstrip.item), which no registry here serves; only the members the app calls.
package me.majiajie.pagerbottomtabstrip.item;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * One item of the bottom bar; the app draws it (views.SpecialTab).
 */
public abstract class BaseTabItem extends FrameLayout {

    public BaseTabItem(Context context) {
        super(context);
    }

    /**
     * Shows the item as selected or not
     */
    public abstract void setChecked(boolean checked);

    /**
     * Shows the number on the item's badge; 0 hides the badge
     */
    public abstract void setMessageNumber(int number);
}
