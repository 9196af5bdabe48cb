/*
 * Adds the user whose code comes in the intent as a friend, either by sending a request or, when
 * the just flag is set, directly without the validation message row. On open, one request looks up
 * both the current user and the target, to prefill the greeting with the current user's name and
 * the remark field with the target's name. Submitting needs a remark name. On success it posts a
 * refresh event, clears the contact cache and finishes once the alert is dismissed. Cancelling
 * either progress dialog cancels its request.
 */
package com.bravivio.base.easemob.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BravivioContactAddActivity extends BravivioBaseSlidingActivity {
    /*加好友广播【刷新好友列表】*/
    public static final String ACTION_REFRESH_CONTACT = "CHAT_ACTION_REFRESH_CONTACT";
    public static String EXTRA_USER_CODE = "EXTRA_USER_CODE";
    public static String EXTRA_JUST_CONTACT = "EXTRA_JUST_CONTACT";
    private EditText etMarkName;
    private EditText etMessage;
    private String userCode;
    /**
     * Must be set before initView runs, because initView reads it only once to pick the button
     * text and hide the validation row.
     */
    private boolean isJust = false;

    private TextView tvAddContact;

    public void initView() {
        etMessage = getView(R.id.android_base_etMessage);
        etMarkName = getView(R.id.android_base_etMarkName);
        findViewById(R.id.android_base_add_contact).setOnClickListener(this);
        tvAddContact = getView(R.id.android_base_add_contact);
        tvAddContact.setText("发送请求");
        if (isJust) {
            findViewById(R.id.android_base_llValidate).setVisibility(View.GONE);
            tvAddContact.setText("立即添加");
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.android_base_add_contact) {
            // A null result means the remark field failed the check, and nothing is sent.
            final Object markName = EditUtils.checkNull(etMarkName,"请输入备注名！",context);
            if(markName == null){
                return;
            }
            final SimpleHttpCallBack callBack = new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean success, String message, Object data) {
                    super.onCallBack(success, message, data);
                    hideProgress();
                    if (success) {
                        // The event and the cache clear both happen before the alert, so they do
                        // not depend on the user closing it.
                        EventBus.getDefault().post(ACTION_REFRESH_CONTACT);
                        ERequestHelper.clearContactCache();
                        DialogUtils.alert(context, "系统提醒", message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                finish();
                            }
                        });

                    }else{
                        DialogUtils.alert(context, "系统提醒", message);
                    }
                }
            };
            // Cancelling the progress dialog cancels the request through the same callback object
            // that would handle its result.
            showProgress("发送请求中，请稍后……").setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    callBack.cancelRequest();
                    toast("已取消发送！");
                }
            });


            // The message field may be empty; only the remark name is required.
            ERequestHelper.addContact(userCode,markName.toString(), EditUtils.getEditOrTextViewValue(etMessage), isJust,callBack);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_add_friend);
        setTitle(getExtraTitle("验证申请"));
        if (getIntent().getExtras() != null) {
            // If the extras bundle is missing, userCode stays null and isJust stays false.
            userCode = getIntent().getStringExtra(EXTRA_USER_CODE);
            isJust = getIntent().getBooleanExtra(EXTRA_JUST_CONTACT, false);
        }
        initView();
        showUserInfo();
    }

    public void showUserInfo() {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("获得数据中，请稍后……");
        progressDialog.show();

        // Both users go in one request. Results are matched by code, not by their order in the
        // list.
        List<String> userCodes = new ArrayList<>();
        userCodes.add(EMClient.getInstance().getCurrentUser());
        userCodes.add(userCode);

        final SimpleHttpCallBack callBack = new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String message, Object data) {
                super.onCallBack(success, message, data);
                progressDialog.dismiss();
                if (success) {
                    // The response is parsed as a JSON array of targets. An empty array leaves
                    // both fields as they were.
                    List<ETargetEntity> targetEntities = JSON.parseArray(data.toString(), ETargetEntity.class);
                    if (targetEntities.size() == 0)
                        return;
                    for (ETargetEntity entity : targetEntities) {
                        // The current user is matched by exact code and the target ignoring case.
                        // For example, a target code abc from the intent matches an entry whose
                        // code is ABC.
                        if (entity.getCode().equals(EMClient.getInstance().getCurrentUser())) {
                            etMessage.setText("我是" + entity.getName());
                        } else if (entity.getCode().toLowerCase().equals(userCode.toLowerCase())) {
                            etMarkName.setText(entity.getName());
                        }
                    }
                }
            }
        };
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                callBack.cancelRequest();
            }
        });

        ERequestHelper.showTargets(context, userCodes, callBack);
    }
}
