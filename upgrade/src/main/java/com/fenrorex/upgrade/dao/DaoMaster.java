/*
 * The constructor wraps the SQLiteDatabase at schema version 1 and registers DownObjectDao, whose
 * config then sits in daoConfigMap. Each DaoSession made here gets that map and the wrapped
 * database. DevOpenHelper opens the database file and creates DOWN_OBJECT when the file is new.
 */
package com.fenrorex.upgrade.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the "downinfo" schema: opens sessions on its DAOs and creates its tables.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(SQLiteDatabase db) {
        super(new StandardDatabase(db), SCHEMA_VERSION);
        registerDaoClass(DownObjectDao.class);
    }

    public DaoSession newSession() {
        // Session identity scope: within one session, loading the same id gives back the same
        // DownObject instance.
        return newSession(IdentityScopeType.Session);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the tables, and drops and recreates them on a schema upgrade.
     */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            DownObjectDao.createTable(db);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Every saved download position is lost when SCHEMA_VERSION is raised, so interrupted
            // downloads then start over from a fresh temp file.
            DownObjectDao.dropTable(db);
            onCreate(db);
        }
    }
}
