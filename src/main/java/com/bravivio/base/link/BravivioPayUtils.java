/*
 * Starts WeChat and Alipay payments and delivers each result to an OnBravivioPayListener on the
 * main thread. For Alipay, the blocking PayTask.payV2 runs on a new thread and the parsed result
 * status is posted back through the main-looper handler. For WeChat, the request goes through
 * LConfig.mWxApi and the listener is stored by prepay id. onWxPayBack must later be called with
 * that id to dismiss the shared progress dialog and to fire and remove the listener. The overloads
 * that take order code, title and money fetch the payment data from the server first; the others
 * take ready-made data.
 */
package com.bravivio.base.link;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.base.link.listener.OnBravivioPayListener;
import com.bravivio.base.link.server.LRequestHelper;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.HashMap;
import java.util.Map;

/***
 * 支付工具类
 */
public class BravivioPayUtils {

    /**
     * Used only by the WeChat flow. It is created in requestWxPay and dismissed in onWxPayBack or
     * when the server request fails; each new request replaces the reference.
     */
    private static ProgressDialog progressDialog;
    /**
     * Bound to the main looper, so listeners run on the UI thread whatever thread delivers the
     * result.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds pending WeChat listeners keyed by prepay id. An entry stays until onWxPayBack receives
     * the same id, and a repeated id replaces the earlier listener.
     */
    private static Map<String, OnBravivioPayListener> wxPayReturnBack = new HashMap<>();

