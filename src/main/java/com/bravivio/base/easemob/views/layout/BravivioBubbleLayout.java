/*
 * Adds no behaviour to FrameLayout. Its three constructors only pass their arguments on to the
 * matching FrameLayout constructors, so it can be built in code or inflated from XML, with or
 * without a default style attribute.
 */
package com.bravivio.base.easemob.views.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 消息气泡容器：聊天条目里包住消息内容的一层，放在横向的 LinearLayout 中；
 * 多选时 BravivioEChatListView 通过它的外边距给选择框让出位置。
 */
public class BravivioBubbleLayout extends FrameLayout {

    public BravivioBubbleLayout(@NonNull Context context) {
        super(context);
    }

    public BravivioBubbleLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BravivioBubbleLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
