/*
 * Wraps one shared OkHttp client for enveloped form posts, file downloads and HEAD checks. post
 * merges the static common parameters with the caller's parameters, derives a cache key from them,
 * and may hand the cached envelope to the callback. It then builds a form or multipart body, lets
 * the static OnRequestListener edit the builder in newCall, and enqueues the request. Network
 * answers are parsed on OkHttp's thread, then cached and delivered on the main thread. The two
 * instances share the client, the common parameters and the listener, and differ only in their
 * default caching.
 */
package com.bravivio.android.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.entity.dao.AppCacheEntity;
import com.bravivio.android.base.entity.dao.AppCacheHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp 封装。post 以表单提交参数（Map，或实体按 fastjson 转成字段；含 java.io.File 值时为 multipart），
 * 每个请求都附带公共参数（addFinalParams，同名时以调用方参数为准），发出前经 OnRequestListener（如加 token 头），
 * 应答在主线程交给回调。
 * <p>
 * 应答信封（服务端与此一致）：{"success": true|false, "message": "提示文字", "data": 任意 JSON,
 * "other": 任意 JSON（只有两段数据的 MultiData 用到）}。网络失败、HTTP 非 200 或不是 JSON 时按失败回调。
 * <p>
 * 缓存（AppCacheHelper，tag 为 URL，key 为 URL 加全部参数，只存成功应答）：useCache 为 true 时先回调缓存应答
 * （isCacheData = true），再请求网络并更新缓存；refresh 为 false 时已回调过缓存就不再回调网络应答；
 * callBackCache 为 false 时缓存应答不回调，只更新缓存。getInstance(Context) 的实例默认用缓存，getInstance() 的不用。
 */
public class OKHttpUtils {

    /**
     * 请求回调（SimpleHttpCallBack 实现）
     */
    public interface HttpCallBack {

        /** 请求已建立，call 可用于取消 */
        void onRequest(Call call);

        /** 应答：result 为信封（失败且无应答时为 null），isCache 表示来自缓存 */
        void onResult(boolean success, String message, JSONObject result, boolean isCache);
    }

    /**
     * 下载回调，在下载线程调用
     */
    public interface HttpDownFileCallBack {

        /** 进度；完成时 total 等于 current。返回 false 中止下载 */
        boolean onDownLoad(long total, long current, String path);

        void onDownFail(String message);
    }

    /**
     * 每个请求发出前调用，可加请求头
     */
    public interface OnRequestListener {
        void onBeforeRequest(Request.Builder builder);
    }

    /**
     * LinkedHashMap keeps insertion order, so common parameters are sent in the order they were
     * added; getFields copies the map under its own lock because iterating a synchronized map
     * needs it.
     */
    private static final Map<String, Object> finalParams = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    /**
     * A single listener serves both instances and every request type; newCall reads it per call,
     * so a change applies to later requests only.
     */
    private static OnRequestListener onRequestListener;

    /**
     * Shared by posts, pings and downloads, so they use one connection pool: 15 s to connect, 30 s
     * per read.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private static final OKHttpUtils instance = new OKHttpUtils(false);

    private static final OKHttpUtils cacheInstance = new OKHttpUtils(true);

    /**
     * Only the three-argument post uses this default; the longer overloads take the flag from the
     * caller.
     */
    private final boolean useCache;

    private OKHttpUtils(boolean useCache) {
        this.useCache = useCache;
    }

    public static OKHttpUtils getInstance() {
        return instance;
    }

    /**
     * 默认使用本地缓存的实例
     */
    public static OKHttpUtils getInstance(Context context) {
        // The context is not used; every caller gets the same caching instance.
        return cacheInstance;
    }

    public static void setOnRequestListener(OnRequestListener listener) {
        onRequestListener = listener;
    }

    /**
     * The value applies to every later request; a null value is dropped by getFields, and a caller
     * parameter of the same key overrides it.
     */
    public static void addFinalParams(String key, Object value) {
        finalParams.put(key, value);
    }

    public static Object getFinalParams(String key) {
        return finalParams.get(key);
    }

    public static void removeFinalParams(String key) {
        finalParams.remove(key);
    }

    public void post(String url, Object params, HttpCallBack callBack) {
        post(url, params, callBack, useCache, true, true);
    }

