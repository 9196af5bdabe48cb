/*
 * Runs a balance withdrawal screen. It loads the current balance and a server info text, and lets
 * the user pick one of up to three payout methods (Alipay, WeChat, bank card); each method's row
 * is hidden when its function is switched off in LConfig. The chosen method is kept in takeType,
 * which only changeTakeType sets, and the loaded balance is kept in currBalance, which submit
 * compares against. Submitting validates the amount, asks for the payment password through
 * BravivioPayDialog, and gets the payout account either from an Alipay or WeChat login or from
 * typed bank details. doRequest then sends the request and closes the screen on success.
 */
package com.bravivio.base.link.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.link.BravivioLoginUtils;
import com.bravivio.base.link.BravivioPayDialog;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LConstant;
import com.bravivio.base.link.R;
import com.bravivio.base.link.entity.AliUserEntity;
import com.bravivio.base.link.entity.LOrderEntity;
import com.bravivio.base.link.entity.TakeMoneyEntity;
import com.bravivio.base.link.entity.WXUserEntity;
import com.bravivio.base.link.listener.OnBravivioLoginListener;
import com.bravivio.base.link.listener.OnBravivioPayOperateListener;
import com.bravivio.base.link.server.LRequestHelper;

public class BravivioTakeMoneyActivity extends BravivioBaseSlidingActivity {

    /**
     * Selected payout method: 0 is Alipay, 1 is WeChat, and any other value is the bank card,
     * matching the branches in changeTakeType and submit.
     */
    private int takeType = 0;

    private TextView tvBalance, tvInfo;
    private EditText etMoney;
    /**
     * Balance from the last successful checkBalance response. It stays 0 until that asynchronous
     * call returns, and also if it fails, so until then any positive amount is rejected as
     * exceeding the balance.
     */
    private double currBalance = 0;

    /**
     * Index of the first enabled method, worked out in initView, or -1 when none is enabled.
     * onCreate uses it as the lower bound for the initial selection.
     */
    private int defaultType = 0;

    /**
     * Marks the chosen row with its check icon and full opacity, dims the other two rows to 0.4,
     * then records the choice. Only 0 and 1 are matched explicitly, so 2 or any other value
     * highlights the bank row.
     */
    public void changeTakeType(int takeType) {
        if (takeType == 0) {
            findViewById(R.id.android_base_imgChoose_ali).setVisibility(View.VISIBLE);
            findViewById(R.id.android_base_imgChoose_wx).setVisibility(View.INVISIBLE);
            findViewById(R.id.android_base_imgChoose_bank).setVisibility(View.INVISIBLE);
            findViewById(R.id.android_base_llPayAli).setAlpha(1);
            findViewById(R.id.android_base_llPayWx).setAlpha(0.4f);
            findViewById(R.id.android_base_llPayBank).setAlpha(0.4f);
        } else if (takeType == 1) {
            findViewById(R.id.android_base_imgChoose_wx).setVisibility(View.VISIBLE);
            findViewById(R.id.android_base_imgChoose_ali).setVisibility(View.INVISIBLE);
            findViewById(R.id.android_base_imgChoose_bank).setVisibility(View.INVISIBLE);
            findViewById(R.id.android_base_llPayWx).setAlpha(1);
            findViewById(R.id.android_base_llPayAli).setAlpha(0.4f);
            findViewById(R.id.android_base_llPayBank).setAlpha(0.4f);
        } else {
            findViewById(R.id.android_base_imgChoose_wx).setVisibility(View.INVISIBLE);
            findViewById(R.id.android_base_imgChoose_ali).setVisibility(View.INVISIBLE);
            findViewById(R.id.android_base_imgChoose_bank).setVisibility(View.VISIBLE);
            findViewById(R.id.android_base_llPayWx).setAlpha(0.4f);
            findViewById(R.id.android_base_llPayAli).setAlpha(0.4f);
            findViewById(R.id.android_base_llPayBank).setAlpha(1f);
        }
        this.takeType = takeType;
    }

