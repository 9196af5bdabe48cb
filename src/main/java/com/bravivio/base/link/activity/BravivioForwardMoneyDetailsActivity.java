/*
 * Shows one money transfer and lets its recipient accept it. onCreate takes the transfer id from
 * the intent and a listener from AObject's store. initData fetches the transfer, and setDataValue
 * renders it by state and by whether the signed-in user is the sender or the recipient. Going by
 * the texts shown, state 0 is awaiting confirmation, 1 is received and 2 is expired. On success,
 * confirmMoney updates the cached entity locally to state 1 with the current time and re-renders,
 * rather than fetching the details again.
 */
package com.bravivio.base.link.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AObject;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioForwardMoneyListener;
import com.bravivio.android.base.utils.SelfDateTimeUtils;
import com.bravivio.base.link.R;
import com.bravivio.base.link.entity.ForwardMoneyEntity;
import com.bravivio.base.link.server.LRequestHelper;

/**
 * @Description 转账详情
 */

public class BravivioForwardMoneyDetailsActivity extends BravivioBaseSlidingActivity {
    /**
     * This is -1 when the intent has extras but lacks this key, and 0 when the intent has no
     * extras at all; initData requests details with whichever value results.
     */
    private int forwardId;
    /**
     * Assigned only in initData's success callback; setDataValue and confirmMoney both read it.
     */
    private ForwardMoneyEntity forwardMoneyEntity;

    private OnBravivioForwardMoneyListener onBravivioForwardMoneyListener;

    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvMoney;
    private TextView tvBottomInfo;
    private ImageView imgState;


    private void confirmMoney() {
        showProgress("确认收款中，请稍后……");
        LRequestHelper.takeForwardMoney(forwardId, new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String message, Object entity) {
                super.onCallBack(success, message, entity);
                hideProgress();
                if (success) {
                    // The local update mirrors the server change, so the page switches to the
                    // received layout without another request. The receive time shown comes from
                    // the device clock.
                    forwardMoneyEntity.setForwardState(1);
                    forwardMoneyEntity.setForwardUpdateTime(SelfDateTimeUtils.getDateTimeStr());
                    setDataValue();
                    if (onBravivioForwardMoneyListener != null) {
                        // The listener receives the entity after it has been updated to state 1.
                        onBravivioForwardMoneyListener.onConfirmForwardMoney(forwardMoneyEntity);
                    }
                    toast("收款成功！");
                } else {
                    alert(message);
                }
            }
        });
    }


    private void initData() {
        showProgress("获得交易详情中……");
        LRequestHelper.showForwardDetails(forwardId, new SimpleHttpCallBack<ForwardMoneyEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String message, ForwardMoneyEntity entity) {
                super.onCallBackEntity(success, message, entity);
                hideProgress();
                if (success) {
                    forwardMoneyEntity = entity;
                    setDataValue();
                } else {
                    alert(message, new Runnable() {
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
        tvTitle = getView(R.id.tvTitle);
        tvSubtitle = getView(R.id.tvSubtitle);
        tvMoney = getView(R.id.tvMoney);
        tvBottomInfo = getView(R.id.tvBottomInfo);
        imgState = getView(R.id.imgState);

        findViewById(R.id.tvConfirm).setOnClickListener(this);
    }



    private void setDataValue() {
        tvMoney.setText("¥" + forwardMoneyEntity.getForwardMoney());
        // The sender and recipient checks are two independent ifs. When the signed-in user is
        // neither, the title and subtitle keep their current text and the confirm button's
        // visibility is left unchanged.
        if (forwardMoneyEntity.getForwardState() == 0) {
            if (forwardMoneyEntity.getUserId() == AConfig.getOnUserInfoListener().getUserId()) {
                tvTitle.setText("待" + forwardMoneyEntity.getTargetUserNickName() + "确认收款");
                tvSubtitle.setText("1天内朋友未确认，将退还给你。");
                // The sender of a pending transfer cannot confirm it, so the button is hidden.
                findViewById(R.id.tvConfirm).setVisibility(View.GONE);
            }
            if (forwardMoneyEntity.getTargetUserId() == AConfig.getOnUserInfoListener().getUserId()) {
                // Only the recipient of a pending transfer sees the confirm button.
                findViewById(R.id.tvConfirm).setVisibility(View.VISIBLE);
                tvTitle.setText("待确认收款");
                tvSubtitle.setText("1天内朋友未确认，将退还给对方。");
            }
            tvBottomInfo.setText("转账时间：" + SelfDateTimeUtils.formatDateMinute(forwardMoneyEntity.getForwardDateTime()));
        } else if (forwardMoneyEntity.getForwardState() == 1) {
            findViewById(R.id.tvConfirm).setVisibility(View.GONE);
            imgState.setImageResource(R.drawable.android_base_ic_done);
            if (forwardMoneyEntity.getUserId() == AConfig.getOnUserInfoListener().getUserId()) {
                tvTitle.setText(forwardMoneyEntity.getTargetUserNickName() + "已收款");
                tvSubtitle.setText("已存入对方零钱中");
            }
            if (forwardMoneyEntity.getTargetUserId() == AConfig.getOnUserInfoListener().getUserId()) {
                tvTitle.setText("已收钱");
                tvSubtitle.setText("已存入我的零钱中");
            }
            // The second line shows the update time, which for state 1 is the receive time.
            tvBottomInfo.setText("转账时间：" + SelfDateTimeUtils.formatDateMinute(forwardMoneyEntity.getForwardDateTime()) + "\n收钱时间：" + SelfDateTimeUtils.formatDateMinute(forwardMoneyEntity.getForwardUpdateTime()));
        } else if (forwardMoneyEntity.getForwardState() == 2) {
            // The expired text is the same for both parties. A state value other than 0, 1 or 2
            // leaves every view as it was.
            findViewById(R.id.tvConfirm).setVisibility(View.GONE);
            imgState.setImageResource(R.drawable.android_base_ic_done);
            tvTitle.setText("已过期");
            tvSubtitle.setText("交易已取消");
            tvBottomInfo.setText("转账时间：" + SelfDateTimeUtils.formatDateMinute(forwardMoneyEntity.getForwardDateTime()) + "\n过期时间：" + SelfDateTimeUtils.formatDateMinute(forwardMoneyEntity.getForwardUpdateTime()));
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.tvConfirm) {
            confirmMoney();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_link_activity_forward_money_details);
        setTitle("交易详情");
        if (getIntent().getExtras() != null) {
            forwardId = getIntent().getIntExtra(AConstant.BravivioForwardMoneyDetailsActivity.EXTRA_FORWARD_ID.name(), -1);
            // Unlike the transfer screen, the listener is read from AObject's keyed store rather
            // than from a Serializable extra.
            onBravivioForwardMoneyListener = (OnBravivioForwardMoneyListener) AObject.getObject(AConstant.BravivioForwardMoneyDetailsActivity.EXTRA_FORWARD_LISTENER.name());
        }
        initView();
        initData();
    }
}
