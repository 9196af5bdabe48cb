/*
 * A Dialog that takes its whole look from the theme resource passed to its constructor; callers
 * add the content.
 */
package com.bravivio.android.base.extend.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * 自定义内容的对话框：调用者设置窗口参数和内容视图，外观由主题决定
 * （R.style.AndroidBaseDialogStyleA：无标题、透明背景、不变暗）
 */
public class BravivioDialog extends Dialog {

    public BravivioDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
