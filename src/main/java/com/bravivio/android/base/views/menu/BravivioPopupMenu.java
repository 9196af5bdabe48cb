/*
 * Collects menu items and custom views in order, then builds the menu view anew each time it is
 * shown and places it either in a Dialog (centre or bottom of the screen, with a dimmed
 * background) or in a PopupWindow placed against an anchor view. The setters only store options;
 * they take effect at the next show. buildMenuView skips hidden items, adds the optional title and
 * puts a divider line between neighbouring rows. Both showDialog and showPopupWindow call close()
 * first, so earlier windows are dismissed before a new one appears. Clicking an item closes the
 * menu before its OnBravivioMenuClick runs.
 */
package com.bravivio.android.base.views.menu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravivio.android.base.R;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ImageUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 弹出菜单：菜单项（图标、标题、副标题）或自定义视图，
 * 可在屏幕中间/底部带遮罩弹出，也可贴着某个视图弹出。设置方法都返回自身，可以链式调用。
 */
public class BravivioPopupMenu {

    private final Context context;

    /**
     * Menu items (BravivioMenuItem) and custom views (View), in the order added.
     */
    private final List<Object> entries = new ArrayList<>();

    /**
     * Number of BravivioMenuItem added, the index of the next one.
     */
    private int itemCount = 0;

    /**
     * Shown as a grey header row only when not empty.
     */
    private String title;

    /**
     * Colour of the dividers added by addLine.
     */
    private int lineColor = Color.parseColor("#eeeeee");

    /**
     * px; 0 takes the default of each way of showing.
     */
    private int menuWidth = 0;

    /**
     * dp
     */
    private int radius = 4;

    /**
     * Used as the dialog's setCancelable and as the popup window's focusable flag.
     */
    private boolean cancelable = true;

    /**
     * Used as the dialog's setCanceledOnTouchOutside and as the popup window's outside-touchable
     * flag.
     */
    private boolean canceledOnTouchOutside = true;

    /**
     * false sets the window animations to 0 for both dialog and popup window.
     */
    private boolean animation = true;

    /**
     * Only the most recent dialog and popup window are kept, and close() acts on these.
     */
    private Dialog dialog;

    private PopupWindow popupWindow;

    private BravivioPopupMenu(Context context) {
        this.context = context;
    }

    public static BravivioPopupMenu newInstance(Context context) {
        return new BravivioPopupMenu(context);
    }

    public BravivioPopupMenu addItem(String title, OnBravivioMenuClick onBravivioMenuClick) {
        return addItem(title, null, null, onBravivioMenuClick);
    }

    /**
     * @param iconRes 图标资源，0 为无图标
     */
    public BravivioPopupMenu addItem(int iconRes, String title, OnBravivioMenuClick onBravivioMenuClick) {
        return addItem(title, null, iconRes, onBravivioMenuClick);
    }

    /**
     * @param subtitle 副标题，null 为无
     * @param icon     图标：drawable 资源 id（Integer，0 为无）或图片地址（String）；null 为无
     */
    public BravivioPopupMenu addItem(String title, String subtitle, Object icon, OnBravivioMenuClick onBravivioMenuClick) {
        // Indexes count menu items only. Example: addItem("A"), addItem(view), addItem("B") gives
        // A index 0 and B index 1.
        entries.add(new BravivioMenuItem(itemCount++, title, subtitle, icon, onBravivioMenuClick));
        return this;
    }

