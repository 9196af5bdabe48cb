/*
 * Lets the user pick chat groups from a checkable group list and hands the picks back. onCreate
 * turns on checking and pre-checks any codes passed in EXTRA_CHECKED. The search action filters
 * the list as the user types. The ok menu item builds one Intent holding parallel arrays of codes,
 * names and image urls. That Intent is posted on the default EventBus and also set as the activity
 * result, and then the screen closes.
 */
package com.bravivio.base.easemob.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EChatGroupEntity;
import com.bravivio.base.easemob.views.BravivioEGroupListView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BravivioSelectChatGroupActivity extends BravivioBaseSlidingActivity {

    /**
     * Key names for the caller's pre-checked codes and for the three parallel result arrays.
     */
    public static String EXTRA_CHECKED = "EXTRA_CHECKED";
    public static String RESULT_CHECKED_GROUP_CODE = "RESULT_CHECKED_GROUP_CODE";
    public static String RESULT_CHECKED_GROUP_NAME = "RESULT_CHECKED_GROUP_NAME";
    public static String RESULT_CHECKED_GROUP_HEAD = "RESULT_CHECKED_GROUP_HEAD";
    private BravivioEGroupListView groupListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_select_chat_group);
        getSupportActionBar().setTitle("选择群组");

        groupListView = getView(R.id.android_base_bravivioGroupView);
        groupListView.setCheckGroup(true);

        // Both checks guard the lookup. getExtras() is null when the launching Intent carries no
        // extras, and without the key no default selection is applied.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(EXTRA_CHECKED)) {
                String[] checked = getIntent().getStringArrayExtra(EXTRA_CHECKED);
                groupListView.setDefaultChecked(checked);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.android_base_menu_contact, menu);
        // The search item's id is looked up through the base library's R class rather than this
        // module's.
        SearchView searchView = (SearchView) menu.findItem(com.bravivio.android.base.R.id.android_base_contact_search).getActionView();
        searchView.setQueryHint("输入关键字搜索");
        // The max width is set to the screen width in pixels so the expanded search field can span
        // the bar.
        searchView.setMaxWidth((int) DensityUtils.getWidthInPx());
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        groupListView.searchGroup(query);
                        // Returning false leaves the SearchView's default handling in place for
                        // both submit and text-change events.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Filtering runs on every text change, so a submit only repeats the last
                        // filter.
                        groupListView.searchGroup(newText);

                        return false;
                    }

                }
        );

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTitle("搜索");
                // Opening search resets the list by searching with an empty query.
                groupListView.searchGroup("");

            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setTitle("选择群组");
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.android_base_ok) {
            Map<String, EChatGroupEntity> checkedGroup = groupListView.getCheckedGroups();
            // Names and image urls are gathered in the map's order, one per group, so they pair with
            // the code array by index even when two groups share a name or image url.
            List<String> checkedGroupName = new ArrayList<>();
            List<String> checkedHead = new ArrayList<>();
            for (EChatGroupEntity group : checkedGroup.values()) {
                checkedGroupName.add(group.getCgroupName());
                checkedHead.add(group.getCgroupImageUrl());
            }
            // With an empty selection nothing is posted and no result is set, so a caller started
            // for result gets RESULT_CANCELED.
            if (checkedGroup.size() != 0) {
                Intent intent = new Intent();
                // All caller extras, EXTRA_CHECKED included, are copied first. EXTRA_DO_ACTION and
                // the result arrays are put afterwards, so they replace any caller extra of the
                // same name.
                intent.putExtras(getIntent());
                // Marks the Intent with this class's simple name. An EventBus subscriber that
                // receives every posted Intent can compare it to find this screen's result.
                intent.putExtra("EXTRA_DO_ACTION", BravivioSelectChatGroupActivity.class.getSimpleName());
                intent.putExtra(RESULT_CHECKED_GROUP_CODE, checkedGroup.keySet().toArray(new String[0]));
                intent.putExtra(RESULT_CHECKED_GROUP_NAME, checkedGroupName.toArray(new String[0]));
                intent.putExtra(RESULT_CHECKED_GROUP_HEAD, checkedHead.toArray(new String[0]));
                EventBus.getDefault().post(intent);
                setResult(RESULT_OK, intent);

            }
            // finish() runs whether or not any group was checked.
            finish();

        }
        return super.onOptionsItemSelected(item);
    }
}
