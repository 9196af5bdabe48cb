/*
 * Tests when AppConfigEntity.getMainUrl returns a saved URL instead of the given default. The
 * tests change the application's real flags and AppConfigEntity's cached instance. setUp remembers
 * the flags, tearDown restores them and drops the cache, and the helpers flip the debuggable bit
 * and save a record through a freshly read instance. A release build must ignore a saved, enabled
 * URL, and a debuggable build must keep the default when the URL is disabled.
 */
package com.bravivio.android.base;

import android.content.pm.ApplicationInfo;

import com.bravivio.android.base.entity.AppConfigEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppConfigEntityTest {

    private static final String DEFAULT_URL = "http://www.jobsite.example/wp/";

    private static final String SAVED_URL = "http://127.0.0.1:8080/";

    private int flags;

    @Before
    public void setUp() {
        // The flags are changed in place on the shared ApplicationInfo, so the original value is
        // kept for tearDown to restore.
        flags = BaseApplication.GlobalContext.getApplicationInfo().flags;
    }

    @After
    public void tearDown() throws Exception {
        BaseApplication.GlobalContext.getApplicationInfo().flags = flags;
        forgetInstance();
    }

    /** getInstance caches one object per process: drop it so the saved record is read again. */
    private static void forgetInstance() throws Exception {
        // Reflection on the private static field; renaming that field breaks every test here with
        // NoSuchFieldException.
        Field field = AppConfigEntity.class.getDeclaredField("appConfig");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static void setDebuggable(boolean debuggable) {
        ApplicationInfo info = BaseApplication.GlobalContext.getApplicationInfo();
        // Only the FLAG_DEBUGGABLE bit is set or cleared; every other flag keeps its value.
        info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private static void saveMainUrl(String mainUrl, boolean enable) throws Exception {
        // Forgetting first makes the save start from the stored record, and forgetting afterwards
        // makes the next getInstance read what was stored rather than reuse this object.
        forgetInstance();
        AppConfigEntity config = AppConfigEntity.getInstance();
        config.setMainUrl(mainUrl);
        config.setMainUrlEnable(enable);
        config.save();
        forgetInstance();
    }

    @Test
    public void savedMainUrlOnlyInDebuggableApp() throws Exception {
        saveMainUrl(SAVED_URL, true);

        // a debuggable build takes it (BravivioAppConfigActivityTest); a release build does not
        setDebuggable(false);
        assertEquals(DEFAULT_URL, AppConfigEntity.getInstance().getMainUrl(DEFAULT_URL));
    }

    @Test
    public void defaultWhenNothingSavedOrDisabled() throws Exception {
        setDebuggable(true);
        // Drops any instance cached by an earlier step so this check reads the stored record.
        forgetInstance();
        assertEquals(DEFAULT_URL, AppConfigEntity.getInstance().getMainUrl(DEFAULT_URL));

        saveMainUrl(SAVED_URL, false);
        assertEquals(DEFAULT_URL, AppConfigEntity.getInstance().getMainUrl(DEFAULT_URL));
    }
}
