/*
 * Lets a web page call native methods by name. The page-facing call parses the JSON argument array
 * on the bridge thread. On the main thread it then searches the page's own registered classes,
 * then the globally registered classes, and last the bridge itself. It invokes the first public
 * method whose name and arity match and whose parameters are a WebResponse followed by Strings. A
 * WebResponse carries the page's callback name and web view, and posts a script that calls that
 * function with a success flag and JSON data. Registered classes are built lazily, cached per
 * class in the page's bridge and given its web view.
 */
package com.bravivio.android.base.extend.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.views.control.BravivioWebView;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 网页与原生的桥：页面以方法名调用
 * {@code window.BravivioJavaScript.call("方法名", "[参数…]", "回调函数名")}，
 * 在本网页注册的类（addTargetClass）和全局注册的类（AConfig.addTargetJavaScriptClass）中找到
 * 同名的 public 方法 {@code 方法名(WebResponse, String…)}（参数个数一致），在主线程调用；
 * 方法用 WebResponse.callBack(success, data) 回答页面：执行 {@code 回调函数名(success, data的JSON)}。
 * 每个注册的类在一个网页中只实例化一次，其 webView 为该网页。
 */
public class BravivioBaseJavaScript {

    /**
     * 页面中桥对象的名字（window.BravivioJavaScript）
     */
    private static final String JAVASCRIPT_NAME = "BravivioJavaScript";

    /**
     * Shared by every bridge: page calls, replies and events all post their work to the UI thread,
     * where the web view must be touched.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * initView 过的网页，postWebViewEvent 通知它们
     */
    private static final Set<BravivioBaseJavaScript> bridges = Collections.newSetFromMap(new WeakHashMap<BravivioBaseJavaScript, Boolean>());

    /**
     * 页面对原生标题栏的操作，由显示网页的界面实现
     */
    public interface OnWebViewUIListener {
        /**
         * 标题栏右侧按钮：title 以 "@image" 结尾时为图片地址，点击执行 checkFunction()，numText 为角标数字
         */
        void setRightButton(String title, String checkFunction, String numText);

        /**
         * 标题栏右侧菜单：menuName、imgs 为逗号分隔的列表，点击第 i 项执行 clickEvent(i)
         */
        void setRightMenu(String icon, String menuName, String imgs, String clickEvent);

        /**
         * 标题栏搜索框：tint 为提示文字，搜索时执行 checkFunction('关键字')
         */
        void setSearch(String tint, String checkFunction);

        /**
         * 标题栏分段按钮：menuName 为逗号分隔的名称，选中第 i 项执行 selectFunction(i)
         */
        void setTabButton(String menuName, String selectFunction);

        String getSearchValue();
    }

    /**
     * 对页面一次调用的回答
     */
    public static class WebResponse {

        private final BravivioWebView webView;
        private final String callBack;

        WebResponse(BravivioWebView webView, String callBack) {
            this.webView = webView;
            this.callBack = callBack;
        }

        /**
         * 执行页面的回调函数 callBack(success, data)，data 转为 JSON；页面没给回调函数时不执行。
         * 可在任意线程调用，也可多次调用。
         */
        public void callBack(boolean success, Object data) {
            // A null or empty callback name means the page wants no reply, so nothing is posted.
            if (StringUtils.isEmpty(callBack)) return;
            // Example: callBack "cb", success true and data "ok" give the script cb(true,"ok");
            // null data is written as null.
            final String script = callBack + "(" + success + "," + JSON.toJSONString(data) + ");";
            // Posting keeps evaluateJavascript on the main thread whichever thread the bridge
            // method replies from.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        }
    }

    /**
     * 所在的网页
     */
    protected BravivioWebView webView;

    private WebResponse webResponse;
    private OnWebViewUIListener onWebViewUIListener;

    /**
     * 本网页注册的类，及已创建的实例（只在网页自己的桥对象中使用）
     */
    private final List<Class<? extends BravivioBaseJavaScript>> targetClasses = new ArrayList<>();
    /**
     * Keyed by class, so each registered class is instantiated once per page bridge and reused
     * across calls, keeping any state it holds.
     */
    private final Map<Class<?>, BravivioBaseJavaScript> targets = new HashMap<>();

