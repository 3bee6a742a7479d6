/*
 * Holds the greenDAO session for download records. It copies the shared DownObjectDao
 * configuration, gives that copy an identity cache of the requested type, and registers the DAO so
 * the session's generic entity methods reach it.
 */
package com.fenrorex.upgrade.dao;

import com.fenrorex.upgrade.entity.DownObject;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {
    private final DaoConfig downObjectDaoConfig;
    private final DownObjectDao downObjectDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The clone keeps this session's cache apart from other sessions built from the same
        // configuration map.
        downObjectDaoConfig = daoConfigMap.get(DownObjectDao.class).clone();
        downObjectDaoConfig.initIdentityScope(type);
        downObjectDao = new DownObjectDao(downObjectDaoConfig, this);
        registerDao(DownObject.class, downObjectDao);
    }

    public void clear() {
        downObjectDaoConfig.clearIdentityScope();
    }

    public DownObjectDao getDownObjectDao() {
        return downObjectDao;
    }
}
