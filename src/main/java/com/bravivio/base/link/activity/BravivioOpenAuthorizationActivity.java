/*
 * Lets another app obtain this app's login authorization through a deep link. The incoming URI
 * carries the caller's app id, package name and secret. initData hashes the caller package's
 * signature with MD5, asks the server to check all of them, and then shows the caller's name and
 * logo. onResume gates the flow on the registered authorization listener: without it the screen
 * closes, and while logged out it starts login once. The answer goes back as a broadcast addressed
 * to the caller's package, and finish sends a failure broadcast if no answer has been sent yet.
 */
package com.bravivio.base.link.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.R;
import com.bravivio.base.link.entity.AuthorizationEntity;
import com.bravivio.base.link.server.LRequestHelper;

import java.security.MessageDigest;

/**
 * @Description 开放授权
 */

public class BravivioOpenAuthorizationActivity extends BravivioBaseActivity {

    private String appId;
    private String packageName;


    private TextView tvTitle;
    private TextView tvSubTitle;
    private TextView tvName;
    private ImageView imgLogo;
    private AuthorizationEntity authorizationEntity;
    /**
     * Set by returnResult; finish checks it so that a failure broadcast is sent only when no
     * result has gone out yet.
     */
    private boolean isReturn;
    /**
     * Counts login launches for this instance. After one attempt, a resume while still logged out
     * closes the screen instead of starting login again.
     */
    private int startLoginCount;

    private void initData() {
        Uri uri = getIntent().getData();
        appId =uri.getQueryParameter("aid");
        packageName =uri.getQueryParameter("apm");
        String appSecret =uri.getQueryParameter("ast");
        // The signature digest is sent together with the app id, secret and package name, and the
        // server's answer decides whether the caller is accepted.
        String MD5 = encryptionMD5(BaseAppUtils.getPackageSignature(context, packageName).toByteArray());
        showProgress("获得应用信息中，请稍后……");
        LRequestHelper.checkApp(appId, appSecret, packageName, MD5, new SimpleHttpCallBack<AuthorizationEntity>() {
            @Override
            public void onCallBackEntity(boolean success, final String message, AuthorizationEntity entity) {
                super.onCallBackEntity(success, message, entity);
                hideProgress();
                if (success) {
                    authorizationEntity = entity;
                    tvName.setText(entity.getAppName());
                    // The logo value is appended to LRequestHelper.mainUrl to build the full image
                    // address.
                    ImageUtils.displayImage(imgLogo, LRequestHelper.mainUrl + entity.getAppLogo());
                } else {
                    alert(message, new Runnable() {
                        @Override
                        public void run() {
                            // The rejection message is broadcast before finish, so isReturn is
                            // already true and finish adds no second, cancel result.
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

        tvTitle.setText(BaseAppUtils.getApplicationName(context) + "登录");
        tvSubTitle.setText(BaseAppUtils.getApplicationName(context) + "安全登录");


        findViewById(R.id.android_base_link_tvConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 应用未经服务器验证（验证中或验证失败）时不交出授权
                if (authorizationEntity == null) {
                    return;
                }
                // If the listener is gone, nothing is returned here, and finish then sends the
                // cancel result instead.
                if (LConfig.getOnBravivioAuthorizationListener() != null) {
                    returnResult(true, "授权成功！");
                }
                finish();
            }
        });
    }

    private void returnResult(boolean success, String message) {
        Intent intent = new Intent();
        // The caller receives the result by using its app id as the action, and setPackage limits
        // delivery to the package named in the URI.
        intent.setAction(appId);
        intent.setPackage(packageName);
        if (success) {
            // The authorization payload is added only on success; failure broadcasts carry just
            // the type, success=false and the message.
            intent.putExtra("authorization", LConfig.getOnBravivioAuthorizationListener().getAuthorizationInfo());
        }
        intent.putExtra("type", "login");
        intent.putExtra("success", success);
        intent.putExtra("message", message);
        sendBroadcast(intent);
        isReturn = true;
    }

    public String encryptionMD5(byte[] byteStr) {
        MessageDigest messageDigest = null;
        StringBuffer md5StrBuff = new StringBuffer();
        try {
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();

            messageDigest.update(byteStr);


            byte[] byteArray = messageDigest.digest();
            // Each byte is masked with 0xFF to get its unsigned value, and a single hex digit is
            // padded with a leading zero. For example, 0x0A becomes "0a" and -1 becomes "ff", so a
            // 16-byte digest yields 32 lowercase hex characters.
            for (int i = 0; i < byteArray.length; i++) {
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                    md5StrBuff.append("0").append(
                            Integer.toHexString(0xFF & byteArray[i]));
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
        if (!isReturn) {
            returnResult(false, "用户取消授权！");
        }
        super.finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_link_activity_open_authorization);
        // initData is not called here; onResume loads the app info once the user is logged in, so
        // returning from login also triggers it.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LConfig.getOnBravivioAuthorizationListener() == null) {
            finish();
        } else {
            if (LConfig.getOnBravivioAuthorizationListener().isLogged()) {
                findViewById(R.id.android_base_link_tvConfirm).setVisibility(View.VISIBLE);
                // authorizationEntity stays null until the server check succeeds, so this request
                // repeats on every resume until then.
                if (authorizationEntity == null) {
                    initData();
                }
            } else {
                // A resume after the login screen returns while still logged out closes this
                // activity, which broadcasts the cancel result.
                if (startLoginCount >= 1) {
                    finish();
                } else {
                    //用户未登录
                    LConfig.getOnBravivioAuthorizationListener().startLogin();
                    startLoginCount++;
                    findViewById(R.id.android_base_link_tvConfirm).setVisibility(View.GONE);
                }
            }
        }
    }
}
