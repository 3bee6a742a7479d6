/*
 * Creates a greenDAO session whose single DAO handles DownObject entities. It starts from a cloned
 * DownObjectDao configuration, so the identity cache set up with the given type belongs to this
 * session alone, and registration links the entity class to that DAO.
 */
package com.fenrorex.upgrade.entity;

import com.fenrorex.upgrade.dao.DownObjectDao;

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
        downObjectDaoConfig = daoConfigMap.get(DownObjectDao.class).clone();
        downObjectDaoConfig.initIdentityScope(type);
        downObjectDao = new DownObjectDao(downObjectDaoConfig, this);
        registerDao(DownObject.class, downObjectDao);
    }

    /**
     * Empties only this session's DownObject cache; rows in the database are left as they are.
     */
    public void clear() {
        downObjectDaoConfig.clearIdentityScope();
    }

    public DownObjectDao getDownObjectDao() {
        return downObjectDao;
    }

}
