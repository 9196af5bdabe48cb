/*
 * An activity opened through a link URI that carries an app id, a package name and a secret. It
 * checks the calling app with the server, using an MD5 of that package's signing signature, then
 * shows the app's name and logo and forwards the content held in the "share" extra. onResume
 * drives the flow: it needs a registered authorization listener, starts login once if the user is
 * not logged in, and runs initData only while no authorization entity is stored. The outcome goes
 * back to the calling package as a broadcast, and finish sends a cancel result if none was sent
 * yet.
 */
package com.bravivio.base.link.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.R;
import com.bravivio.base.link.entity.AuthorizationEntity;
import com.bravivio.base.link.server.LRequestHelper;

import java.security.MessageDigest;
import java.util.HashMap;

/**
 * 打开分享页面
 * Activity
 */
public class BravivioOpenShareActivity extends BravivioBaseActivity {
    private TextView tvTitle;
    private TextView tvSubTitle;
    private TextView tvName;
    private ImageView imgLogo;

    private String appId;
    private String packageName;
    private boolean isReturn;
    private int startLoginCount;

    private AuthorizationEntity authorizationEntity;

    /**
     * Reads the "share" map from the extras and picks a forward call by its "type" value. Missing
     * extras, a missing map or an unknown type forward nothing and send no result.
     */
    private void doShare() {
        if (getIntent().getExtras() == null)
            return;
        HashMap<String, String> share = (HashMap<String, String>) getIntent().getExtras().getSerializable("share");
        if (share == null)
            return;
        String type = share.get("type");
        if ("text".equals(type)) {
            AIntent.startForwardText(share.get("content"));//纯文本
        } else if ("image".equals(type)) {
            AIntent.startForwardImage(share.get("imageUrl"));//图片
        } else if ("web".equals(type)) {//网页
            AIntent.startForwardWebUrl(share.get("title"), share.get("content"), share.get("webUrl"),
                    share.get("thumbUrl"));
        }
    }


    /**
     * Takes aid, apm and ast from the launch URI and hashes the signature of the package named by
     * apm, so the server can match the package against the app id and secret.
     */
    private void initData() {
        Uri uri = getIntent().getData();
        appId = uri.getQueryParameter("aid");
        packageName = uri.getQueryParameter("apm");
        String appSecret = uri.getQueryParameter("ast");
        String signature = encryptionMD5(BaseAppUtils.getPackageSignature(context, packageName).toByteArray());
        showProgress("获得应用信息中，请稍后……");

        LRequestHelper.checkApp(appId, appSecret, packageName, signature, new SimpleHttpCallBack<AuthorizationEntity>() {
            @Override
            public void onCallBackEntity(boolean success, final String message, AuthorizationEntity data) {
                super.onCallBackEntity(success, message, data);
                hideProgress();
                if (success) {
                    // Storing the entity also stops later onResume calls from repeating this
                    // check.
                    authorizationEntity = data;
                    tvName.setText(data.getAppName());
                    ImageUtils.displayImage(imgLogo, LRequestHelper.mainUrl + data.getAppLogo());
                    doShare();
                } else {
                    // On failure the server message is reported only after the user dismisses the
                    // alert. Because returnResult sets isReturn, the finish that follows does not
                    // send a second, cancel result.
                    alert(message, new Runnable() {
                        @Override
                        public void run() {
                            returnResult(false, message);
                            finish();
                        }
                    });
                }
            }
        });

    }

    private void initView() {
        tvTitle = findViewById(R.id.android_base_link_tvTitle);
        tvSubTitle = findViewById(R.id.android_base_link_tvSubTitle);
        tvName = findViewById(R.id.android_base_link_tvName);
        imgLogo = findViewById(R.id.android_base_link_imgLogo);
        tvTitle.setText(BaseAppUtils.getApplicationName(context) + "分享");
        tvSubTitle.setText(BaseAppUtils.getApplicationName(context) + "安全分享");
    }

    /**
     * The broadcast is limited to the caller's package and uses the app id as its action, so the
     * caller can filter on it. isReturn records that a result has gone out.
     */
    private void returnResult(boolean success, String message) {
        Intent intent = new Intent();
        intent.setAction(appId);
        intent.setPackage(packageName);
        intent.putExtra("type", "share");
        intent.putExtra("success", success);
        intent.putExtra("message", message);
        sendBroadcast(intent);
        isReturn = true;
    }


    /**
     * Builds lowercase hex from the digest, two digits per byte. Each byte is masked with 0xFF so
     * negative bytes become 0–255, and single digits are left-padded, so 0x0A becomes "0a". A full
     * result is 32 characters. On an exception it returns whatever was built so far, possibly an
     * empty string.
     */
    public String encryptionMD5(byte[] byteStr) {
        MessageDigest messageDigest = null;
        StringBuffer md5StrBuff = new StringBuffer();

        try {
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();

            messageDigest.update(byteStr);

            byte[] byteArray = messageDigest.digest();

            for (int i = 0; i < byteArray.length; i++) {
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
                else
                    md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5StrBuff.toString();
    }

    @Override
    public void finish() {
        // Any exit through finish without an earlier result reports a cancel to the caller.
        if (!isReturn)
            returnResult(false, "用户取消分享！");
        super.finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_link_activity_open_share);
        isEvent = true;
        initView();
    }

    @Override
    public void onDefaultEvent(String eventName, Intent intent) {
        super.onDefaultEvent(eventName, intent);
        // The "Forward" event's boolean extra decides success or cancel. finish runs after
        // returnResult, so no extra cancel is sent.
        if (eventName.equals("Forward")) {
            if (intent.getBooleanExtra("Forward", false))
                returnResult(true, "用户分享成功！");
            else
                returnResult(false, "用户取消分享！");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no listener registered the activity closes at once, and finish sends a cancel.
        if (LConfig.getOnBravivioAuthorizationListener() == null) {
            finish();
            return;
        }
        if (LConfig.getOnBravivioAuthorizationListener().isLogged()) {
            // After a login completes, the next onResume reaches this branch and loads the app
            // data.
            if (authorizationEntity == null) {
                initData();
            }
        } else {
            // Login is started only once. If the user comes back still not logged in, the activity
            // finishes with a cancel result.
            if (startLoginCount >= 1) {
                finish();
                return;
            }
            LConfig.getOnBravivioAuthorizationListener().startLogin();
            startLoginCount++;
        }
    }
}
