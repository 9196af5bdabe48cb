/*
 * Base class for face panels: it holds the listener that subclasses notify and defines the
 * placeholder text a face key is written as in messages.
 */
package com.bravivio.android.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravivio.android.base.listener.OnBravivioFaceListener;

/**
 * 表情面板的基类
 */
public abstract class BravivioBaseFaceView extends FrameLayout {

    /**
     * Protected so subclasses can call it directly; it stays null until a listener is set.
     */
    protected OnBravivioFaceListener onBravivioFaceListener;

    public BravivioBaseFaceView(@NonNull Context context) {
        super(context);
    }

    public BravivioBaseFaceView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BravivioBaseFaceView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 小表情插入文字中的占位文本，形如 [face:表情路径]。
     * BravivioEditText.refreshText() 把它显示成表情图片，发出的文字消息中也保留这个形式
     */
    public static String getFacePlaceHolder(String faceKey) {
        // Example: the key "smile.png" gives "[face:smile.png]", which BravivioEditText's pattern
        // matches and passes back as the key.
        return "[face:" + faceKey + "]";
    }

    public OnBravivioFaceListener getOnBravivioFaceListener() {
        return onBravivioFaceListener;
    }

    public void setOnBravivioFaceListener(OnBravivioFaceListener onBravivioFaceListener) {
        this.onBravivioFaceListener = onBravivioFaceListener;
    }
}
