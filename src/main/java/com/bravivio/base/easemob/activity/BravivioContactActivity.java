/*
 * Shows the friend list in a BravivioEContactListView. Feature switches in EConfig decide whether
 * it has a letter index and an add button. A search action view passes a submitted query to the
 * list, or an empty query when closed, and switches the title between a search label and the
 * default.
 */
package com.bravivio.base.easemob.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.views.BravivioEContactListView;

public class BravivioContactActivity extends BravivioBaseSlidingActivity {
    public static final String EXTRA_CGROUP_CODE = "EXTRA_CGROUP_CODE";

    private BravivioEContactListView contactListView;

    public void initView() {
        contactListView = getView(R.id.android_base_bravivioContactView);
        // The letter index is shown only when that feature switch is on.
        contactListView.setLetter(EConfig.isOpenFunction(EConstant.ChatFunctionEnum.好友字母索引));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_contact);
        setTitle("我的好友");
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.android_base_menu_group, menu);
        MenuItem searchItem = menu.findItem(com.bravivio.android.base.R.id.android_base_contact_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint("输入关键字搜索");
        // The max width is the screen width in pixels, so the expanded search view is not limited
        // to its default width.
        searchView.setMaxWidth((int) DensityUtils.getWidthInPx());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                contactListView.searchContact(query);
                // Only a submitted query triggers a search. Typing alone does nothing here.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BravivioContactActivity.this.setTitle("搜索");
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                BravivioContactActivity.this.resetTitle();
                // Closing the search resets the title and sends an empty query to the list.
                contactListView.searchContact("");
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.android_base_add) {
            AIntent.startAddContact(context);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once the options menu exists, so optionMenu can be used to hide the add item when
     * adding friends is switched off.
     */
    @Override
    public void onOptionsMenuInitDone() {
        super.onOptionsMenuInitDone();
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.添加好友)) {
            optionMenu.findItem(R.id.android_base_add).setVisible(false);
        }
    }
}
