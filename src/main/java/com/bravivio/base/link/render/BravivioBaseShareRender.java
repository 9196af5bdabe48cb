/*
 * Abstract share render: each subclass supplies a layout, fills it for the share types it accepts,
 * and sends the share to WeChat or QQ. doRender instantiates the render classes registered in
 * LConfig.getShareRenders() from the last back toward the first until one accepts the entity,
 * recording each tried render in checkedRender. QQ results arrive through the single static
 * shareUiListener, which reacts only while isToShare is set, so doShare sets it after starting a
 * QQ share.
 */
package com.bravivio.base.link.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LConstant;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import es.dmoral.toasty.Toasty;

/**
 * 分享消息渲染基类
 */

public abstract class BravivioBaseShareRender {

    /**
     * Set to every render doRender instantiates, before that render accepts or declines, so after
     * a failed search it holds the last render tried.
     */
    public static BravivioBaseShareRender checkedRender;//当前使用的渲染器

    /**
     * 渲染视图消息
     *
     * @param shareEntity
     * @return
     */
    public static View doRender(Context context, ShareEntity shareEntity) {
        // Starts at the last registered render, so later registrations take priority; with renders
        // [A, B, C] the search tries C, then B, then A.
        return doRender(context, LConfig.getShareRenders().size() - 1, shareEntity);
    }

    /**
     * 渲染视图消息
     *
     * @param shareEntity
     * @return
     */
    private static View doRender(Context context, int index, ShareEntity shareEntity) {
        try {
            // An index past either end, including -1 when every render declined or the list is
            // empty, ends the search with null rather than with the exception below.
            if (index >= LConfig.getShareRenders().size() || index < 0) {
                return null;
            } else {
                BravivioBaseShareRender shareRender = LConfig.getShareRenders().get(index).newInstance();
                checkedRender = shareRender;
                int layoutId = shareRender.getShareLayout(shareEntity);
                // A layout id of -1 or 0 skips this block and reaches the throw below instead of
                // trying the next render.
                if (layoutId != -1 && layoutId != 0) {
                    View view = LayoutInflater.from(context).inflate(layoutId, null);
                    if (shareRender.onRenderView(shareEntity, BravivioViewHolder.build(view))) {
                        System.gc();
                        return view;
                    } else {
                        return doRender(context, index - 1, shareEntity);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        throw new RuntimeException("对于数据" + shareEntity.toJson() + "，系统未检测到有效的渲染器！");
    }

    /**
     * Builds a WeChat request id from the current millisecond time: type "img" at 12345 ms gives
     * "img12345", and null gives "12345".
     */
    protected String buildWXTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    //获取当前渲染视图的布局
    public abstract int getShareLayout(ShareEntity shareEntity);

    /**
     * 视图渲染
     *
     * @param shareEntity 数据实体
     * @param holder      视图保存器，可使用其进行快速的对某些控件进行赋值。
     * @return false，继续执行下一级渲染。(继续执行默认在LConfig.getShareRenders()注册的渲染器)，true：立即退出渲染过程，系统认为此渲染器为最终渲染器
     */
    public abstract boolean onRenderView(ShareEntity shareEntity, BravivioViewHolder holder);


    /**
     * 执行分享功能
     *
     * @param context
     * @param thumb
     * @param shareEntity
     * @param shareTypeEnum
     */
    public abstract void doShare(Context context, Bitmap thumb, ShareEntity shareEntity, LConstant.LinkFunctionEnum shareTypeEnum);

    /**
     * qq分享监听器
     */
    public static IUiListener shareUiListener = new IUiListener() {
        @Override
        public void onCancel() {
            if (isToShare) {
                isToShare = false;
                Log.d("STAG", "分享取消！");
                Toasty.normal(LConfig.context, "已取消分享！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onComplete(Object o) {
            if (isToShare) {
                isToShare = false;
                Log.d("STAG", "分享成功！");
                Toasty.normal(LConfig.context, "分享成功！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(UiError uiError) {
            if (isToShare) {
                isToShare = false;
                Log.d("STAG", "分享失败！");
                Toasty.normal(LConfig.context, "已取消分享！", Toast.LENGTH_SHORT).show();
            }
        }
    };

    public static boolean isToShare;
}
