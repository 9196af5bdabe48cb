/*
 * Lists a group's members page by page, either for browsing or, in check mode, for picking members
 * to return to the caller. The server does the searching: submitting a query stores searchKey and
 * reloads page 1 through getData, which sends the key with the page. In check mode a tap toggles a
 * member in two parallel sets, one of codes and one of entities. The OK item turns these into an
 * Intent that is posted on EventBus and set as the activity result. Roles listed in
 * EXTRA_READ_ONLY_ROLE get no checkbox and so cannot be picked.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.widget.SearchView;
import androidx.collection.ArraySet;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.server.ERequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.greenrobot.eventbus.EventBus;

public class BravivioChatGroupUsersActivity extends BravivioBaseSlidingActivity implements OnBravivioRecyclerDataListener<EUserEntity> {
    private BravivioRecyclerView<EUserEntity> recyclerView;
    private String groupCode;
    /**
     * Null until the first search. It is sent with every page request, so paging stays within the
     * current search.
     */
    private String searchKey;
    public static String EXTRA_GROUP_CODE = "EXTRA_GROUP_CODE";
    public static String EXTRA_CHECK = "EXTRA_CHECK";
    public static String EXTRA_READ_ONLY_ROLE = "EXTRA_READ_ONLY_ROLE";
    public static String RESULT_USER_CODE = "RESULT_USER_CODE";
    public static String RESULT_USER_NAME = "RESULT_USER_NAME";
    /**
     * Set only from EXTRA_CHECK. False means browse mode, where taps open user details and the OK
     * item stays hidden.
     */
    private boolean isCheck;
    /**
     * Selections persist across pages and searches because nothing in this class clears them.
     * Tapping a member a second time removes its code again.
     */
    private Set<String> checkedUserCode = new ArraySet<>();
    private Set<EUserEntity> checkedUser = new ArraySet<>();
    /**
     * Empty by default, so every row can be selected unless the caller supplies roles; the mute
     * screen passes {2}.
     */
    private int[] readOnlyRole = new int[0];

    @Override
    public void getData(final int page, final PageDataCallBack<EUserEntity> callBack) {
        ERequestHelper.showGroupUsers(page, groupCode, searchKey, new SimpleHttpCallBack<List<EUserEntity>>() {
            @Override
            public void onCallBackEntity(boolean isReqSuccess, String resultMsg, List<EUserEntity> result) {
                super.onCallBackEntity(isReqSuccess, resultMsg, result);
                // On failure nothing is loaded. On success the requested page number is passed
                // back unchanged.
                if (isReqSuccess) {
                    callBack.loadData(page, result);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_list);
        setTitle(getExtraTitle("群成员管理"));
        if (getIntent().getExtras() != null) {
            this.groupCode = getIntent().getStringExtra(EXTRA_GROUP_CODE);
            this.isCheck = getIntent().getBooleanExtra(EXTRA_CHECK, false);
            // The containsKey check keeps the empty default when the caller passes no roles.
            if (getIntent().getExtras().containsKey(EXTRA_READ_ONLY_ROLE)) {
                this.readOnlyRole = getIntent().getIntArrayExtra(EXTRA_READ_ONLY_ROLE);
            }
        }
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.android_base_menu_contact, menu);
        SearchView searchView = (SearchView) menu.findItem(com.bravivio.android.base.R.id.android_base_contact_search).getActionView();
        searchView.setQueryHint("输入关键字搜索");
        searchView.setMaxWidth((int) DensityUtils.getWidthInPx());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The key is used only on submit, and onQueryTextChange ignores typing, so results
                // change only when a query is submitted.
                searchKey = query;
                recyclerView.loadData(1);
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
                setTitle("搜索");
                // Opening the search box clears the key and reloads page 1, so the full member
                // list shows again.
                searchKey = "";
                recyclerView.loadData(1);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                resetTitle();
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.android_base_ok) {
            // With nothing checked the screen finishes without setting a result, so the caller
            // sees a cancelled result and no event is posted.
            if (checkedUserCode.size() != 0) {
                Intent intent = new Intent();
                // Tags the result with the caller's EXTRA_DO_ACTION, or else this class's simple
                // name, so that EventBus subscribers can tell whose request it answers.
                intent.putExtra("EXTRA_DO_ACTION", getActionName());
                // Codes and names are read from separate sets and written as two arrays.
                intent.putExtra(RESULT_USER_CODE, checkedUserCode.toArray(new String[0]));
                List<String> nicknames = new ArrayList<>();
                for (EUserEntity userEntity : checkedUser) {
                    nicknames.add(userEntity.getUserNickName());
                }
                intent.putExtra(RESULT_USER_NAME, nicknames.toArray(new String[0]));
                // The same Intent is both posted on EventBus and set as the result, so a caller
                // can receive it either way.
                EventBus.getDefault().post(intent);
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuInitDone() {
        super.onOptionsMenuInitDone();
        // optionMenu comes from the base activity once the menu is ready. The OK item shows only
        // in check mode.
        if (isCheck) {
            optionMenu.findItem(R.id.android_base_ok).setVisible(true);
        } else {
            optionMenu.findItem(R.id.android_base_ok).setVisible(false);
        }
    }

    @Override
    public int getItemViewLayout(EUserEntity userEntity, int position, int bravivioViewType) {
        return R.layout.android_base_easemob_item_contact;
    }

    @Override
    public void onRenderView(final EUserEntity userEntity, int position, int bravivioViewType, BravivioViewHolder bravivioViewHolder) {
        final CheckBox checkBox = bravivioViewHolder.findViewById(R.id.android_base_checkBox);
        if (isCheck) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        bravivioViewHolder.displayImage(R.id.android_base_imgUserHead,
                userEntity.getUserHeadImgUrl());
        bravivioViewHolder.setTextView(R.id.android_base_userName, userEntity.getUserNickName());
        // For role 2 and role 1 the plain name just set is overwritten with the name plus an HTML
        // role label.
        if (userEntity.getUserGRole() == 2) {
            bravivioViewHolder.setTextView(R.id.android_base_userName, Html.fromHtml(userEntity.getUserNickName() + "<font color='#333333' size='12'>（群主）</font>"));
        } else if (userEntity.getUserGRole() == 1) {
            bravivioViewHolder.setTextView(R.id.android_base_userName, Html.fromHtml(userEntity.getUserNickName() + "<font color='#aaaaaa' size='8'>（管理员）</font>"));
        }
        // This runs after the check-mode visibility is set, so a read-only role hides the checkbox
        // even in check mode. With {2}, for example, the role 2 row shows no checkbox.
        if (ArrayUtils.contains(readOnlyRole, userEntity.getUserGRole())) {
            checkBox.setVisibility(View.GONE);
        }
        bravivioViewHolder.onClick(R.id.android_base_llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCheck) {
                    // A hidden checkbox makes the tap do nothing, and this is how read-only roles
                    // are kept out of the selection.
                    if (checkBox.getVisibility() == View.VISIBLE) {
                        if (checkedUserCode.contains(userEntity.getUserCode())) {
                            checkBox.setChecked(false);
                            checkedUserCode.remove(userEntity.getUserCode());
                            checkedUser.remove(userEntity);
                        } else {
                            checkBox.setChecked(true);
                            checkedUserCode.add(userEntity.getUserCode());
                            checkedUser.add(userEntity);
                        }
                    }
                } else {
                    if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户详情)) {
                        AIntent.startUserInfo(context, userEntity.getUserCode());
                    }
                }

            }
        });
        // Restores the tick from checkedUserCode on every render, so a row drawn again, or a
        // reused view, shows the saved selection.
        checkBox.setChecked(checkedUserCode.contains(userEntity.getUserCode()));
    }
}