    /**
     * Every submit path calls showProgress before reaching here, so the callback hides it first.
     * On success the server message is shown and the activity finishes only when that alert runs
     * its Runnable; on failure the user stays on the screen and can retry.
     */
    public void doRequest(final TakeMoneyEntity moneyEntity) {
        LRequestHelper.addTakeMoney(moneyEntity, new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String message, Object data) {
                super.onCallBack(success, message, data);
                hideProgress();
                if (success) {
                    alert(message, new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } else {
                    alert(message);
                }
            }
        });
    }

    /**
     * Fetches the balance asynchronously. A failed response shows zero in the label but leaves
     * currBalance unchanged.
     */
    public void initData() {
        LRequestHelper.checkBalance(new SimpleHttpCallBack<LOrderEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String message, LOrderEntity data) {
                super.onCallBackEntity(success, message, data);
                if (success) {
                    currBalance = data.getDouble("balance");
                    tvBalance.setText("余额：" + data.getDouble("balance") + "元");
                } else {
                    tvBalance.setText("余额：0元");
                }
            }
        });
    }

    /**
     * Binds views and click handlers, with this activity as the listener dispatched in onClick. It
     * also requests the withdrawal info text, then hides the rows of disabled methods while
     * working out defaultType.
     */
    public void initView() {
        tvBalance = getView(R.id.android_base_tvBalance);
        etMoney = getView(R.id.android_base_etMoney);
        tvInfo = getView(R.id.android_base_link_tvInfo);

        findViewById(R.id.android_base_llPayAli).setOnClickListener(this);
        findViewById(R.id.android_base_llPayWx).setOnClickListener(this);
        findViewById(R.id.android_base_llPayBank).setOnClickListener(this);
        findViewById(R.id.tvSubmit).setOnClickListener(this);

        LRequestHelper.showConfig(new SimpleHttpCallBack<BaseEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String message, BaseEntity data) {
                super.onCallBackEntity(success, message, data);
                // The info label is shown with the server's takeInfo text only on success and is
                // removed from the layout otherwise.
                if (success) {
                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setText(data.getString("takeInfo"));
                } else {
                    tvInfo.setVisibility(View.GONE);
                }
            }
        });

        // 默认选中第一个开启的方式（支付宝、微信、银行卡），都未开启时为-1
        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.微信支付)) {
            findViewById(R.id.android_base_llPayWx).setVisibility(View.GONE);
        }

        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.支付宝支付)) {
            findViewById(R.id.android_base_llPayAli).setVisibility(View.GONE);
            // With Alipay off, the default moves to WeChat if it is enabled, else to the bank
            // card; for example, Alipay off and WeChat off gives 2.
            defaultType = LConfig.isOpenFunction(LConstant.LinkFunctionEnum.微信支付) ? 1 : 2;

        }

        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.银行卡提现)) {
            findViewById(R.id.android_base_llPayBank).setVisibility(View.GONE);
            // Only a default that fell through to the bank becomes -1. With Alipay on, disabling
            // the bank leaves the default at 0.
            if (defaultType == 2) {
                defaultType = -1;
            }
        }

        if (defaultType != -1) {
            changeTakeType(defaultType);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.android_base_llPayAli) {
            changeTakeType(0);
        } else if (v.getId() == R.id.android_base_llPayWx) {
            changeTakeType(1);
        } else if (v.getId() == R.id.android_base_llPayBank) {
            changeTakeType(2);
        } else if (v.getId() == R.id.tvSubmit) {
            submit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_link_activity_take_money);
        setTitle("余额提现");
        initView();
        initData();
        // The intent extra can only raise the selection above defaultType. With defaultType 1, an
        // extra of 0 still selects 1, and when the extra is absent the default itself is used.
        changeTakeType(Math.max(getIntent().getIntExtra(AConstant.BravivioTakeMoneyActivity.EXTRA_SELECT_INDEX.name(), defaultType), defaultType));
    }

    /**
     * Validates in order: a non-empty amount, no more than currBalance, and at least 1. The two
     * range checks refocus the amount field before stopping.
     */
    public void submit() {
        Object moneyObj = EditUtils.checkNull(etMoney, "请输入提现金额！", context);
        if (moneyObj == null) {
            return;
        }
        // For example, a balance of 50.0 and an input of 80 stops here, while an input of 0.5 with
        // the same balance passes this check and fails the next one.
        if (NumberUtils.formatToDouble(moneyObj) > currBalance) {
            EditUtils.checkNull(null, "您的余额不足！", context);
            etMoney.requestFocus();
            return;
        }

        if (NumberUtils.formatToDouble(moneyObj) < 1) {
            EditUtils.checkNull(null, "提现金额最少1元！", context);
            etMoney.requestFocus();
            return;
        }

        // The entity is final so the dialog and login callbacks below can fill it in after submit
        // has returned.
        final TakeMoneyEntity moneyEntity = new TakeMoneyEntity();
        moneyEntity.setTakeType(takeType);
        moneyEntity.setTakeMoney(NumberUtils.formatToDouble(moneyObj));
        if (takeType == 0) {
            // takeType can also come from the intent extra through onCreate, which can select a
            // method whose row was hidden, so the flag is checked again before any dialog opens.
            if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.支付宝支付)) {
                alert("暂不支持支付宝！");
                return;
            }
            BravivioPayDialog.showPayOperate(getContext(), "余额提现", NumberUtils.formatToDouble(moneyObj), new OnBravivioPayOperateListener() {
                @Override
                public void onPayOperate(BravivioPopupMenu popupMenu, EditText etPassword, TextView tvError) {
                    popupMenu.close();
                    // The password is hashed with MD5 before being stored under payPassword. The
                    // progress indicator stays up through the login step and is cleared either by
                    // doRequest's callback or by onLoginFail.
                    String epassWord = MD5Encrypt.MD5(etPassword.getText().toString());
                    moneyEntity.put("payPassword", epassWord);
                    showProgress("提交申请中，请稍后……");
                    BravivioLoginUtils.aliLogin(BravivioTakeMoneyActivity.this, new OnBravivioLoginListener<AliUserEntity>() {
                        @Override
                        public void onLoginFail(String message) {
                            // No request is sent when login fails, so the progress shown above has
                            // to be hidden here.
                            alert("支付宝授权失败！" + message);
                            hideProgress();
                        }

                        @Override
                        public void onLoginSuccess(AliUserEntity data) {
                            // The Alipay user id returned by the login identifies the payout
                            // account for this request.
                            moneyEntity.setAliUserId(data.getUser_id());
                            doRequest(moneyEntity);
                        }
                    });
                }
            });
        } else if (takeType == 1) {
            if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.微信支付)) {
                alert("暂不支持微信！");
                return;
            }
            BravivioPayDialog.showPayOperate(getContext(), "余额提现", NumberUtils.formatToDouble(moneyObj), new OnBravivioPayOperateListener() {
                @Override
                public void onPayOperate(BravivioPopupMenu popupMenu, EditText etPassword, TextView tvError) {
                    popupMenu.close();
                    String epassWord = MD5Encrypt.MD5(etPassword.getText().toString());
                    moneyEntity.put("payPassword", epassWord);
                    showProgress("提交申请中，请稍后……");
                    // Same flow as the Alipay branch, except the WeChat openid identifies the
                    // payout account.
                    BravivioLoginUtils.wxLogin(new OnBravivioLoginListener<WXUserEntity>() {
                        @Override
                        public void onLoginFail(String message) {
                            alert("微信授权失败！" + message);
                            hideProgress();
                        }

                        @Override
                        public void onLoginSuccess(WXUserEntity data) {
                            moneyEntity.setWxOpenId(data.getOpenid());
                            doRequest(moneyEntity);
                        }
                    });
                }
            });
        } else {
            if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.银行卡提现)) {
                alert("暂不支持银行卡！");
                return;
            }
            // Bank name and card number are checked before the password dialog opens, so an empty
            // field stops submission without asking for the password. Their values are kept as
            // finals for the dialog callback.
            final Object bankName = EditUtils.checkNull(findViewById(R.id.android_base_etBankName), "请输入银行名称", this);
            if (bankName == null) {
                return;
            }
            final Object bankCard = EditUtils.checkNull(findViewById(R.id.android_base_etBankCard), "请输入银行卡卡号", this);
            if (bankCard == null) {
                return;
            }
            BravivioPayDialog.showPayOperate(getContext(), "余额提现", NumberUtils.formatToDouble(moneyObj), new OnBravivioPayOperateListener() {
                @Override
                public void onPayOperate(BravivioPopupMenu popupMenu, EditText etPassword, TextView tvError) {
                    popupMenu.close();
                    String epassWord = MD5Encrypt.MD5(etPassword.getText().toString());
                    moneyEntity.put("payPassword", epassWord);
                    showProgress("提交申请中，请稍后……");
                    // The bank path needs no login; the typed details go straight into the entity
                    // before it is sent.
                    moneyEntity.setBankName(bankName.toString());
                    moneyEntity.setBankCard(bankCard.toString());
                    doRequest(moneyEntity);
                }
            });
        }
    }
}