    /**
     * 微信支付回调
     *
     * @param resp
     */
    public static void onWxPayBack(final String prepayId, final BaseResp resp) {
        // The dialog is dismissed even when the prepay id is unknown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The key is checked now but removed inside the posted task. If two callbacks for one id
        // are posted, the second finds null and calls nothing.
        if (wxPayReturnBack.containsKey(prepayId)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    OnBravivioPayListener bravivioPayListener = wxPayReturnBack.remove(prepayId);
                    if (bravivioPayListener != null) {
                        // Success means errCode equals ERR_OK; every other code, a user cancel
                        // included, reports false.
                        bravivioPayListener.onPayResult(LConstant.AppPayTypeEnum.微信.ordinal(), resp.errCode == BaseResp.ErrCode.ERR_OK);
                    }
                }
            });
        } else {
            Log.e("STAG", "微信支付失败,errCode:" + resp.errCode + ",errStr:" + resp.errStr);
        }
    }

    /***
     * 请求支付宝支付
     *
     * @param activity            上下文
     * @param orderCode           业务订单号
     * @param orderTitle          订单标题
     * @param orderMoney          订单金额
     * @param onBravivioPayListener 支付订单之后的回调进行操作
     */
    public static void requestAliPay(final Activity activity, String orderCode, String orderTitle, double orderMoney, final OnBravivioPayListener onBravivioPayListener) {
        // This local dialog is separate from the static one used by the WeChat flow, and it is
        // dismissed as soon as the server answers.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("请求支付宝支付中…");
        progressDialog.show();
        LRequestHelper.doAliPay(orderCode, orderTitle, orderMoney, new SimpleHttpCallBack<String>() {
            @Override
            public void onCallBackEntity(boolean success, String resultMsg, final String data) {
                super.onCallBackEntity(success, resultMsg, data);
                progressDialog.dismiss();
                if (success) {
                    // payV2 blocks until the Alipay flow ends, so it runs on a new thread and the
                    // result is posted back to the main thread.
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(activity);
                            Map<String, String> result = alipay.payV2(data, true);
                            // Only a resultStatus that parses to 9000 reports success; every other
                            // value reports false.
                            final int resultStatus = NumberUtils.formatToInt(result.get("resultStatus"));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (onBravivioPayListener != null) {
                                        onBravivioPayListener.onPayResult(LConstant.AppPayTypeEnum.支付宝.ordinal(), resultStatus == 9000);
                                    }
                                }
                            });
                        }
                    };
                    new Thread(payRunnable).start();
                } else {
                    // On server failure the listener is not called.
                    AIntent.doAlert(resultMsg);
                }
            }
        });
    }

    /***
     * 请求微信支付
     *
     * @param activity            上下文
     * @param orderCode           业务订单号
     * @param orderTitle          订单标题
     * @param orderMoney          订单金额
     * @param onBravivioPayListener 支付订单之后的回调进行操作
     */
    public static void requestWxPay(final Activity activity, String orderCode, String orderTitle, double orderMoney, final OnBravivioPayListener onBravivioPayListener) {
        try {
            // Both checks return without a dialog, a request or a listener call when WeChat is not
            // initialised or the app does not declare WXPayEntryActivity under its own package.
            if (!LConfig.checkWxInit(activity)) {
                return;
            }
            if (!BaseAppUtils.checkActivityConfig(activity, activity.getPackageName() + ".wxapi.WXPayEntryActivity")) {
                return;
            }
            // Kept in the static field because onWxPayBack dismisses it later, not this callback.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("请求微信支付中…");
            progressDialog.show();
            LRequestHelper.doWxPay(orderCode, orderTitle, orderMoney, new SimpleHttpCallBack<Map<String, String>>() {
                @Override
                public void onCallBackEntity(boolean success, String resultMsg, Map<String, String> data) {
                    super.onCallBackEntity(success, resultMsg, data);
                    if (success) {
                        PayReq request = new PayReq();
                        request.appId = data.get("appid");
                        request.partnerId = data.get("partnerid");
                        request.prepayId = data.get("prepayid");
                        request.packageValue = data.get("package");
                        request.nonceStr = data.get("noncestr");
                        request.timeStamp = data.get("timestamp");
                        request.sign = data.get("sign");
                        // The listener is stored after sendReq, keyed by the server's prepay id,
                        // which onWxPayBack must receive to find it.
                        LConfig.mWxApi.sendReq(request);
                        wxPayReturnBack.put(request.prepayId, onBravivioPayListener);
                    } else {
                        progressDialog.dismiss();
                        AIntent.doAlert(resultMsg);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions from the checks and the request setup are printed, and the listener is
            // not called.
            e.printStackTrace();
        }
    }

    /***
     * 支付宝支付
     *
     * @param activity            上下文
     * @param aliPayUrl           支付宝支付的订单支付地址
     * @param onBravivioPayListener 支付订单之后的回调进行操作
     */
    public static void requestAliPay(final Activity activity, final String aliPayUrl, final OnBravivioPayListener onBravivioPayListener) {
        // Takes an order string built elsewhere, so there is no server call and no progress
        // dialog.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(aliPayUrl, true);

                final int resultStatus = NumberUtils.formatToInt(result.get("resultStatus"));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onBravivioPayListener != null) {
                            onBravivioPayListener.onPayResult(LConstant.AppPayTypeEnum.支付宝.ordinal(), resultStatus == 9000);
                        }
                    }
                });
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /***
     * 微信支付
     *
     * @param wxPayData           微信支付的订单支付参数
     * @param onBravivioPayListener 支付订单之后的回调进行操作
     */
    public static void requestWxPay(Map<String, String> wxPayData, final OnBravivioPayListener onBravivioPayListener) {
        // Maps the parameters the same way as the server-driven requestWxPay, but skips the init
        // checks and the progress dialog. The map keys must be the lowercase names read here.
        PayReq request = new PayReq();
        request.appId = wxPayData.get("appid");
        request.partnerId = wxPayData.get("partnerid");
        request.prepayId = wxPayData.get("prepayid");
        request.packageValue = wxPayData.get("package");
        request.nonceStr = wxPayData.get("noncestr");
        request.timeStamp = wxPayData.get("timestamp");
        request.sign = wxPayData.get("sign");
        LConfig.mWxApi.sendReq(request);
        wxPayReturnBack.put(request.prepayId, onBravivioPayListener);
    }
}
