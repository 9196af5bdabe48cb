/*
 * Shows one red packet and the people who took it. The packet comes as a RedEntity in the intent,
 * and the rows are loaded page by page through getData from LRequestHelper.showTakeRed. The
 * recycler holds one fixed head view and one fixed bottom view around those rows.
 * getItemViewLayout and onRenderView both branch on the same view-type ordinals. The head and
 * bottom views draw from redEntity, and each data row draws from its RedTakeEntity.
 */
package com.bravivio.base.link.activity;

import android.os.Bundle;
import android.view.View;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.red.RedEntity;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.SelfDateTimeUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.list.BravivioViewTypeEnum;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LConstant;
import com.bravivio.base.link.R;
import com.bravivio.base.link.entity.RedTakeEntity;
import com.bravivio.base.link.server.LRequestHelper;

import java.util.List;

public class BravivioRedDetailsActivity extends BravivioBaseSlidingActivity implements OnBravivioRecyclerDataListener<RedTakeEntity> {
    private BravivioRecyclerView<RedTakeEntity> recyclerView;
    /**
     * Null when the intent has no extras. getData then ends paging at once.
     */
    private RedEntity redEntity;

    /**
     * Called by the recycler for each page, and the rows go back under the same page number.
     */
    @Override
    public void getData(final int page, final PageDataCallBack<RedTakeEntity> callBack) {
        // With no RedEntity in the intent, or when the request fails, paging finishes with no
        // more rows.
        if(redEntity == null){
            callBack.loadDone();
            return;
        }
        LRequestHelper.showTakeRed(page, redEntity.getRedId(), new SimpleHttpCallBack<List<RedTakeEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String error, List<RedTakeEntity> data) {
                super.onCallBackEntity(success, error, data);
                if (success) {
                    callBack.loadData(page, data);
                } else {
                    callBack.loadDone();
                }
            }
        });
    }

    public void initView() {
        recyclerView = getView(R.id.recyclerView);
        // This activity serves as both the data source and the view binder. One top and one bottom
        // fixed view are requested, matching the head and bottom layouts below.
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.setTopFinalCount(1);
        recyclerView.setBottomFinalCount(1);
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Title and navigation icon are tinted with the red title colour once the window is
        // attached.
        setNavigationIconColor(findColor(R.color.colorRedTitle));
        setTitleColor(findColor(R.color.colorRedTitle));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_activity_red_details);
        if(getIntent().getExtras() != null){
            // Read before initView, so the first page request already sees the entity.
            redEntity = (RedEntity) getIntent().getSerializableExtra(AConstant.BravivioRedDetailsActivity.EXTRA_DATA.name());
        }
        initView();
    }

    @Override
    public int getItemViewLayout(RedTakeEntity takeEntity, int position, int bravivioViewType) {
        if (bravivioViewType == BravivioViewTypeEnum.FinalTopView.ordinal()) {
            return R.layout.android_base_item_red_details_head;
        }

        if (bravivioViewType == BravivioViewTypeEnum.FinalBottomView.ordinal()) {
            return R.layout.android_base_item_red_details_bottom;
        }

        // Every type other than the fixed top and bottom views uses the user row layout.
        return R.layout.android_base_item_red_user;
    }

    @Override
    public void onRenderView(final RedTakeEntity takeEntity, int position, int bravivioViewType, BravivioViewHolder holder) {
        if (bravivioViewType == BravivioViewTypeEnum.FinalTopView.ordinal()) {
            holder.setTextView(R.id.android_base_tvName, redEntity.getUserNickName());
            holder.setTextView(R.id.android_base_tvTile, redEntity.getRedTitle());
            holder.setTextView(R.id.android_base_tvTakeMoney, redEntity.getTakeMoney());
            holder.displayImage(R.id.android_base_userHeadImg, redEntity.getUserHeadImgUrl());
            // The money row is hidden when the current user sent the packet.
            if (redEntity.getUserId() == AConfig.getOnUserInfoListener().getUserId()) {
                holder.setVisibility(R.id.andorid_base_llRedMoney, View.GONE);
            } else {
                holder.setVisibility(R.id.andorid_base_llRedMoney, View.VISIBLE);
            }
            String title;
            // While the state is 0 the head shows taken/total, for example "3/10" packets with the
            // total in yuan. sendType 0 replaces this with the amount and a waiting message. Any
            // other state shows only the count and total.
            if (redEntity.getRedState() == 0) {
                title = redEntity.getCountTake() + "/" + redEntity.getRedCount() + "个红包共" + redEntity.getRedMoney() + "元";
                if (redEntity.getSendType() == 0) {
                    title = "红包金额" + redEntity.getRedMoney() + "元，等待对方领取";
                }
            } else {
                title = redEntity.getRedCount() + "个红包共" + redEntity.getRedMoney() + "元";
            }
            holder.setTextView(R.id.android_base_lTitle, title);
            // The state label appears only when the state is not 0.
            if (redEntity.getRedState() != 0) {
                holder.setTextView(R.id.android_base_tvRedState, redEntity.getRedStateStr());
            } else {
                holder.setVisibility(R.id.android_base_tvRedState, View.GONE);
            }
        } else if (bravivioViewType == BravivioViewTypeEnum.FinalBottomView.ordinal()) {
            // 显示status
            if (redEntity.getRedState() == 0 && redEntity.getUserId() == AConfig.getOnUserInfoListener().getUserId()) {
                holder.setVisibility(R.id.android_base_bTitle, View.VISIBLE);
            } else {
                holder.setVisibility(R.id.android_base_bTitle, View.GONE);
            }

            // 点击红包记录
            holder.onClick(R.id.android_base_tvRedRecord, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AIntent.startRedRecord(context);
                }
            });
        } else if (bravivioViewType == BravivioViewTypeEnum.DataView.ordinal()) {
            holder.setTextView(R.id.android_base_tvName, takeEntity.getUserNickName());
            holder.displayImage(R.id.android_base_userHeadImg, takeEntity.getUserHeadImgUrl());
            holder.setTextView(R.id.android_base_tvDateTime, SelfDateTimeUtils.formatDateMinute(takeEntity.getTakeDateTime()));
            holder.setTextView(R.id.android_base_tvTakeMoney, takeEntity.getTakeMoney() + "元");
            // The luck tip appears only on the first row, only when sendType is 1 and the state is
            // 1 or 2.
            if ((redEntity.getRedState() == 1 || redEntity.getRedState() == 2) && position == 0 && redEntity.getSendType() == 1) {
                holder.setVisibility(R.id.android_base_llLuckTip, View.VISIBLE);
            } else {
                holder.setVisibility(R.id.android_base_llLuckTip, View.GONE);
            }

            holder.onClick(R.id.android_base_llItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row opens that user's profile only when the user-detail function
                    // is enabled in LConfig.
                    if (LConfig.isOpenFunction(LConstant.LinkFunctionEnum.红包用户详情)) {
                        AIntent.startUserInfo(context, takeEntity.getUserCode());
                    }
                }
            });
        }
    }
}
