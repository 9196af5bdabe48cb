/*
 * A bottom-navigation tab that keeps its two icon resources, two title colours and checked state
 * in fields, and redraws icon and title colour from them in one refresh step. Every setter stores
 * its value and then refreshes, so the setters may be called in any order. The unread badge is
 * separate and is set directly.
 */
package com.bravivio.wp.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravivio.wp.R;

import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;

/**
 * 底部导航按钮：图标和文字，选中时换成选中图标和选中文字颜色；右上角显示未读数
 */
public class SpecialTab extends BaseTabItem {

    private final ImageView imgTabIcon;
    private final TextView tvTabTitle;
    private final TextView tvTabMessages;

    private int drawableRes;
    private int checkedDrawableRes;
    private int textDefaultColor;
    private int textCheckedColor;
    private boolean checked;

    public SpecialTab(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_special_tab, this, true);
        imgTabIcon = findViewById(R.id.imgTabIcon);
        tvTabTitle = findViewById(R.id.tvTabTitle);
        tvTabMessages = findViewById(R.id.tvTabMessages);
        // Both colours start from the layout's own text colour, so a tab given no colours looks
        // the same checked and unchecked.
        textDefaultColor = tvTabTitle.getCurrentTextColor();
        textCheckedColor = textDefaultColor;
    }

    /**
     * 设置图标、选中时的图标和文字
     */
    public void initialize(int drawableRes, int checkedDrawableRes, String title) {
        this.drawableRes = drawableRes;
        this.checkedDrawableRes = checkedDrawableRes;
        tvTabTitle.setText(title);
        refresh();
    }

    public void setTextDefaultColor(int color) {
        textDefaultColor = color;
        refresh();
    }

    public void setTextCheckedColor(int color) {
        textCheckedColor = color;
        refresh();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        refresh();
    }

    /**
     * 未读数，0 时不显示，超过 99 显示 99+
     */
    @Override
    public void setMessageNumber(int number) {
        tvTabMessages.setVisibility(number > 0 ? View.VISIBLE : View.GONE);
        // The text is set even when the badge is hidden. For example, 5 shows "5", 150 shows
        // "99+", and 0 or a negative count hides the badge.
        tvTabMessages.setText(number > 99 ? "99+" : String.valueOf(number));
    }

    private void refresh() {
        imgTabIcon.setImageResource(checked ? checkedDrawableRes : drawableRes);
        tvTabTitle.setTextColor(checked ? textCheckedColor : textDefaultColor);
    }
}
