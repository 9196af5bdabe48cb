/*
 * Opens the cache database lazily in getDao, which every public method calls first, and keeps the
 * SQLiteDatabase and DaoSession in static fields. Rows are found by key. setCache reuses the row
 * id of an existing key or takes the largest id plus one, then replaces the row by id. All public
 * methods are synchronized on the class, and getMaxId runs only inside setCache, so its raw query
 * shares that lock.
 */
package com.bravivio.android.base.entity.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravivio.android.base.BaseApplication;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地缓存表 APP_CACHE_ENTITY 的入口：按 key 存取一段文字，tag 用于成组删除。
 * 数据库在应用自己的目录（BaseApplication.GlobalContext），首次使用时打开并建表。
 */
public class AppCacheHelper {

    private static final String DB_NAME = "bravivio_cache.db";

    private static SQLiteDatabase sqLiteDatabase;

    private static DaoSession daoSession;

    private static synchronized AppCacheEntityDao getDao() {
        // Also reopens when the database was closed after the session was built.
        if (daoSession == null || !sqLiteDatabase.isOpen()) {
            sqLiteDatabase = BaseApplication.GlobalContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            Database db = new StandardDatabase(sqLiteDatabase);
            // true creates the table only if it does not exist, so reopening keeps the rows
            // already saved.
            AppCacheEntityDao.createTable(db, true);
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap = new HashMap<>();
            daoConfigMap.put(AppCacheEntityDao.class, new DaoConfig(db, AppCacheEntityDao.class));
            // IdentityScopeType.None keeps no entity cache, so each query reads the row afresh.
            daoSession = new DaoSession(db, IdentityScopeType.None, daoConfigMap);
        }
        return daoSession.getAppCacheEntityDao();
    }

    public static synchronized AppCacheEntity getCache(String key) {
        // Null when no row has the key.
        return getDao().queryBuilder().where(AppCacheEntityDao.Properties.CacheKey.eq(key)).limit(1).unique();
    }

    /**
     * 保存（同 key 则替换）
     */
    public static synchronized void setCache(String tag, String key, String content) {
        AppCacheEntityDao dao = getDao();
        AppCacheEntity old = getCache(key);
        // cacheId 是基本类型，总会写入，新行要自己取一个未用的 id
        long cacheId = old != null ? old.getCacheId() : getMaxId() + 1;
        // validate is stored as 0 and time as the current millis; a row with the same id is
        // overwritten.
        dao.insertOrReplace(new AppCacheEntity(cacheId, tag, key, content, 0, System.currentTimeMillis()));
    }

    public static synchronized void deleteCache(String key) {
        // Removes every row with the key.
        getDao().queryBuilder().where(AppCacheEntityDao.Properties.CacheKey.eq(key)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public static synchronized void deleteCacheByTag(String tag) {
        getDao().queryBuilder().where(AppCacheEntityDao.Properties.CacheTag.eq(tag)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    private static long getMaxId() {
        // MAX without grouping yields exactly one row, holding NULL when the table is empty.
        try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT MAX(_id) FROM " + AppCacheEntityDao.TABLENAME, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }
}
