/*
 * Static settings shared across the program: a few plain values (the permission-tip page, the web
 * title, the slide width) and provider interfaces for location, user info, payment and push tags,
 * each held in a static field. Other modules install implementations through the setters or, for
 * push tags, by assigning the public field directly. Base code reads them back through the
 * getters. Nothing is set by default, so each provider reads as null and the slide width as 0
 * until something assigns it.
 */
package com.bravivio.android.base;

import android.app.Activity;

import com.bravivio.android.base.entity.BaseLocationEntity;
import com.bravivio.android.base.listener.OnBravivioPayOrderListener;
import com.bravivio.android.base.views.menu.BravivioMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 基础库的全局配置：各模块共用的设置与回调
 */
public class AConfig {

    /**
     * 定位结果回调
     */
    public interface OnLocationCallBack {
        /**
         * Called with the result of the request started by OnLocationListener.startLocation.
         */
        void onLocation(BaseLocationEntity locationEntity);
    }

    /**
     * 定位提供者：由接入的定位模块实现
     */
    public interface OnLocationListener {
        /**
         * 开始一次定位，结果交给 callBack
         */
        void startLocation(OnLocationCallBack callBack);
    }

    /**
     * 当前登录用户信息的提供者：由接入的 APP 实现
     */
    public interface OnUserInfoListener {
        int getUserId();

        String getUserMarkName();
    }

    /**
     * 支付：由支付模块实现
     */
    public interface OnPayListener {
        /**
         * 选择支付方式并支付
         *
         * @param payResult 支付成功后执行
         * @param menuItems 额外的支付方式
         */
        void onChoosePay(Activity activity, String prefix, double payMoney, String tipTitle, Runnable payResult, BravivioMenuItem... menuItems);

        /**
         * 支付订单
         */
        void onOrderPay(Activity activity, String prefix, double payMoney, String tipTitle, OnBravivioPayOrderListener onBravivioPayOrderListener);
    }

    /**
     * 推送标签：由推送模块实现
     */
    public interface OnPushListener {
        void setTags(String... tags);

        void addTags(String... tags);

        void removeTags(String... tags);

        Set<String> getAllTags();
    }

    /**
     * 推送标签的操作，由推送模块赋值
     */
    public static OnPushListener onTagsListener;

    private static String requestPermissionsTipHtml;
    private static String webTitle;
    /**
     * Stays 0 until setSlideMaxTouchX is called.
     */
    private static int slideMaxTouchX;
    private static OnPayListener onPayListener;
    private static OnUserInfoListener onUserInfoListener;
    private static OnLocationListener onLocationListener;
    /**
     * Final and created with the class, so it is never null; only its contents change, through
     * addTargetJavaScriptClass.
     */
    private static final List<Class<?>> targetJavaScriptClasses = new ArrayList<>();

    /**
     * 首次启动时展示的隐私/权限说明页面地址，为空则不展示
     */
    public static String getRequestPermissionsTipHtml() {
        return requestPermissionsTipHtml;
    }

    public static void setRequestPermissionsTipHtml(String requestPermissionsTipHtml) {
        AConfig.requestPermissionsTipHtml = requestPermissionsTipHtml;
    }

    /**
     * 网页界面的标题
     */
    public static String getWebTitle() {
        return webTitle;
    }

    /**
     * Also written by AIntent.startBrowser, which stores a title here, or null, before opening the
     * browser screen.
     */
    public static void setWebTitle(String webTitle) {
        AConfig.webTitle = webTitle;
    }

    /**
     * 侧滑返回：只有从屏幕左侧这个宽度（px）以内开始的滑动才生效
     */
    public static int getSlideMaxTouchX() {
        return slideMaxTouchX;
    }

    public static void setSlideMaxTouchX(int slideMaxTouchX) {
        AConfig.slideMaxTouchX = slideMaxTouchX;
    }

    /**
     * 图片加载中、失败和无地址时显示的默认图
     */
    public static int getDefaultImage() {
        // Always the library's own drawable resource id; unlike the other settings it has no
        // setter.
        return R.drawable.android_base_default_image;
    }

    /**
     * 添加所有网页都要注入的 JavaScript 接口类
     */
    public static void addTargetJavaScriptClass(Class<?> javaScriptClass) {
        // contains compares the Class objects, so adding the same class twice keeps a single entry
        // at the position of its first add.
        if (!targetJavaScriptClasses.contains(javaScriptClass)) {
            targetJavaScriptClasses.add(javaScriptClass);
        }
    }

    /**
     * The classes added with addTargetJavaScriptClass, in the order added.
     */
    public static List<Class<?>> getTargetJavaScriptClasses() {
        // Returns the shared list itself, so a caller that adds or removes entries changes what
        // every later reader sees.
        return targetJavaScriptClasses;
    }

    public static void setOnPayListener(OnPayListener onPayListener) {
        AConfig.onPayListener = onPayListener;
    }

    /**
     * 当前用户信息，未设置时为 null
     */
    public static OnUserInfoListener getOnUserInfoListener() {
        return onUserInfoListener;
    }

    public static void setOnUserInfoListener(OnUserInfoListener onUserInfoListener) {
        AConfig.onUserInfoListener = onUserInfoListener;
    }

    /**
     * 定位提供者，未设置时为 null
     */
    public static OnLocationListener getOnLocationListener() {
        return onLocationListener;
    }

    public static void setOnLocationListener(OnLocationListener onLocationListener) {
        AConfig.onLocationListener = onLocationListener;
    }
}
