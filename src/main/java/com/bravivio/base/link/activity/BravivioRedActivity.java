/*
 * Builds a red-packet form, takes payment for it and then sends it. Any edit to the amount or
 * count field runs changeMoney, which shows the total and stores it as the tag of tvRedMoneyShow.
 * The submit check, the pay dialog and the request all read the total from that tag. doType, read
 * from the intent before initView runs, decides which rows are shown and whether a location is
 * collected. redType switches between a fixed amount per person and a random total. Only a
 * successful payment leads to sendRed, which checks the form again, posts the request, and on
 * success returns a result, posts to EventBus and finishes.
 */
package com.bravivio.base.link.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.BaseLocationEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.red.RedEntity;
import com.bravivio.android.base.extend.content.TouchableMovementMethod;
import com.bravivio.android.base.listener.OnBravivioPayOrderListener;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.base.link.BravivioPayDialog;
import com.bravivio.base.link.R;
import com.bravivio.base.link.server.LRequestHelper;
import com.jaeger.library.StatusBarUtil;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BravivioRedActivity extends BravivioBaseSlidingActivity {

    private TextView tvRedType;
    private TextView tvRedMoney;
    private TextView tvRedMoneyShow;
    private TextView tvRedCount;
    private EditText etRedCount;
    private EditText etRedMoney;
    private TextView tvRedAddress;
    /**
     * Send mode. It stays 0 when the intent has no extras at all, and is -1 when extras exist but
     * EXTRA_TYPE is absent; in that case no initView branch runs. It is also sent to the server as
     * sendType.
     */
    private int doType;

    /**
     * 0 means each person gets the amount typed, and 1 means the amount typed is a random total;
     * the field default is 0.
     */
    private int redType;
    /**
     * Group size from EXTRA_USER_COUNT. It is -1 when the key is missing, and only a positive
     * value is shown.
     */
    private int countUser;
    /**
     * Starts as an empty entity so sendRed can read it for doType 2 even before any location
     * arrives. The location callback replaces it; a map pick changes it in place.
     */
    private BaseLocationEntity currLocation = new BaseLocationEntity();

    /**
     * The tag written here is the only total the rest of the class reads, so every path that
     * changes the amount's meaning must call this.
     */
    private void changeMoney() {
        // Fixed-amount type: the money field is the per-person amount, so the total is amount ×
        // count, rounded to the fen. For example, 2.5 × 4 stores 10.0 and shows "¥10.0", 0.1 × 3
        // stores 0.3.
        if (redType == 0) {
            double money = NumberUtils.formatToDouble(etRedMoney.getText());
            int count = NumberUtils.formatToInt(etRedCount.getText());
            money = NumberUtils.formatToDouble(money * count, 2);
            tvRedMoneyShow.setText("¥" + money);
            tvRedMoneyShow.setTag(money);
        } else {
            // In random mode the field already holds the total, so the tag keeps the field's raw
            // text. Readers parse it each time with NumberUtils.formatToDouble.
            tvRedMoneyShow.setText("¥" + NumberUtils.formatToDouble(etRedMoney.getText()));
            tvRedMoneyShow.setTag(etRedMoney.getText());
        }
    }

    /**
     * Used for doType 0, where the count is fixed at 1. It hides the type switcher, the count row,
     * the group-size label and the address row.
     */
    public void hideOther() {
        tvRedType.setVisibility(View.GONE);
        findViewById(R.id.llRedCount).setVisibility(View.GONE);
        tvRedCount.setVisibility(View.GONE);
        findViewById(R.id.llRedAddress).setVisibility(View.GONE);
    }

    /**
     * onCreate must read doType and countUser before calling this. The watchers are attached
     * before etRedCount.setText("1"), so that setText already recomputes the total.
     */
    public void initView() {
        tvRedType = getView(R.id.tvRedType);
        tvRedMoney = getView(R.id.tvRedMoney);
        tvRedCount = getView(R.id.tvRedCount);
        tvRedMoneyShow = getView(R.id.tvRedMoneyShow);
        tvRedType.setMovementMethod(TouchableMovementMethod.getInstance());
        tvRedAddress = getView(R.id.tvRedAddress);

        etRedMoney = getView(R.id.etRedMoney);
        // Only afterTextChanged does anything, so each edit to either field recomputes the total
        // once the text has settled.
        etRedMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                changeMoney();
            }
        });

        etRedCount = getView(R.id.etRedCount);
        etRedCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                changeMoney();
            }
        });

        if (doType == 0) {
            // 发放普通红包
            hideOther();
            etRedCount.setText("1");
            setRedType(0);
        } else if (doType == 1) {
            // Group mode starts as a random packet and hides only the address row, so the count
            // row and type switcher stay usable.
            setRedType(1);
            findViewById(R.id.llRedAddress).setVisibility(View.GONE);
        } else if (doType == 2) {
            // 附近红包
            setRedType(0); // 设置默认红包类型为普通红包
            findViewById(R.id.tvRedCount).setVisibility(View.GONE);
            // Location is requested only when a listener is registered. Otherwise the address
            // stays empty until the user picks one on the map.
            if (AConfig.getOnLocationListener() != null) {
                AConfig.getOnLocationListener().startLocation(new AConfig.OnLocationCallBack() {
                    @Override
                    public void onLocation(BaseLocationEntity location) {
                        tvRedAddress.setText(location.getAddress());
                        currLocation = location;
                    }
                });
            }
        }

        // This runs after the doType branches, so a positive countUser makes tvRedCount visible
        // even in a mode that hid it above. Zero and the -1 default both hide it.
        if (countUser <= 0) {
            tvRedCount.setVisibility(View.GONE);
        } else {
            tvRedCount.setVisibility(View.VISIBLE);
            tvRedCount.setText("本群共" + countUser + "人");
        }
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The toolbar is tinted only when it has a navigation icon. The keyboard then opens on the
        // money field.
        if (toolbar != null && toolbar.getNavigationIcon() != null) {
            toolbar.setTitleTextColor(findColor(R.color.colorRedTitle));
            toolbar.setNavigationIcon(ImageUtils.tintDrawable(toolbar.getNavigationIcon(), ColorStateList.valueOf(findColor(R.color.colorRedTitle))));
        }
        ViewUtils.openKeyboard(etRedMoney);
    }

    /**
     * The submit checks run in order: amount present, count present, total above 0, count at least
     * 1, then amount per packet. Because the count is checked first, the division never sees a
     * count of 0. For example, a total of 0.05 over 10 packets gives 0.005 per packet, which is
     * rejected.
     */
    public void onClickByRed(View view) {
        int id = view.getId();
        if (id == R.id.tvSubmit) {
            if (EditUtils.checkNull(etRedMoney, "请输入红包金额！", context) == null) {
                return;
            }
            final Object count = EditUtils.checkNull(findViewById(R.id.etRedCount), "请输入红包数量！", context);
            if (count == null) {
                return;
            }
            if (NumberUtils.formatToDouble(tvRedMoneyShow.getTag()) <= 0) {
                alert("红包金额不得小于0.01元");
                return;
            }

            if (NumberUtils.formatToInt(count) < 1) {
                alert("红包数量不得小于1");
                return;
            }

            if (NumberUtils.formatToDouble(tvRedMoneyShow.getTag()) / NumberUtils.formatToInt(count) < 0.01) {
                alert("单个红包金额不得少于0.01元！");
                return;
            }

            // The order code from the pay result is passed to sendRed only when payment succeeded.
            // A failed or cancelled payment leaves the form open.
            BravivioPayDialog.showPayDialog(BravivioRedActivity.this, "RED", NumberUtils.formatToDouble(tvRedMoneyShow.getTag()), "红包支付", new OnBravivioPayOrderListener() {
                @Override
                public void onPayResult(String orderCode, int payType, boolean paySuccess) {
                    if (paySuccess) {
                        sendRed(orderCode);
                    }
                }
            });
        } else if (id == R.id.tvRedAddress) {
            // The action string put here is the one onDefaultEvent matches when the map screen
            // reports the chosen place.
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_DO_ACTION", "SelectRedAddress");
            AIntent.startSelectLocationInMap(context, bundle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_activity_red);
        isEvent = true;
        View statusBar = findViewById(R.id.statusBaseHolder);
        // In full screen the placeholder is sized to the status bar and brought to the front.
        // Otherwise the system bar is coloured and the placeholder hidden.
        if (fullScreen(false)) {
            statusBar.getLayoutParams().height = DensityUtils.getStatusBarHeight(context);
            statusBar.bringToFront();
        } else {
            StatusBarUtil.setColor(BravivioRedActivity.this, Color.parseColor("#d65a45"));
            statusBar.setVisibility(View.GONE);
        }

        if (getIntent().getExtras() != null) {
            doType = getIntent().getIntExtra(AConstant.BravivioRedActivity.EXTRA_TYPE.name(), -1);
            countUser = getIntent().getIntExtra(AConstant.BravivioRedActivity.EXTRA_USER_COUNT.name(), -1);
        }
        initView();
    }

    @Override
    public void onDefaultEvent(String action, Intent data) {
        super.onDefaultEvent(action, data);
        // Latitude and longitude default to 0 when missing. currLocation is updated in place, so a
        // later map pick overrides an earlier GPS fix.
        if (action.equals("SelectRedAddress")) {
            // 选择红包位置的结果
            double lat = data.getDoubleExtra(AConstant.BravivioSelectLocationInMap.RESULT_LAT.name(), 0D);
            double lng = data.getDoubleExtra(AConstant.BravivioSelectLocationInMap.RESULT_LNG.name(), 0D);
            String address = data.getStringExtra(AConstant.BravivioSelectLocationInMap.RESULT_ADDRESS.name());
            currLocation.setLatitude(lat);
            currLocation.setLongitude(lng);
            currLocation.setAddress(address);
            tvRedAddress.setText(address);
        }
    }

    /**
     * The checks are repeated because this runs from the pay callback. The map built before an
     * early return is discarded.
     */
    public void sendRed(String payCode) {
        Map<String, Object> map = new HashMap<>();
        map.put("orderCode", payCode);
        map.put("sendType", doType);

        // 红包金额
        if (EditUtils.checkNull(etRedMoney, "请输入红包金额！", context) == null) {
            return;
        }

        map.put("redMoney", NumberUtils.formatToDouble(tvRedMoneyShow.getTag()));
        if (NumberUtils.formatToDouble(tvRedMoneyShow.getTag()) <= 0) {
            alert("红包金额不得小于0.01元");
            return;
        }

        // 红包数量
        Object count = EditUtils.checkNull(findViewById(R.id.etRedCount), "请输入红包数量！", context);
        if (count == null) {
            return;
        }
        map.put("redCount", NumberUtils.formatToInt(count));

        if (NumberUtils.formatToInt(count) < 1) {
            alert("红包数量不得小于1");
            return;
        }

        if (NumberUtils.formatToDouble(tvRedMoneyShow.getTag()) / NumberUtils.formatToInt(count) < 0.01) {
            alert("单个红包金额不得少于0.01元！");
            return;
        }

        // 标题
        map.put("redTitle", StringUtils.defaultIfEmpty(EditUtils.getEditOrTextViewValue(findViewById(R.id.etRedTitle)).trim(), "恭喜发财，大吉大利"));
        map.put("redType", redType);

        // Location keys are sent only for nearby packets. They may still be empty if neither GPS
        // nor the map supplied a place.
        if (doType == 2) {
            map.put("redAddress", currLocation.getAddress());
            map.put("redLatitude", currLocation.getLatitude());
            map.put("redLongitude", currLocation.getLongitude());
        }

        showProgress("正在发红包中，请稍后……");
        LRequestHelper.addRed(map, new SimpleHttpCallBack<RedEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String error, RedEntity data) {
                super.onCallBackEntity(success, error, data);
                hideProgress();
                if (success) {
                    Intent intent = new Intent();
                    intent.putExtra(AConstant.BravivioRedActivity.RESULT_DATA.name(), data);
                    intent.putExtra("EXTRA_DO_ACTION", getActionName());
                    // The original intent's extras are copied into the result, so the caller gets
                    // back its own parameters together with RedEntity and the action name.
                    intent.putExtras(getIntent());
                    setResult(RESULT_OK, intent);

                    // The same result intent is posted on EventBus, followed by the
                    // ACTION_SEND_RED name, before the screen finishes. On failure the error is
                    // shown and the form stays.
                    EventBus.getDefault().post(intent);
                    EventBus.getDefault().post(AConstant.BravivioRedActivity.ACTION_SEND_RED.name());
                    finish();
                    toast("已发送");
                } else {
                    alert(error);
                }
            }
        });
    }

    /**
     * Each call rebuilds the clickable hint, and its link calls this method with the other type,
     * so the two states toggle. It ends with changeMoney because the field's meaning changes. For
     * example, with 2 typed and a count of 5, fixed mode stores 10.0, while random mode stores
     * "2".
     */
    public void setRedType(final int redType) {
        this.redType = redType;
        if (redType == 0) {
            LinkBuilder linkBuilder = LinkBuilder.from(context, "每人收到固定金额，改为拼手气红包");
            linkBuilder.addLink(new Link("改为拼手气红包").setTextColor(Color.BLUE).setUnderlined(false).setOnClickListener(new Link.OnClickListener() {
                @Override
                public void onClick(String text) {
                    setRedType(1);
                }
            }));
            tvRedType.setText(linkBuilder.build());
            tvRedMoney.setText("单个金额");
            findViewById(R.id.tvPing).setVisibility(View.GONE);
        } else {
            LinkBuilder linkBuilder = LinkBuilder.from(context, "每人抽到的金额随机，改为普通红包");
            linkBuilder.addLink(new Link("改为普通红包").setTextColor(Color.BLUE).setUnderlined(false).setOnClickListener(new Link.OnClickListener() {
                @Override
                public void onClick(String text) {
                    setRedType(0);
                }
            }));
            tvRedType.setText(linkBuilder.build());
            tvRedMoney.setText("总金额");
            findViewById(R.id.tvPing).setVisibility(View.VISIBLE);
        }
        changeMoney();
    }
}
