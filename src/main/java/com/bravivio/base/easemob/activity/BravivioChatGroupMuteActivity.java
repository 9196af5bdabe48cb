/*
 * Shows the muted members of one group and lets the user mute more of them or unmute one at a
 * time. The group code from the launching intent goes into every request. getData fills the list
 * and a local copy, mutedUsers. The search box filters that copy without a request, and an unmute
 * removes the row from both. Muting goes through BravivioChatGroupUsersActivity in selection mode,
 * and the codes it returns under request code 1 are sent to the server before the list reloads
 * from page 1.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.widget.SearchView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.server.ERequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BravivioChatGroupMuteActivity extends BravivioBaseSlidingActivity implements OnBravivioRecyclerDataListener<EUserEntity> {
    /**
     * Key for the group code extra. onCreate reads it only when the intent has extras; otherwise
     * groupCode stays null and is passed as it is to every request.
     */
    public static String EXTRA_GROUP_CODE = "EXTRA_GROUP_CODE";
    private String groupCode;
    private BravivioRecyclerView<EUserEntity> recyclerView;
    /**
     * Holds the full muted list from the last successful load, less the users unmuted since.
     * searchUser filters this copy locally and never changes it.
     */
    private List<EUserEntity> mutedUsers = new ArrayList<>();

    @Override
    public void getData(int page, final PageDataCallBack<EUserEntity> callBack) {
        // The page argument is ignored. The whole muted list always arrives as page 1. On failure
        // or a null result nothing is loaded, and mutedUsers keeps its previous contents.
        ERequestHelper.showMuteUser(groupCode, new SimpleHttpCallBack<List<EUserEntity>>() {
            @Override
            public void onCallBackEntity(boolean isReqSuccess, String resultMsg, List<EUserEntity> result) {
                super.onCallBackEntity(isReqSuccess, resultMsg, result);
                if (isReqSuccess && result != null) {
                    // Clearing before addAll replaces the copy rather than appending to it, so a
                    // reload after muting does not duplicate entries.
                    mutedUsers.clear();
                    mutedUsers.addAll(result);
                    callBack.loadData(1, result, true);
                    // The count comes from the server list size, e.g. 4 muted users give a count
                    // of 4. The unmute path recomputes it later from the rows left.
                    setTitle("群禁言（" + result.size() + "）");
                }
            }
        });
    }

    public void initView() {
        recyclerView = getView(R.id.android_base_bravivioRecyclerView);
        // With this activity as the data listener, the recycler calls getData to load rows, and
        // getItemViewLayout and onRenderView to draw them.
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.setItemPadding(DensityUtils.dip2px(0.5f));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the member picker started with request code 1 is handled. A cancelled pick or an
        // empty selection comes back without RESULT_OK, so nothing is sent.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // These are the selected members' user codes, and all of them are muted in one addMute
            // request.
            final String[] userCodes = data.getStringArrayExtra(BravivioChatGroupUsersActivity.RESULT_USER_CODE);
            // The callback is built before the dialog so that the dialog's cancel listener can
            // cancel this same request.
            SimpleHttpCallBack simpleHttpCallBack = new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean isReqSuccess, String resultMsg, Object data) {
                    super.onCallBack(isReqSuccess, resultMsg, data);
                    // The progress dialog closes on success and on failure alike. On success page
                    // 1 reloads through getData, which refreshes mutedUsers and the title count.
                    // On failure the server message is shown in an alert and the list is left as
                    // it was.
                    hideProgress();
                    if (isReqSuccess) {
                        ERequestHelper.clearMuteCache();
                        recyclerView.loadData(1);
                        toast(resultMsg);
                    } else {
                        DialogUtils.alert(context, "系统提醒", resultMsg);
                    }
                }
            };
            // Cancelling the progress dialog cancels the pending addMute request through its
            // callback.
            showProgress("正在禁言用户中，请稍后……").setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    simpleHttpCallBack.cancelRequest();
                }
            });
            ERequestHelper.addMute(groupCode, userCodes, simpleHttpCallBack);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_list);
        if (getIntent().getExtras() != null) {
            groupCode = getIntent().getStringExtra(EXTRA_GROUP_CODE);
        }
        // This plain title stays until getData's first success adds the count.
        setTitle("群禁言");
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.android_base_menu_admins, menu);
        // The search item id comes from the base library's R class, not from this module's.
        SearchView searchView = (SearchView) menu.findItem(com.bravivio.android.base.R.id.android_base_contact_search).getActionView();
        searchView.setQueryHint("输入关键字搜索");
        // The maximum width is set to the screen width in pixels, so the expanded search box can
        // span the toolbar.
        searchView.setMaxWidth((int) DensityUtils.getWidthInPx());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering is local. Submitting and typing both run the same filter over
                // mutedUsers.
                searchUser(query);
                // Returning false leaves the SearchView's default handling of the event in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchUser(newText);
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the search box shows the whole list again by filtering with an empty
                // key.
                setTitle("搜索");
                searchUser("");
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false keeps the SearchView's default close behaviour of clearing the
                // query and collapsing.
                resetTitle();
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The picker opens in check mode with this group code and request code 1, which
        // onActivityResult matches.
        if (item.getItemId() == R.id.android_base_add) {
            // the group owner (role 2) cannot be selected
            getActivity(BravivioChatGroupUsersActivity.class).
                    putExtra("EXTRA_TITLE", "选择成员").
                    putExtra(BravivioChatGroupUsersActivity.EXTRA_CHECK, true).
                    putExtra(BravivioChatGroupUsersActivity.EXTRA_READ_ONLY_ROLE, new int[]{2}).
                    putExtra(BravivioChatGroupUsersActivity.EXTRA_GROUP_CODE, groupCode).
                    startActivityForResult(1);
        }
        return super.onOptionsItemSelected(item);
    }

    public void searchUser(String key) {
        // A null or empty key restores the full list.
        if (StringUtils.isEmpty(key)) {
            recyclerView.getPageDataCallBack().loadData(1, mutedUsers, true);
            return;
        }
        // The filtered rows go into a new list, so mutedUsers stays intact for later searches.
        List<EUserEntity> result = new ArrayList<>();
        for (EUserEntity userEntity : mutedUsers) {
            // The match is a case-sensitive substring test on the nickname, e.g. the key "an"
            // matches "Daniel" but not "ANNA".
            if (userEntity.getUserNickName().contains(key)) {
                result.add(userEntity);
            }
        }
        recyclerView.getPageDataCallBack().loadData(1, result, true);
    }

    @Override
    public int getItemViewLayout(EUserEntity userEntity, int position, int bravivioViewType) {
        return R.layout.android_base_easemob_item_contact;
    }

    @Override
    public void onRenderView(final EUserEntity userEntity, final int position, final int bravivioViewType, BravivioViewHolder bravivioViewHolder) {
        bravivioViewHolder.displayImage(R.id.android_base_imgUserHead,
                userEntity.getUserHeadImgUrl());
        bravivioViewHolder.setTextView(R.id.android_base_userName, userEntity.getUserNickName());
        CheckBox checkBox = bravivioViewHolder.findViewById(R.id.android_base_checkBox);
        // The shared contact row layout carries a selection checkbox, which has no use on this
        // screen.
        checkBox.setVisibility(View.GONE);
        View llLayout = bravivioViewHolder.getView(R.id.android_base_llItem);
        // Long-pressing a row opens a one-item popup that unmutes this user. A plain tap is
        // handled further down.
        BravivioPopupMenu.newInstance(context).addItem("取消禁言", new OnBravivioMenuClick() {
            @Override
            public void onClick(BravivioMenuItem menuItem, View view) {
                SimpleHttpCallBack simpleHttpCallBack = new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean isReqSuccess, String resultMsg, Object data) {
                        super.onCallBack(isReqSuccess, resultMsg, data);
                        hideProgress();
                        if (isReqSuccess) {
                            // This row and its entry in the full list are removed locally, with no
                            // reload. The title count is taken from the rows left, e.g. 3 becomes 2.
                            recyclerView.notifyItemRemovedRefreshAll(userEntity, bravivioViewType);
                            mutedUsers.remove(userEntity);
                            setTitle("群禁言（" + recyclerView.getData().size() + "）");
                            toast(resultMsg);
                        } else {
                            DialogUtils.alert(context, "系统提醒", resultMsg);
                        }
                    }
                };
                showProgress("取消禁言中，请稍后……").setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        simpleHttpCallBack.cancelRequest();
                    }
                });
                // Only this row's user code is sent, as a one-element array.
                ERequestHelper.removeMute(groupCode, new String[]{userEntity.getUserCode()}, simpleHttpCallBack);
            }
        }).bindLongClick(llLayout);
        llLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the user detail screen only when that chat function is enabled in
                // EConfig; otherwise the tap does nothing.
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户详情)) {
                    AIntent.startUserInfo(context, userEntity.getUserCode());
                }
            }
        });
    }
}
