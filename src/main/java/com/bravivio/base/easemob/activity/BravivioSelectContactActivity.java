/*
 * Lets the user pick contacts from a checkable contact list and returns them. The pick can be
 * limited to one contact, and a group code can be passed to the list. onCreate configures the list
 * from the launching Intent: letter mode from a feature flag, pre-checked codes, the group code
 * and single-check mode. Search filters only on submit, and closing the search view clears the
 * filter. The ok menu item packs the picks into one Intent as parallel arrays plus a JSON array of
 * the full entities. It then sets that Intent as the result, posts it on EventBus and finishes.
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
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EContactEntity;
import com.bravivio.base.easemob.views.BravivioEContactListView;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择好友
 */

public class BravivioSelectContactActivity extends BravivioBaseSlidingActivity {

    public static String EXTRA_CHECKED = "EXTRA_CHECKED";
    public static final String EXTRA_CGROUP_CODE = "EXTRA_CGROUP_CODE";
    public static String RESULT_CHECKED_USER_CODE = "RESULT_CHECKED_USER_CODE";
    public static String RESULT_CHECKED_USER_NAME = "RESULT_CHECKED_USER_NAME";
    public static String RESULT_CHECKED_USER_HEAD = "RESULT_CHECKED_USER_HEAD";
    public static String RESULT_CHECKED_USER = "RESULT_CHECKED_USER";
    public static String EXTRA_SINGLE_CHECK = "EXTRA_SINGLE_CHECK";
    private BravivioEContactListView contactListView;
    /**
     * Stays false unless the launching Intent has extras. In that case it takes
     * EXTRA_SINGLE_CHECK, which still defaults to false.
     */
    private boolean isSingleCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_select_contact);
        setTitle("选择好友");

        contactListView = getView(R.id.android_base_bravivioContactView);
        contactListView.setCheckUser(true);
        // Letter mode follows the 好友字母索引 feature flag in EConfig.
        contactListView.setLetter(EConfig.isOpenFunction(EConstant.ChatFunctionEnum.好友字母索引));

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(EXTRA_CHECKED)) {
                String[] checked = getIntent().getStringArrayExtra(EXTRA_CHECKED);
                contactListView.setDefaultChecked(checked);
            }
            // The group code is handed to the list only when the key is present; otherwise
            // setCgroupCode is never called.
            if (getIntent().getExtras().containsKey(EXTRA_CGROUP_CODE)) {
                contactListView.setCgroupCode(getIntent().getStringExtra(EXTRA_CGROUP_CODE));
            }
            // Applied whenever extras exist, so in that case the list is explicitly set to either
            // single-check or multi-check.
            isSingleCheck = getIntent().getBooleanExtra(EXTRA_SINGLE_CHECK, false);
            contactListView.setSingleCheck(isSingleCheck);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.android_base_menu_contact, menu);
        SearchView searchView = (SearchView) menu.findItem(com.bravivio.android.base.R.id.android_base_contact_search).getActionView();
        searchView.setQueryHint("输入关键字搜索");
        searchView.setMaxWidth((int) DensityUtils.getWidthInPx());
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Filtering happens only on submit; typing alone changes nothing, because
                        // onQueryTextChange just returns false.
                        contactListView.searchContact(query);
                        return false;
                    }


                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }


                }
        );
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening search changes only the title; the current filter stays.
                setTitle("搜索");
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing restores the title and clears the filter by searching with an empty
                // query.
                resetTitle();
                contactListView.searchContact("");
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.android_base_ok) {
            Map<String, EContactEntity> checkedUser = contactListView.getCheckedUsers();
            // This list holds mark names and feeds RESULT_CHECKED_USER_NAME. The user codes come
            // from the map keys.
            List<String> userName = new ArrayList<>();
            List<String> userHead = new ArrayList<>();
            for (EContactEntity user : checkedUser.values()) {
                // One entry per contact in the map's order, so equal mark names or image urls still
                // line up with the code array.
                userName.add(user.getMarkName());
                // getsUser() is dereferenced for every checked contact to read its head image url.
                userHead.add(user.getsUser().getUserHeadImgUrl());
            }
            if (checkedUser.size() != 0) {
                Intent intent = new Intent();
                // This is put before the caller's extras are copied, so a caller-supplied
                // EXTRA_DO_ACTION would replace this class name. The result extras below are put
                // afterwards and replace any caller extras of the same names.
                intent.putExtra("EXTRA_DO_ACTION", BravivioSelectContactActivity.class.getSimpleName());
                intent.putExtras(getIntent());
                intent.putExtra(RESULT_CHECKED_USER_CODE, checkedUser.keySet().toArray(new String[0]));
                intent.putExtra(RESULT_CHECKED_USER_NAME, userName.toArray(new String[0]));
                intent.putExtra(RESULT_CHECKED_USER_HEAD, userHead.toArray(new String[0]));
                // Gson serializes the map's values collection as a JSON array of EContactEntity
                // objects, in the same iteration order as the arrays above.
                intent.putExtra(RESULT_CHECKED_USER, new Gson().toJson(checkedUser.values()));
                // The result is set before posting, and both carry the same Intent instance.
                setResult(RESULT_OK, intent);
                EventBus.getDefault().post(intent);
            }
            // Closes even when nothing is checked. In that case no result is set and a caller
            // started for result sees RESULT_CANCELED.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
