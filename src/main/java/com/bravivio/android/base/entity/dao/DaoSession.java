/*
 * Builds the AppCacheEntityDao for one database session. The constructor clones the shared
 * DaoConfig, gives the clone an identity scope of the requested type, and registers the DAO so
 * that session-level calls on AppCacheEntity objects reach it. clear empties that scope.
 */
package com.bravivio.android.base.entity.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig appCacheEntityDaoConfig;

    private final AppCacheEntityDao appCacheEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope separate from other sessions, and the map
        // must hold an entry for AppCacheEntityDao.class.
        appCacheEntityDaoConfig = daoConfigMap.get(AppCacheEntityDao.class).clone();
        appCacheEntityDaoConfig.initIdentityScope(type);

        appCacheEntityDao = new AppCacheEntityDao(appCacheEntityDaoConfig, this);

        registerDao(AppCacheEntity.class, appCacheEntityDao);
    }
    
    public void clear() {
        appCacheEntityDaoConfig.clearIdentityScope();
    }

    public AppCacheEntityDao getAppCacheEntityDao() {
        return appCacheEntityDao;
    }

}
