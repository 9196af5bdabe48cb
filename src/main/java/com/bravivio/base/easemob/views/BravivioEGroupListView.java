/*
 * Shows the chat groups that ERequestHelper.showChatGroup returns for groupTag in a
 * BravivioRecyclerView. Each load is a single page, and its result is also kept in allData for
 * local name search. The recycler calls back into getData, getItemViewLayout and onRenderView, and
 * an optional OnBravivioDataListListener can take over layouts and rendering for its own rows.
 * With checkGroup set, row taps toggle entries in checkedGroups, which is seeded from the codes in
 * defaultChecked; otherwise taps go to OnBravivioGroupListener or open the group chat. A String
 * event equal to ACTION_REFRESH, received while the view is attached, reloads from page 1.
 */
package com.bravivio.base.easemob.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.list.BravivioViewTypeEnum;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EChatGroupEntity;
import com.bravivio.base.easemob.listener.OnBravivioDataListListener;
import com.bravivio.base.easemob.listener.OnBravivioGroupListener;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

public class BravivioEGroupListView extends FrameLayout implements OnBravivioRecyclerDataListener<EChatGroupEntity> {

    /**
     * Posting this exact String on the default EventBus makes every attached instance reload its
     * list.
     */
    public static final String ACTION_REFRESH = "action_refresh_group";

    /**
     * Selected groups keyed by group code. getItemViewLayout seeds it from defaultChecked, and the
     * row click handler toggles it.
     */
    private Map<String, EChatGroupEntity> checkedGroups = new HashMap<>();

    /**
     * When true, rows show a checkbox and taps select a group instead of opening it.
     */
    private boolean checkGroup;

    private BravivioRecyclerView<EChatGroupEntity> recyclerView;

    private OnBravivioGroupListener onBravivioGroupListener;

    private OnBravivioDataListListener<EChatGroupEntity> onBravivioDataListListener;

    private String groupTag;

    /**
     * Unfiltered result of the last successful load; searchGroup filters this list rather than
     * asking the server again.
     */
    private List<EChatGroupEntity> allData = new ArrayList<>();

    /**
     * Stored by getData so that searchGroup can push filtered lists through the same recycler
     * callback, which means searchGroup needs a load to have run first.
     */
    private PageDataCallBack<EChatGroupEntity> callBack;

    /**
     * Group codes to show as selected, empty by default; a code leaves it when its row is
     * unchecked.
     */
    private String[] defaultChecked = new String[0];


