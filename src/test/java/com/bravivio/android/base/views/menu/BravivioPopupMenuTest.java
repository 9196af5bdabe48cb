/*
 * Builds a BravivioPopupMenu with three items that share one listener, which stores the clicked
 * item. The menu hides the middle item and is bound to the long press of a plain View. The shown
 * menu is read from Robolectric's latest dialog, and its decor view is searched by item title.
 */
package com.bravivio.android.base.views.menu;

import static com.bravivio.android.base.ScreenTestSupport.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.bravivio.android.base.listener.OnBravivioMenuClick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A long press opens the menu bound to a view, a hidden item is left out, and a click on an
 * item closes the menu and reaches its OnBravivioMenuClick with the item's index.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioPopupMenuTest {

    @Test
    public void longPressShowsMenuAndItemClickReachesListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-slot array lets the anonymous listener hand the clicked item back to the test.
        final BravivioMenuItem[] clicked = new BravivioMenuItem[1];
        OnBravivioMenuClick onClick = new OnBravivioMenuClick() {
            @Override
            public void onClick(BravivioMenuItem item, View view) {
                clicked[0] = item;
            }
        };
        View message = new View(activity);
        BravivioPopupMenu.newInstance(activity)
                .addItem("复制", onClick)
                .addItem("转发消息", onClick)
                .addItem("删除", onClick)
                .setItemHidden("转发消息", true)
                .bindLongClick(message);

        assertTrue(message.performLongClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        // The hidden item's title must not appear anywhere under the dialog's decor view.
        assertNull(findByText(root, "转发消息"));

        View row = findByText(root, "删除");
        assertNotNull(row);
        // The view found is the title text, while the click handler sits on an ancestor row, so
        // the loop climbs parents until one is clickable.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();

        assertEquals("删除", clicked[0].getTitle());
        // Index 2 is the item's place in the order added (0, 1, 2), so hiding item 1 does not
        // renumber the last item.
        assertEquals(2, clicked[0].getIndex());
        assertFalse(dialog.isShowing());
    }
}
