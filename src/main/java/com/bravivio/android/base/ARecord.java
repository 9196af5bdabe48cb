package com.bravivio.android.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * 命名的持久化记录：每个记录名一个 SharedPreferences 文件，值一律存为字符串
 * （字符串原样保存，其它对象存为 fastjson 文本）
 */
public class ARecord {

    /**
     * Record name used by get().
     */
    private static final String DEFAULT_NAME = "Default";

    private final SharedPreferences preferences;

    private ARecord(String name) {
        preferences = BaseApplication.GlobalContext.getSharedPreferences("ARecord_" + name, Context.MODE_PRIVATE);
    }

    /**
     * 默认记录
     */
    public static ARecord get() {
        return get(DEFAULT_NAME);
    }

    public static ARecord get(String name) {
        return new ARecord(name);
    }

    /**
     * Stores value under key: a String as is, anything else as fastjson text; null removes the key.
     */
    public void setAttr(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else {
            editor.putString(key, JSON.toJSONString(value));
        }
        editor.apply();
    }

    /**
     * The stored text, or null when nothing is stored.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * defaultValue when nothing is stored or the text is not an integer.
     */
    public int getInt(String key, int defaultValue) {
        String value = getString(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The stored JSON array as a modifiable list; an empty list when nothing is stored.
     */
    public <T> List<T> getList(String key, Class<T> cls) {
        String value = getString(key);
        List<T> list = value == null ? null : JSON.parseArray(value, cls);
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    /**
     * The stored JSON object; when nothing is stored a new object of cls with its default field
     * values, never null.
     */
    public <T> T getObject(String key, Class<T> cls) {
        String value = getString(key);
        T object = JSON.parseObject(value == null ? "{}" : value, cls);
        return object == null ? JSON.parseObject("{}", cls) : object;
    }
}