    public BravivioEGroupListView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BravivioEGroupListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioEGroupListView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    /**
     * The page number is ignored: each request fetches all groups and reports them as page 1 with
     * the last-page flag set. On failure nothing is passed back, and allData keeps its earlier
     * contents.
     */
    @Override
    public void getData(int page, final PageDataCallBack<EChatGroupEntity> callBack) {
        this.callBack = callBack;
        ERequestHelper.showChatGroup(groupTag, new SimpleHttpCallBack<List<EChatGroupEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String errorMessage, List<EChatGroupEntity> result) {
                super.onCallBackEntity(success, errorMessage, result);
                if (success) {
                    callBack.loadData(1, result, true);
                    // allData is replaced wholesale only after the recycler has received the new
                    // list.
                    allData.clear();
                    allData.addAll(result);
                }
            }
        });
    }


    public String[] getDefaultChecked() {
        return defaultChecked;
    }

    public String getGroupTag() {
        return groupTag;
    }

    public OnBravivioDataListListener<EChatGroupEntity> getOnBravivioDataListListener() {
        return onBravivioDataListListener;
    }

    public OnBravivioGroupListener getOnBravivioGroupListener() {
        return onBravivioGroupListener;
    }

    public BravivioRecyclerView<EChatGroupEntity> getRecyclerView() {
        return recyclerView;
    }

    /**
     * Inflation must come first, since the recycler is looked up in the inflated layout. A cache
     * size of 10 keeps up to ten off-screen rows ready for reuse without rebinding.
     */
    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_conversation_list, this);
        recyclerView = findViewById(R.id.android_base_bravivioRecyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.getSuperRecyclerView().setItemViewCacheSize(10);
        recyclerView.setBottomFinalCount(1);
        recyclerView.addItemDecoration(new GroupItemDecoration());
    }

    public boolean isCheckGroup() {
        return checkGroup;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so a list attached again hears
        // events again.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives every String posted on the default bus while attached; only ACTION_REFRESH acts,
     * and other strings are ignored.
     */
    @Subscribe
    public void onEvent(String action) {
        if (action.equals(ACTION_REFRESH)) {
            recyclerView.loadData(1);
        }
    }

    /**
     * Filters by case-sensitive substring of the group name, so key "ab" keeps "Cabin" but not "AB
     * team". A null or empty key restores the full list. Both paths show the result as page 1 and
     * leave allData unchanged.
     */
    public void searchGroup(String key) {
        List<EChatGroupEntity> list = new ArrayList<>();
        if (StringUtils.isEmpty(key)) {
            callBack.loadData(1, allData, true);
        } else {
            for (EChatGroupEntity entity : allData) {
                if (entity.getCgroupName().contains(key)) {
                    list.add(entity);
                }
            }
            callBack.loadData(1, list, true);
        }
    }

    public void setCheckGroup(boolean checkGroup) {
        this.checkGroup = checkGroup;
    }

    /**
     * The map is stored as given, so later selections are written straight into the caller's map.
     */
    public void setCheckedGroups(Map<String, EChatGroupEntity> checkedGroups) {
        this.checkedGroups = checkedGroups;
    }

    public void setDefaultChecked(String[] defaultChecked) {
        this.defaultChecked = defaultChecked;
    }

    public void setGroupTag(String groupTag) {
        this.groupTag = groupTag;
    }

    public void setOnBravivioDataListListener(OnBravivioDataListListener<EChatGroupEntity> onBravivioDataListListener) {
        this.onBravivioDataListListener = onBravivioDataListListener;
    }

    public void setOnBravivioGroupListener(OnBravivioGroupListener onBravivioGroupListener) {
        this.onBravivioGroupListener = onBravivioGroupListener;
    }

    public void setRecyclerView(BravivioRecyclerView<EChatGroupEntity> recyclerView) {
        this.recyclerView = recyclerView;
    }


    /**
     * Adds a 0.5dp top gap above every row except adapter position 0, giving hairline separators
     * between rows and none above the first row.
     */
    public class GroupItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
            if (position != 0) {
                outRect.top = DensityUtils.dip2px(0.5f);
            }
        }
    }

    public Map<String, EChatGroupEntity> getCheckedGroups() {
        return checkedGroups;
    }

    /**
     * Checks run in order: the bottom footer, then a listener layout where -1 or 0 means use the
     * default, then the default group row. Reaching the default also puts the group into
     * checkedGroups when its code is in defaultChecked. Pre-selection therefore applies to a row
     * once its layout is asked for, and never to rows whose layout the listener supplies.
     */
    @Override
    public int getItemViewLayout(EChatGroupEntity group, int dataPosition, int bravivioViewType) {
        if (bravivioViewType == BravivioViewTypeEnum.FinalBottomView.ordinal()) {
            return com.bravivio.android.base.R.layout.android_base_item_bottom_info;
        }
        if (onBravivioDataListListener != null) {
            int layout = onBravivioDataListListener.getItemViewLayout(group, dataPosition, bravivioViewType);
            if (layout != -1 && layout != 0) {
                return layout;
            }
        }
        if (ArrayUtils.contains(defaultChecked, group.getCgroupCode())) {
            checkedGroups.put(group.getCgroupCode(), group);

        }
        return R.layout.android_base_easemob_item_chat_group;
    }

    @Override
    public void onRenderView(final EChatGroupEntity group, int dataPosition, int bravivioViewType, BravivioViewHolder holder) {
        if (bravivioViewType == BravivioViewTypeEnum.FinalBottomView.ordinal()) {
            // The footer counts the recycler's current data, not allData.
            holder.setTextView(com.bravivio.android.base.R.id.android_base_tvInfo, "共" + recyclerView.getData().size() + "个群聊");
            return;
        }
        if (bravivioViewType == BravivioViewTypeEnum.DataView.ordinal()) {
            // A listener that gave the row its own layout renders it, and returns true then.
            if (onBravivioDataListListener != null && onBravivioDataListListener.onRenderView(group, dataPosition, bravivioViewType, holder)) {
                return;
            }
            holder.displayImage(R.id.android_base_imgUserHead, group.getCgroupImageUrl());
            holder.setTextView(R.id.android_base_userName, group.getCgroupName());
            // The tip is reset to the first label and hidden on every bind, because holders are
            // recycled; the branches below reveal it only where a section starts.
            holder.setTextView(R.id.android_base_tvTip, "我创建的群");
            holder.setVisibility(R.id.android_base_tvTip, View.GONE);
            final CheckBox checkBox = holder.findViewById(R.id.android_base_checkBox);
            // The tip acts as a section header. Row 0 always shows it, switched to the second
            // label when the row's owner is not the current user. A later row shows the second
            // label only where the previous row is owned by the current user and this one is not,
            // so owners [me, me, other, other] show tips at rows 0 and 2.
            if (dataPosition == 0) {
                holder.setVisibility(R.id.android_base_tvTip, View.VISIBLE);
                if (!group.getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
                    holder.setVisibility(R.id.android_base_tvTip, View.VISIBLE);
                    holder.setTextView(R.id.android_base_tvTip, "我加入的群");
                }
            } else {
                EChatGroupEntity lastEntity = recyclerView.getData().get(dataPosition - 1);
                if (lastEntity.getUserCode().equals(EMClient.getInstance().getCurrentUser()) && !group.getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
                    holder.setVisibility(R.id.android_base_tvTip, View.VISIBLE);
                    holder.setTextView(R.id.android_base_tvTip, "我加入的群");
                }
            }
            // In select mode a tap flips both the checkbox and checkedGroups. Unchecking also
            // drops the code from defaultChecked, so a later getItemViewLayout call cannot put the
            // group back. Outside select mode a set listener handles the tap whatever it returns,
            // and the chat opens only when no listener is set.
            holder.onClick(R.id.android_base_llItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkGroup) {
                        if (checkedGroups.containsKey(group.getCgroupCode())) {
                            checkBox.setChecked(false);
                            checkedGroups.remove(group.getCgroupCode());
                            defaultChecked = ArrayUtils.removeElement(defaultChecked, group.getCgroupCode());

                        } else {
                            checkBox.setChecked(true);
                            checkedGroups.put(group.getCgroupCode(), group);
                        }
                    } else {
                        if (onBravivioGroupListener != null) {
                            if (onBravivioGroupListener.onGroupClick(group)) {
                                return;
                            }
                        } else {
                            AIntent.startChatGroup(getContext(), group.getCgroupCode());
                        }
                    }
                }
            });
            // Checkbox visibility follows checkGroup at bind time, so a change to checkGroup shows
            // only after a rebind. The check follows checkedGroups, as holders are recycled.
            if (checkGroup) {
                checkBox.setVisibility(VISIBLE);
            } else {
                checkBox.setVisibility(GONE);
            }
            checkBox.setChecked(checkedGroups.containsKey(group.getCgroupCode()));
        } else if (onBravivioDataListListener != null) {
            if (onBravivioDataListListener.onRenderView(group, dataPosition, bravivioViewType, holder)) {
                return;
            }
        }

    }
}
