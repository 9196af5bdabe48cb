/*
 * A clickable horizontal menu row that inflates a fixed child layout: a left icon, a title, a
 * subtitle, a tip-number badge, a right icon and four divider lines. Its appearance lives in plain
 * fields, filled from XML attributes by initValue(AttributeSet) or left at their declared
 * defaults. initView() inflates the children, finds them, installs the default right arrow and
 * then calls the no-argument initValue(), which pushes every field into the child views. Each
 * setter stores one field and reruns that whole initValue(), so every change reapplies all state.
 * The divider fields have no setters and are set only from XML.
 */
package com.bravivio.android.base.views.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bravivio.android.base.R;
import com.bravivio.android.base.utils.DensityUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 水平的菜单布局，左侧有一个背景图标
 */
public class BravivioHMenuLayout extends FrameLayout {
    /**
     * 左侧图标
     */
    private ImageView leftImgIcon;
    /**
     * 右侧图标
     */
    private ImageView rightImgIcon;
    /**
     * 标题
     */
    private TextView tvTitle;
    /**
     * 副标题
     */
    private TextView tvSubtitle;
    /**
     * 提示数字
     */
    private TextView tvNumber;
    /**
     * 左侧图标
     */
    private int leftIcon = -1;
    /**
     * 标题
     */
    private String text;
    /**
     * 副标题
     */
    private String subtext;
    /**
     * 右侧图标
     */
    private int rightIcon = -1;
    /**
     * 右侧图标颜色
     */
    private int rightIconColor = Color.parseColor("#cccccc");
    /**
     * 字体大小
     */
    private float textSize = DensityUtils.dip2px(16.0F), subtextSize = DensityUtils.dip2px(16.0F);
    /**
     * 字体颜色
     */
    private int textColor = Color.parseColor("#444444"), subtextColor = Color.parseColor("#cccccc");
    /**
     * 提示数字
     */
    private String tipNumber;
    /**
     * 是否隐藏左侧图标
     */
    private boolean leftIconHidden;
    /**
     * 是否隐藏右侧图标
     */
    private boolean rightIconHidden;

    /**
     * 上下左右线的颜色
     */
    private int lineColor;
    /**
     * 上下左右线线的宽度
     */
    private int topLineWidth, bottomLineWidth, leftLineWidth, rightLineWidth;
    /**
     * 上下左右线线的margin
     */
    private int lineMarginLeft, lineMarginTop, lineMarginRight, lineMarginBottom;
    /**
     * 上下左右的地线
     */
    private View topLineView, bottomLineView, leftLineView, rightLineView;


    /**
     * Without an AttributeSet no attributes are read, so every field keeps its declared default
     * and every divider width stays 0.
     */
    public BravivioHMenuLayout(Context context) {
        super(context);
        initView();
    }

