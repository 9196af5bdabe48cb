/*
 * Drives a BravivioRecyclerView inside a Robolectric activity. Its data listener records each page
 * number it is asked for, serves 20 rows for pages 1 and 2, and answers loadDone for any later
 * page. Each step scrolls the inner RecyclerView and then idles the main looper, so layout and any
 * page request it causes run before the asserts read the recorded pages and getData().
 */
package com.bravivio.android.base.views.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.views.control.BravivioViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A paged list loads page 1 by itself, asks for the next page when scrolled to its end and
 * stops asking once the source says loadDone.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioRecyclerViewTest {

    @Test
    public void asksNextPageAtEndUntilLoadDone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BravivioRecyclerView<String> list = new BravivioRecyclerView<>(activity);
        activity.setContentView(list);
        // Page numbers are kept in call order and compared as a whole, so a second request for the
        // same page would show as a duplicate entry.
        final List<Integer> pages = new ArrayList<>();
        list.setOnBravivioRecyclerDataListener(new OnBravivioRecyclerDataListener<String>() {
            @Override
            public void getData(int page, PageDataCallBack<String> callBack) {
                pages.add(page);
                // Page 3 is the first page to get loadDone, so at most 40 rows ever arrive (2 ×
                // 20).
                if (page > 2) {
                    callBack.loadDone();
                    return;
                }
                List<String> rows = new ArrayList<>();
                for (int i = 0; i < 20; i++) {
                    rows.add("第" + page + "页" + i);
                }
                callBack.loadData(page, rows);
            }

            @Override
            public int getItemViewLayout(String obj, int position, int bravivioViewType) {
                return android.R.layout.simple_list_item_1;
            }

            @Override
            public void onRenderView(String obj, int position, int bravivioViewType, BravivioViewHolder holder) {
                holder.setTextView(android.R.id.text1, obj);
            }
        });
        // Runs the queued main-thread work, including layout, before the first asserts read the
        // child views.
        shadowOf(Looper.getMainLooper()).idle();
        // Page 1 came by itself and fills more than the screen.
        assertEquals(Arrays.asList(1), pages);
        // Child 0 is the first row inflated from simple_list_item_1, whose root is the TextView
        // itself, so the cast holds.
        TextView firstRow = (TextView) list.getSuperRecyclerView().getChildAt(0);
        assertEquals("第1页0", firstRow.getText().toString());

        // Position 19 is the last of page 1's 20 rows, and reaching it must bring the request for
        // page 2.
        list.getSuperRecyclerView().scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 2), pages);
        assertEquals(40, list.getData().size());
        // Index 20 is the first row of page 2, right after page 1's indices 0 to 19.
        assertEquals("第2页0", list.getData().get(20));

        // Row 39 is the last row of page 2, so page 3 is asked for; its loadDone adds no rows and
        // the count stays 40.
        list.getSuperRecyclerView().scrollToPosition(39);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 2, 3), pages);

        // After loadDone the end of the list asks for nothing more.
        list.getSuperRecyclerView().scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The end of the list is reached again; an unchanged page list shows that loadDone stops
        // further requests.
        list.getSuperRecyclerView().scrollToPosition(39);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 2, 3), pages);
        assertEquals(40, list.getData().size());
    }
}
