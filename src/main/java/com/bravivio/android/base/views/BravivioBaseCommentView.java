/*
 * Base class for a comment input panel shown in an Activity: every constructor inflates the
 * subclass's layout into this frame and then calls the subclass's initData. setResultData and
 * close act on the hosting Activity, and close also hides the keyboard of the subclass's input
 * field.
 */
package com.bravivio.android.base.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravivio.android.base.utils.ViewUtils;

/**
 * 评论输入面板的基类：加载getItemViewLayout()的布局，输入完成后把结果交给所在的Activity并关闭
 */
public abstract class BravivioBaseCommentView extends FrameLayout {

    /**
     * 结果Intent中评论内容的key
     */
    public static String RESULT_COMMENT_CONTENT = "RESULT_COMMENT_CONTENT";

    /**
     * getItemViewLayout()加载出来的面板
     */
    protected View editView;

    public BravivioBaseCommentView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BravivioBaseCommentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioBaseCommentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Runs from the constructor, so subclasses set up their views in initData(), not in field
     * initialisers.
     */
    private void initView() {
        // Inflating against this frame without attaching builds the panel's layout params from its
        // XML; addView then attaches it exactly once.
        editView = LayoutInflater.from(getContext()).inflate(getItemViewLayout(), this, false);
        addView(editView);
        initData();
    }

    /**
     * 输入框
     */
    public abstract EditText getEditView();

    /**
     * 面板布局
     */
    public abstract int getItemViewLayout();

    /**
     * 布局加载后初始化
     */
    public abstract void initData();

    /**
     * 把结果（RESULT_COMMENT_CONTENT）设为所在Activity的返回结果
     */
    public void setResultData(Intent data) {
        // If the context is not an Activity, for example a wrapping context, no result is set.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setResult(Activity.RESULT_OK, data);
        }
    }

    /**
     * 收起键盘并关闭所在的Activity
     */
    public void close() {
        // getEditView must return a field here, since closeKeyboard uses its context and window
        // token.
        ViewUtils.closeKeyboard(getEditView());
        // The Activity is finished only when the context is one; otherwise only the keyboard is
        // hidden.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
    }
}
