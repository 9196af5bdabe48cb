/*
 * Sets up a letter list over four names that are grouped by first letter, with one final footer
 * row that shows the data count. The list asks for page 1 and gets the four names, and every later
 * page is empty. The test checks that only the four names are counted. It also checks that the
 * shown rows insert a letter row before each group and the footer comes last.
 */
package com.bravivio.android.base.views.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.listener.OnBravivioLetterListener;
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
 * A letter list puts a letter row before each group and counts only the data rows, as the
 * contact list uses it (footer row with the count).
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioLetterRecyclerViewTest {

    @Test
    public void groupsRowsUnderLetterRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // final, because the listener reads getDataCount from it inside the anonymous class.
        final BravivioLetterRecyclerView<String> letterView = new BravivioLetterRecyclerView<>(activity);
        // Set as the content view so the list gets attached and laid out.
        activity.setContentView(letterView);
        letterView.setOnBravivioLetterListener(new OnBravivioLetterListener<String>() {
            @Override
            public String getLetter(String obj) {
                // The grouping key is the first character: "Amy" gives "A".
                return obj.substring(0, 1);
            }

            @Override
            public void getData(int page, PageDataCallBack<String> callBack) {
                // Only page 1 has data; an empty later page ends loading.
                callBack.loadData(page, page == 1 ? Arrays.asList("Amy", "Andy", "Bob", "Carl") : new ArrayList<String>());
            }

            @Override
            public int getItemViewLayout(String obj, int position, int bravivioViewType) {
                return android.R.layout.simple_list_item_1;
            }

            @Override
            public void onRenderView(String obj, int position, int bravivioViewType, BravivioViewHolder holder) {
                // The view type arrives as an ordinal and is compared with the enum's ordinals.
                if (bravivioViewType == BravivioViewTypeEnum.LetterView.ordinal()) {
                    holder.setTextView(android.R.id.text1, getLetter(obj));
                } else if (bravivioViewType == BravivioViewTypeEnum.FinalBottomView.ordinal()) {
                    holder.setTextView(android.R.id.text1, "共" + letterView.getDataCount() + "位好友");
                } else {
                    holder.setTextView(android.R.id.text1, obj);
                }
            }
        });
        // Asks for one final bottom row, which is drawn as FinalBottomView with the count.
        letterView.getRecyclerView().setBottomFinalCount(1);
        // Runs the posted loading and layout before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Letter rows and the footer are not counted: 4 names give 4.
        assertEquals(4, letterView.getDataCount());
        RecyclerView recyclerView = letterView.getRecyclerView().getSuperRecyclerView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            shown.add(((TextView) recyclerView.getChildAt(i)).getText().toString());
        }
        // Amy and Andy fall under A, Bob under B, Carl under C, and the footer is last: eight
        // rows.
        assertEquals(Arrays.asList("A", "Amy", "Andy", "B", "Bob", "C", "Carl", "共4位好友"), shown);
    }
}
