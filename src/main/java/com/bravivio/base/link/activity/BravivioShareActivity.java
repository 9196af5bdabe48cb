/*
 * Lets the user share a ShareEntity, read from the launching intent, to WeChat friends, WeChat
 * moments, WeChat favourites, QQ friends or QQ Zone. onCreate checks the global config and the
 * extra, and only then calls initView. initView adds the rendered preview, wires the five buttons,
 * and hides each disabled button and any group heading left empty. A tap checks that platform's
 * config, shows a progress dialog, and loads the thumbnail through Glide at 30dp square, using the
 * app icon as a bitmap when the load fails. Either way the bitmap goes to doCheckShare, and
 * onResume hides the progress again on return.
 */
package com.bravivio.base.link.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LConstant;
import com.bravivio.base.link.R;
import com.bravivio.base.link.render.BravivioBaseShareRender;
import com.tencent.tauth.Tencent;

/**
 * 描述：第三方分享页面
 *
 */
public class BravivioShareActivity extends BravivioBaseSlidingActivity {

    /**
     * Read from EXTRA_SHARE_DATA in onCreate.
     */
    private ShareEntity shareEntity;

    /**
     * Holds the preview view built from shareEntity, and is set only when shareEntity is non-null.
     */
    private LinearLayout flShareContainer;

    /**
     * Every share button ends here with either the loaded thumbnail or the app-icon fallback. The
     * target is passed on to BravivioBaseShareRender.checkedRender.
     */
    private void doCheckShare(Bitmap bitmap, LConstant.LinkFunctionEnum shareAppTypeEnum) {
        BravivioBaseShareRender.checkedRender.doShare(
                context,
                bitmap,
                shareEntity,
                shareAppTypeEnum
        );
    }

