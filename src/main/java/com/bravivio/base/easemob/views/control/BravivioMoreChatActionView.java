/*
 * Shows a bottom-anchored dialog with three action buttons and reports the tapped one to a single
 * listener as a MoreActionEnum constant. The constructor inflates the panel once and wires its
 * buttons to onClick. show() wraps that same view in a new dialog on each call, and close()
 * dismisses the latest dialog.
 */
package com.bravivio.base.easemob.views.control;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bravivio.android.base.extend.dialog.BravivioDialog;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.base.easemob.R;

public class BravivioMoreChatActionView implements View.OnClickListener {
    private Context context;
    private View actionView;

    private Dialog dialog;
    private OnMoreActionListener onMoreActionListener;

    /**
     * The panel is inflated without a parent, so show() supplies its layout size; only these three
     * button ids are mapped by onClick.
     */
    public BravivioMoreChatActionView(Context context) {
        this.context = context;
        actionView = LayoutInflater.from(context).inflate(
                R.layout.android_base_easemob_panel_more_action_chat, null);
        actionView.findViewById(R.id.android_base_forward)
                .setOnClickListener(this);
        actionView.findViewById(R.id.android_base_collection)
                .setOnClickListener(this);
        actionView.findViewById(R.id.android_base_remove)
                .setOnClickListener(this);

    }

    /**
     * Does nothing before the first show(); after that it dismisses only the most recently created
     * dialog.
     */
    public void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public View getActionView() {
        return actionView;
    }

    public OnMoreActionListener getOnMoreActionListener() {
        return onMoreActionListener;
    }

    @Override
    public void onClick(View v) {
        // Each button id maps to one constant: forward to 转发, collection to 收藏, remove to 删除; taps
        // are dropped while no listener is set.
        if (v.getId() == R.id.android_base_forward) {
            if (onMoreActionListener != null) {
                onMoreActionListener.onClickAction(MoreActionEnum.转发);
            }
        } else if (v.getId() == R.id.android_base_collection) {
            if (onMoreActionListener != null) {
                onMoreActionListener.onClickAction(MoreActionEnum.收藏);
            }
        } else if (v.getId() == R.id.android_base_remove) {
            if (onMoreActionListener != null) {
                onMoreActionListener.onClickAction(MoreActionEnum.删除);
            }
        }
    }

    /**
     * The replacement view gets no click wiring here, so onClick only fires for buttons the caller
     * hooks up itself.
     */
    public void setActionView(View actionView) {
        this.actionView = actionView;
    }

    public void setOnMoreActionListener(
            OnMoreActionListener onMoreActionListener) {
        this.onMoreActionListener = onMoreActionListener;
    }

    public void show() {
        // A new dialog is created on every call and stored, replacing the reference to the
        // previous one.
        dialog = new BravivioDialog(context,
                com.bravivio.android.base.R.style.AndroidBaseDialogStyleA);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        // The window sits at the bottom left and is marked not focusable; the content spans the
        // full screen width in pixels and wraps its height.
        windowParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        window.setAttributes(windowParams);
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, -2);
        int screenWidth = (int) DensityUtils.getWidthInPx();
        ViewGroup.LayoutParams dialogViewParams = new ViewGroup.LayoutParams(
                screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The view still hangs in the dialog of an earlier show() and leaves it first.
        if (actionView.getParent() != null) {
            ((ViewGroup) actionView.getParent()).removeView(actionView);
        }
        dialog.setContentView(actionView, dialogViewParams);
        dialog.show();
    }

    public interface OnMoreActionListener {
        void onClickAction(MoreActionEnum actionEnum);
    }

    public enum MoreActionEnum {
        转发,
        收藏,
        删除

    }
}
