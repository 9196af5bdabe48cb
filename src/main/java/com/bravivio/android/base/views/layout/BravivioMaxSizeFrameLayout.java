/*
 * A FrameLayout that can cap its measured width and height at optional pixel limits. onMeasure
 * shrinks the size part of each incoming spec to the limit, measures through FrameLayout, stores
 * the result in realWidth and realHeight, and then runs an optional Runnable callback. The limits
 * come from XML or from the chained setters.
 */
package com.bravivio.android.base.views.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravivio.android.base.R;

/**
 * 可以设置最大高度或宽度的FrameLayout
 */
public class BravivioMaxSizeFrameLayout extends FrameLayout {

    /**
     * Limits are in pixels. Values of -1 or lower mean no limit, and -1 is the default.
     */
    private int maxHeight = -1;
    /**
     * Works like maxHeight for the horizontal axis.
     */
    private int maxWidth = -1;

    /**
     * Callback run at the end of every measure pass, after realWidth and realHeight hold the new
     * values.
     */
    private Runnable onMeasure;
    private int realWidth;
    private int realHeight;

    public BravivioMaxSizeFrameLayout(@NonNull Context context) {
        super(context);
        initView();
    }

    private void initValue(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BravivioMaxSizeFrameLayout);
            // If the attribute is absent, -1 is used, so that axis has no limit.
            maxHeight = typedArray.getDimensionPixelSize(R.styleable.BravivioMaxSizeFrameLayout_maxHeight, -1);
            maxWidth = typedArray.getDimensionPixelSize(R.styleable.BravivioMaxSizeFrameLayout_maxWidth, -1);
            typedArray.recycle();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);//高
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);//宽
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // Only the size part is capped and the mode is kept; EXACTLY 800 with maxHeight 500
        // measures as exactly 500, and AT_MOST 800 becomes AT_MOST 500.
        widthSize = getWidthSize(widthSize);
        heightSize = getHeightSize(heightSize);
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(widthSize, widthMode), View.MeasureSpec.makeMeasureSpec(heightSize, heightMode));
        // These are read after super.onMeasure so they hold the capped, final measured size.
        realHeight = getMeasuredHeight();
        realWidth = getMeasuredWidth();
        if (getOnMeasure() != null)
            getOnMeasure().run();
    }


    /**
     * 重新设置高度大小
     * 如果大于最大高度，数值等于最大高度
     */
    private int getHeightSize(int heightSize) {
        // A limit of 0 returns 0 for any positive size, and a size equal to the limit passes
        // through unchanged.
        if (maxHeight <= -1)
            return heightSize;
        if (heightSize > maxHeight)
            return maxHeight;
        return heightSize;
    }

    /**
     * Applies to width the same capping rules as getHeightSize.
     */
    private int getWidthSize(int widthSize) {
        if (maxWidth <= -1)
            return widthSize;
        if (widthSize > maxWidth)
            return maxWidth;
        return widthSize;
    }


    private void initView() {
        // A background from XML is kept; the transparent colour is used only when none is set.
        if (getBackground() == null)
            setBackgroundColor(Color.TRANSPARENT);
    }

    public BravivioMaxSizeFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initValue(attrs);
        initView();
    }

    public BravivioMaxSizeFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initValue(attrs);
        initView();
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public Runnable getOnMeasure() {
        return onMeasure;
    }

    public int getRealHeight() {
        return realHeight;
    }

    public int getRealWidth() {
        return realWidth;
    }

    /**
     * Nothing here requests a layout, so a new limit takes effect on the next measure pass.
     */
    public BravivioMaxSizeFrameLayout setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public BravivioMaxSizeFrameLayout setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public BravivioMaxSizeFrameLayout setOnMeasure(Runnable onMeasure) {
        this.onMeasure = onMeasure;
        return this;
    }

    /**
     * The stored value is overwritten by the next onMeasure call.
     */
    public BravivioMaxSizeFrameLayout setRealHeight(int realHeight) {
        this.realHeight = realHeight;
        return this;
    }

    public BravivioMaxSizeFrameLayout setRealWidth(int realWidth) {
        this.realWidth = realWidth;
        return this;
    }
}