    /**
     * 自定义内容，宽度充满菜单；视图里的点击由调用者处理（需要时调用 close()）
     */
    public BravivioPopupMenu addItem(View view) {
        return addItem(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public BravivioPopupMenu addItem(View view, LinearLayout.LayoutParams layoutParams) {
        // Stored on the view itself, so buildMenuView adds it with these params.
        view.setLayoutParams(layoutParams);
        entries.add(view);
        return this;
    }

    public BravivioPopupMenu setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * 分隔线颜色
     */
    public BravivioPopupMenu setLineColor(int lineColor) {
        this.lineColor = lineColor;
        return this;
    }

    /**
     * 菜单宽度（px）
     */
    public BravivioPopupMenu setMenuWidth(int menuWidth) {
        this.menuWidth = menuWidth;
        return this;
    }

    /**
     * 圆角（dp）
     */
    public BravivioPopupMenu setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    /**
     * false：返回键不能关闭
     */
    public BravivioPopupMenu setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * false：点击菜单外不能关闭
     */
    public BravivioPopupMenu setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    /**
     * false：弹出和关闭不带动画
     */
    public BravivioPopupMenu setAnimation(boolean animation) {
        this.animation = animation;
        return this;
    }

    /**
     * 隐藏/显示标题为 title 的菜单项
     */
    public BravivioPopupMenu setItemHidden(String title, boolean hidden) {
        for (Object entry : entries) {
            // Every item with an equal title is changed, a null title matches items whose title is
            // null, and the change shows at the next show.
            if (entry instanceof BravivioMenuItem && StringUtils.equals(((BravivioMenuItem) entry).getTitle(), title)) {
                ((BravivioMenuItem) entry).setHidden(hidden);
            }
        }
        return this;
    }

    /**
     * 长按任意一个视图时在屏幕中间弹出本菜单（没有可显示的项时不弹出）
     */
    public void bindLongClick(View... views) {
        for (View view : views) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed when every entry is a
                    // hidden item; custom views always count as visible.
                    if (!hasVisibleEntries()) {
                        return false;
                    }
                    showFromCenterMask();
                    return true;
                }
            });
        }
    }

    /**
     * 在屏幕中间弹出，背后加遮罩；默认宽度为屏幕宽度的 80%
     */
    public void showFromCenterMask() {
        // Example: a 1080px-wide screen and no menuWidth give a 864px-wide dialog.
        int width = menuWidth > 0 ? menuWidth : (int) (DensityUtils.getWidthInPx() * 0.8f);
        showDialog(Gravity.CENTER, width, android.R.style.Animation_Dialog);
    }

    /**
     * 从屏幕底部弹出，背后加遮罩；默认宽度为屏幕宽度
     */
    public void showFromBottomMask() {
        int width = menuWidth > 0 ? menuWidth : (int) DensityUtils.getWidthInPx();
        showDialog(Gravity.BOTTOM, width, android.R.style.Animation_InputMethod);
    }

    /**
     * 在 anchor 下方弹出，右边与 anchor 对齐
     */
    public void showAnchorRight(View anchor) {
        LinearLayout menuView = buildMenuView();
        // Gravity.END lines the menu's right edge up with the anchor's right edge, just below it.
        showPopupWindow(menuView).showAsDropDown(anchor, 0, 0, Gravity.END);
    }

    /**
     * 在 anchor 上方居中弹出，宽度不小于 anchor
     */
    public void showAnchorTop(View anchor) {
        LinearLayout menuView = buildMenuView();
        // The measured width is then never less than the anchor's width.
        menuView.setMinimumWidth(anchor.getWidth());
        int widthSpec = menuWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(menuWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measured by hand because the view is not attached yet and would otherwise report 0.
        menuView.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Example: anchor 200x60, menu measured 300x400: xOff is -50 and yOff is -460, so the menu
        // sits centred with its bottom on the anchor's top edge.
        int xOff = (anchor.getWidth() - menuView.getMeasuredWidth()) / 2;
        int yOff = -(anchor.getHeight() + menuView.getMeasuredHeight());
        showPopupWindow(menuView).showAsDropDown(anchor, xOff, yOff);
    }

    /**
     * 关闭菜单
     */
    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void showDialog(int gravity, int width, int animationStyle) {
        // Dismisses any earlier dialog or popup from this menu first.
        close();
        dialog = new Dialog(context, R.style.AndroidBaseDialogStyleB);
        dialog.setContentView(buildMenuView());
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        Window window = dialog.getWindow();
        // Set after setContentView and before show, so the window uses this width.
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(gravity);
        // 0 turns the window animation off; otherwise the given system animation style is used.
        window.setWindowAnimations(animation ? animationStyle : 0);
        dialog.show();
    }

    private PopupWindow showPopupWindow(View menuView) {
        close();
        // menuWidth 0 lets the popup wrap its content.
        popupWindow = new PopupWindow(menuView, menuWidth > 0 ? menuWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is needed for outside touches to reach the window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(canceledOnTouchOutside);
        // A focusable popup gets key events, so the back key can dismiss it; false makes it keep
        // showing on back.
        popupWindow.setFocusable(cancelable);
        popupWindow.setElevation(DensityUtils.dip2px(4));
        if (!animation) {
            // Without this line the popup keeps the default popup animation.
            popupWindow.setAnimationStyle(0);
        }
        return popupWindow;
    }

    private boolean hasVisibleEntries() {
        for (Object entry : entries) {
            // Returns true as soon as any custom view or any visible item is found.
            if (!(entry instanceof BravivioMenuItem) || !((BravivioMenuItem) entry).isHidden()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Title, then the visible entries, with a line between any two.
     */
    private LinearLayout buildMenuView() {
        LinearLayout menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(DensityUtils.dip2px(radius));
        menuView.setBackground(background);
        // Clips the rows to the rounded outline given by the GradientDrawable background.
        menuView.setClipToOutline(true);

        if (StringUtils.isNotEmpty(title)) {
            TextView tvTitle = new TextView(context);
            tvTitle.setText(title);
            tvTitle.setTextColor(Color.parseColor("#999999"));
            tvTitle.setTextSize(14);
            int padding = DensityUtils.dip2px(15);
            tvTitle.setPadding(padding, padding, padding, padding);
            menuView.addView(tvTitle);
        }
        for (Object entry : entries) {
            View entryView;
            if (entry instanceof BravivioMenuItem) {
                BravivioMenuItem item = (BravivioMenuItem) entry;
                if (item.isHidden()) {
                    continue;
                }
                entryView = buildItemView(menuView, item);
            } else {
                entryView = (View) entry;
                // The same view is shown again when the menu is shown again (bindLongClick).
                if (entryView.getParent() != null) {
                    ((ViewGroup) entryView.getParent()).removeView(entryView);
                }
            }
            // A line goes before every row except the first child, so with a title there is also a
            // line between title and first row.
            if (menuView.getChildCount() > 0) {
                addLine(menuView);
            }
            menuView.addView(entryView);
        }
        return menuView;
    }

    private View buildItemView(ViewGroup parent, final BravivioMenuItem item) {
        // Inflated against the menu without attaching, so the layout keeps its params when added.
        View itemView = LayoutInflater.from(context).inflate(R.layout.android_base_item_popup_menu, parent, false);
        ((TextView) itemView.findViewById(R.id.android_base_tvTitle)).setText(item.getTitle());
        // Subtitle and icon views are shown only when there is a value; otherwise they keep their
        // visibility from the layout.
        if (StringUtils.isNotEmpty(item.getSubTitle())) {
            TextView tvSubtitle = itemView.findViewById(R.id.android_base_tvSubtitle);
            tvSubtitle.setText(item.getSubTitle());
            tvSubtitle.setVisibility(View.VISIBLE);
        }
        ImageView imgIcon = itemView.findViewById(R.id.android_base_imgIcon);
        Object icon = item.getIcon();
        // An Integer 0, an empty String or any other object type leaves the icon unchanged.
        if (icon instanceof Integer && (Integer) icon != 0) {
            imgIcon.setImageResource((Integer) icon);
            imgIcon.setVisibility(View.VISIBLE);
        } else if (icon instanceof String && StringUtils.isNotEmpty((String) icon)) {
            ImageUtils.displayImage(imgIcon, (String) icon);
            imgIcon.setVisibility(View.VISIBLE);
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes first, so the listener can show another menu or dialog right away.
                close();
                if (item.getOnBravivioMenuClick() != null) {
                    item.getOnBravivioMenuClick().onClick(item, v);
                }
            }
        });
        return itemView;
    }

    private void addLine(LinearLayout menuView) {
        View line = new View(context);
        line.setBackgroundColor(lineColor);
        // Math.max keeps the line at least 1px tall when 0.5dp converts to 0 on a low-density
        // screen.
        menuView.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, DensityUtils.dip2px(0.5f))));
    }
}
