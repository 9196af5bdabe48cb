package com.bravivio.wp;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.AppConfigEntity;
import com.bravivio.android.base.server.BaseRequest;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.server.LRequestHelper;
import com.bravivio.base.map.MConfig;
import com.bravivio.base.push.PHConfig;
import com.bravivio.stub.backend.BackendServer;

import org.robolectric.TestLifecycleApplication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app as each test starts it: a new backend replacement, set as the app's main URL (its
 * AppConfig setting) before WPApplication reads it, and the statics of the previous test's run
 * cleared as a new process has them. After the test, the settings WPApplication made for the whole
 * JVM (the static fields of the modules' configurations and request helpers: URLs, hooks, lists,
 * the request params) are put back, so the other modules' tests run later in the same JVM find
 * them as before.
 */
public class TestWPApplication extends WPApplication implements TestLifecycleApplication {

    private static final Class<?>[] SETTINGS = {AConfig.class, AIntent.class, OKHttpUtils.class, BaseRequest.class,
            EConfig.class, ERequestHelper.class, LConfig.class, LRequestHelper.class, MConfig.class, PHConfig.class};

    private static BackendServer backend;

    /** Each static field's value, and the contents of those holding a list, set or map */
    private final Map<Field, Object> values = new LinkedHashMap<>();
    private final Map<Field, Object> contents = new LinkedHashMap<>();

    private String mainUrl;

    /** The backend replacement of the running test */
    public static BackendServer backend() {
        return backend;
    }

    @Override
    public void onCreate() {
        keepSettings();
        try {
            backend = new BackendServer().start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        GlobalContext = this;
        BaseAppUtils.memoryDataInfo = getSharedPreferences(BaseAppUtils.MEMORY_DATA_INFO, MODE_PRIVATE);
        AppConfigEntity config = AppConfigEntity.getInstance();
        mainUrl = config.getMainUrl();
        config.setMainUrl(backend.getBaseUrl());
        config.save();
        setUser(null);
        setRecruiter(null);
        setLoginType(null);
        super.onCreate();
    }

    private void keepSettings() {
        try {
            for (Class<?> holder : SETTINGS) {
                for (Field field : holder.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof Collection) {
                        contents.put(field, new ArrayList<>((Collection<?>) value));
                    } else if (value instanceof Map) {
                        contents.put(field, new HashMap<>((Map<?, ?>) value));
                    }
                    if (!Modifier.isFinal(field.getModifiers())) {
                        values.put(field, value);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterTest(Method method) {
        backend.stop();
        try {
            for (Map.Entry<Field, Object> value : values.entrySet()) {
                value.getKey().set(null, value.getValue());
            }
            for (Map.Entry<Field, Object> content : contents.entrySet()) {
                Object holder = content.getKey().get(null);
                if (holder instanceof Collection) {
                    ((Collection<Object>) holder).clear();
                    ((Collection<Object>) holder).addAll((List<Object>) content.getValue());
                } else if (holder instanceof Map) {
                    ((Map<Object, Object>) holder).clear();
                    ((Map<Object, Object>) holder).putAll((Map<Object, Object>) content.getValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        AppConfigEntity.getInstance().setMainUrl(mainUrl);
    }
}
