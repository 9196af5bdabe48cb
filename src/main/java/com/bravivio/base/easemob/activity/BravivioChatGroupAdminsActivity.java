/*
 * Shows a group's administrators in a list, lets the user filter them by nickname, add new ones
 * through a member picker, and remove one by long-pressing its row. getData fetches the admins for
 * groupCode, refills the cached admins list and puts the count in the title. searchUser then feeds
 * filtered copies of that cache to the same list. Adding goes through onOptionsItemSelected, which
 * opens the picker, and onActivityResult, which sends the chosen codes to the server and reloads
 * the list. Removing is set up in onRenderView: it calls the server and, on success, drops the row
 * and the cached entry and updates the title.
 */
package com.bravivio.base.easemob.activity;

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

public class BravivioChatGroupAdminsActivity extends BravivioBaseSlidingActivity implements OnBravivioRecyclerDataListener<EUserEntity> {

    /**
     * Key under which callers pass the code of the group this screen works on.
     */
    public static String EXTRA_GROUP_CODE = "EXTRA_GROUP_CODE";

    private BravivioRecyclerView<EUserEntity> recyclerView;

    /**
     * This is the last full list the server returned, less the admins removed since. Search always
     * filters this copy, so typing never sends a request.
     */
    private List<EUserEntity> admins = new ArrayList<>();

    private String groupCode;