    /**
     * 最近一次处理页面调用的实例
     */
    private BravivioBaseJavaScript action = this;

    /**
     * getTargets builds registered classes through this constructor; such instances are neither
     * injected into the page nor added to bridges.
     */
    public BravivioBaseJavaScript() {
    }

    /**
     * 网页自己的桥对象：注入到页面，并接收 postWebViewEvent
     */
    public BravivioBaseJavaScript(BravivioWebView webView) {
        this.webView = webView;
        webView.addJavascriptInterface(this, JAVASCRIPT_NAME);
        // Locked because postWebViewEvent, callable from any thread, copies the same set.
        synchronized (bridges) {
            bridges.add(this);
        }
    }

    /**
     * 向所有网页发送事件：执行页面的 onEvent('event')
     */
    public static void postWebViewEvent(final String event) {
        final List<BravivioBaseJavaScript> list;
        synchronized (bridges) {
            // Copied under the lock so the main-thread loop below walks a snapshot rather than the
            // live weak set.
            list = new ArrayList<>(bridges);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BravivioBaseJavaScript bridge : list) {
                    bridge.webView.loadUrl("javascript:onEvent('" + event + "');");
                }
            }
        });
    }

    /**
     * 注册本网页可调用的类
     */
    public void addTargetClass(Class<? extends BravivioBaseJavaScript> targetClass) {
        // Duplicates are ignored; registration order is the search order in getTargets.
        if (!targetClasses.contains(targetClass)) {
            targetClasses.add(targetClass);
        }
    }

    /**
     * 页面的入口：调用名为 method 的桥方法
     *
     * @param params   参数的 JSON 数组，如 ["a","b"]；可为空
     * @param callBack 页面的回调函数名；可为空
     */
    @JavascriptInterface
    public void call(final String method, final String params, final String callBack) {
        // Built before dispatch so the bridge method and the failure replies below answer the same
        // callback.
        final WebResponse response = new WebResponse(webView, callBack);
        JSONArray array = StringUtils.isEmpty(params) ? new JSONArray() : JSON.parseArray(params);
        // Slot 0 holds the response and getString turns every element into a String: params
        // ["a",2] become [response, "a", "2"], and empty params give [response].
        final Object[] args = new Object[array.size() + 1];
        args[0] = response;
        for (int i = 0; i < array.size(); i++) {
            args[i + 1] = array.getString(i);
        }
        // JavaScript interface methods run off the UI thread, so lookup and invocation are posted
        // to the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The first target with a match wins, so a registered class can take over a name
                // the bridge itself also defines.
                for (BravivioBaseJavaScript target : getTargets()) {
                    // args.length counts the response too: setSearch with params
                    // ["hint","onSearch"] has 3 args and matches setSearch(WebResponse, String,
                    // String).
                    Method bridgeMethod = findMethod(target.getClass(), method, args.length);
                    if (bridgeMethod == null) continue;
                    // Set before invoking so getAction names the handling instance even when the
                    // method stores its response and replies later.
                    action = target;
                    try {
                        bridgeMethod.invoke(target, args);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        Log.e("BravivioJavaScript", method, e);
                        // Covers a bridge method that throws: the error is logged and the page is
                        // told the call failed.
                        response.callBack(false, "调用失败：" + method);
                    }
                    // Stopping at the first match means one call runs one method and skips the
                    // not-found reply.
                    return;
                }
                response.callBack(false, "未找到方法：" + method);
            }
        });
    }

    /**
     * 本网页注册的类、全局注册的类，最后是本对象（标题栏等基础方法）
     */
    @SuppressWarnings("unchecked")
    private List<BravivioBaseJavaScript> getTargets() {
        // A LinkedHashMap keeps first-seen order and collapses a class registered both locally and
        // globally into one entry.
        Map<Class<?>, Boolean> classes = new LinkedHashMap<>();
        for (Class<?> targetClass : targetClasses) classes.put(targetClass, true);
        for (Class<?> targetClass : AConfig.getTargetJavaScriptClasses()) classes.put(targetClass, true);
        List<BravivioBaseJavaScript> list = new ArrayList<>();
        for (Class<?> targetClass : classes.keySet()) {
            BravivioBaseJavaScript target = targets.get(targetClass);
            if (target == null) {
                try {
                    // Needs a public no-argument constructor; a class that cannot be built is
                    // logged and skipped instead of failing the call.
                    target = (BravivioBaseJavaScript) targetClass.newInstance();
                } catch (Exception e) {
                    Log.e("BravivioJavaScript", "无法创建 " + targetClass, e);
                    continue;
                }
                // The new instance shares this page's web view, so its replies and title-bar calls
                // reach the same page.
                target.webView = webView;
                targets.put(targetClass, target);
            }
            list.add(target);
        }
        // This bridge goes last, so its base methods answer only names that no registered class
        // handles.
        list.add(this);
        return list;
    }

    /**
     * 桥方法：public，第一个参数为 WebResponse，其余为 String。setWebResponse 不是桥方法。
     */
    private static Method findMethod(Class<?> targetClass, String name, int paramCount) {
        // setWebResponse takes a single WebResponse, so without this exclusion a page call with no
        // params could overwrite the stored response.
        if (name == null || name.equals("setWebResponse")) return null;
        for (Method method : targetClass.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // paramCount is at least 1 because args always holds the response, so types[0] exists
            // once the lengths match.
            if (!method.getName().equals(name) || types.length != paramCount || types[0] != WebResponse.class) {
                continue;
            }
            boolean allString = true;
            // Every parameter after the WebResponse must be String, since page params always
            // arrive as Strings.
            for (int i = 1; i < types.length; i++) {
                allString &= types[i] == String.class;
            }
            if (allString) return method;
        }
        return null;
    }

    /**
     * 最近一次处理页面调用的实例（还没有调用时为本对象），用于在界面结果返回后回答页面
     */
    public BravivioBaseJavaScript getAction() {
        return action;
    }

    public BravivioWebView getWebView() {
        return webView;
    }

    /**
     * 暂存一个回答，等界面结果返回后再回答页面
     */
    public void setWebResponse(WebResponse webResponse) {
        this.webResponse = webResponse;
    }

    public WebResponse getWebResponse() {
        return webResponse;
    }

    public void setOnWebViewUIListener(OnWebViewUIListener onWebViewUIListener) {
        this.onWebViewUIListener = onWebViewUIListener;
    }

    /**
     * 网页自己的桥对象上设置的标题栏监听
     */
    private OnWebViewUIListener getUIListener() {
        // Reads the listener from the page's own bridge, not this object, so registered instances
        // without a listener still drive the title bar.
        return webView == null || webView.getBravivioBaseJavaScript() == null ? null : webView.getBravivioBaseJavaScript().onWebViewUIListener;
    }

    /**
     * 桥方法：请求的公共参数，APP 覆盖此方法给出
     */
    public void getFinalParams(WebResponse webResponse) {
        // The default answer is an empty object, so the page receives callBack(true, {}).
        webResponse.callBack(true, new HashMap<String, Object>());
    }

    /**
     * 桥方法：见 OnWebViewUIListener.setRightButton
     */
    public void setRightButton(WebResponse webResponse, String title, String checkFunction, String numText) {
        if (getUIListener() != null) getUIListener().setRightButton(title, checkFunction, numText);
    }

    /**
     * 桥方法：见 OnWebViewUIListener.setRightMenu
     */
    public void setRightMenu(WebResponse webResponse, String icon, String menuName, String imgs, String clickEvent) {
        if (getUIListener() != null) getUIListener().setRightMenu(icon, menuName, imgs, clickEvent);
    }

    /**
     * 桥方法：见 OnWebViewUIListener.setSearch
     */
    public void setSearch(WebResponse webResponse, String tint, String checkFunction) {
        if (getUIListener() != null) getUIListener().setSearch(tint, checkFunction);
    }

    /**
     * 桥方法：见 OnWebViewUIListener.setTabButton
     */
    public void setTabButton(WebResponse webResponse, String menuName, String selectFunction) {
        if (getUIListener() != null) getUIListener().setTabButton(menuName, selectFunction);
    }

    /**
     * 桥方法：标题栏搜索框的内容
     */
    public void getSearchValue(WebResponse webResponse) {
        // With no listener the reply data is null.
        webResponse.callBack(true, getUIListener() == null ? null : getUIListener().getSearchValue());
    }
}
