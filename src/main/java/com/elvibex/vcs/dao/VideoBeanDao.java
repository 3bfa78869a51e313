/*
 * Stores VideoBean objects in a thirteen-column SQLite table through greenDAO's AbstractDao, keyed
 * by a Long _id. Writes go through the two bindValues overloads, which bind each non-null field at
 * its property ordinal plus one; reads go through readKey and readEntity, which pull each field
 * from offset plus its ordinal. The Properties list, the CREATE TABLE column order and both of
 * those position schemes share one order and must be edited together. createTime is converted
 * between Date and epoch milliseconds on the way in and out.
 */
package com.elvibex.vcs.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvibex.vcs.bean.VideoBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "VIDEO_BEAN".
 */
public class VideoBeanDao extends AbstractDao<VideoBean, Long> {

    /**
     * The SQL in createTable and dropTable writes this name as a separate quoted literal, so the
     * three must be kept identical.
     */
    public static final String TABLENAME = "VIDEO_BEAN";

    /**
     * Properties of entity VideoBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 12 give each column's slot in statements and cursors; Id alone is the
         * primary key, stored in "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TransactionId = new Property(1, Long.class, "transactionId", false, "TRANSACTION_ID");
        public final static Property VideoPath = new Property(2, String.class, "videoPath", false, "VIDEO_PATH");
        public final static Property PosterPath = new Property(3, String.class, "posterPath", false, "POSTER_PATH");
        public final static Property Title = new Property(4, String.class, "title", false, "TITLE");
        public final static Property Desc = new Property(5, String.class, "desc", false, "DESC");
        public final static Property Type = new Property(6, String.class, "type", false, "TYPE");
        public final static Property Duration = new Property(7, String.class, "duration", false, "DURATION");
        public final static Property State = new Property(8, Integer.class, "state", false, "STATE");
        public final static Property ObjectId = new Property(9, String.class, "objectId", false, "OBJECT_ID");
        /**
         * compressId is a Long in an INTEGER column.
         */
        public final static Property CompressId = new Property(10, Long.class, "compressId", false, "COMPRESS_ID");
        public final static Property TransCodingStatus = new Property(11, Integer.class, "transCodingStatus", false, "TRANS_CODING_STATUS");
        /**
         * A Date stored as an INTEGER count of milliseconds since the epoch.
         */
        public final static Property CreateTime = new Property(12, Date.class, "createTime", false, "CREATE_TIME");
    }


    /**
     * Hands the table config and owning session to AbstractDao, which uses them for statements and
     * entity handling.
     */
    public VideoBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists true makes the create a no-op when the table already exists; false lets
        // SQLite report an error in that case.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Double quotes let keyword-like names such as DESC work as columns. _id as INTEGER
        // PRIMARY KEY is the rowid, and AUTOINCREMENT means ids of deleted rows are not reused.
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TRANSACTION_ID\" INTEGER," + // 1: transactionId
                "\"VIDEO_PATH\" TEXT," + // 2: videoPath
                "\"POSTER_PATH\" TEXT," + // 3: posterPath
                "\"TITLE\" TEXT," + // 4: title
                "\"DESC\" TEXT," + // 5: desc
                "\"TYPE\" TEXT," + // 6: type
                "\"DURATION\" TEXT," + // 7: duration
                "\"STATE\" INTEGER," + // 8: state
                "\"OBJECT_ID\" TEXT," + // 9: objectId
                "\"COMPRESS_ID\" INTEGER," + // 10: compressId
                "\"TRANS_CODING_STATUS\" INTEGER," + // 11: transCodingStatus
                "\"CREATE_TIME\" INTEGER);"); // 12: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // IF EXISTS, when requested, keeps dropping a missing table from raising an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoBean entity) {
        // Because null fields are skipped, clearing old bindings first is what makes them NULL
        // instead of values left over from the last use of this statement.
        stmt.clearBindings();

        // An unbound id on insert lets SQLite assign the rowid.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindLong(2, transactionId);
        }

        String videoPath = entity.getVideoPath();
        if (videoPath != null) {
            stmt.bindString(3, videoPath);
        }

        String posterPath = entity.getPosterPath();
        if (posterPath != null) {
            stmt.bindString(4, posterPath);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(6, desc);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }

        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(8, duration);
        }

        Integer state = entity.getState();
        if (state != null) {
            // state and transCodingStatus are Integers widened to long here and read back with
            // getInt.
            stmt.bindLong(9, state);
        }

        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(10, objectId);
        }

        Long compressId = entity.getCompressId();
        if (compressId != null) {
            stmt.bindLong(11, compressId);
        }

        Integer transCodingStatus = entity.getTransCodingStatus();
        if (transCodingStatus != null) {
            stmt.bindLong(12, transCodingStatus);
        }

        Date createTime = entity.getCreateTime();
        if (createTime != null) {
            // Date becomes epoch milliseconds; for example 2000 ms after the epoch is bound as
            // 2000.
            stmt.bindLong(13, createTime.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoBean entity) {
        // Same binding as the DatabaseStatement overload, for a plain Android SQLiteStatement; the
        // two must use the same positions.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindLong(2, transactionId);
        }

        String videoPath = entity.getVideoPath();
        if (videoPath != null) {
            stmt.bindString(3, videoPath);
        }

        String posterPath = entity.getPosterPath();
        if (posterPath != null) {
            stmt.bindString(4, posterPath);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(6, desc);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }

        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(8, duration);
        }

        Integer state = entity.getState();
        if (state != null) {
            stmt.bindLong(9, state);
        }

        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(10, objectId);
        }

        Long compressId = entity.getCompressId();
        if (compressId != null) {
            stmt.bindLong(11, compressId);
        }

        Integer transCodingStatus = entity.getTransCodingStatus();
        if (transCodingStatus != null) {
            stmt.bindLong(12, transCodingStatus);
        }

        Date createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(13, createTime.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the key from the first of this entity's columns; a NULL there yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public VideoBean readEntity(Cursor cursor, int offset) {
        // Starts from an empty bean and reuses the setter-based overload, so one mapping serves
        // both read paths.
        VideoBean entity = new VideoBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, VideoBean entity, int offset) {
        // Each field comes from offset plus its ordinal; with offset 2, TRANSACTION_ID is column 3
        // and CREATE_TIME is column 14. NULL columns become null rather than 0 or an empty value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTransactionId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setVideoPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPosterPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDesc(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDuration(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setState(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setObjectId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCompressId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setTransCodingStatus(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        // The stored milliseconds are turned back into a Date; a NULL column gives null.
        entity.setCreateTime(cursor.isNull(offset + 12) ? null : new Date(cursor.getLong(offset + 12)));
    }

    @Override
    protected final Long updateKeyAfterInsert(VideoBean entity, long rowId) {
        // Since _id is INTEGER PRIMARY KEY, the insert's rowId is the new row's _id, and storing
        // it lets this bean be updated or deleted by key afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(VideoBean entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(VideoBean entity) {
        // True when the bean has an id, which holds after it was read from the table or after an
        // insert stored the rowid.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Declares that beans of this type can be changed in place through setters, as the
        // three-argument readEntity and updateKeyAfterInsert do.
        return true;
    }

}
