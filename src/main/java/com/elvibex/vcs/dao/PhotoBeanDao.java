/*
 * Maps PhotoBean to the seven-column PHOTO_BEAN table for greenDAO. The column order id,
 * transactionId, photoPath, originalPhotoPath, state, objectId, createTime is shared by the
 * Properties ordinals 0-6, the CREATE TABLE columns, the bind indexes 1-7 and the cursor offsets
 * 0-6. Two field types are converted along the way: the Integer state is bound as a long and read
 * with getInt, and the Date createTime is stored as its millisecond value. AbstractDao calls
 * bindValues for insert and update, readEntity and readKey for loading, and updateKeyAfterInsert
 * after an insert.
 */
package com.elvibex.vcs.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvibex.vcs.bean.PhotoBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "PHOTO_BEAN".
 */
public class PhotoBeanDao extends AbstractDao<PhotoBean, Long> {

    public static final String TABLENAME = "PHOTO_BEAN";

    /**
     * Properties of entity PhotoBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key, mapped to "_id"; each ordinal here must match the column position in
         * bindValues and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TransactionId = new Property(1, Long.class, "transactionId", false, "TRANSACTION_ID");
        public final static Property PhotoPath = new Property(2, String.class, "photoPath", false, "PHOTO_PATH");
        public final static Property OriginalPhotoPath = new Property(3, String.class, "originalPhotoPath", false, "ORIGINAL_PHOTO_PATH");
        public final static Property State = new Property(4, Integer.class, "state", false, "STATE");
        public final static Property ObjectId = new Property(5, String.class, "objectId", false, "OBJECT_ID");
        /**
         * Declared as Date but kept in an INTEGER column as epoch milliseconds.
         */
        public final static Property CreateTime = new Property(6, Date.class, "createTime", false, "CREATE_TIME");
    }


    public PhotoBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT makes SQLite pick a fresh _id when none is bound, and it never reuses the
        // ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"PHOTO_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TRANSACTION_ID\" INTEGER," + // 1: transactionId
                "\"PHOTO_PATH\" TEXT," + // 2: photoPath
                "\"ORIGINAL_PHOTO_PATH\" TEXT," + // 3: originalPhotoPath
                "\"STATE\" INTEGER," + // 4: state
                "\"OBJECT_ID\" TEXT," + // 5: objectId
                "\"CREATE_TIME\" INTEGER);"); // 6: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PHOTO_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PhotoBean entity) {
        // Clearing first makes fields left null below go in as NULL rather than keeping a previous
        // entity's binding.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindLong(2, transactionId);
        }

        String photoPath = entity.getPhotoPath();
        if (photoPath != null) {
            stmt.bindString(3, photoPath);
        }

        String originalPhotoPath = entity.getOriginalPhotoPath();
        if (originalPhotoPath != null) {
            stmt.bindString(4, originalPhotoPath);
        }

        Integer state = entity.getState();
        if (state != null) {
            // SQLite binds integers as long, so the Integer is widened; state 2 binds as 2L.
            stmt.bindLong(5, state);
        }

        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(6, objectId);
        }

        Date createTime = entity.getCreateTime();
        if (createTime != null) {
            // The Date becomes milliseconds since the epoch, so new Date(1000) binds 1000;
            // readEntity reverses this with new Date(1000).
            stmt.bindLong(7, createTime.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PhotoBean entity) {
        // The same bindings for raw Android statements; this method must stay in step with the
        // DatabaseStatement version.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindLong(2, transactionId);
        }

        String photoPath = entity.getPhotoPath();
        if (photoPath != null) {
            stmt.bindString(3, photoPath);
        }

        String originalPhotoPath = entity.getOriginalPhotoPath();
        if (originalPhotoPath != null) {
            stmt.bindString(4, originalPhotoPath);
        }

        Integer state = entity.getState();
        if (state != null) {
            stmt.bindLong(5, state);
        }

        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(6, objectId);
        }

        Date createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(7, createTime.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, which lets rows be read from
        // joined result sets.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public PhotoBean readEntity(Cursor cursor, int offset) {
        PhotoBean entity = new PhotoBean();
        // Uses the in-place overload so one column mapping serves both reading paths.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PhotoBean entity, int offset) {
        // isNull is checked before each get so that SQL NULL comes back as Java null; the
        // primitive cursor getters can't return null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTransactionId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setPhotoPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOriginalPhotoPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // getInt reads the stored integer back into the Integer field.
        entity.setState(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setObjectId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreateTime(cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)));
    }

    @Override
    protected final Long updateKeyAfterInsert(PhotoBean entity, long rowId) {
        // Writes the generated row id back, so the bean now has a key and later update or delete
        // calls reach this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PhotoBean entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PhotoBean entity) {
        // No id means the photo is not yet stored; entity itself must not be null here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets update() be used on photo rows.
        return true;
    }

}
