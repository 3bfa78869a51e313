/*
 * Persists TransactionBean objects in a twenty-column SQLite table through greenDAO's AbstractDao,
 * keyed by a Long _id. The two bindValues overloads copy the entity's getters into statement
 * positions 1 to 20. readEntity rebuilds a bean either through its all-arguments constructor or
 * through setters on an existing instance, and readKey reads only the id. Every path depends on
 * one column order given by the Properties ordinals, so the schema string, bind positions,
 * constructor argument order and setter indexes must change together. createTime is the only Date
 * field and is stored as epoch milliseconds; reject is a Boolean stored as 0 or 1.
 */
package com.elvibex.vcs.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvibex.vcs.bean.TransactionBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "TRANSACTION_BEAN".
 */
public class TransactionBeanDao extends AbstractDao<TransactionBean, Long> {

    /**
     * This constant is not used by the SQL below, which writes the same name as a quoted literal;
     * keep them in step.
     */
    public static final String TABLENAME = "TRANSACTION_BEAN";

    /**
     * Properties of entity TransactionBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 19 fix each column's slot: the bind position is ordinal + 1 and the cursor
         * index is offset + ordinal. Only Id is flagged as primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property State = new Property(1, Integer.class, "state", false, "STATE");
        /**
         * This table's TRANSACTION_ID is a String in a TEXT column, unlike the INTEGER
         * TRANSACTION_ID columns of the attribute and video tables.
         */
        public final static Property TransactionId = new Property(2, String.class, "transactionId", false, "TRANSACTION_ID");
        /**
         * A Boolean kept in an INTEGER column as 1 or 0.
         */
        public final static Property Reject = new Property(3, Boolean.class, "reject", false, "REJECT");
        public final static Property UploadState = new Property(4, Integer.class, "uploadState", false, "UPLOAD_STATE");
        public final static Property UploadedSize = new Property(5, Long.class, "uploadedSize", false, "UPLOADED_SIZE");
        public final static Property CountSize = new Property(6, Long.class, "countSize", false, "COUNT_SIZE");
        public final static Property Name = new Property(7, String.class, "name", false, "NAME");
        public final static Property Them = new Property(8, String.class, "them", false, "THEM");
        public final static Property VcsUrl = new Property(9, String.class, "vcsUrl", false, "VCS_URL");
        public final static Property PosterPath = new Property(10, String.class, "posterPath", false, "POSTER_PATH");
        public final static Property ProductId = new Property(11, String.class, "productId", false, "PRODUCT_ID");
        public final static Property UserName = new Property(12, String.class, "userName", false, "USER_NAME");
        public final static Property Desc = new Property(13, String.class, "desc", false, "DESC");
        public final static Property InsuranceapplyNo = new Property(14, String.class, "insuranceapplyNo", false, "INSURANCEAPPLY_NO");
        public final static Property RejectReason = new Property(15, String.class, "rejectReason", false, "REJECT_REASON");
        /**
         * Declared as Date but stored in an INTEGER column as milliseconds since the epoch.
         */
        public final static Property CreateTime = new Property(16, Date.class, "createTime", false, "CREATE_TIME");
        public final static Property InsuranceType = new Property(17, String.class, "insuranceType", false, "INSURANCE_TYPE");
        public final static Property Version = new Property(18, Integer.class, "version", false, "VERSION");
        public final static Property Visibility = new Property(19, Integer.class, "visibility", false, "VISIBILITY");
    }


    /**
     * The config and session go straight to AbstractDao, which holds the table metadata and
     * statements this DAO works through.
     */
    public TransactionBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists true gives CREATE TABLE IF NOT EXISTS, so a second call leaves the existing
        // table alone; false lets SQLite raise an error when the table is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Quoting every identifier keeps DESC, an SQL keyword, usable as a column name. _id as
        // INTEGER PRIMARY KEY is the rowid, and AUTOINCREMENT stops ids of deleted rows from being
        // reused.
        db.execSQL("CREATE TABLE " + constraint + "\"TRANSACTION_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"STATE\" INTEGER," + // 1: state
                "\"TRANSACTION_ID\" TEXT," + // 2: transactionId
                "\"REJECT\" INTEGER," + // 3: reject
                "\"UPLOAD_STATE\" INTEGER," + // 4: uploadState
                "\"UPLOADED_SIZE\" INTEGER," + // 5: uploadedSize
                "\"COUNT_SIZE\" INTEGER," + // 6: countSize
                "\"NAME\" TEXT," + // 7: name
                "\"THEM\" TEXT," + // 8: them
                "\"VCS_URL\" TEXT," + // 9: vcsUrl
                "\"POSTER_PATH\" TEXT," + // 10: posterPath
                "\"PRODUCT_ID\" TEXT," + // 11: productId
                "\"USER_NAME\" TEXT," + // 12: userName
                "\"DESC\" TEXT," + // 13: desc
                "\"INSURANCEAPPLY_NO\" TEXT," + // 14: insuranceapplyNo
                "\"REJECT_REASON\" TEXT," + // 15: rejectReason
                "\"CREATE_TIME\" INTEGER," + // 16: createTime
                "\"INSURANCE_TYPE\" TEXT," + // 17: insuranceType
                "\"VERSION\" INTEGER," + // 18: version
                "\"VISIBILITY\" INTEGER);"); // 19: visibility
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true the drop is silently skipped when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRANSACTION_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TransactionBean entity) {
        // Nulls are skipped below instead of bound, so this reset is what leaves their positions
        // NULL; a cached statement would otherwise carry over the previous entity's values.
        stmt.clearBindings();

        // Leaving position 1 unbound when id is null lets SQLite pick the rowid on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer state = entity.getState();
        if (state != null) {
            // Integer values widen to long for bindLong and are read back with getInt, so they
            // round-trip unchanged within int range.
            stmt.bindLong(2, state);
        }

        String transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindString(3, transactionId);
        }

        Boolean reject = entity.getReject();
        if (reject != null) {
            // Stored as 1 for true and 0 for false; a null reject stays NULL.
            stmt.bindLong(4, reject ? 1L : 0L);
        }

        Integer uploadState = entity.getUploadState();
        if (uploadState != null) {
            stmt.bindLong(5, uploadState);
        }

        // uploadedSize and countSize are Long fields and are bound as they are, with no
        // conversion.
        Long uploadedSize = entity.getUploadedSize();
        if (uploadedSize != null) {
            stmt.bindLong(6, uploadedSize);
        }

        Long countSize = entity.getCountSize();
        if (countSize != null) {
            stmt.bindLong(7, countSize);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(8, name);
        }

        String them = entity.getThem();
        if (them != null) {
            stmt.bindString(9, them);
        }

        String vcsUrl = entity.getVcsUrl();
        if (vcsUrl != null) {
            stmt.bindString(10, vcsUrl);
        }

        String posterPath = entity.getPosterPath();
        if (posterPath != null) {
            stmt.bindString(11, posterPath);
        }

        String productId = entity.getProductId();
        if (productId != null) {
            stmt.bindString(12, productId);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(13, userName);
        }

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(14, desc);
        }

        String insuranceapplyNo = entity.getInsuranceapplyNo();
        if (insuranceapplyNo != null) {
            stmt.bindString(15, insuranceapplyNo);
        }

        String rejectReason = entity.getRejectReason();
        if (rejectReason != null) {
            stmt.bindString(16, rejectReason);
        }

        Date createTime = entity.getCreateTime();
        if (createTime != null) {
            // getTime turns the Date into epoch milliseconds; a Date 1500 ms after the epoch is
            // stored as 1500 and read back as new Date(1500).
            stmt.bindLong(17, createTime.getTime());
        }

        String insuranceType = entity.getInsuranceType();
        if (insuranceType != null) {
            stmt.bindString(18, insuranceType);
        }

        Integer version = entity.getVersion();
        if (version != null) {
            stmt.bindLong(19, version);
        }

        Integer visibility = entity.getVisibility();
        if (visibility != null) {
            // Position 20 is the highest one bound here and corresponds to VISIBILITY's ordinal
            // 19.
            stmt.bindLong(20, visibility);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TransactionBean entity) {
        // Mirrors the DatabaseStatement overload for a raw Android SQLiteStatement; positions in
        // the two overloads must stay identical or one code path will write columns into the wrong
        // slots.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer state = entity.getState();
        if (state != null) {
            stmt.bindLong(2, state);
        }

        String transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindString(3, transactionId);
        }

        Boolean reject = entity.getReject();
        if (reject != null) {
            stmt.bindLong(4, reject ? 1L : 0L);
        }

        Integer uploadState = entity.getUploadState();
        if (uploadState != null) {
            stmt.bindLong(5, uploadState);
        }

        Long uploadedSize = entity.getUploadedSize();
        if (uploadedSize != null) {
            stmt.bindLong(6, uploadedSize);
        }

        Long countSize = entity.getCountSize();
        if (countSize != null) {
            stmt.bindLong(7, countSize);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(8, name);
        }

        String them = entity.getThem();
        if (them != null) {
            stmt.bindString(9, them);
        }

        String vcsUrl = entity.getVcsUrl();
        if (vcsUrl != null) {
            stmt.bindString(10, vcsUrl);
        }

        String posterPath = entity.getPosterPath();
        if (posterPath != null) {
            stmt.bindString(11, posterPath);
        }

        String productId = entity.getProductId();
        if (productId != null) {
            stmt.bindString(12, productId);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(13, userName);
        }

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(14, desc);
        }

        String insuranceapplyNo = entity.getInsuranceapplyNo();
        if (insuranceapplyNo != null) {
            stmt.bindString(15, insuranceapplyNo);
        }

        String rejectReason = entity.getRejectReason();
        if (rejectReason != null) {
            stmt.bindString(16, rejectReason);
        }

        Date createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(17, createTime.getTime());
        }

        String insuranceType = entity.getInsuranceType();
        if (insuranceType != null) {
            stmt.bindString(18, insuranceType);
        }

        Integer version = entity.getVersion();
        if (version != null) {
            stmt.bindLong(19, version);
        }

        Integer visibility = entity.getVisibility();
        if (visibility != null) {
            stmt.bindLong(20, visibility);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column, which sits at the start of this entity's columns; with offset
        // 0 that is column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TransactionBean readEntity(Cursor cursor, int offset) {
        // Builds the bean in one constructor call with all twenty values in property order. The
        // constructor's parameter order must match this list: swapping two arguments of the same
        // type, such as two Strings, would still compile but store data in the wrong fields. Each
        // value is null when its column is NULL.
        TransactionBean entity = new TransactionBean( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // state
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // transactionId
                cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // reject
                cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // uploadState
                cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // uploadedSize
                cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // countSize
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // name
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // them
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // vcsUrl
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // posterPath
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // productId
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // userName
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // desc
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // insuranceapplyNo
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // rejectReason
                cursor.isNull(offset + 16) ? null : new Date(cursor.getLong(offset + 16)), // createTime
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // insuranceType
                cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // version
                cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19) // visibility
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TransactionBean entity, int offset) {
        // Refills an existing instance through setters, the counterpart of the constructor path
        // above; both must read the same indexes for each field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setState(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setTransactionId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // getShort != 0 maps any non-zero stored value to true.
        entity.setReject(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setUploadState(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setUploadedSize(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setCountSize(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setThem(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setVcsUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPosterPath(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setProductId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setUserName(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDesc(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setInsuranceapplyNo(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setRejectReason(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        // The stored milliseconds are wrapped back into a Date; a NULL column gives a null Date.
        entity.setCreateTime(cursor.isNull(offset + 16) ? null : new Date(cursor.getLong(offset + 16)));
        entity.setInsuranceType(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setVersion(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setVisibility(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
    }

    @Override
    protected final Long updateKeyAfterInsert(TransactionBean entity, long rowId) {
        // The rowid SQLite gave the new row is the _id value, so setting it on the entity ties the
        // bean to that row for later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TransactionBean entity) {
        // Returns null for a null entity instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TransactionBean entity) {
        // True only when the bean carries an id, as it does once read from the table or after an
        // insert has stored the rowid.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true marks beans of this type as changeable in place through setters, as
        // updateKeyAfterInsert and the three-argument readEntity require.
        return true;
    }

}
