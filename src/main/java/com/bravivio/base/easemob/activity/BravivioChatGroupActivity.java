/*
 * Shows a searchable list of chat groups in a BravivioEGroupListView; an optional tag from the
 * intent is handed to the list and passed on to the group creation screen. Text typed in the
 * action bar search view filters the list, a tapped group opens its group chat, and the add menu
 * item is hidden when group creation is switched off.
 */
package com.bravivio.base.easemob.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EChatGroupEntity;
import com.bravivio.base.easemob.listener.OnBravivioGroupListener;
import com.bravivio.base.easemob.views.BravivioEGroupListView;

/**
 * 群列表
 */
public class BravivioChatGroupActivity extends BravivioBaseSlidingActivity implements OnBravivioGroupListener {
    private BravivioEGroupListView bravivioEGroupListView;

    /**
     * Copies the tag from the intent only when its key is present, leaving the list's own default
     * tag otherwise.
     */
    public void initView() {
        bravivioEGroupListView = getView(R.id.android_base_bravivioGroupView);
        bravivioEGroupListView.setOnBravivioGroupListener(this);

        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey(AConstant.BravivioChatGroupActivity.EXTRA_TAG.name())) {
                bravivioEGroupListView.setGroupTag(getIntent().getStringExtra(AConstant.BravivioChatGroupActivity.EXTRA_TAG.name()));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_group);
        setTitle("群组");
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.android_base_menu_group, menu);
        SearchView searchView = (SearchView) menu.findItem(com.bravivio.android.base.R.id.android_base_contact_search).getActionView();
        searchView.setQueryHint("输入关键字搜索");
        // Lets the expanded search view span the full screen width in pixels.
        searchView.setMaxWidth((int) DensityUtils.getWidthInPx());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // The list is filtered on every keystroke, not only on submit; returning false
                // leaves the rest of the event to SearchView's default handling.
                bravivioEGroupListView.searchGroup(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                bravivioEGroupListView.searchGroup(query);
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the search retitles the screen and calls searchGroup with an empty
                // string as the starting query.
                setTitle("搜索");
                bravivioEGroupListView.searchGroup("");
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search restores the normal title; returning false keeps the default
                // close behaviour.
                resetTitle();
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onGroupClick(EChatGroupEntity chatGroupEntity) {
        AIntent.startChatGroup(context, chatGroupEntity.getCgroupCode());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.android_base_add) {
            // The create screen receives the list's current tag, so a group created from a tagged
            // list carries the same tag.
            getActivity(BravivioChatGroupCreateActivity.class).putExtra(AConstant.BravivioChatGroupCreateActivity.EXTRA_TAG.name(), bravivioEGroupListView.getGroupTag()).startActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuInitDone() {
        // Runs after the options menu exists, so optionMenu can be used here to hide the add item
        // when 创建群 is off.
        super.onOptionsMenuInitDone();
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.创建群)) {
            optionMenu.findItem(R.id.android_base_add).setVisible(false);
        }
    }
}
