package com.bravivio.wp;

import com.bravivio.android.base.entity.AppConfigEntity;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.stub.backend.BackendServer;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The app as each test starts it: a new backend replacement, set as the app's main URL (its
 * AppConfig setting) before WPApplication reads it, and the statics of the previous test's run
 * cleared as a new process has them.
 */
public class TestWPApplication extends WPApplication {

    private static BackendServer backend;

    /** The backend replacement of the running test */
    public static BackendServer backend() {
        return backend;
    }

    @Override
    public void onCreate() {
        if (backend != null) {
            backend.stop();
        }
        try {
            backend = new BackendServer().start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        GlobalContext = this;
        BaseAppUtils.memoryDataInfo = getSharedPreferences("memoryDataInfo", MODE_PRIVATE);
        AppConfigEntity config = AppConfigEntity.getInstance();
        config.setMainUrl(backend.getBaseUrl());
        config.save();
        setUser(null);
        setRecruiter(null);
        setLoginType(null);
        super.onCreate();
    }
}
