/*
 * Shows a paged list of blocked users and lets the current user remove one from the list with a
 * long press. onCreate installs the layout, sets the title and then calls initView, which binds
 * the recycler view and registers this activity as its data listener. The list asks getData for
 * each page, and getData hands the successful results from ERequestHelper.showBlack to pageData.
 * onRenderView then fills each row and attaches a tap that opens the user's profile. It also
 * attaches a long-press menu whose single item calls removeBlack and, on success, drops the row
 * through the shared recyclerView field.
 */
package com.bravivio.base.easemob.activity;

import android.os.Bundle;
import android.view.View;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EBlackEntity;
import com.bravivio.base.easemob.server.ERequestHelper;

import java.util.List;

public class BravivioBlackActivity extends BravivioBaseSlidingActivity implements OnBravivioRecyclerDataListener<EBlackEntity> {

    private BravivioRecyclerView<EBlackEntity> recyclerView;

    /**
     * Only a successful response reaches pageData.loadData. On failure this method passes nothing
     * on, beyond whatever the superclass callback does.
     */
    @Override
    public void getData(int page, PageDataCallBack<EBlackEntity> pageData) {
        ERequestHelper.showBlack(page, new SimpleHttpCallBack<List<EBlackEntity>>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String errMsg, List<EBlackEntity> blackEntities) {
                super.onCallBackEntity(isSuccess, errMsg, blackEntities);
                if (isSuccess) {
                    pageData.loadData(page, blackEntities);
                }
            }
        });
    }

    public void initView() {
        // The lookup only works after setContentView has installed the layout.
        recyclerView = getView(R.id.android_base_bravivioRecyclerView);
        // Registering this activity is what makes the list call back into getData,
        // getItemViewLayout and onRenderView.
        recyclerView.setOnBravivioRecyclerDataListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView runs, because the recycler view lookup needs it
        // to be installed.
        setContentView(R.layout.android_base_easemob_activity_list);
        setTitle("黑名单列表");
        initView();

    }

    /**
     * Every row uses the contact item layout, whatever the item, position or view type.
     */
    @Override
    public int getItemViewLayout(EBlackEntity item, int position, int bravivioViewType) {
        return R.layout.android_base_easemob_item_contact;
    }

    @Override
    public void onRenderView(EBlackEntity blackEntity, int position, int bravivioViewType, BravivioViewHolder holder) {
        // The name and avatar come from the blocked target user, not from the blacklist record
        // itself.
        holder.setTextView(R.id.android_base_userName, blackEntity.getTargetUser().getUserNickName());
        holder.displayImage(R.id.android_base_imgUserHead, blackEntity.getTargetUser().getUserHeadImgUrl());

        // onClick returns the row view. Keeping that view lets the long-press menu below bind to
        // the same view that handles taps.
        View itemView = holder.onClick(R.id.android_base_llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startUserInfo(context, blackEntity.getTargetUser().getUserCode());
            }
        });
        // A new menu is built each time a row renders, and it has only one item: removal from the
        // blacklist.
        BravivioPopupMenu.newInstance(context)
                .addItem("从黑名单中移出", new OnBravivioMenuClick() {
                    @Override
                    public void onClick(BravivioMenuItem bravivioMenuItem, View view) {
                        // Removal is keyed by the blacklist record's id, not by the user code used
                        // for opening the profile.
                        ERequestHelper.removeBlack(blackEntity.getBlackId().intValue(), new SimpleHttpCallBack() {
                            @Override
                            public void onCallBack(boolean isSuccess, String errMsg, Object data) {
                                super.onCallBack(isSuccess, errMsg, data);
                                if (isSuccess) {
                                    toast("移出成功！");
                                    // The captured entity and view type identify which row to
                                    // drop, and the whole list is refreshed afterwards. On failure
                                    // the server's message is shown with alert instead.
                                    recyclerView.notifyItemRemovedRefreshAll(blackEntity, bravivioViewType);
                                } else {
                                    alert(errMsg);
                                }
                            }
                        });
                    }
                }).bindLongClick(itemView);

    }
}
