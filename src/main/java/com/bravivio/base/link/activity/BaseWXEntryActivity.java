/*
 * Receives callbacks from the WeChat SDK. Both onCreate and onNewIntent pass the launching intent
 * to the shared LConfig.mWxApi, which calls back into this activity. onResp first forwards auth
 * results to BravivioLoginUtils and payment results to BravivioPayUtils. It then shows a cancel or
 * deny toast chosen by the response type, logs any other error code, and finishes the activity.
 */
package com.bravivio.base.link.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bravivio.base.link.BravivioLoginUtils;
import com.bravivio.base.link.BravivioPayUtils;
import com.bravivio.base.link.LConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import es.dmoral.toasty.Toasty;

public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LConfig.mWxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls return this new intent rather
        // than the one that first launched the activity.
        setIntent(intent);
        LConfig.mWxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("STAG", "进入OnResp:" + baseResp.errCode);
        // Forwarding happens before the errCode switch, so the login and pay helpers receive every
        // result, including cancels and failures; the switch below only adds user feedback.
        boolean isAuth = baseResp instanceof SendAuth.Resp;
        if (isAuth) {
            BravivioLoginUtils.onWxAuthorBack((SendAuth.Resp) baseResp);
        }
        boolean isPay = baseResp instanceof PayResp;
        if (isPay) {
            BravivioPayUtils.onWxPayBack(((PayResp) baseResp).prepayId, baseResp);
        }
        // Example: a PayResp with ERR_USER_CANCEL is first forwarded to BravivioPayUtils and then
        // shows the payment-cancel toast. Any code not listed here falls into default and is only
        // logged.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                //请求成功或者当用户点击确认按钮后
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //用户点击取消按钮
                if (isAuth) {
                    Toasty.normal(this, "您取消了微信授权！", Toast.LENGTH_LONG).show();
                } else if (isPay) {
                    Toasty.normal(this, "您取消了微信支付！", Toast.LENGTH_LONG).show();
                } else if (baseResp instanceof SendMessageToWX.Resp) {
                    Toasty.normal(this, "您取消了微信分享！", Toast.LENGTH_LONG).show();
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                if (isAuth) {
                    Toasty.normal(this, "您拒绝了微信授权！", Toast.LENGTH_LONG).show();
                } else if (isPay) {
                    Toasty.normal(this, "您拒绝了微信支付！", Toast.LENGTH_LONG).show();
                } else if (baseResp instanceof SendMessageToWX.Resp) {
                    Toasty.normal(this, "您拒绝了微信分享！", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                if (isPay) {
                    Log.e("STAG", "微信支付失败,errCode:" + baseResp.errCode + ",errStr:" + baseResp.errStr);
                } else {
                    Log.e("STAG", "微信操作失败,errCode:" + baseResp.errCode + ",errStr:" + baseResp.errStr);
                }
                break;

        }
        // Closes the entry screen once the response has been handled; onReq does not finish, so an
        // incoming request leaves the activity open.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
