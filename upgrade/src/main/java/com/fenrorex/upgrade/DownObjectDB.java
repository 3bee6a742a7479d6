/*
 * Stores download records in a greenDAO SQLite table keyed by URL. Every instance reuses one
 * writable database opened by the first constructor call. Each public method builds a fresh DAO
 * over that database before querying. URL lookups go through getDownObject, which also drops a
 * record whose partly written file is gone, and update inserts or overwrites depending on whether
 * the URL already has a row.
 */
package com.fenrorex.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fenrorex.upgrade.dao.DaoMaster;
import com.fenrorex.upgrade.dao.DaoSession;
import com.fenrorex.upgrade.dao.DownObjectDao;
import com.fenrorex.upgrade.entity.DownObject;

import java.io.File;

import org.greenrobot.greendao.query.QueryBuilder;

public class DownObjectDB {
    private Context context;
    private SQLiteDatabase database;
    // One database for all instances, so each new download opens no further connection.
    private static SQLiteDatabase sharedDatabase;

    /**
     * The null check and first open run under the class lock, so two threads constructing at once
     * open the helper only once; later instances just take the stored database.
     */
    public DownObjectDB(Context context) {
        this.context = context;
        synchronized (DownObjectDB.class) {
            if (sharedDatabase == null) {
                database = new DaoMaster.DevOpenHelper(this.context, "downinfo", null).getWritableDatabase();
                sharedDatabase = database;
            }
        }
        database = sharedDatabase;
    }

    /**
     * Builds a new master and session on every call, so entities cached in one call's identity
     * scope are not seen by the next call.
     */
    private DownObjectDao createDownObjectDao() {
        DaoMaster daoMaster = new DaoMaster(database);
        DaoSession daoSession = daoMaster.newSession();
        DownObjectDao downObjectDao = daoSession.getDownObjectDao();
        return downObjectDao;
    }

    /**
     * 插入数据，更新就数据
     *
     * @param downObject 更新的数据
     */
    public void update(DownObject downObject) {
        DownObjectDao downObjectDao = createDownObjectDao();
        // unique() returns null when no row matches and throws when more than one does, so each
        // URL must stay on one row; this lookup skips the file check that getDownObject does.
        QueryBuilder<DownObject> queryBuilder = downObjectDao.queryBuilder().where(DownObjectDao.Properties.Url.eq(downObject.getUrl()));
        DownObject getdownObject = queryBuilder.build().unique();
        if (getdownObject == null) {
            downObjectDao.insert(downObject);
        } else {
            //设置修改的ID为当前的ID
            downObject.setId(getdownObject.getId());
            //更新这个数据
            downObjectDao.update(downObject);
        }
    }

    /**
     * 删除这个DownObject信息
     *
     * @param downObject 需要删除的downObject
     */
    public void delete(DownObject downObject) {
        // getDownObject already deletes a record whose file is missing and then returns null, so
        // such a record is removed here as well.
        DownObject target = getDownObject(downObject.getUrl());
        if (target != null) {
            createDownObjectDao().delete(target);
        }
    }

    /**
     * 删除这个link对一个的DownObject对象
     * 通过Url匹配删除
     *
     * @param url 下载的url
     */
    public void delete(String url) {
        DownObject downObject = getDownObject(url);
        if (downObject != null) {
            createDownObjectDao().delete(downObject);
        }
    }

    public DownObject getDownObject(String url) {
        DownObjectDao downObjectDao = createDownObjectDao();
        QueryBuilder<DownObject> queryBuilder = downObjectDao.queryBuilder().where(DownObjectDao.Properties.Url.eq(url));
        DownObject downObject = queryBuilder.build().unique();
        // Reading a stale record deletes it as a side effect, and the caller gets null as if it
        // had never been stored.
        if (downObject != null && !isFileValid(downObject)) {
            downObjectDao.delete(downObject);
            downObject = null;
        }
        return downObject;
    }

    /**
     * Returns false only when bytes were read, a path is set and no file exists there; for example
     * readBytes 0 gives true without touching the disk, while readBytes 512 with a missing file
     * gives false.
     */
    private boolean isFileValid(DownObject downObject) {
        if (downObject.getReadBytes() > 0) {
            String filePath = downObject.getFilePath();
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                return file.exists();
            }
        }
        return true;
    }
}
