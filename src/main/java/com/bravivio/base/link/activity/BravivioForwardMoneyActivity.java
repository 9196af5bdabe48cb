/*
 * Transfers money to another user in two server round trips. onCreate reads the target user code
 * and an optional listener from the intent, then loads the target's avatar and nickname.
 * Submitting first creates a pay order of type "FR" for the entered amount and opens the pay
 * dialog. Only after the dialog reports a completed payment does addForwardMoney record the
 * transfer against that order code. On success the result is posted on EventBus, set as the
 * activity result and handed to the listener, and then the screen closes.
 */
package com.bravivio.base.link.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioForwardMoneyListener;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.base.link.BravivioPayDialog;
import com.bravivio.base.link.R;
import com.bravivio.base.link.entity.ForwardMoneyEntity;
import com.bravivio.base.link.entity.LOrderEntity;
import com.bravivio.base.link.listener.OnBravivioPayListener;
import com.bravivio.base.link.server.LRequestHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * @Description 转账
 */

public class BravivioForwardMoneyActivity extends BravivioBaseSlidingActivity {

    /**
     * Both extra keys are the names of shared AConstant enum values, so callers and this screen
     * use the same strings.
     */
    public static String EXTRA_USER_CODE = AConstant.BravivioForwardMoneyActivity.EXTRA_USER_CODE.name();
    public static String RESULT_FORWARD = AConstant.BravivioForwardMoneyActivity.RESULT_FORWARD.name();
    private String userCode;

    private ImageView imgUserHead;
    private TextView tvUserName;
    private OnBravivioForwardMoneyListener onBravivioForwardMoneyListener;


    /*
     * 提交转账功能
     * */
    private void addForwardMoney(String orderCode, double forwardMoney) {
        // This is called only from the pay dialog callback, with the order's code and money, so
        // the amount recorded is the amount the order was created with, not a fresh read of the
        // input field.
        showProgress("正在发送中，请稍后……");
        ForwardMoneyEntity forwardMoneyEntity = new ForwardMoneyEntity();
        forwardMoneyEntity.setForwardMoney(forwardMoney);
        forwardMoneyEntity.setOrderCode(orderCode);
        // The target user and the free-text message go into the entity's generic key/value store,
        // alongside the typed fields set above.
        forwardMoneyEntity.put("targetUserCode", userCode);
        forwardMoneyEntity.put("forwardDetails", EditUtils.getEditOrTextViewValue(findViewById(R.id.android_base_etContent)));
        LRequestHelper.forwardMoney(forwardMoneyEntity, new SimpleHttpCallBack<BaseEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String message, BaseEntity baseEntity) {
                super.onCallBackEntity(success, message, baseEntity);
                hideProgress();
                if (success) {
                    Intent intent = new Intent();
                    intent.putExtra(RESULT_FORWARD, JSON.toJSONString(baseEntity));
                    // Copies the launch extras, such as the target user code, into the result so
                    // that receivers can tell which transfer this was.
                    intent.putExtras(getIntent());
                    // The same intent is both posted on EventBus and returned through setResult,
                    // so components that did not start this activity are also told about the
                    // transfer.
                    EventBus.getDefault().post(intent);
                    setResult(Activity.RESULT_OK, intent);

                    if (onBravivioForwardMoneyListener != null) {
                        onBravivioForwardMoneyListener.onConfirmForwardMoney(baseEntity);
                    }
                    finish();
                    toast("操作成功！");
                } else {
                    alert(message);
                }
            }
        });
    }

    private void initData() {
        showProgress("获取用户信息中，请稍后……");
        LRequestHelper.showUserInfo(userCode, new SimpleHttpCallBack<BaseEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, BaseEntity baseEntity) {
                super.onCallBackEntity(success, msg, baseEntity);
                hideProgress();
                if (success) {
                    displayImage(imgUserHead, baseEntity.getUrl("userHeadImg"));
                    tvUserName.setText(baseEntity.getString("userNickName"));
                } else {
                    // If the recipient cannot be loaded, the activity closes once the alert is
                    // dismissed.
                    alert(msg, new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });
    }

    private void initView() {
        imgUserHead = getView(R.id.android_base_userHeadImg);
        tvUserName = getView(R.id.android_base_tvUserName);

        findViewById(R.id.tvSubmit).setOnClickListener(this);
    }

    private void submit() {
        // When checkNull returns null, the method stops and nothing is sent to the server.
        Object money = EditUtils.checkNull(findViewById(R.id.android_base_etMoney), "请输入转账金额！", context);
        if (money == null) {
            return;
        }
        showProgress("请稍后……");
        // The order type "FR" is passed as is. The entered value is converted with
        // NumberUtils.formatToDouble, and the title uses the nickname currently shown in
        // tvUserName.
        LRequestHelper.addPayOrder("FR", "转账给" + tvUserName.getText(), NumberUtils.formatToDouble(money), new SimpleHttpCallBack<LOrderEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String message, final LOrderEntity orderEntity) {
                super.onCallBackEntity(success, message, orderEntity);
                hideProgress();
                if (success) {
                    BravivioPayDialog.showPayDialog(BravivioForwardMoneyActivity.this, orderEntity.getOrderCode(), orderEntity.getOrderMoney(), orderEntity.getOrderTitle(), new OnBravivioPayListener() {
                        @Override
                        public void onPayResult(int type, boolean isPayed) {
                            // Any result other than a completed payment is reported as a cancelled
                            // transfer; the type argument is not used.
                            if (isPayed) {
                                addForwardMoney(orderEntity.getOrderCode(), orderEntity.getOrderMoney());
                            } else {
                                alert("已取消转账！");
                            }
                        }
                    });
                } else {
                    alert(message);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.tvSubmit) {
            submit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_link_activity_forward_money);
        setTitle("转账");
        // With no extras, userCode and the listener both stay null, and initData still runs.
        if (getIntent().getExtras() != null) {
            userCode = getIntent().getStringExtra(EXTRA_USER_CODE);
            // The listener arrives as a Serializable extra, so whatever the caller passes must
            // implement Serializable.
            onBravivioForwardMoneyListener = (OnBravivioForwardMoneyListener) getIntent().getSerializableExtra(AConstant.BravivioForwardMoneyActivity.EXTRA_FORWARD_LISTENER.name());
        }
        initView();
        initData();
    }
}
