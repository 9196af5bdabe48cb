/*
 * Holds the link module's process-wide static configuration and the red packet taking flow.
 * initConfig must run first: it stores the context, sets the server address and rebuilds request
 * URLs, creates the WeChat and QQ SDK handles from the given app ids, adds the default share
 * renders, subscribes an event listener and installs the pay listener. The check methods read
 * those static handles and show an alert when a step is missing. takeRed runs when called directly
 * or when an EventBus Intent carries the matching action; it fetches the red packet and then
 * either opens the details screen or shows a popup whose open button sends the take request.
 */
package com.bravivio.base.link;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.MultiData;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.red.RedEntity;
import com.bravivio.android.base.extend.anim.BravivioValueAnimation;
import com.bravivio.android.base.listener.OnBravivioPayOrderListener;
import com.bravivio.android.base.listener.OnBravivioRedTakeListener;
import com.bravivio.android.base.server.BaseRequest;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.link.LConstant.LinkFunctionEnum;
import com.bravivio.base.link.listener.OnBravivioAuthorizationListener;
import com.bravivio.base.link.listener.OnBravivioPayListener;
import com.bravivio.base.link.render.BravivioBaseShareRender;
import com.bravivio.base.link.render.BravivioImageShareRender;
import com.bravivio.base.link.render.BravivioTextShareRender;
import com.bravivio.base.link.render.BravivioVideoShareRender;
import com.bravivio.base.link.render.BravivioVoiceShareRender;
import com.bravivio.base.link.render.BravivioWebShareRender;
import com.bravivio.base.link.server.LRequestHelper;
import com.bravivio.base.link.server.LinkWebJavaScript;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 主要功能：配置信息
 *
 */

public class LConfig {
    /**
     * WeChat API handle. It stays null until initConfig runs with a non-empty WX_APP_ID, and
     * checkWxInit tests exactly that.
     */
    public static IWXAPI mWxApi;
    /**
     * QQ handle. It stays null when QQ_APP_ID is empty or when createInstance throws.
     */
    public static Tencent mTencent;
    /**
     * Context stored by initConfig. checkGlobalConfig treats a non-null value as configured, and
     * takeRed starts the details activity from it.
     */
    public static Context context;
    /**
     * Bound to the main looper, so pay result runnables posted here run on the UI thread.
     */
    public static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from appIds in initConfig; a later call with fewer ids keeps the earlier value.
     */
    public static String WX_APP_ID = "";
    public static String QQ_APP_ID = "";
    public static String Share_Target_URL = "";
    /**
     * A List rather than a Set, so duplicates are kept; every initConfig call appends the five
     * default renders again.
     */
    private static List<Class<? extends BravivioBaseShareRender>> shareRenders = new ArrayList<>();
    private static OnBravivioAuthorizationListener onBravivioAuthorizationListener;
    /**
     * A HashSet, so adding the same function twice has no extra effect. Entries are only ever
     * added.
     */
    private static Set<LinkFunctionEnum> functions = new HashSet<>();

    /**
     * Same as initFunctions; neither method clears earlier entries.
     */
    public static void addFunction(LinkFunctionEnum... function) {
        initFunctions(function);
    }

    public static void addShareRender(Class<? extends BravivioBaseShareRender> renderClass) {
        shareRenders.add(renderClass);
    }