    public BravivioHMenuLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before initView(), which pushes every field into the child views.
        initValue(attrs);
        initView();
    }

    public BravivioHMenuLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initValue(attrs);
        initView();
    }

    private void initValue(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BravivioHMenuLayout);
            // -1 means no icon was given; initValue() tests for this value before touching the
            // image.
            leftIcon = typedArray.getResourceId(R.styleable.BravivioHMenuLayout_hmenu_leftIcon, -1);
            text = typedArray.getString(R.styleable.BravivioHMenuLayout_hmenu_text);
            subtext = typedArray.getString(R.styleable.BravivioHMenuLayout_hmenu_subtext);
            rightIcon = typedArray.getResourceId(R.styleable.BravivioHMenuLayout_hmenu_rightIcon, -1);
            rightIconColor = typedArray.getColor(R.styleable.BravivioHMenuLayout_hmenu_rightIconColor, Color.parseColor("#cccccc"));
            // getDimensionPixelSize yields whole pixels, and initValue() applies them with
            // COMPLEX_UNIT_PX so they are not scaled by density again; for example, 16dp on a
            // density-2 screen becomes 32 px.
            textSize = typedArray.getDimensionPixelSize(R.styleable.BravivioHMenuLayout_hmenu_textSize, DensityUtils.dip2px(16.0F));
            subtextSize = typedArray.getDimensionPixelSize(R.styleable.BravivioHMenuLayout_hmenu_subtextSize, DensityUtils.dip2px(16.0F));
            textColor = typedArray.getColor(R.styleable.BravivioHMenuLayout_hmenu_textColor, Color.parseColor("#444444"));
            subtextColor = typedArray.getColor(R.styleable.BravivioHMenuLayout_hmenu_subtextColor, Color.parseColor("#cccccc"));
            tipNumber = typedArray.getString(R.styleable.BravivioHMenuLayout_hmenu_tipNumber);
            leftIconHidden = typedArray.getBoolean(R.styleable.BravivioHMenuLayout_hmenu_leftIconHidden, false);
            rightIconHidden = typedArray.getBoolean(R.styleable.BravivioHMenuLayout_hmenu_rightIconHidden, false);

            // A width of 0 makes initValue() hide that divider, so the dividers stay hidden unless
            // XML sets a width.
            topLineWidth = typedArray.getDimensionPixelSize(R.styleable.BravivioHMenuLayout_hmenu_topLineWidth, 0);
            bottomLineWidth = typedArray.getDimensionPixelSize(R.styleable.BravivioHMenuLayout_hmenu_bottomLineWidth, 0);
            leftLineWidth = typedArray.getDimensionPixelSize(R.styleable.BravivioHMenuLayout_hmenu_leftLineWidth, 0);
            rightLineWidth = typedArray.getDimensionPixelSize(R.styleable.BravivioHMenuLayout_hmenu_rightLineWidth, 0);

            lineColor = typedArray.getColor(R.styleable.BravivioHMenuLayout_hmenu_lineColor, Color.parseColor("#cccccc"));

            // These four margins are shared, and initValue() applies the same set to all four
            // divider lines.
            lineMarginLeft = typedArray.getDimensionPixelSize(R.styleable.BravivioHMenuLayout_hmenu_lineMarginLeft, 0);
            lineMarginTop = typedArray.getDimensionPixelSize(R.styleable.BravivioHMenuLayout_hmenu_lineMarginTop, 0);
            lineMarginRight = typedArray.getDimensionPixelSize(R.styleable.BravivioHMenuLayout_hmenu_lineMarginRight, 0);
            lineMarginBottom = typedArray.getDimensionPixelSize(R.styleable.BravivioHMenuLayout_hmenu_lineMarginBottom, 0);

            // Recycling releases the TypedArray, so it must come after the last read.
            typedArray.recycle();
        }
    }

    public void initValue() {
        // With -1 the left image keeps whatever the inflated layout gives it.
        if (leftIcon != -1)
            leftImgIcon.setImageResource(leftIcon);
        // A custom right icon replaces the default arrow set in initView() and gets no tint of its
        // own. The default arrow takes rightIconColor.
        if (rightIcon != -1)
            rightImgIcon.setImageResource(rightIcon);
        else
            rightImgIcon.getDrawable().setTint(rightIconColor);
        // A null text leaves the TextView empty instead of throwing.
        tvTitle.setText(text);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tvTitle.setTextColor(textColor);

        tvSubtitle.setText(subtext);
        tvSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtextSize);
        tvSubtitle.setTextColor(subtextColor);

        tvNumber.setText(tipNumber);
        // StringUtils.isEmpty is true for both null and "", so either value hides the badge; "0"
        // is not empty and is still shown.
        if (StringUtils.isEmpty(tipNumber))
            tvNumber.setVisibility(GONE);
        else
            tvNumber.setVisibility(VISIBLE);
        // GONE removes the icon from layout, so the title shifts into its space instead of leaving
        // a gap.
        if (leftIconHidden)
            leftImgIcon.setVisibility(GONE);
        else
            leftImgIcon.setVisibility(VISIBLE);
        if (rightIconHidden)
            rightImgIcon.setVisibility(GONE);
        else
            rightImgIcon.setVisibility(VISIBLE);


        // The cast needs the line view's parent in the inflated layout to be a LinearLayout, or it
        // throws ClassCastException.
        LinearLayout.LayoutParams topLineViewParams = (LinearLayout.LayoutParams) topLineView.getLayoutParams();
        // The top and bottom lines are horizontal, so their "width" attribute sets the view
        // height; topLineWidth 2 gives a strip 2 px tall.
        topLineViewParams.height = topLineWidth;
        topLineViewParams.setMargins(lineMarginLeft, lineMarginTop, lineMarginRight, lineMarginBottom);
        topLineView.setBackgroundColor(lineColor);

        LinearLayout.LayoutParams bottomLineViewParams = (LinearLayout.LayoutParams) bottomLineView.getLayoutParams();
        bottomLineViewParams.height = bottomLineWidth;
        bottomLineViewParams.setMargins(lineMarginLeft, lineMarginTop, lineMarginRight, lineMarginBottom);
        bottomLineView.setBackgroundColor(lineColor);

        LinearLayout.LayoutParams leftLineViewParams = (LinearLayout.LayoutParams) leftLineView.getLayoutParams();
        // The left and right lines are vertical, so here the same kind of value sets the view
        // width.
        leftLineViewParams.width = leftLineWidth;
        leftLineViewParams.setMargins(lineMarginLeft, lineMarginTop, lineMarginRight, lineMarginBottom);
        leftLineView.setBackgroundColor(lineColor);

        LinearLayout.LayoutParams rightLineViewParams = (LinearLayout.LayoutParams) rightLineView.getLayoutParams();
        rightLineViewParams.width = rightLineWidth;
        rightLineViewParams.setMargins(lineMarginLeft, lineMarginTop, lineMarginRight, lineMarginBottom);
        rightLineView.setBackgroundColor(lineColor);

        // Each line with a thickness of 0 is set to GONE, so it takes no space and its margins
        // have no effect; any other value shows it.
        if (leftLineWidth == 0)
            leftLineView.setVisibility(GONE);
        else
            leftLineView.setVisibility(VISIBLE);

        if (topLineWidth == 0)
            topLineView.setVisibility(GONE);
        else
            topLineView.setVisibility(VISIBLE);

        if (rightLineWidth == 0)
            rightLineView.setVisibility(GONE);
        else
            rightLineView.setVisibility(VISIBLE);

        if (bottomLineWidth == 0)
            bottomLineView.setVisibility(GONE);
        else
            bottomLineView.setVisibility(VISIBLE);
    }

    public void initView() {
        // Passing this as the root attaches the inflated children directly to this FrameLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.android_base_item_hlayout_menu, this);
        // A background from XML or the style is kept; the default drawable is used only when none
        // is set.
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.android_base_btn_default_background);
        }
        // Being clickable lets the row take the pressed state that the background drawable can
        // show, even when no click listener is set.
        setClickable(true);

        leftImgIcon = findViewById(R.id.android_base_leftImgIcon);
        rightImgIcon = findViewById(R.id.rightImgIcon);
        tvTitle = findViewById(R.id.android_base_tvTitle);
        tvSubtitle = findViewById(R.id.android_base_tvSubtitle);
        tvNumber = findViewById(R.id.android_base_tvNumber);

        leftLineView = findViewById(R.id.android_base_leftLineView);
        rightLineView = findViewById(R.id.rightLineView);
        topLineView = findViewById(R.id.android_base_topLineView);
        bottomLineView = findViewById(R.id.bottomLineView);

        //右侧默认图标，在initValue()中染色
        Drawable rightImgIconDrawable = VectorDrawableCompat.create(
                getResources(),
                R.drawable.android_base_ic_right_arrow,
                getContext().getTheme());
        // This must come before initValue(), which tints rightImgIcon.getDrawable() whenever
        // rightIcon is -1 and so expects an image to be present.
        rightImgIcon.setImageDrawable(rightImgIconDrawable);

        // Runs once all child references are assigned, since the no-argument initValue() uses
        // every one of them.
        initValue();
    }

    /**
     * The getters return the stored fields, not values read back from the child views.
     */
    public int getLeftIcon() {
        return leftIcon;
    }

    public int getRightIcon() {
        return rightIcon;
    }

    public int getRightIconColor() {
        return rightIconColor;
    }

    public String getSubtext() {
        return subtext;
    }

    public int getSubtextColor() {
        return subtextColor;
    }

    public float getSubtextSize() {
        return subtextSize;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public String getTipNumber() {
        return tipNumber;
    }

    public boolean isLeftIconHidden() {
        return leftIconHidden;
    }

    public boolean isRightIconHidden() {
        return rightIconHidden;
    }

    /**
     * Each setter reruns the whole initValue(), reapplying text, colours, visibility and divider
     * params, not only the changed field.
     */
    public void setLeftIcon(int leftIcon) {
        this.leftIcon = leftIcon;
        initValue();
    }

    public void setLeftIconHidden(boolean leftIconHidden) {
        this.leftIconHidden = leftIconHidden;
        initValue();
    }

    /**
     * Setting -1 after a custom icon does not bring the arrow back; initValue() then tints
     * whatever drawable is currently shown.
     */
    public void setRightIcon(int rightIcon) {
        this.rightIcon = rightIcon;
        initValue();
    }

    /**
     * The colour is applied only while rightIcon is -1, because a custom right icon is never
     * tinted.
     */
    public void setRightIconColor(int rightIconColor) {
        this.rightIconColor = rightIconColor;
        initValue();
    }

    public void setRightIconHidden(boolean rightIconHidden) {
        this.rightIconHidden = rightIconHidden;
        initValue();
    }

    public void setSubtext(String subtext) {
        this.subtext = subtext;
        initValue();
    }

    public void setSubtextColor(int subtextColor) {
        this.subtextColor = subtextColor;
        initValue();
    }

    /**
     * The size is taken as raw pixels, since initValue() applies it with COMPLEX_UNIT_PX; pass 32
     * on a density-2 screen for 16dp.
     */
    public void setSubtextSize(float subtextSize) {
        this.subtextSize = subtextSize;
        initValue();
    }

    public void setText(String text) {
        this.text = text;
        initValue();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        initValue();
    }

    /**
     * The value is in pixels, as with setSubtextSize.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        initValue();
    }

    /**
     * Passing null or an empty string hides the badge on the next initValue() run.
     */
    public void setTipNumber(String tipNumber) {
        this.tipNumber = tipNumber;
        initValue();
    }
}
