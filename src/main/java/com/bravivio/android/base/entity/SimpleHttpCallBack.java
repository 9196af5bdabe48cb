/*
 * Gets each answer through onResult and, unless cancelRequest has run, passes it to both hooks:
 * the raw data first, then that data converted into the type argument read by reflection from the
 * subclass declaration. onRequest keeps the OkHttp Call so that cancelRequest can abort it.
 * canceled is never reset, so a cancelled instance stays silent for good.
 */
package com.bravivio.android.base.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.bravivio.android.base.utils.OKHttpUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;

/**
 * 请求回调：应答信封（见 {@link OKHttpUtils}）先交给 onCallBack(success, message, data)，data 为信封里
 * 未转换的 data（JSONObject、JSONArray、String、数字…）；再交给 onCallBackEntity(success, message, T)，
 * data 按匿名子类写出的 T 转换（T 为 MultiData 时由 data 与 other 两段组成）。都在主线程调用。
 * 使用缓存时同一回调可能先收到缓存应答（isCacheData 为 true），再收到网络应答。
 */
public class SimpleHttpCallBack<T> implements OKHttpUtils.HttpCallBack {

    /** 供调用方自用的标记，默认 true（例如只处理第一次回调） */
    public boolean flag = true;

    /** 正在回调的是缓存应答 */
    public boolean isCacheData;

    private Call call;

    private boolean canceled;

    public void onCallBack(boolean success, String message, Object data) {
    }

    public void onCallBackEntity(boolean success, String message, T entity) {
    }

    /**
     * 取消请求：未完成的网络请求被中止，之后不再回调。
     */
    public void cancelRequest() {
        // Set before cancelling, so any answer still delivered is dropped in onResult.
        canceled = true;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void onRequest(Call call) {
        this.call = call;
    }

    @Override
    public void onResult(boolean success, String message, JSONObject result, boolean isCache) {
        if (canceled) return;
        isCacheData = isCache;
        Object data = result == null ? null : result.get("data");
        T entity = null;
        // A null result skips conversion, so both hooks get null data and a null entity, with
        // success and message unchanged.
        if (result != null) {
            try {
                entity = toEntity(result);
            } catch (Exception e) {
                // 应答与 T 不符
                success = false;
                message = "数据解析失败！";
            }
        }
        // Both hooks get the same success and message, so a conversion failure also reaches
        // onCallBack as failed.
        onCallBack(success, message, data);
        onCallBackEntity(success, message, entity);
    }

    @SuppressWarnings("unchecked")
    private T toEntity(JSONObject result) {
        Type type = getEntityType();
        Object data = result.get("data");
        // For example, <List<Foo>> gives the raw type List, <Foo> gives Foo, and anything else
        // gives Object.
        Class<?> rawType = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (type instanceof Class ? (Class<?>) type : Object.class);
        // MultiData is built from data and other together, so it comes back even when data is
        // null.
        if (rawType == MultiData.class) {
            JSONObject multi = new JSONObject();
            multi.put("data", data);
            multi.put("other", result.get("other"));
            return JSON.parseObject(multi.toJSONString(), type, Feature.SupportNonPublicField);
        }
        if (data == null) return null;
        if (rawType == Object.class) return (T) data;
        if (rawType == String.class) return (T) data.toString();
        // Round-trips through JSON text; SupportNonPublicField lets fastjson fill private fields
        // that have no setter.
        return JSON.parseObject(JSON.toJSONString(data), type, Feature.SupportNonPublicField);
    }

    /**
     * T 取自匿名子类的泛型父类；未写出时为 Object。
     */
    private Type getEntityType() {
        Class<?> clazz = getClass();
        // Walks up to the direct subclass of SimpleHttpCallBack. For new SimpleHttpCallBack<Foo>()
        // with no body, the walk ends at Object, whose generic superclass is null, so T becomes
        // Object.
        while (clazz.getSuperclass() != SimpleHttpCallBack.class && clazz.getSuperclass() != null) {
            clazz = clazz.getSuperclass();
        }
        Type superType = clazz.getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            Type type = ((ParameterizedType) superType).getActualTypeArguments()[0];
            // A type variable or wildcard argument falls back to Object.
            if (type instanceof Class || type instanceof ParameterizedType) return type;
        }
        return Object.class;
    }
}
