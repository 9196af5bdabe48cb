package com.bravivio.android.base.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.util.TypeUtils;
import com.bravivio.android.base.server.BaseRequest;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value entity. JSON fields without a bean property of their own are kept in a map, and are
 * written back inline (fastjson unwrapped), so a parsed entity serialises to the same object.
 * The getters by key read that map first, then the bean properties of a subclass.
 */
public class BaseEntity implements Serializable {

    private Map<String, Object> extra = new LinkedHashMap<>();

    /**
     * The fields kept by key; fastjson writes them inline, not under "extra".
     */
    @JSONField(unwrapped = true)
    public Map<String, Object> getExtra() {
        return extra;
    }

    /**
     * Sets a field by key; also receives every JSON field that has no bean property.
     */
    @JSONField(unwrapped = true)
    public void put(String key, Object value) {
        extra.put(key, value);
    }

    /**
     * The value of a field, from the map or, failing that, from a bean property; null if absent.
     */
    private Object getValue(String key) {
        if (extra.containsKey(key)) {
            return extra.get(key);
        }
        return ((JSONObject) JSON.toJSON(this)).get(key);
    }

    public String getString(String key) {
        return TypeUtils.castToString(getValue(key));
    }

    /**
     * 0 when the field is absent.
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Integer value = TypeUtils.castToInt(getValue(key));
        return value == null ? defaultValue : value;
    }

    /**
     * 0 when the field is absent.
     */
    public double getDouble(String key) {
        return getDouble(key, 0D);
    }

    public double getDouble(String key, double defaultValue) {
        Double value = TypeUtils.castToDouble(getValue(key));
        return value == null ? defaultValue : value;
    }

    /**
     * A URL field; a relative path gets BaseRequest.mainUrl in front of it.
     */
    public String getUrl(String key) {
        String url = getString(key);
        if (StringUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return BaseRequest.mainUrl + url;
    }
}
