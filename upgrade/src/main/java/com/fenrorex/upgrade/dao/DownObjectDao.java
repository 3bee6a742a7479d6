/*
 * Maps DownObject to rows of DOWN_OBJECT for greenDAO. bindValues writes an entity into an insert
 * or update statement, and readEntity and readKey build one from a cursor row.
 * updateKeyAfterInsert, getKey and hasKey tie the entity's id to the SQLite row id. The column
 * order fixed by the Properties ordinals is shared by the CREATE TABLE text, the 1-based bind
 * indices and the cursor offsets, so all of them must change together.
 */
package com.fenrorex.upgrade.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrorex.upgrade.entity.DownObject;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the table "DOWN_OBJECT" of {@link DownObject} records.
 */
public class DownObjectDao extends AbstractDao<DownObject, Long> {

    public static final String TABLENAME = "DOWN_OBJECT";

    /**
     * The columns, in the order of their ordinals.
     */
    public static class Properties {
        /**
         * Ordinal n is column n in the table and cursor and bind index n+1; ReadBytes and
         * TotalBytes are primitive long, matching their NOT NULL columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        public final static Property FilePath = new Property(2, String.class, "filePath", false, "FILE_PATH");
        public final static Property ReadBytes = new Property(3, long.class, "readBytes", false, "READ_BYTES");
        public final static Property TotalBytes = new Property(4, long.class, "totalBytes", false, "TOTAL_BYTES");
    }

    public DownObjectDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db) {
        // IF NOT EXISTS lets this run on a file that already has the table. Nothing here makes URL
        // unique, so one row per URL depends on how rows are written.
        db.execSQL("CREATE TABLE IF NOT EXISTS \"DOWN_OBJECT\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "\"URL\" TEXT, \"FILE_PATH\" TEXT, \"READ_BYTES\" INTEGER NOT NULL, \"TOTAL_BYTES\" INTEGER NOT NULL)");
    }

    public static void dropTable(Database db) {
        db.execSQL("DROP TABLE IF EXISTS \"DOWN_OBJECT\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, DownObject entity) {
        // Cleared first because a null id, url or filePath is skipped rather than bound, so it
        // must read as NULL and not as a value left from an earlier entity; a NULL id on insert
        // lets SQLite choose the row id.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(3, filePath);
        }
        stmt.bindLong(4, entity.getReadBytes());
        stmt.bindLong(5, entity.getTotalBytes());
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DownObject entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected DownObject readEntity(Cursor cursor, int offset) {
        DownObject entity = new DownObject();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, DownObject entity, int offset) {
        // offset is where this entity's columns begin in the row, so each field is read at offset
        // plus its ordinal; a NULL URL or FILE_PATH comes back as null.
        entity.setId(readKey(cursor, offset));
        entity.setUrl(cursor.getString(offset + 1));
        entity.setFilePath(cursor.getString(offset + 2));
        entity.setReadBytes(cursor.getLong(offset + 3));
        entity.setTotalBytes(cursor.getLong(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(DownObject entity, long rowId) {
        // Storing the row id makes hasKey true, so a later update or delete of the same object
        // addresses its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(DownObject entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean hasKey(DownObject entity) {
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
