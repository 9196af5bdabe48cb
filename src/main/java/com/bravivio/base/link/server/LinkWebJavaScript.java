/*
 * Bridges a web page to native WeChat and Alipay login, payment and WeChat/QQ sharing; each public
 * method takes a WebResponse and answers it through callBack(boolean, Object). Login methods show
 * a global progress indicator, call BravivioLoginUtils, and hide the indicator in both listener
 * branches before reporting. Payment methods check the amount, post the order to the server
 * through OKHttpUtils, then pass the server's reply to BravivioPayUtils and report the payment
 * result together with the server's order object. shareUrl loads a thumbnail with Glide and hands
 * it to toShare, which picks the target by share type.
 */
package com.bravivio.base.link.server;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.link.BravivioLoginUtils;
import com.bravivio.base.link.BravivioPayUtils;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.entity.AliUserEntity;
import com.bravivio.base.link.entity.WXUserEntity;
import com.bravivio.base.link.listener.OnBravivioLoginListener;
import com.bravivio.base.link.listener.OnBravivioPayListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every public method answers the page by calling webResponse.callBack with a success flag and a
 * payload: a message string on failure, and an entity, code, order or url on success.
 */
public class LinkWebJavaScript extends BravivioBaseJavaScript {

    /**
     * 微信授权
     */
    public void wxAuthor(final WebResponse webResponse) {
        // The indicator is global rather than tied to a dialog instance, so each listener branch
        // below must hide it before answering the page.
        AIntent.doShowProgress("发起微信授权中……");
        BravivioLoginUtils.wxLogin(new OnBravivioLoginListener<WXUserEntity>() {
            @Override
            public void onLoginFail(String msg) {
                AIntent.doHideProgress();
                webResponse.callBack(false, msg);
            }

            @Override
            public void onLoginSuccess(WXUserEntity data) {
                AIntent.doHideProgress();
                webResponse.callBack(true, data);
            }
        });
    }

    /**
     * 获取微信授权码
     */
    public void wxAuthorCode(final WebResponse webResponse) {
        AIntent.doShowProgress("发起微信授权中……");
        // Unlike wxAuthor, this asks only for the authorization code and returns it as a plain
        // String instead of a WXUserEntity.
        BravivioLoginUtils.wxAuthor(new OnBravivioLoginListener<String>() {
            @Override
            public void onLoginFail(String msg) {
                AIntent.doHideProgress();
                webResponse.callBack(false, msg);
            }

            @Override
            public void onLoginSuccess(String data) {
                AIntent.doHideProgress();
                webResponse.callBack(true, data);
            }
        });
    }

    /**
     * 支付宝授权
     */
    public void aliAuthor(final WebResponse webResponse) {
        AIntent.doShowProgress("发起支付宝授权中……");
        // The Alipay calls need an activity and use the one ExitApplication reports as topmost.
        // The WeChat calls take no activity.
        BravivioLoginUtils.aliLogin(ExitApplication.getTopActivity(), new OnBravivioLoginListener<AliUserEntity>() {
            @Override
            public void onLoginFail(String msg) {
                AIntent.doHideProgress();
                webResponse.callBack(false, msg);
            }

            @Override
            public void onLoginSuccess(AliUserEntity data) {
                AIntent.doHideProgress();
                webResponse.callBack(true, data);
            }
        });
    }

    /**
     * 获取支付宝授权码
     */
    public void aliAuthorCode(final WebResponse webResponse) {
        AIntent.doShowProgress("发起支付宝授权中……");
        // This returns the Alipay authorization code as a String, where aliAuthor returns an
        // AliUserEntity.
        BravivioLoginUtils.aliAuthor(ExitApplication.getTopActivity(), new OnBravivioLoginListener<String>() {
            @Override
            public void onLoginFail(String msg) {
                AIntent.doHideProgress();
                webResponse.callBack(false, msg);
            }

            @Override
            public void onLoginSuccess(String data) {
                AIntent.doHideProgress();
                webResponse.callBack(true, data);
            }
        });
    }

