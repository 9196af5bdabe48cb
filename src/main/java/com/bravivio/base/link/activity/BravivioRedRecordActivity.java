/*
 * Shows a paged list of red packets, either the ones the user sent (type 0) or the ones the user
 * received (type 1), grouped by year. onCreate calls countRed(1), which fetches the yearly totals
 * and the user info. On success it triggers loadData(1), so getData asks for items using currType
 * and the doYear of the selected year. The list keeps one fixed header row that shows the avatar,
 * nickname and the selected year's totals, and its year button opens chooseYear. countRecord,
 * userInfo, currType and currYearIndex are shared by the request callbacks and the renderer, and
 * getData delivers an empty page until countRecord holds at least one year.
 */
package com.bravivio.base.link.activity;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.MultiData;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.red.RedEntity;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.server.BaseRequest;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.SelfDateTimeUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.list.BravivioViewTypeEnum;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.link.R;
import com.bravivio.base.link.entity.RedRecordEntity;
import com.bravivio.base.link.server.LRequestHelper;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the data source and the row renderer of its own recycler view, through
 * OnBravivioRecyclerDataListener.
 */
public class BravivioRedRecordActivity extends BravivioBaseSlidingActivity implements OnBravivioRecyclerDataListener<RedEntity> {
    //Interface Fields
    private BravivioRecyclerView<RedEntity> recyclerView;
    //Data Fields
    private Map<String, Object> userInfo = null;
    /**
     * One entry per year, each with year, count and money, from the last successful count request.
     * It stays null until the first success, and currYearIndex indexes into it.
     */
    private List<RedRecordEntity> countRecord = null;
    /**
     * 0 for sent, 1 for received, as the option menu pairs countRed(0) with the "sent" title.
     * getData sends it with the request, and onRenderView uses it to pick the header wording and
     * which entity fields a row shows.
     */
    private int currType;
    /**
     * The options menu resets it to 0 before countRed, because the new type's year list may be
     * shorter than the old one.
     */
    private int currYearIndex = 0;

