/*
 * A balance top-up screen: the user enters an amount and picks Alipay (0) or WeChat (1). submit
 * checks the amount, creates a pay order on the server and starts payment for that order. When the
 * payment reports success, a second server call credits the balance with the order amount. The
 * progress dialog opened before the order stays up through the order, payment and credit steps,
 * and each callback branch that ends the flow hides it. The two payment branches differ only in
 * the function check, the order type code and the payment call.
 */
package com.bravivio.base.link.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.base.link.BravivioPayUtils;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LConstant;
import com.bravivio.base.link.R;
import com.bravivio.base.link.entity.LOrderEntity;
import com.bravivio.base.link.listener.OnBravivioPayListener;
import com.bravivio.base.link.server.LRequestHelper;

/**
 * 余额充值
 * Activity
 */
public class BravivioPayInMoneyActivity extends BravivioBaseSlidingActivity {

    private EditText etMoney;

    /**
     * Only 0 means Alipay; changePayType and submit treat any other value as WeChat.
     */
    private int payType = 0;//0-支付宝，1-微信

    /**
     * The chosen option gets its check mark and full opacity, and the other is dimmed to 0.4.
     * INVISIBLE hides the other check mark but keeps its layout space.
     */
    public void changePayType(int payType) {
        if (payType == 0) {
            findViewById(R.id.android_base_imgChoose_ali).setVisibility(View.VISIBLE);
            findViewById(R.id.android_base_imgChoose_wx).setVisibility(View.INVISIBLE);
            findViewById(R.id.android_base_llPayAli).setAlpha(1);
            findViewById(R.id.android_base_llPayWx).setAlpha(0.4f);
        } else {
            findViewById(R.id.android_base_imgChoose_wx).setVisibility(View.VISIBLE);
            findViewById(R.id.android_base_imgChoose_ali).setVisibility(View.INVISIBLE);
            findViewById(R.id.android_base_llPayWx).setAlpha(1);
            findViewById(R.id.android_base_llPayAli).setAlpha(0.4f);
        }
        this.payType = payType;
    }

    public void initView() {
        etMoney = getView(R.id.android_base_etMoney);

        findViewById(R.id.android_base_llPayAli).setOnClickListener(this);
        findViewById(R.id.android_base_llPayWx).setOnClickListener(this);
        findViewById(R.id.tvSubmit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.android_base_llPayAli) {
            changePayType(0);
        } else if (v.getId() == R.id.android_base_llPayWx) {
            changePayType(1);
        } else if (v.getId() == R.id.tvSubmit) {
            submit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_link_activity_payin_money);
        setTitle("余额充值");
        initView();
        // The initial selection comes from the EXTRA_SELECT_INDEX extra and defaults to 0, Alipay.
        changePayType(getIntent().getIntExtra(AConstant.BravivioPayInMoneyActivity.EXTRA_SELECT_INDEX.name(), 0));
    }

    /**
     * 提交充值
     */
    public void submit() {
        // A null result means the field failed the empty check, so submit stops here.
        Object money = EditUtils.checkNull(etMoney, "请输入充值金额！", context);
        if (money == null)
            return;
        // Accepted amounts run from 0.01 to 99999 inclusive. For example, 0.005 is rejected, 99999
        // passes and 99999.01 is rejected.
        if (NumberUtils.formatToDouble(money) < 0.01) {
            alert("充值金额不得少于0.01元！");
            return;
        }
        if (NumberUtils.formatToDouble(money) > 99999) {
            alert("充值金额过大，请重新输入！");
            return;
        }
        if (payType == 0) {
            // The function check runs before showProgress, so a refused method leaves no dialog
            // open.
            if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.支付宝支付)) {
                alert("暂不支持支付宝！");
                return;
            }
            showProgress("支付宝充值中，请稍后…");
            // Creates the order with type "AliCZ"; the amount sent is the parsed double.
            LRequestHelper.addPayOrder("AliCZ", "余额充值", NumberUtils.formatToDouble(money), new SimpleHttpCallBack<LOrderEntity>() {
                @Override
                public void onCallBackEntity(boolean success, String message, final LOrderEntity data) {
                    super.onCallBackEntity(success, message, data);
                    if (success) {
                        // Payment uses the code, title and money of the order returned by the
                        // server, not the typed text.
                        BravivioPayUtils.requestAliPay(BravivioPayInMoneyActivity.this, data.getOrderCode(), data.getOrderTitle(), data.getOrderMoney(), new OnBravivioPayListener() {
                            @Override
                            public void onPayResult(int payType, boolean success) {
                                if (success) {
                                    // The credit call uses the order's money, so it matches what
                                    // was paid.
                                    LRequestHelper.addPayInMoney(data.getOrderMoney(), new SimpleHttpCallBack() {
                                        @Override
                                        public void onCallBack(boolean success, String message, Object data) {
                                            super.onCallBack(success, message, data);
                                            hideProgress();
                                            if (success) {
                                                // The screen closes only after the user dismisses
                                                // the success alert. On a failed credit it stays
                                                // open.
                                                alert("充值成功！", new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                alert("充值失败！");
                                            }
                                        }
                                    });

                                } else {
                                    // A payment that reports failure is shown as a cancel, and no
                                    // credit request is made.
                                    hideProgress();
                                    toast("已取消支付！");
                                }
                            }
                        });
                    } else {
                        hideProgress();
                        // The server's message is appended so the user sees why the order failed.
                        alert("下单失败：" + message);
                    }
                }
            });
        } else {
            // The WeChat branch follows the same steps as the Alipay branch above.
            if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.微信支付)) {
                alert("暂不支持微信！");
                return;
            }
            showProgress("微信充值中，请稍后…");
            // Creates the order with type "WxCZ" and the same title and amount.
            LRequestHelper.addPayOrder("WxCZ", "余额充值", NumberUtils.formatToDouble(money), new SimpleHttpCallBack<LOrderEntity>() {
                @Override
                public void onCallBackEntity(boolean success, String message, final LOrderEntity data) {
                    super.onCallBackEntity(success, message, data);
                    if (success) {
                        // The WeChat payment gets the same order fields as the Alipay call.
                        BravivioPayUtils.requestWxPay(BravivioPayInMoneyActivity.this, data.getOrderCode(), data.getOrderTitle(), data.getOrderMoney(), new OnBravivioPayListener() {
                            @Override
                            public void onPayResult(int payType, boolean success) {
                                if (success) {
                                    // The credit uses the order's money, as in the Alipay branch.
                                    LRequestHelper.addPayInMoney(data.getOrderMoney(), new SimpleHttpCallBack() {
                                        @Override
                                        public void onCallBack(boolean success, String message, Object data) {
                                            super.onCallBack(success, message, data);
                                            hideProgress();
                                            if (success) {
                                                // Closes only after the user dismisses the success
                                                // alert; a failed credit keeps the screen open.
                                                alert("充值成功！", new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                alert("充值失败！");
                                            }
                                        }
                                    });

                                } else {
                                    // A failed or cancelled WeChat payment hides progress and
                                    // skips the credit call.
                                    hideProgress();
                                    toast("已取消支付！");
                                }
                            }
                        });
                    } else {
                        hideProgress();
                        alert("下单失败：" + message);
                    }
                }
            });
        }

    }
}