    @Override
    public void getData(int page, final PageDataCallBack<EUserEntity> callBack) {
        // The page argument is ignored: the whole admin list comes back at once and is always
        // loaded as page 1. On failure or a null list nothing changes, so the old rows, cache and
        // title stay.
        ERequestHelper.showAdminUser(groupCode, new SimpleHttpCallBack<List<EUserEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, List<EUserEntity> entity) {
                super.onCallBackEntity(success, msg, entity);
                if (success && entity != null) {
                    // admins is its own ArrayList, so clearing or shrinking it later does not
                    // alter the list object handed to the view below.
                    admins.clear();
                    admins.addAll(entity);
                    callBack.loadData(1, entity, true);
                    // For example, a reply with 3 users sets the title to 群管理员（3）.
                    setTitle("群管理员（" + entity.size() + "）");
                }
            }
        });
    }

    public void initView() {
        recyclerView = getView(R.id.android_base_bravivioRecyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.setItemPadding(DensityUtils.dip2px(0.5f));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the picker started from the add menu item. With RESULT_OK the
        // picker is expected to return data with the selected user codes.
        if (resultCode == RESULT_OK && requestCode == 1) {
            final String[] stringArrayExtra = data.getStringArrayExtra(BravivioChatGroupUsersActivity.RESULT_USER_CODE);
            final SimpleHttpCallBack callBack = new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean success, String msg, Object entity) {
                    super.onCallBack(success, msg, entity);
                    hideProgress();
                    if (success) {
                        // Asks the list to load page 1 again, so the rows catch up with the admins
                        // the server just accepted.
                        recyclerView.loadData(1);
                        toast(msg);
                    } else {
                        DialogUtils.alert(context, "系统提醒", msg);
                    }
                }
            };
            // Cancelling the progress dialog cancels the pending add request.
            showProgress("添加管理员中，请稍后……").setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callBack.cancelRequest();
                }
            });
            ERequestHelper.addAdmin(groupCode, stringArrayExtra, callBack);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_list);
        if (getIntent().getExtras() != null) {
            groupCode = getIntent().getStringExtra(EXTRA_GROUP_CODE);
        }
        setTitle("群管理员");
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.android_base_menu_admins, menu);
        // The search item's id comes from the base library's resources, not this module's R.
        SearchView searchView = (SearchView) menu.findItem(com.bravivio.android.base.R.id.android_base_contact_search).getActionView();

        searchView.setQueryHint("输入关键字搜索");
        // The max width is the screen width in pixels, so the expanded field isn't held to
        // SearchView's default width.
        searchView.setMaxWidth((int) DensityUtils.getWidthInPx());

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering on each keystroke only scans the cached list. Returning false leaves
                // SearchView's own default handling in place.
                searchUser(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchUser(query);
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTitle("搜索");
                // Opening search shows the full cached list, the same as an empty key.
                searchUser("");
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing only restores the title; the list keeps whatever filter was last
                // applied.
                resetTitle();
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.android_base_add) {
            // Opens the group member picker in check mode for this group and passes the read-only
            // role array unchanged.
            getActivity(BravivioChatGroupUsersActivity.class).putExtra("EXTRA_TITLE", "选择成员")
                    .putExtra(BravivioChatGroupUsersActivity.EXTRA_CHECK, true)
                    .putExtra(BravivioChatGroupUsersActivity.EXTRA_READ_ONLY_ROLE, new int[]{2, 1})
                    .putExtra(BravivioChatGroupUsersActivity.EXTRA_GROUP_CODE, groupCode)
                    .startActivityForResult(1);
        }
        // super is called for the add item too, so the base class still sees every selected item.
        return super.onOptionsItemSelected(item);
    }

    public void searchUser(String key) {
        // isEmpty is true for both null and "", so either one restores the full cached list.
        if (StringUtils.isEmpty(key)) {
            recyclerView.getPageDataCallBack().loadData(1, admins, true);
        } else {
            List<EUserEntity> temp = new ArrayList<>();
            for (EUserEntity user : admins) {
                // This is a case-sensitive substring match on the nickname: key "ab" keeps "abc"
                // and "xab" but not "AB".
                if (user.getUserNickName().contains(key)) {
                    temp.add(user);
                }
            }
            // Filtered results replace the whole list as page 1.
            recyclerView.getPageDataCallBack().loadData(1, temp, true);
        }
    }

    @Override
    public int getItemViewLayout(EUserEntity userEntity, int position, int viewType) {
        return R.layout.android_base_easemob_item_contact;
    }

    @Override
    public void onRenderView(final EUserEntity userEntity, final int position, int viewType, BravivioViewHolder holder) {
        holder.displayImage(R.id.android_base_imgUserHead, userEntity.getUserHeadImgUrl());
        holder.setTextView(R.id.android_base_userName, userEntity.getUserNickName());
        CheckBox checkBox = holder.findViewById(R.id.android_base_checkBox);
        // The shared contact row layout has a checkbox that this screen does not use.
        checkBox.setVisibility(View.GONE);

        View llItem = holder.getView(R.id.android_base_llItem);
        // A popup with a single remove action is built on every render and bound to the row's long
        // press.
        BravivioPopupMenu.newInstance(context).addItem("移除管理员", new OnBravivioMenuClick() {
            @Override
            public void onClick(BravivioMenuItem menuItem, View view) {
                final SimpleHttpCallBack callBack = new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean success, String msg, Object entity) {
                        super.onCallBack(success, msg, entity);
                        hideProgress();
                        if (success) {
                            // The row is found again by its admin, as earlier removals may have
                            // moved it since it was rendered; the cached list loses it too.
                            recyclerView.notifyItemRemoved(recyclerView.getData().indexOf(userEntity));
                            admins.remove(userEntity);
                            // The count comes from the view's data rather than from admins, which
                            // can differ while a search filter is shown.
                            setTitle("群管理员（" + recyclerView.getData().size() + "）");
                            toast(msg);
                        } else {
                            DialogUtils.alert(context, "系统提醒", msg);
                        }
                    }
                };
                showProgress("移除管理员中，请稍后……").setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callBack.cancelRequest();
                    }
                });
                // The request takes an array of user codes; here it carries only this row's user.
                ERequestHelper.removeAdmin(groupCode, new String[]{userEntity.getUserCode()}, callBack);
            }
        }).bindLongClick(llItem);

        llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping opens the user's profile only when the user-details function is enabled
                // in EConfig.
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户详情)) {
                    AIntent.startUserInfo(context, userEntity.getUserCode());
                }
            }
        });

    }
}
