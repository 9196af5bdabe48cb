/*
 * Captures the application context and opens the memory-data preferences in onCreate. Both static
 * fields are null until then, so code such as ARecord that reads GlobalContext must run after the
 * application is created.
 */
package com.bravivio.android.base;

import android.app.Application;
import android.content.Context;

import com.bravivio.android.base.utils.BaseAppUtils;

/**
 * 基础 Application：保存进程级 Context，供不带 Context 参数的工具类使用
 */
public class BaseApplication extends Application {

    /**
     * Application context, set in onCreate.
     */
    public static Context GlobalContext;

    /**
     * 桌面角标的未读推送数
     */
    public static int notifyCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalContext = getApplicationContext();
        BaseAppUtils.memoryDataInfo = getSharedPreferences(BaseAppUtils.MEMORY_DATA_INFO, MODE_PRIVATE);
    }
}
