package com.bravivio.android.base.entity.dao;

import java.util.Map;

import org.greenrobot.greendao.c_2;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.k.a_2;

public class DaoSession extends c_2 {

    private final a_2 appCacheEntityDaoConfig;

    private final AppCacheEntityDao appCacheEntityDao;

    public DaoSession(org.greenrobot.greendao.j.a_2 db, IdentityScopeType type, Map<Class<? extends org.greenrobot.greendao.a_2<?, ?>>, a_2> daoConfigMap) {
        super(db);

        // Cloned so this session's setting does not change the shared config in the map. The map
        // must hold an entry for AppCacheEntityDao.class.
        appCacheEntityDaoConfig = daoConfigMap.get(AppCacheEntityDao.class).clone();
        appCacheEntityDaoConfig.d(type);

        appCacheEntityDao = new AppCacheEntityDao(appCacheEntityDaoConfig, this);

        registerDao(AppCacheEntity.class, appCacheEntityDao);
    }
    
    public void clear() {
        // Acts only on this session's cloned config.
        appCacheEntityDaoConfig.a();
    }

    public AppCacheEntityDao getAppCacheEntityDao() {
        return appCacheEntityDao;
    }

}