    /**
     * 微信支付
     *
     * @param orderMoney  支付金额
     * @param orderTitle  支付标题
     * @param orderPrefix 订单号前缀
     * @param orderData   订单数据
     */
    public void wxPay(final WebResponse webResponse, String orderPrefix, String orderTitle, String orderMoney, String orderData) {
        // Rejects zero, negative and any value that formatToDouble maps to 0 or below. For example
        // "0" or "-5" alerts, answers false with the message and never contacts the server.
        if (NumberUtils.formatToDouble(orderMoney) <= 0) {
            AIntent.doAlert("请输入金额！");
            webResponse.callBack(false, "请输入金额！");
            return;
        }
        // This dialog belongs to the web view's activity and cannot be dismissed by tapping
        // outside. The payment request cannot be abandoned from the UI until the server replies.
        final ProgressDialog progressDialog = new ProgressDialog(webView.getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("请求微信支付中…");
        progressDialog.show();

        Map<String, Object> params = new HashMap<>();
        params.put("orderPrefix", orderPrefix);
        params.put("orderTitle", orderTitle);
        // The amount goes to the server as the raw string the page passed. aliPay instead sends
        // the result of formatToDouble(orderMoney, 2).
        params.put("orderMoney", orderMoney);
        params.put("orderData", orderData);
        OKHttpUtils.getInstance().post(LRequestHelper.wxPayUrl(), params, new SimpleHttpCallBack<Map<String, Object>>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, final Map<String, Object> response) {
                super.onCallBackEntity(success, msg, response);
                // Dismissing before the branch closes the dialog on both the success and the
                // failure path.
                progressDialog.dismiss();
                if (success) {
                    // The "wx" entry is serialized to JSON and parsed back as a Map, so whatever
                    // object type the HTTP layer produced reaches requestWxPay as a plain map.
                    BravivioPayUtils.requestWxPay(JSON.parseObject(JSON.toJSONString(response.get("wx")), Map.class), new OnBravivioPayListener() {
                        @Override
                        public void onPayResult(int payType, boolean success) {
                            // Both a completed and a failed payment answer the page with the
                            // server's "order" object. Only the flag differs, so the page must
                            // check it.
                            webResponse.callBack(success, response.get("order"));
                        }
                    });
                } else {
                    // A server-side failure is shown natively as an alert and also returned to the
                    // page as the message.
                    AIntent.doAlert(msg);
                    webResponse.callBack(false, msg);
                }
            }
        });
    }

    /**
     * 支付宝支付
     *
     * @param orderMoney  支付金额
     * @param orderTitle  支付标题
     * @param orderPrefix 订单号前缀
     * @param orderData   订单数据
     */
    public void aliPay(final WebResponse webResponse, String orderPrefix, String orderTitle, String orderMoney, String orderData) {
        if (NumberUtils.formatToDouble(orderMoney) <= 0) {
            AIntent.doAlert("请输入金额！");
            webResponse.callBack(false, "请输入金额！");
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(webView.getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("请求支付宝支付中…");
        progressDialog.show();

        Map<String, Object> params = new HashMap<>();
        params.put("orderPrefix", orderPrefix);
        params.put("orderTitle", orderTitle);
        // The amount sent here is the number formatToDouble returns with 2 as its second argument,
        // not the page's original string.
        params.put("orderMoney", NumberUtils.formatToDouble(orderMoney, 2));
        params.put("orderData", orderData);
        OKHttpUtils.getInstance().post(LRequestHelper.aliPayUrl(), params, new SimpleHttpCallBack<Map<String, Object>>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, final Map<String, Object> response) {
                super.onCallBackEntity(success, msg, response);
                progressDialog.dismiss();
                if (success) {
                    // The server reply must contain a "url" entry. Its string form is handed to
                    // requestAliPay along with the web view's activity.
                    BravivioPayUtils.requestAliPay(webView.getActivity(), response.get("url").toString(), new OnBravivioPayListener() {
                        @Override
                        public void onPayResult(int payType, boolean success) {
                            webResponse.callBack(success, response.get("order"));
                        }
                    });
                } else {
                    AIntent.doAlert(msg);
                    webResponse.callBack(false, msg);
                }
            }
        });
    }

    /**
     * 分享链接
     */
    public void shareUrl(final WebResponse webResponse, final String title, String imgUrl, final String url, String shareType, final String content) {
        // The app version name is appended as a query parameter, joined with & or ? depending on
        // whether a query already exists. For example, with version 2.1, "a.png?s=1" becomes
        // "a.png?s=1&v=2.1" and "a.png" becomes "a.png?v=2.1".
        if (imgUrl.contains("?")) {
            imgUrl = imgUrl + "&v=" + BaseAppUtils.getVersionName(getWebView().getActivity());
        } else {
            imgUrl = imgUrl + "?v=" + BaseAppUtils.getVersionName(getWebView().getActivity());
        }
        AIntent.doShowProgress("发起分享中，请稍后……");
        final String finalImgUrl = imgUrl;
        // The share type arrives as a string from the page and is parsed once here. "2", for
        // example, becomes 2, which toShare sends to a WeChat chat.
        final int finalShareType = NumberUtils.formatToInt(shareType);

        // The thumbnail is requested at 100 by 100 dp converted to pixels. The listener, not a
        // target, consumes the result, and sharing happens asynchronously inside it.
        GlideApp.with(webView.getActivity()).asBitmap().load(finalImgUrl).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // If the image cannot be loaded, the app icon is used as the thumbnail instead.
                Drawable drawable = BaseAppUtils.getAppIcon(webView.getActivity());
                if (drawable != null) {
                    toShare(finalShareType, ImageUtils.drawableToBitmap(drawable), url, title, content);
                }
                // Returning true tells Glide the listener handled the event, so the submitted
                // target's own callbacks are not invoked.
                return true;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                toShare(finalShareType, resource, url, title, content);
                return true;
            }
        }).submit(DensityUtils.dip2px(100), DensityUtils.dip2px(100));
        // The page is answered with the url right after the load is submitted, before the image
        // arrives or any share is sent.
        webResponse.callBack(true, url);
    }

    /**
     * Maps the share type to a destination: 1 is the WeChat timeline, 2 is a WeChat chat, 3 is QQ
     * and 4 is Qzone. Any other value only hides the progress indicator. The indicator shown in
     * shareUrl is hidden first, whichever branch runs.
     */
    private void toShare(int shareType, final Bitmap bitmap, String url, String title, String content) {
        AIntent.doHideProgress();
        if (shareType == 1) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.description = content;
            msg.title = title;
            msg.setThumbImage(bitmap);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds makes the transaction id differ between successive
            // requests.
            req.transaction = "webpage" + System.currentTimeMillis();
            req.message = msg;
            // The timeline scene is the only difference from the type 2 branch, which uses
            // WXSceneSession.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            LConfig.mWxApi.sendReq(req);
        } else if (shareType == 2) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.description = content;
            msg.title = title;
            msg.setThumbImage(bitmap);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "webpage" + System.currentTimeMillis();
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            LConfig.mWxApi.sendReq(req);
        } else if (shareType == 3) {
            // QQ sharing takes a local image path, so the bitmap is first saved under external
            // storage. The file is named by the MD5 of the share url, so sharing the same url
            // again overwrites the same file.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bravivio/Images/Share/" + MD5Encrypt.MD5(url) + ".png");
            ImageUtils.saveBitmap(bitmap, file.getAbsolutePath());

            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("summary", content);
            params.putString("appName", BaseAppUtils.getApplicationName(getWebView().getContext()));
            params.putString("targetUrl", url);
            // The saved file's absolute path is passed as the local image path for the QQ share.
            params.putString("imageLocalUrl", file.getAbsolutePath());
            LConfig.mTencent.shareToQQ(getWebView().getActivity(), params, new IUiListener() {
                @Override
                public void onComplete(Object o) {

                }

                @Override
                public void onError(UiError uiError) {

                }

                @Override
                public void onCancel() {

                }
            });
        } else if (shareType == 4) {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bravivio/Images/Share/" + MD5Encrypt.MD5(url) + ".png");
            ImageUtils.saveBitmap(bitmap, file.getAbsolutePath());

            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("summary", content);
            params.putString("appName", BaseAppUtils.getApplicationName(getWebView().getContext()));
            params.putString("targetUrl", url);
            // Qzone expects its images as a list under "imageUrl", so the single saved path is
            // wrapped in an ArrayList instead of being set as a string.
            ArrayList<String> imageUrls = new ArrayList<String>();
            imageUrls.add(file.getAbsolutePath());
            params.putStringArrayList("imageUrl", imageUrls);
            LConfig.mTencent.shareToQzone(getWebView().getActivity(), params, new IUiListener() {
                @Override
                public void onComplete(Object o) {

                }

                @Override
                public void onError(UiError uiError) {

                }

                @Override
                public void onCancel() {

                }
            });
        }
    }
}
