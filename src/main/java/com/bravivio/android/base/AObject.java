package com.bravivio.android.base;

import java.util.HashMap;
import java.util.Map;

/**
 * 进程内对象寄存：在界面之间传递无法放进 Intent 的对象（如监听器）
 */
public class AObject {

    private static final Map<String, Object> objects = new HashMap<>();

    /**
     * Parks an object under key, replacing any earlier one; read back with getObject.
     */
    public static synchronized void setObject(String key, Object object) {
        objects.put(key, object);
    }

    /**
     * The object parked under key, or null.
     */
    public static synchronized Object getObject(String key) {
        return objects.get(key);
    }
}