    public void post(String url, Object params, HttpCallBack callBack, boolean useCache, boolean refresh) {
        post(url, params, callBack, useCache, refresh, true);
    }

    public void post(final String url, Object params, final HttpCallBack callBack, boolean useCache, boolean refresh, boolean callBackCache) {
        // The same field map feeds both the cache key and the body, so the key describes exactly
        // what is sent.
        Map<String, Object> fields = getFields(params);
        // A null key means no caching; the response handler checks it before writing the cache.
        final String cacheKey = useCache ? getCacheKey(url, fields) : null;
        boolean cacheDelivered = false;
        if (useCache && callBackCache) {
            // The lookup runs synchronously on the calling thread, while deliver posts the
            // callback to the main thread.
            AppCacheEntity cache = AppCacheHelper.getCache(cacheKey);
            if (cache != null) {
                deliver(callBack, JSON.parseObject(cache.getCacheContent()), null, true);
                cacheDelivered = true;
            }
        }
        // Example: with a cache hit and refresh false this is false, so the network answer only
        // refreshes the cache; with callBackCache false nothing was delivered, so the network
        // answer is always delivered.
        final boolean callBackNetwork = !cacheDelivered || refresh;
        Request.Builder builder;
        try {
            builder = new Request.Builder().url(url).post(getBody(fields));
        } catch (IllegalArgumentException e) {
            // A malformed URL is reported as a failure before any request exists, so onRequest is
            // not called.
            deliver(callBack, null, "请求地址错误：" + url, false);
            return;
        }
        Call call = newCall(builder);
        // The caller gets the call before it is enqueued, so it can cancel it at any time.
        callBack.onRequest(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call reports nothing, and failures after a delivered cache entry are
                // silent when refresh is false.
                if (call.isCanceled() || !callBackNetwork) return;
                deliver(callBack, null, "网络连接失败，请检查网络！", false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body;
                // The body is closed on every path, including the early return for a status
                // outside 2xx.
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        if (callBackNetwork) deliver(callBack, null, "服务器异常：" + response.code(), false);
                        return;
                    }
                    body = responseBody.string();
                }
                final JSONObject result;
                try {
                    // If parsing yields null, deliverNow reports the same data-error message.
                    result = JSON.parseObject(body);
                } catch (Exception e) {
                    if (callBackNetwork) deliver(callBack, null, "服务器返回数据异常！", false);
                    return;
                }
                // The cache is written before the callback and on the same thread; only envelopes
                // with success true are stored, even when the answer itself is not delivered.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (cacheKey != null && result != null && result.getBooleanValue("success")) {
                            AppCacheHelper.setCache(url, cacheKey, body);
                        }
                        if (callBackNetwork) {
                            deliverNow(callBack, result, "服务器返回数据异常！", false);
                        }
                    }
                });
            }
        });
    }

    /**
     * 删除该 URL 下的全部缓存应答
     */
    public void deleteCache(String url) {
        // setCache is called with the URL as tag, so this clears every parameter combination
        // cached for it.
        AppCacheHelper.deleteCacheByTag(url);
    }

    /**
     * 删除该 URL 以这些参数请求的缓存应答
     */
    public void deleteCache(String url, Map params) {
        // The key is rebuilt with the current common parameters, so it only matches entries cached
        // while those parameters had the same values.
        AppCacheHelper.deleteCache(getCacheKey(url, getFields(params)));
    }

    /**
     * 同步检测地址是否可访问（HEAD 请求），不可在主线程调用
     */
    public boolean ping(String url) {
        // The call goes through newCall, so the listener's headers apply; execute blocks until the
        // answer arrives, and any status outside 2xx, I/O error or malformed URL gives false.
        try (Response response = newCall(new Request.Builder().url(url).head()).execute()) {
            return response.isSuccessful();
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * 下载文件到 targetPath，进度与结果在下载线程回调
     */
    public void downFile(Context context, String url, final String targetPath, final HttpDownFileCallBack callBack) {
        Call call;
        try {
            // The builder's default method is GET, and the request listener applies here too.
            call = newCall(new Request.Builder().url(url));
        } catch (IllegalArgumentException e) {
            callBack.onDownFail("下载地址错误：" + url);
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // This runs on OkHttp's thread like every other download callback.
                callBack.onDownFail(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(targetPath);
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        callBack.onDownFail("服务器异常：" + response.code());
                        return;
                    }
                    // Missing parent directories are created before the output file is opened.
                    if (file.getParentFile() != null) file.getParentFile().mkdirs();
                    // contentLength is -1 when the server does not give one; current then never
                    // equals it, so progress is reported after every chunk.
                    long total = body.contentLength();
                    long current = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            current += len;
                            // The chunk that reaches total is not reported here, because the final
                            // call below reports completion; a false return deletes the partial
                            // file without calling onDownFail.
                            if (current != total && !callBack.onDownLoad(total, current, targetPath)) {
                                out.close();
                                file.delete();
                                return;
                            }
                        }
                    }
                    // total and current are passed as the same value, so completion shows as
                    // equality even when the length was unknown.
                    callBack.onDownLoad(current, current, targetPath);
                } catch (IOException e) {
                    // A read or write error removes the partial file.
                    file.delete();
                    callBack.onDownFail(e.getMessage());
                }
            }
        });
    }

    /**
     * 解析 URL（或单独的查询串）中的参数
     */
    public static Map<String, String> getUrlParams(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        if (url == null) return params;
        // Only the text after the first '?' is used, and text without '?' is taken as the query
        // itself. Example: "a?x=1&y" gives {x="1", y=""}; a repeated key keeps its last value.
        String query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : url;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int index = pair.indexOf('=');
            String key = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            // Keys and values are URL-decoded, so '+' becomes a space and %xx escapes become
            // characters.
            params.put(decode(key), decode(value));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            // A malformed escape such as "100%" throws and is returned as it was.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Every request is built here, so the listener sees each builder before build.
     */
    private static Call newCall(Request.Builder builder) {
        if (onRequestListener != null) {
            onRequestListener.onBeforeRequest(builder);
        }
        return client.newCall(builder.build());
    }

    /**
     * 公共参数加调用方参数（Map 或实体），去掉空值
     */
    private static Map<String, Object> getFields(Object params) {
        Map<String, Object> fields;
        synchronized (finalParams) {
            // Common parameters go in first, so a caller key of the same name replaces the value
            // while keeping the common parameter's position.
            fields = new LinkedHashMap<>(finalParams);
        }
        // A non-Map object is converted to a field map by fastjson; a value whose conversion is
        // not a Map, such as null, adds no fields.
        Object map = params instanceof Map ? params : JSON.toJSON(params);
        if (map instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map).entrySet()) {
                fields.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        // Every null value is removed, whether it came from the common or the caller parameters.
        fields.values().removeAll(Collections.singleton(null));
        return fields;
    }

    private static RequestBody getBody(Map<String, Object> fields) {
        boolean hasFile = false;
        // One File value anywhere switches the whole body to multipart.
        for (Object value : fields.values()) {
            if (value instanceof File) hasFile = true;
        }
        if (!hasFile) {
            FormBody.Builder builder = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                // Values are sent as String.valueOf text, for example Integer 5 as "5" and Boolean
                // true as "true".
                builder.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return builder.build();
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            if (entry.getValue() instanceof File) {
                File file = (File) entry.getValue();
                // The content type is guessed from the file extension, with
                // application/octet-stream when nothing matches.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                RequestBody fileBody = RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), file);
                builder.addFormDataPart(entry.getKey(), file.getName(), fileBody);
            } else {
                builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder.build();
    }

    private static String getCacheKey(String url, Map<String, Object> fields) {
        StringBuilder key = new StringBuilder(url);
        for (Map.Entry<String, Object> entry : new TreeMap<>(fields).entrySet()) {
            key.append(key.indexOf("?") < 0 ? '?' : '&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return key.toString();
    }

    /**
     * Always posts, even on the main thread, so the callback never runs inside the caller's own
     * call.
     */
    private static void deliver(final HttpCallBack callBack, final JSONObject result, final String failMessage, final boolean isCache) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverNow(callBack, result, failMessage, isCache);
            }
        });
    }

    /**
     * Must run on the main thread. With a null result the failure message is used; otherwise
     * success and message come from the envelope, and a missing "success" counts as false.
     */
    private static void deliverNow(HttpCallBack callBack, JSONObject result, String failMessage, boolean isCache) {
        if (result == null) {
            callBack.onResult(false, failMessage, null, isCache);
        } else {
            callBack.onResult(result.getBooleanValue("success"), result.getString("message"), result, isCache);
        }
    }
}