    public void initView() {
        //Interface init
        if (shareEntity != null) {
            flShareContainer = getView(R.id.android_base_shareContainer);
            // The preview is built by BravivioBaseShareRender from the share data and added into the
            // container.
            flShareContainer.addView(BravivioBaseShareRender.doRender(context, shareEntity));
        }
        // The activity is the click listener, and onClick dispatches on the view id.
        findViewById(R.id.androd_base_llWxUser).setOnClickListener(this);
        findViewById(R.id.androd_base_llWxZone).setOnClickListener(this);
        findViewById(R.id.androd_base_llWxCollection).setOnClickListener(this);
        findViewById(R.id.androd_base_llQQUser).setOnClickListener(this);
        findViewById(R.id.androd_base_llQQZone).setOnClickListener(this);

        // These count the hidden buttons per platform so a heading disappears only when its whole
        // group does. There are three WeChat buttons and two QQ buttons.
        int wxHiddenNum = 0;
        int qqHiddenNum = 0;
        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.分享到微信好友)) {
            findViewById(R.id.androd_base_llWxUser).setVisibility(View.GONE);
            wxHiddenNum++;
        }
        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.分享到微信朋友圈)) {
            findViewById(R.id.androd_base_llWxZone).setVisibility(View.GONE);
            wxHiddenNum++;
        }
        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.分享到微信收藏)) {
            findViewById(R.id.androd_base_llWxCollection).setVisibility(View.GONE);
            wxHiddenNum++;
        }
        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.分享到QQ好友)) {
            findViewById(R.id.androd_base_llQQUser).setVisibility(View.GONE);
            qqHiddenNum++;
        }
        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.分享到QQ空间)) {
            findViewById(R.id.androd_base_llQQZone).setVisibility(View.GONE);
            qqHiddenNum++;
        }
        // Example: with both QQ switches off, qqHiddenNum reaches 2 and the QQ heading is hidden.
        // With only one off, it stays at 1 and the heading remains.
        if (qqHiddenNum == 2) {
            findViewById(R.id.android_base_tvShareToQQ).setVisibility(View.GONE);
        }
        // The WeChat heading goes only when all three WeChat buttons are switched off.
        if (wxHiddenNum == 3) {
            findViewById(R.id.android_base_tvShareToWx).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the QQ SDK result to BravivioBaseShareRender.shareUiListener, so the QQ share
        // outcome reaches that listener.
        Tencent.onActivityResultData(requestCode, resultCode, data, BravivioBaseShareRender.shareUiListener);
    }

    /**
     * Each branch follows the same steps: check the platform config, show progress, then load the
     * thumbnail. The load is asynchronous, so the share starts from the Glide listener, not from
     * this method.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.androd_base_llWxUser) {
            // If the WeChat config check fails, the method returns before showing progress, so no
            // dialog is left open.
            if (!LConfig.checkWXConfig(context)) {
                return;
            }
            showProgress("正在调起微信分享，请稍后……");
            // Loading with the application context ties the request to the application's lifecycle
            // rather than to this activity.
            GlideApp.with(context.getApplicationContext()).asBitmap()
                    .load(shareEntity.getThumbUrl())
                    .centerCrop()
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            Bitmap bitmap = ImageUtils.drawableToBitmap(BaseAppUtils.getAppIcon(context));
                            // Only this branch passes the app-icon fallback through
                            // ImageUtils.compressImage before sharing. The other branches pass the
                            // fallback bitmap as it is.
                            doCheckShare(ImageUtils.compressImage(bitmap, 20), LConstant.LinkFunctionEnum.分享到微信好友);
                            // Returning false leaves Glide's normal failure and delivery handling
                            // in place. The future from submit is not read, so this listener is
                            // the only path to the share.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            doCheckShare(resource, LConstant.LinkFunctionEnum.分享到微信好友);
                            return false;
                        }
                    })
                    .submit(DensityUtils.dip2px(30), DensityUtils.dip2px(30));
        } else if (v.getId() == R.id.androd_base_llWxZone) {
            if (!LConfig.checkWXConfig(context)) {
                return;
            }
            showProgress("正在调起微信分享，请稍后……");
            GlideApp.with(context.getApplicationContext()).asBitmap()
                    .load(shareEntity.getThumbUrl())
                    .centerCrop()
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            Bitmap bitmap = ImageUtils.drawableToBitmap(BaseAppUtils.getAppIcon(context));
                            // Unlike the WeChat friends branch, the icon bitmap is passed
                            // uncompressed.
                            doCheckShare(bitmap, LConstant.LinkFunctionEnum.分享到微信朋友圈);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            doCheckShare(resource, LConstant.LinkFunctionEnum.分享到微信朋友圈);
                            return false;
                        }
                    })
                    .submit(DensityUtils.dip2px(30), DensityUtils.dip2px(30));
        } else if (v.getId() == R.id.androd_base_llWxCollection) {
            if (!LConfig.checkWXConfig(context)) {
                return;
            }
            showProgress("正在调起微信分享，请稍后……");
            GlideApp.with(context.getApplicationContext()).asBitmap()
                    .load(shareEntity.getThumbUrl())
                    .centerCrop()
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            Bitmap bitmap = ImageUtils.drawableToBitmap(BaseAppUtils.getAppIcon(context));
                            doCheckShare(bitmap, LConstant.LinkFunctionEnum.分享到微信收藏);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            doCheckShare(resource, LConstant.LinkFunctionEnum.分享到微信收藏);
                            return false;
                        }
                    })
                    .submit(DensityUtils.dip2px(30), DensityUtils.dip2px(30));
        } else if (v.getId() == R.id.androd_base_llQQUser) {
            // The QQ buttons use the QQ config check instead of the WeChat one.
            if (!LConfig.checkQQConfig(context)) {
                return;
            }
            // Progress stays visible until onResume, for example after returning from the QQ app.
            showProgress("正在调起QQ分享，请稍后……");
            GlideApp.with(context.getApplicationContext()).asBitmap()
                    .load(shareEntity.getThumbUrl())
                    .centerCrop()
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            Bitmap bitmap = ImageUtils.drawableToBitmap(BaseAppUtils.getAppIcon(context));
                            doCheckShare(bitmap, LConstant.LinkFunctionEnum.分享到QQ好友);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            doCheckShare(resource, LConstant.LinkFunctionEnum.分享到QQ好友);
                            return false;
                        }
                    })
                    .submit(DensityUtils.dip2px(30), DensityUtils.dip2px(30));
        } else if (v.getId() == R.id.androd_base_llQQZone) {
            if (!LConfig.checkQQConfig(context)) {
                return;
            }
            showProgress("正在调起QQ分享，请稍后……");
            GlideApp.with(context.getApplicationContext()).asBitmap()
                    .load(shareEntity.getThumbUrl())
                    .centerCrop()
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            Bitmap bitmap = ImageUtils.drawableToBitmap(BaseAppUtils.getAppIcon(context));
                            doCheckShare(bitmap, LConstant.LinkFunctionEnum.分享到QQ空间);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            doCheckShare(resource, LConstant.LinkFunctionEnum.分享到QQ空间);
                            return false;
                        }
                    })
                    .submit(DensityUtils.dip2px(30), DensityUtils.dip2px(30));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_link_activity_share);
        setTitle("分享到其他应用");
        // If the global config check fails, the dialog's button finishes the activity, and
        // returning here skips reading the extra and initView.
        if (!LConfig.checkGlobalConfig(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BravivioShareActivity.this.finish();
            }
        })) {
            return;
        }

        // Without EXTRA_SHARE_DATA an alert is shown and initView is skipped, so no button
        // listeners are set.
        shareEntity = (ShareEntity) getIntent().getSerializableExtra(AConstant.BravivioShareActivity.EXTRA_SHARE_DATA.name());
        if (shareEntity == null) {
            // The alert names the missing extra, and the activity stays open without a preview or
            // button handlers.
            DialogUtils.alert(context, "系统提醒", "参数EXTRA_SHARE_DATA不可为空！");
            return;
        }
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses the progress dialog shown in onClick when the user comes back from the other
        // app. It also runs on first resume, when no dialog is showing.
        hideProgress();
    }
}