    /**
     * Builds one menu item per year in countRecord; until the count request has answered there is
     * nothing to choose. Picking a year stores its index and reloads the list from page 1.
     */
    public void chooseYear() {
        if (countRecord == null) {
            return;
        }
        BravivioPopupMenu popupMenu = BravivioPopupMenu.newInstance(context)
                .setTitle("选择年份")
                .setMenuWidth(DensityUtils.dip2px(220))
                .setLineColor(Color.parseColor("#cccccc"));
        for (int i = 0; i < countRecord.size(); i++) {
            // The anonymous listener needs an effectively final copy of the loop index. It stores
            // the index, not the year string, so the header and getData both read the year from
            // countRecord.
            final int finalI = i;
            popupMenu.addItem(countRecord.get(i).getDoYear(), new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem menuItem, View view) {
                    currYearIndex = finalI;
                    // Restarting from page 1 refetches the chosen year's items and redraws the
                    // header with that year's totals.
                    recyclerView.loadData(1);
                }
            });
        }
        popupMenu.showFromCenterMask();
    }

    /**
     * currType is set before the request so that the getData triggered by the callback asks for
     * the new type. On failure countRecord, userInfo and the list are left as they were.
     */
    public void countRed(int type) {
        this.currType = type;
        LRequestHelper.showCountRed(type, new SimpleHttpCallBack<MultiData<List<RedRecordEntity>, Map<String, Object>>>() {

            @Override
            public void onCallBackEntity(boolean success, String msg, MultiData<List<RedRecordEntity>, Map<String, Object>> mutilData) {
                super.onCallBackEntity(success, msg, mutilData);
                if (success) {
                    userInfo = mutilData.getOther();
                    countRecord = mutilData.getData();
                    // The header is redrawn from the new counts first, and then page 1 is
                    // requested for the selected year.
                    recyclerView.notifyDataChanged();
                    recyclerView.loadData(1);
                }
            }
        });
    }

    @Override
    public void getData(final int page, final PageDataCallBack<RedEntity> pageDataCallBack) {
        // Example: countRecord holds three years and currYearIndex is 2, so the request uses the
        // third entry's doYear. With a null or empty countRecord no request is made.
        if (countRecord != null && countRecord.size() > 0) {
            LRequestHelper.showRedRecord(page, currType, countRecord.get(currYearIndex).getDoYear(), new SimpleHttpCallBack<List<RedEntity>>() {
                @Override
                public void onCallBackEntity(boolean success, String msg, List<RedEntity> redEntities) {
                    super.onCallBackEntity(success, msg, redEntities);
                    // The callback receives the page number and whatever list came back, whether
                    // or not success is true.
                    pageDataCallBack.loadData(page, redEntities);
                }
            });
        } else {
            // An empty list completes the load with no items, so only the header row is shown.
            pageDataCallBack.loadData(new ArrayList<RedEntity>());
        }
    }

    public void initView() {
        //Interface init
        recyclerView = getView(R.id.recyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        // Reserves one fixed top row, which arrives in the callbacks as viewType FinalTopView.
        recyclerView.setTopFinalCount(1);
        // With auto-load off the first load comes from countRed's success callback, so getData
        // first runs once countRecord is filled.
        recyclerView.setAutoLoad(false);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Tints the back icon and the title with the same red title colour that
        // onOptionsMenuInitDone applies to the menu icon.
        setNavigationIconColor(findColor(R.color.colorRedTitle));
        setTitleColor(findColor(R.color.colorRedTitle));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_activity_red_record);
        View statusBarHolder = findViewById(R.id.statusBaseHolder);
        // In full-screen mode the holder view is sized to the status bar height so content starts
        // below it. Otherwise the status bar itself is coloured and the holder is removed from
        // layout.
        if (fullScreen(false)) {
            statusBarHolder.getLayoutParams().height = DensityUtils.getStatusBarHeight(context);
        } else {
            StatusBarUtil.setColor(this, Color.parseColor("#d65a45"));
            statusBarHolder.setVisibility(View.GONE);
        }
        setTitle("收到的红包");
        initView();
        // Starts in received mode, matching the title set just above.
        countRed(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.android_base_menu_red_record, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.android_base_more) {
            BravivioPopupMenu popupMenu = BravivioPopupMenu.newInstance(context)
                    .setLineColor(Color.parseColor("#cccccc"))
                    .setMenuWidth(DensityUtils.dip2px(180));
            popupMenu.addItem("我发出的红包", new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem menuItem, View view) {
                    currYearIndex = 0;
                    setTitle("发出的红包");
                    countRed(0);
                }
            });
            popupMenu.addItem("我收到的红包", new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem menuItem, View view) {
                    currYearIndex = 0;
                    setTitle("收到的红包");
                    countRed(1);
                }
            });
            // The popup is anchored to the view that carries the tapped menu item's id.
            popupMenu.showAnchorRight(findViewById(item.getItemId()));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuInitDone() {
        super.onOptionsMenuInitDone();
        // Tints the overflow icon red. It is skipped when the item has no icon.
        MenuItem item = optionMenu.findItem(R.id.android_base_more);
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            drawable = ImageUtils.tintDrawable(drawable, ColorStateList.valueOf(findColor(R.color.colorRedTitle)));
            item.setIcon(drawable);
        }
    }

    @Override
    public int getItemViewLayout(RedEntity entity, int index, int viewType) {
        // The fixed header row uses its own layout, and every other view type uses the item
        // layout.
        if (viewType == BravivioViewTypeEnum.FinalTopView.ordinal()) {
            return R.layout.android_base_item_red_record_head;
        } else {
            return R.layout.android_base_item_red_record;
        }
    }

    @Override
    public void onRenderView(final RedEntity redEntity, int index, int viewType, BravivioViewHolder bravivioViewHolder) {
        if (viewType == BravivioViewTypeEnum.FinalTopView.ordinal()) {
            bravivioViewHolder.onClick(R.id.android_base_chooseYear, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseYear();
                }
            });
            // The nickname stays empty when no user info has arrived, so the title reads only the
            // verb.
            String userNickName = "";
            if (userInfo != null) {
                String userHeadImg;
                if (userInfo.containsKey("userHeadImg") && userInfo.get("userHeadImg") != null) {
                    userHeadImg = userInfo.get("userHeadImg").toString();
                    // A relative path is prefixed with BaseRequest.mainUrl. For example "/a.png"
                    // becomes mainUrl + "/a.png", while a full http or https URL is used
                    // unchanged.
                    if (!userHeadImg.startsWith("http://") && !userHeadImg.startsWith("https://")) {
                        userHeadImg = BaseRequest.mainUrl + userHeadImg;
                    }
                    bravivioViewHolder.displayImage(R.id.android_base_userHeadImg, userHeadImg);
                }
                userNickName = userInfo.get("userNickName").toString();
            }
            // Before the first count response the header texts are not set, so the layout's own
            // defaults show.
            if (countRecord != null) {
                if (currType == 0) {
                    if (countRecord.size() > 0) {
                        bravivioViewHolder.setTextView(R.id.android_base_tvRedTitle, userNickName + "共发出");
                        bravivioViewHolder.setTextView(R.id.android_base_tvRedSubTitle, "共发出" + countRecord.get(currYearIndex).getDoCount() + "个红包");
                    } else {
                        bravivioViewHolder.setTextView(R.id.android_base_tvRedTitle, userNickName + "共发出");
                        bravivioViewHolder.setTextView(R.id.android_base_tvRedSubTitle, "共发出0个红包");
                    }
                } else {
                    if (countRecord.size() > 0) {
                        bravivioViewHolder.setTextView(R.id.android_base_tvRedTitle, userNickName + "共收到");
                        bravivioViewHolder.setTextView(R.id.android_base_tvRedSubTitle, "共收到" + countRecord.get(currYearIndex).getDoCount() + "个红包");
                    } else {
                        bravivioViewHolder.setTextView(R.id.android_base_tvRedTitle, userNickName + "共收到");
                        bravivioViewHolder.setTextView(R.id.android_base_tvRedSubTitle, "共收到0个红包");
                    }
                }
                // With no year records, the header shows the current year from the clock and a
                // money value of 0.
                if (countRecord.size() > 0) {
                    bravivioViewHolder.setTextView(R.id.android_base_tvTakeMoney, countRecord.get(currYearIndex).getDoMoney());
                    bravivioViewHolder.setTextView(R.id.android_base_tvYear, countRecord.get(currYearIndex).getDoYear() + "年");
                } else {
                    bravivioViewHolder.setTextView(R.id.android_base_tvYear, SelfDateTimeUtils.getDateTimeStr("yyyy年"));
                    bravivioViewHolder.setTextView(R.id.android_base_tvTakeMoney, 0);
                }
            }
        } else if (viewType == BravivioViewTypeEnum.DataView.ordinal()) {
            // A sent row shows the packet type, send time, total money and packet count. A
            // received row shows the entity's nickname, take time, amount taken and an empty
            // subtitle. Rows for any other currType keep whatever text the recycled view held.
            if (currType == 0) {
                bravivioViewHolder.setTextView(R.id.android_base_tvName, redEntity.getRedTypeStr());
                bravivioViewHolder.setTextView(R.id.android_base_tvDateTime, SelfDateTimeUtils.formatDateMinute(redEntity.getRedDateTime()));
                bravivioViewHolder.setTextView(R.id.android_base_tvTakeMoney, redEntity.getRedMoney() + "元");
                bravivioViewHolder.setTextView(R.id.android_base_tvSubtitle, redEntity.getRedCount() + "个红包");
            } else if (currType == 1) {
                bravivioViewHolder.setTextView(R.id.android_base_tvName, redEntity.getUserNickName());
                bravivioViewHolder.setTextView(R.id.android_base_tvDateTime, SelfDateTimeUtils.formatDateMinute(redEntity.getTakeDateTime()));
                bravivioViewHolder.setTextView(R.id.android_base_tvTakeMoney, redEntity.getTakeMoney() + "元");
                bravivioViewHolder.setTextView(R.id.android_base_tvSubtitle, "");
            }
            bravivioViewHolder.onClick(R.id.android_base_llItem, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the red-packet detail using the entity's id and type.
                    AIntent.startRedInfo(redEntity.getRedId(), redEntity.getRedType());
                }
            });
        }
    }
}
