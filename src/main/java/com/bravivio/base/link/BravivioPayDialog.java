/*
 * Shows the payment popups of this module: a chooser of WeChat, Alipay and balance payment, a
 * six-digit password panel that pays from the balance, and a password panel that only checks the
 * password and then hands control back to the caller. Each public entry point first makes a server
 * request behind a progress indicator and builds its popup from the response. The order-prefix
 * showPayDialog creates the order on the server and then opens the chooser overload with the
 * returned order code. The chooser sends WeChat and Alipay to BravivioPayUtils and balance to
 * showBalancePay, and closes itself before passing each result on.
 */
package com.bravivio.base.link;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioPayOrderListener;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.link.entity.LOrderEntity;
import com.bravivio.base.link.listener.OnBravivioPayListener;
import com.bravivio.base.link.listener.OnBravivioPayOperateListener;
import com.bravivio.base.link.server.LRequestHelper;

public class BravivioPayDialog {


    /**
     * 余额支付对话框
     *
     * @param context
     * @param entity
     * @param onBravivioPayListener
     */
    private static void alertBalancePay(final Context context, final LOrderEntity entity, final OnBravivioPayListener onBravivioPayListener) {
        // Tapping outside does not close the popup, so it closes only through the close icon or a
        // successful payment.
        final BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(context).setCanceledOnTouchOutside(false);
        final View balancePanel = LayoutInflater.from(context).inflate(R.layout.android_base_link_panel_balance, null);


        balancePanel.findViewById(R.id.android_base_imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bravivioPopupMenu.close();
            }
        });
        // The head image URL and the balance come from the entity returned by checkBalance; a
        // missing balance shows as 0.0元.
        ImageUtils.displayImage((ImageView) balancePanel.findViewById(R.id.android_base_userHeadImg), entity.getUrl("userHeadImg"));
        final TextView tvError = balancePanel.findViewById(R.id.android_base_tvError);
        ((TextView) balancePanel.findViewById(R.id.android_base_tvTitle)).setText(entity.getOrderTitle());
        ((TextView) balancePanel.findViewById(R.id.android_base_tvMoney)).setText("\u00a5" + entity.getOrderMoney());
        ((TextView) balancePanel.findViewById(R.id.android_base_tvBalance)).setText(entity.getDouble("balance", 0D) + "元");

        // The password field drives six dot views, and the dots show how many characters have been
        // typed.
        final EditText etPassword = balancePanel.findViewById(R.id.android_base_payP);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // The dot ids are looked up by name at run time, so the layout must define
                // android_base_p1 to android_base_p6. With 3 characters typed, p1 to p3 are
                // visible and p4 to p6 are invisible. INVISIBLE keeps each dot's space, so the row
                // does not shift.
                for (int i = 1; i <= 6; i++) {
                    int id = context.getResources().getIdentifier("android_base_p" + i, "id", context.getPackageName());
                    if (i <= editable.length()) {
                        balancePanel.findViewById(id).setVisibility(View.VISIBLE);
                    } else {
                        balancePanel.findViewById(id).setVisibility(View.INVISIBLE);
                    }
                }
                // Payment starts on its own when the sixth character is typed, with no confirm
                // button. The keyboard closes and a progress indicator stays up until the callback
                // arrives.
                if (editable.length() == 6) {
                    ViewUtils.closeKeyboard(etPassword);
                    AIntent.doShowProgress("正在支付中，请稍后……");
                    // Sends the typed password together with the order code, title and money that
                    // showBalancePay copied onto the entity.
                    LRequestHelper.doBalancePay(editable.toString(), entity.getOrderCode(), entity.getOrderTitle(), entity.getOrderMoney(), new SimpleHttpCallBack() {
                        @Override
                        public void onCallBack(boolean success, String resultMsg, Object entity) {
                            super.onCallBack(success, resultMsg, entity);
                            AIntent.doHideProgress();
                            if (success) {
                                bravivioPopupMenu.close();
                                // The popup closes before the listener runs, and the pay type sent
                                // is the ordinal of the balance constant of AppPayTypeEnum.
                                onBravivioPayListener.onPayResult(LConstant.AppPayTypeEnum.余额.ordinal(), success);
                            } else {
                                // Clearing the field runs afterTextChanged again with length 0.
                                // That hides all six dots so the user can type again, and no
                                // second request goes out because the length is no longer 6.
                                etPassword.setText(null);
                                if (entity != null) {
                                    // A non-null response object is shown as inline text;
                                    // otherwise the error line is hidden. In both cases the
                                    // message also appears as an alert.
                                    tvError.setVisibility(View.VISIBLE);
                                    tvError.setText(entity.toString());
                                } else {
                                    tvError.setVisibility(View.GONE);
                                }
                                AIntent.doAlert(resultMsg);
                            }
                        }
                    });
                }
            }
        });


        // The width is 90 percent of the screen width in pixels, cut to an int: a 1080 px screen
        // gives 972.
        bravivioPopupMenu.setMenuWidth((int) (DensityUtils.getWidthInPx() * 0.9))
                .addItem(balancePanel).showFromCenterMask();
    }


    /**
     * 支付安全操作
     *
     * @param context
     * @param entity
     * @param onBravivioPayOperateListener
     */
    private static void alertPayOperate(final Context context, final LOrderEntity entity, final OnBravivioPayOperateListener onBravivioPayOperateListener) {
        // Uses the same balance panel layout, texts and dot handling as the balance payment popup,
        // but the sixth digit only checks the password and moves no money.
        final BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(context).setCanceledOnTouchOutside(false);
        final View balancePanel = LayoutInflater.from(context).inflate(R.layout.android_base_link_panel_balance, null);


        balancePanel.findViewById(R.id.android_base_imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bravivioPopupMenu.close();
            }
        });
        ImageUtils.displayImage((ImageView) balancePanel.findViewById(R.id.android_base_userHeadImg), entity.getUrl("userHeadImg"));
        final TextView tvError = balancePanel.findViewById(R.id.android_base_tvError);
        ((TextView) balancePanel.findViewById(R.id.android_base_tvTitle)).setText(entity.getOrderTitle());
        ((TextView) balancePanel.findViewById(R.id.android_base_tvMoney)).setText("\u00a5" + entity.getOrderMoney());
        ((TextView) balancePanel.findViewById(R.id.android_base_tvBalance)).setText(entity.getDouble("balance", 0D) + "元");

        final EditText etPassword = balancePanel.findViewById(R.id.android_base_payP);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                for (int i = 1; i <= 6; i++) {
                    int id = context.getResources().getIdentifier("android_base_p" + i, "id", context.getPackageName());
                    if (i <= editable.length()) {
                        balancePanel.findViewById(id).setVisibility(View.VISIBLE);
                    } else {
                        balancePanel.findViewById(id).setVisibility(View.INVISIBLE);
                    }
                }
                if (editable.length() == 6) {
                    // No progress indicator is shown, and the keyboard stays open until the check
                    // succeeds.
                    LRequestHelper.validatePayPassword(editable.toString(), new SimpleHttpCallBack<BaseEntity>() {
                        @Override
                        public void onCallBack(boolean success, String resultMsg, Object entity) {
                            super.onCallBack(success, resultMsg, entity);
                            // On success the popup, the password field and the error view go to
                            // the listener, which then decides when to close the popup and how to
                            // show later errors; this method does not close it.
                            if (success) {
                                ViewUtils.closeKeyboard(etPassword);
                                onBravivioPayOperateListener.onPayOperate(bravivioPopupMenu, etPassword, tvError);
                            } else {
                                // A non-null response object is shown inline, and the message
                                // always appears as an alert.
                                if (entity != null) {
                                    tvError.setVisibility(View.VISIBLE);
                                    tvError.setText(entity.toString());
                                } else {
                                    tvError.setVisibility(View.GONE);
                                }
                                AIntent.doAlert(resultMsg);
                            }
                        }
                    });
                }
            }
        });


        bravivioPopupMenu.setMenuWidth((int) (DensityUtils.getWidthInPx() * 0.9))
                .addItem(balancePanel).showFromCenterMask();
    }

    /***
     * 余额支付
     *
     * @param context             上下文
     * @param orderCode           订单号
     * @param orderTitle          订单标题
     * @param orderMoney          订单金额
     * @param onBravivioPayListener 支付完成后的回调事件
     */
    public static void showBalancePay(final Context context, final String orderCode, final String orderTitle, final double orderMoney, final OnBravivioPayListener onBravivioPayListener) {
        // The progress indicator is hidden in the callback before either branch, so it is gone
        // once the balance check returns.
        AIntent.doShowProgress("请稍后……");
        // checkBalance returns an entity that holds the user's balance and head image. The
        // caller's order code, title and money are written onto it, so alertBalancePay reads
        // everything from one object.
        LRequestHelper.checkBalance(new SimpleHttpCallBack<LOrderEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String resultMsg, LOrderEntity entity) {
                super.onCallBackEntity(success, resultMsg, entity);
                AIntent.doHideProgress();
                if (success) {
                    entity.setOrderCode(orderCode);
                    entity.setOrderTitle(orderTitle);
                    entity.setOrderMoney(orderMoney);
                    alertBalancePay(context, entity, onBravivioPayListener);
                } else {
                    // On failure no popup opens and the listener is never called.
                    AIntent.doAlert(resultMsg);
                }
            }
        });
    }


    /**
     * 显示获取服务端订单号的支付选择对话框
     *
     * @param activity            上下文
     * @param orderPrefix         订单前缀
     * @param orderMoney          订单金额
     * @param orderTitle          订单标题
     * @param onBravivioPayListener 支付结果回调
     */
    public static void showPayDialog(final Activity activity, String orderPrefix, final double orderMoney, final String orderTitle, final OnBravivioPayOrderListener onBravivioPayListener) {
        AIntent.doShowProgress("发起支付中，请稍后……");
        // Creates the order on the server from the prefix, title and money; the returned entity
        // gives the order code used for payment.
        LRequestHelper.addPayOrder(orderPrefix, orderTitle, orderMoney, new SimpleHttpCallBack<LOrderEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String resultMsg, final LOrderEntity entity) {
                super.onCallBackEntity(success, resultMsg, entity);
                AIntent.doHideProgress();
                if (success) {
                    // Java picks the chooser overload here because the listener is an
                    // OnBravivioPayListener. The wrapper adds the server's order code, so the
                    // caller can tell which order a result belongs to.
                    showPayDialog(activity, entity.getOrderCode(), entity.getOrderMoney(), entity.getOrderTitle(), new OnBravivioPayListener() {
                        @Override
                        public void onPayResult(int payType, boolean success) {
                            // With a null listener the result is dropped.
                            if (onBravivioPayListener != null) {
                                onBravivioPayListener.onPayResult(entity.getOrderCode(), payType, success);
                            }
                        }
                    });
                } else {
                    // On failure the chooser is never shown and the caller's listener is not
                    // called.
                    AIntent.doAlert("下单失败：" + resultMsg);
                }
            }
        });
    }


    /**
     * 显示支付安全操作对话框
     *
     * @param context
     * @param orderTitle
     * @param orderMoney
     * @param onBravivioPayOperateListener
     */
    public static void showPayOperate(final Context context, final String orderTitle, final double orderMoney, final OnBravivioPayOperateListener onBravivioPayOperateListener) {
        AIntent.doShowProgress("请稍后……");
        // Does the same balance lookup as showBalancePay but sets no order code, since this panel
        // only checks the password.
        LRequestHelper.checkBalance(new SimpleHttpCallBack<LOrderEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String resultMsg, LOrderEntity entity) {
                super.onCallBackEntity(success, resultMsg, entity);
                AIntent.doHideProgress();
                if (success) {
                    entity.setOrderTitle(orderTitle);
                    entity.setOrderMoney(orderMoney);
                    alertPayOperate(context, entity, onBravivioPayOperateListener);
                } else {
                    AIntent.doAlert(resultMsg);
                }
            }
        });
    }


    /**
     * 显示支付对话框
     *
     * @param activity            上下文
     * @param orderCode           订单号
     * @param orderTitle          订单标题
     * @param orderMoney          订单金额
     * @param onBravivioPayListener 支付结果回调
     */
    public static void showPayDialog(final Activity activity, final String orderCode, final double orderMoney, final String orderTitle, final OnBravivioPayListener onBravivioPayListener) {
        // Tapping outside does not close the chooser; it closes through the close icon or after a
        // payment result comes back.
        final BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(activity).setCanceledOnTouchOutside(false);
        final View payModel = LayoutInflater.from(activity).inflate(R.layout.android_base_link_panel_choose_pay, null);
        ((ImageView) payModel.findViewById(R.id.android_base_imgIcon)).setImageDrawable(BaseAppUtils.getAppIcon(activity));
        payModel.findViewById(R.id.android_base_imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing sends payType -1 with false, so callers can tell a cancel apart from a
                // failed payment of a known type.
                bravivioPopupMenu.close();
                if (onBravivioPayListener != null) {
                    onBravivioPayListener.onPayResult(-1, false);
                }
            }
        });
        ((TextView) payModel.findViewById(R.id.android_base_tvTitle)).setText(orderTitle);
        ((TextView) payModel.findViewById(R.id.android_base_tvMoney)).setText(orderMoney + "元");


        // Each option is hidden when its function is switched off in LConfig; its click listener
        // is still attached below.
        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.微信支付)) {
            payModel.findViewById(R.id.android_base_llPayWx).setVisibility(View.GONE);
        }
        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.支付宝支付)) {
            payModel.findViewById(R.id.android_base_llPayAli).setVisibility(View.GONE);
        }
        if (!LConfig.isOpenFunction(LConstant.LinkFunctionEnum.余额支付)) {
            payModel.findViewById(R.id.android_base_llPayBalance).setVisibility(View.GONE);
        }

        // Each option's result first closes the chooser and then passes the pay type and flag on
        // unchanged.
        payModel.findViewById(R.id.android_base_llPayWx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BravivioPayUtils.requestWxPay(activity, orderCode, orderTitle, orderMoney, new OnBravivioPayListener() {
                    @Override
                    public void onPayResult(int payType, boolean success) {
                        bravivioPopupMenu.close();
                        if (onBravivioPayListener != null) {
                            onBravivioPayListener.onPayResult(payType, success);
                        }
                    }
                });
            }
        });
        payModel.findViewById(R.id.android_base_llPayAli).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BravivioPayUtils.requestAliPay(activity, orderCode, orderTitle, orderMoney, new OnBravivioPayListener() {
                    @Override
                    public void onPayResult(int payType, boolean success) {
                        bravivioPopupMenu.close();
                        if (onBravivioPayListener != null) {
                            onBravivioPayListener.onPayResult(payType, success);
                        }
                    }
                });
            }
        });
        payModel.findViewById(R.id.android_base_llPayBalance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Balance payment opens its own password popup on top of the chooser. That popup
                // reports back only on success, so after a failed attempt the chooser stays open
                // underneath.
                BravivioPayDialog.showBalancePay(activity, orderCode, orderTitle, orderMoney, new OnBravivioPayListener() {
                    @Override
                    public void onPayResult(int payType, boolean success) {
                        bravivioPopupMenu.close();
                        if (onBravivioPayListener != null) {
                            onBravivioPayListener.onPayResult(payType, success);
                        }
                    }
                });
            }
        });


        // Uses the same 90 percent width as the balance panels.
        bravivioPopupMenu.setCancelable(false).setMenuWidth((int) (DensityUtils.getWidthInPx() * 0.9))
                .addItem(payModel).showFromCenterMask();
    }


}