    /**
     * Spins the open button for 1200 ms per cycle, repeating forever, with fill-after. The
     * animation only stops when the view is dropped, which happens when the popup closes.
     */
    private static void aroundRota(final ImageView view) {
        BravivioValueAnimation animation = new BravivioValueAnimation();
        animation.setStartValue(0f);
        animation.setEndValue(360);
        animation.setDuration(1200);
        animation.setFillAfter(true);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setValueChange(new BravivioValueAnimation.ValueChange() {
            @Override
            public void valueChange(float ratio, float value) {
                // The ratio value is used directly as the Y rotation in degrees, and X rotation is
                // pinned to 0.
                view.setRotationY(ratio);
                view.setRotationX(0);
                // At ratio 100 only this check passes and the closed image shows. At 300 both
                // checks pass, so the open image set next wins. The image swaps while the view is
                // edge-on.
                if (ratio >= 90) {
                    view.setImageResource(R.drawable.android_base_red_close);
                }
                if (ratio >= 270) {
                    view.setImageResource(R.drawable.android_base_red_open);
                }

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Returns false and shows an alert when initConfig has not stored a context. The caller's
     * listener receives the dialog's button click.
     */
    public static boolean checkGlobalConfig(Context context, DialogInterface.OnClickListener onClickListener) {
        if (LConfig.context == null) {
            DialogUtils.alert(context, "系统提醒", "插件未配置，请使用LConfig.initConfig方法进行配置！", onClickListener);
            return false;
        }
        return true;
    }

    /**
     * Checks in two stages: the QQ handle first, then the manifest entry for QQ's AuthActivity. It
     * returns false at the first failing stage, after showing that stage's alert.
     */
    public static boolean checkQQConfig(Context context) {
        if (!checkQQInit(context)) {
            return false;
        }
        if (!BaseAppUtils.checkActivityConfig(context, "com.tencent.tauth.AuthActivity", false)) {
            DialogUtils.alert(context, "系统提醒", "未检测到QQ的" + "com.tencent.tauth.AuthActivity" + "类配置，请在AndroidManifest.xml中配置！具体配置步骤查看BaseLink项目下的QQConfig.txt文件！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ;
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Only tests whether the QQ handle exists; it does not check the app id value.
     */
    public static boolean checkQQInit(Context context) {
        if (mTencent == null) {
            DialogUtils.alert(context, "系统提醒", "QQ，插件BaseLink未初始化，请使用LConfig.initConfig方法进行配置，并配置QQ的AppId！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            return false;
        }
        return true;
    }

    /**
     * Same two stages as checkQQConfig, but for WeChat.
     */
    public static boolean checkWXConfig(Context context) {
        if (!checkWxInit(context)) {
            return false;
        }
        // The entry activity must sit in the app's own package under wxapi. For package
        // com.example.app that is com.example.app.wxapi.WXEntryActivity.
        String classPath = context.getPackageName() + ".wxapi.WXEntryActivity";
        if (!BaseAppUtils.checkActivityConfig(context, classPath, false)) {
            DialogUtils.alert(context, "系统提醒", "未检测到微信的" + classPath + "类配置，请在AndroidManifest.xml中配置！具体配置步骤查看BaseLink项目下的WXConfig.txt文件！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ;
                }
            });
            return false;
        }
        return true;
    }

    public static boolean checkWxInit(Context context) {
        if (mWxApi == null) {
            DialogUtils.alert(context, "系统提醒", "微信，插件BaseLink未初始化，请使用LConfig.initConfig方法进行配置，并配置微信的AppId！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            return false;
        }
        return true;
    }

    public static OnBravivioAuthorizationListener getOnBravivioAuthorizationListener() {
        return onBravivioAuthorizationListener;
    }

    /**
     * Returns the live list itself, so a caller that adds or removes entries changes the registry
     * that all shares use.
     */
    public static List<Class<? extends BravivioBaseShareRender>> getShareRenders() {
        return shareRenders;
    }

    /**
     * 初始化配置
     *
     * @param context      上下文
     * @param mainUrl      服务器主地址
     * @param appIds[0]    微信AppId
     * @param appIds[1]    QQAppId
     */
    public static void initConfig(Context context, String mainUrl, String... appIds) {
        LConfig.context = context;
        AConfig.addTargetJavaScriptClass(LinkWebJavaScript.class);
        // The old server address is captured before it is overwritten, so withMainUrl can
        // recognise URLs that still start with it.
        String lastMainUrl = LRequestHelper.mainUrl;
        // mainUrl must not be null. A trailing slash is ensured, so "host/api" becomes "host/api/"
        // and "host/api/" is kept as it is.
        LRequestHelper.mainUrl = mainUrl.endsWith("/") ? mainUrl : mainUrl + "/";
        // 这些地址在类加载时以空的 mainUrl 拼成：相对的（或以上次的服务器地址开头的）此处补上服务器地址，
        // 应用自设的完整地址不变
        LRequestHelper.checkWxAuthorUrl = BaseRequest.withMainUrl(lastMainUrl, LRequestHelper.mainUrl, LRequestHelper.checkWxAuthorUrl);
        LRequestHelper.checkAliAuthorUrl = BaseRequest.withMainUrl(lastMainUrl, LRequestHelper.mainUrl, LRequestHelper.checkAliAuthorUrl);
        LRequestHelper.checkAliAuthorInfoUrl = BaseRequest.withMainUrl(lastMainUrl, LRequestHelper.mainUrl, LRequestHelper.checkAliAuthorInfoUrl);
        LRequestHelper.doWxPayUrl = BaseRequest.withMainUrl(lastMainUrl, LRequestHelper.mainUrl, LRequestHelper.doWxPayUrl);
        LRequestHelper.doAliPayUrl = BaseRequest.withMainUrl(lastMainUrl, LRequestHelper.mainUrl, LRequestHelper.doAliPayUrl);
        // Index 0 is the WeChat id and index 1 is the QQ id; any further ids are ignored.
        if (appIds.length > 0) {
            WX_APP_ID = appIds[0];
        }
        if (appIds.length > 1) {
            QQ_APP_ID = appIds[1];
        }
        // An empty id leaves the existing handle untouched. The registerApp result is only logged,
        // and the handle is kept either way.
        if (StringUtils.isNotEmpty(WX_APP_ID)) {
            mWxApi = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
            if (mWxApi.registerApp(WX_APP_ID)) {
                Log.d("STAG", "微信注册成功！");
            }
        }
        if (StringUtils.isNotEmpty(QQ_APP_ID)) {
            // Any exception from createInstance is swallowed, leaving mTencent as it was (null on
            // a first call). checkQQInit then reports the failure later.
            try {
                mTencent = Tencent.createInstance(QQ_APP_ID, context);
            } catch (Exception e) {
            }
        }

        // Each initConfig call appends the renders again and registers a new subscriber. After two
        // calls, one red-take Intent therefore runs takeRed twice.
        initDefaultShareRender();
        EventBus.getDefault().register(new OnEventListener());

        // Routes the base module's pay requests to BravivioPayDialog.
        AConfig.setOnPayListener(new AConfig.OnPayListener() {
            @Override
            public void onChoosePay(Activity activity, String prefix, double payMoney, String tipTitle, final Runnable payResult, BravivioMenuItem... menuItems) {
                BravivioPayDialog.showPayDialog(activity, prefix, payMoney, tipTitle, new OnBravivioPayListener() {
                    @Override
                    public void onPayResult(int payType, boolean paySuccess) {
                        // payResult runs only on success, posted to the main thread. Failed or
                        // cancelled payments, and a null payResult, do nothing.
                        if (paySuccess && payResult != null) {
                            mHandler.post(payResult);
                        }
                    }
                });
            }

            @Override
            public void onOrderPay(Activity activity, String prefix, double payMoney, String tipTitle, OnBravivioPayOrderListener onBravivioOrderPayListener) {
                // The caller's listener is passed straight through, so it receives both successes
                // and failures.
                BravivioPayDialog.showPayDialog(activity, prefix, payMoney, tipTitle, onBravivioOrderPayListener);
            }

        });
    }

    private static void initDefaultShareRender() {
        addShareRender(BravivioTextShareRender.class);
        addShareRender(BravivioImageShareRender.class);
        addShareRender(BravivioVoiceShareRender.class);
        addShareRender(BravivioWebShareRender.class);
        addShareRender(BravivioVideoShareRender.class);
    }

    public static void initFunctions(LinkFunctionEnum... function) {
        for (LinkFunctionEnum linkFunctionEnum : function) {
            functions.add(linkFunctionEnum);
        }
    }

    /**
     * The LinkFunctionEnum.全部功能 constant acts as a wildcard: once it is added, every function
     * counts as open.
     */
    public static boolean isOpenFunction(LinkFunctionEnum functionEnum) {
        return functions.contains(functionEnum) || functions.contains(LinkFunctionEnum.全部功能);
    }

    public static void setOnBravivioAuthorizationListener(OnBravivioAuthorizationListener onBravivioAuthorizationListener) {
        LConfig.onBravivioAuthorizationListener = onBravivioAuthorizationListener;
    }

    /**
     * The action string is the package name, a dot and the details activity's simple class name.
     * EXTRA_DO_ACTION carries the same simple name. Bundles are merged in order, so later keys
     * overwrite earlier ones.
     */
    private static void startRedDetails(Context context, Bundle... bundles) {
        Intent intent = new Intent(context.getPackageName() + "." + AConstant.BravivioRedDetailsActivity.class.getSimpleName());
        intent.putExtra("EXTRA_DO_ACTION", AConstant.BravivioRedDetailsActivity.class.getSimpleName());
        for (Bundle bundle : bundles) {
            intent.putExtras(bundle);
        }
        BaseAppUtils.startActionIntent(context, intent, true);
    }

    /**
     * 打开并领取红包
     *
     * @param redId             红包Id
     * @param redTakeListener   领取成功监听
     */
    public static void takeRed(final Object redId, final boolean isMultiRed, final boolean isHideHead, final OnBravivioRedTakeListener redTakeListener) {
        // The progress indicator is hidden in the callback on both success and failure.
        AIntent.doShowProgress("获取红包信息中，请稍后……");
        LRequestHelper.showRedDetails(redId, new SimpleHttpCallBack<RedEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String message, final RedEntity data) {
                super.onCallBackEntity(success, message, data);
                AIntent.doHideProgress();
                if (success) {
                    // The user info listener supplies the current user id for the ownership check.
                    // Without it, the flow stops after an alert.
                    if (AConfig.getOnUserInfoListener() == null) {
                        AIntent.doAlert("请实现AConfig.setOnUserInfoListener()监听！");
                        return;
                    }
                    // For a single red packet (isMultiRed false) whose userId equals the current
                    // user, details open. With isMultiRed true, the same owner gets the take
                    // popup, as long as the packet is not yet taken and its state is 0.
                    if (data.isTake() || (!isMultiRed && data.getUserId() == AConfig.getOnUserInfoListener().getUserId()) || data.getRedState() != 0) {
                        //已领取、自己的红包或不可领取，打开详情
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(AConstant.BravivioRedDetailsActivity.EXTRA_DATA.name(), data);
                        startRedDetails(context, bundle);
                    } else {
                        //领取红包
                        View headView = LayoutInflater.from(ExitApplication.getTopActivity()).inflate(R.layout.android_base_panel_take_red, null);
                        if (isHideHead) {
                            headView.findViewById(R.id.android_base_llRedHeadInfo).setVisibility(View.GONE);
                        }
                        // Whether the packet has a question decides two things: if the answer
                        // field is shown, and if the title shows the question instead of the red
                        // title.
                        boolean hasQuestion = false;
                        final EditText editText = headView.findViewById(R.id.android_base_etAnswer);
                        if (StringUtils.isEmpty(data.getRedQuestion())) {
                            editText.setVisibility(View.GONE);
                        } else {
                            hasQuestion = true;
                            editText.setVisibility(View.VISIBLE);
                        }
                        // Created before the click handler is attached, because the handler closes
                        // this popup once the take response arrives.
                        final BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(ExitApplication.getTopActivity()).addItem(headView);

                        ImageUtils.displayImage(((ImageView) headView.findViewById(R.id.android_base_userHeadImg)), data.getUserHeadImgUrl());
                        ((TextView) headView.findViewById(R.id.android_base_tvName)).setText(data.getUserNickName());
                        ((TextView) headView.findViewById(R.id.android_base_tvTitle)).setText(data.getRedTitle());
                        if (hasQuestion) {
                            ((TextView) headView.findViewById(R.id.android_base_tvTitle)).setText(data.getRedQuestion());
                        }
                        headView.findViewById(R.id.imgRedOpen).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The spin starts before the request is sent, and it lasts until
                                // the callback closes the popup.
                                aroundRota((ImageView) v);
                                //红包有问题时，回答随领取请求交由服务器验证
                                LRequestHelper.takeRed(data.getRedId(), EditUtils.getEditOrTextViewValue(editText), new SimpleHttpCallBack<MultiData<String, RedEntity>>() {
                                    @Override
                                    public void onCallBackEntity(boolean success, String message, MultiData<String, RedEntity> takeData) {
                                        super.onCallBackEntity(success, message, takeData);
                                        bravivioPopupMenu.close();
                                        if (success) {
                                            // The server returns the amount as a string. A
                                            // negative value is stored as 0. The state, taker
                                            // nickname and taker code are copied from the returned
                                            // entity only when the amount is positive.
                                            double takeMoney = NumberUtils.formatToDouble(takeData.getData());
                                            data.setTakeMoney(Math.max(takeMoney, 0));
                                            // With "0" the amount stays 0, no fields are copied,
                                            // and details still open. With "1.5" the amount is 1.5
                                            // and the three fields are updated.
                                            if (takeMoney > 0) {
                                                data.setRedState(takeData.getOther().getRedState());
                                                data.setTakeUserNickName(takeData.getOther().getTakeUserNickName());
                                                data.setTakeUserCode(takeData.getOther().getTakeUserCode());
                                            }
                                            if (redTakeListener != null) {
                                                // The listener receives the server's entity even
                                                // when the amount is not positive. It is called
                                                // before the details activity starts.
                                                redTakeListener.takeSuccess(takeData.getOther());
                                            }
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable(AConstant.BravivioRedDetailsActivity.EXTRA_DATA.name(), data);
                                            startRedDetails(context, bundle);
                                        } else {
                                            // The popup has already closed by this point, so only
                                            // the server message is shown.
                                            AIntent.doAlert(message);
                                        }
                                    }
                                });
                            }
                        });
                        bravivioPopupMenu.showFromCenterMask();
                    }
                } else {
                    AIntent.doAlert(message);
                }
            }
        });
    }

    /**
     * EventBus subscriber registered by initConfig. It reacts only to Intents whose
     * EXTRA_DO_ACTION equals the BravivioRedTake simple name.
     */
    public static class OnEventListener {
        @Subscribe
        public void onEvent(Intent event) {
            // The extras and key checks run first, so an Intent without EXTRA_DO_ACTION is ignored
            // instead of failing on equals.
            if (event.getExtras() != null && event.getExtras().containsKey("EXTRA_DO_ACTION") && event.getStringExtra("EXTRA_DO_ACTION").equals(AConstant.BravivioRedTake.class.getSimpleName())) {
                // The red id is read as a string extra. Both flags default to false, and the
                // listener is taken from a serializable extra, so it is null when absent; takeRed
                // checks for that.
                takeRed(event.getStringExtra(AConstant.BravivioRedTake.EXTRA_RED_ID.name()), event.getBooleanExtra(AConstant.BravivioRedTake.EXTRA_MULTI_RED.name(), false), event.getBooleanExtra(AConstant.BravivioRedTake.EXTRA_HIDE_HEAD.name(), false), (OnBravivioRedTakeListener) event.getSerializableExtra(AConstant.BravivioRedTake.EXTRA_RED_TAKE_LISTENER.name()));
            }
        }
    }
}
