/*
 * Shows a looping banner whose items come asynchronously from OnBravivioAdvertListener through a
 * callback. showData rebuilds every page and indicator dot each time data arrives. One Runnable
 * advances the page and posts itself again, and startAutoScroll and stopAutoScroll always remove
 * any pending copy first, so at most one step is queued. Touch, attach and detach pause or restart
 * that chain. The listener must be set before initData, or nothing loads.
 */
package com.bravivio.android.base.views.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bravivio.android.base.extend.adapter.BravivioPageAdapter;
import com.bravivio.android.base.listener.OnBravivioAdvertListener;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ImageUtils;

import java.util.List;

/**
 * 广告轮播：数据和每页图片的显示由OnBravivioAdvertListener提供，自动翻页，底部显示页码圆点
 */
public class BravivioAdvertViewPageLayout<T> extends FrameLayout {

    private ViewPager viewPager;
    private BravivioPageAdapter pageAdapter;
    private LinearLayout llIndicator;
    private OnBravivioAdvertListener<T> onBravivioAdvertListener;
    /**
     * 自动翻页间隔（毫秒），0或更小时不自动翻页
     */
    private int autoScrollTime = 3000;

    /**
     * Posting again keeps the chain going. With 3 pages and page 2 current, (2 + 1) % 3 gives 0.
     * The modulo is never reached with 0 pages, because startAutoScroll posts only when there are
     * more than one.
     */
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            // After the last page it starts again at the first.
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pageAdapter.getCount());
            startAutoScroll();
        }
    };

    public BravivioAdvertViewPageLayout(@NonNull Context context) {
        super(context);
        initView();
    }

    public BravivioAdvertViewPageLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioAdvertViewPageLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        viewPager = new ViewPager(getContext());
        pageAdapter = new BravivioPageAdapter();
        viewPager.setAdapter(pageAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markIndicator(position);
            }
        });
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        llIndicator = new LinearLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = DensityUtils.dip2px(8);
        addView(llIndicator, params);
    }

    public void setOnBravivioAdvertListener(OnBravivioAdvertListener<T> onBravivioAdvertListener) {
        this.onBravivioAdvertListener = onBravivioAdvertListener;
    }

    public void setAutoScrollTime(int autoScrollTime) {
        this.autoScrollTime = autoScrollTime;
    }

    /**
     * 向监听器请求广告数据，数据返回后重新生成所有页面
     */
    public void initData() {
        // Without a listener the current pages are left as they are.
        if (onBravivioAdvertListener == null) {
            return;
        }
        onBravivioAdvertListener.getAdvertData(new OnBravivioAdvertListener.AdvertCallBack<T>() {
            @Override
            public void loadData(List<T> data) {
                showData(data);
            }
        });
    }

    private void showData(List<T> data) {
        // Stopping first keeps a queued step from firing while the page list is being emptied and
        // refilled.
        stopAutoScroll();
        pageAdapter.getItems().clear();
        llIndicator.removeAllViews();
        int dotSize = DensityUtils.dip2px(6);
        // Null or empty data leaves no pages and no dots, and startAutoScroll then posts nothing.
        for (int i = 0; data != null && i < data.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The listener renders the page; when it does not, the item is taken as an image URL.
            if (!onBravivioAdvertListener.onRenderAdvertView(data.get(i), i, imageView)) {
                ImageUtils.displayImage(imageView, String.valueOf(data.get(i)));
            }
            pageAdapter.getItems().add(imageView);

            View dot = new View(getContext());
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            // Half a dot on each side gives one full dot width between neighbours. With 6dp dots,
            // each has 3dp on either side, so the gap is 6dp.
            dotParams.leftMargin = dotSize / 2;
            dotParams.rightMargin = dotSize / 2;
            llIndicator.addView(dot, dotParams);
        }
        pageAdapter.notifyDataSetChanged();
        // A single advert needs no dots.
        llIndicator.setVisibility(pageAdapter.getCount() > 1 ? VISIBLE : GONE);
        // Moving without animation may not fire onPageSelected if the pager is already on page 0,
        // so the dots are marked directly.
        viewPager.setCurrentItem(0, false);
        markIndicator(0);
        startAutoScroll();
    }

    private void markIndicator(int position) {
        for (int i = 0; i < llIndicator.getChildCount(); i++) {
            // Builds a new oval for every dot on each call. The selected dot is opaque white and
            // the rest are half-transparent white.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(i == position ? Color.WHITE : Color.parseColor("#80FFFFFF"));
            llIndicator.getChildAt(i).setBackground(drawable);
        }
    }

    private void startAutoScroll() {
        removeCallbacks(autoScroll);
        // Repeated calls from touch up, attach and showData each restart the full interval rather
        // than adding a second pending step.
        if (autoScrollTime > 0 && pageAdapter.getCount() > 1) {
            postDelayed(autoScroll, autoScrollTime);
        }
    }

    private void stopAutoScroll() {
        removeCallbacks(autoScroll);
    }

    /**
     * Auto-scrolling pauses while a finger is on the banner and restarts when it lifts.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Down pauses and up or cancel restarts with a full interval. The event still goes to
        // super, so the ViewPager keeps handling swipes.
        if (action == MotionEvent.ACTION_DOWN) {
            stopAutoScroll();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startAutoScroll();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the pending step stops it from firing on a view that is no longer shown.
        stopAutoScroll();
    }
}
