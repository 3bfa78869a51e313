/*
 * Maps OcrAttributeBean to the six-column OCR_ATTRIBUTE_BEAN table for greenDAO. One column order
 * ties it together: the Properties ordinals 0-5, the CREATE TABLE columns, the bind indexes 1-6
 * and the cursor offsets 0-5 all follow id, transactionId, tSAttrId, key, value, desc. AbstractDao
 * calls bindValues for insert and update, readEntity and readKey when loading rows, and
 * updateKeyAfterInsert after an insert.
 */
package com.elvibex.vcs.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvibex.vcs.bean.OcrAttributeBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "OCR_ATTRIBUTE_BEAN".
 */
public class OcrAttributeBeanDao extends AbstractDao<OcrAttributeBean, Long> {

    public static final String TABLENAME = "OCR_ATTRIBUTE_BEAN";

    /**
     * Properties of entity OcrAttributeBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only primary key (the true flag), mapped to "_id"; each ordinal must match the
         * column position used in bindValues and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TransactionId = new Property(1, Long.class, "transactionId", false, "TRANSACTION_ID");
        public final static Property TSAttrId = new Property(2, Long.class, "tSAttrId", false, "T_SATTR_ID");
        public final static Property Key = new Property(3, String.class, "key", false, "KEY");
        public final static Property Value = new Property(4, String.class, "value", false, "VALUE");
        public final static Property Desc = new Property(5, String.class, "desc", false, "DESC");
    }


    public OcrAttributeBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing on a database that already has the
        // table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT makes SQLite pick a fresh _id when none is bound, and it never reuses the
        // ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"OCR_ATTRIBUTE_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TRANSACTION_ID\" INTEGER," + // 1: transactionId
                "\"T_SATTR_ID\" INTEGER," + // 2: tSAttrId
                "\"KEY\" TEXT," + // 3: key
                "\"VALUE\" TEXT," + // 4: value
                "\"DESC\" TEXT);"); // 5: desc
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OCR_ATTRIBUTE_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OcrAttributeBean entity) {
        // Statements are reused across entities, so clearing first makes every field left unbound
        // below go in as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // The bind index is ordinal + 1 because SQL parameters start at 1; leaving id unbound
            // lets SQLite assign one.
            stmt.bindLong(1, id);
        }

        Long transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindLong(2, transactionId);
        }

        Long tSAttrId = entity.getTSAttrId();
        if (tSAttrId != null) {
            stmt.bindLong(3, tSAttrId);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(4, key);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(5, value);
        }

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(6, desc);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OcrAttributeBean entity) {
        // The same bindings as the DatabaseStatement version, for the raw Android statement; the
        // two methods must change together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindLong(2, transactionId);
        }

        Long tSAttrId = entity.getTSAttrId();
        if (tSAttrId != null) {
            stmt.bindLong(3, tSAttrId);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(4, key);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(5, value);
        }

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(6, desc);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, so rows can be read
        // from result sets where the entity's columns start later.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public OcrAttributeBean readEntity(Cursor cursor, int offset) {
        OcrAttributeBean entity = new OcrAttributeBean();
        // Creates a bean and then uses the in-place overload, so both reading paths share one
        // column mapping.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OcrAttributeBean entity, int offset) {
        // isNull is checked before each get so that SQL NULL comes back as Java null; the
        // primitive cursor getters can't return null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTransactionId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTSAttrId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setKey(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setValue(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDesc(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(OcrAttributeBean entity, long rowId) {
        // Writes the generated row id back into the bean, so hasKey becomes true and later updates
        // reach this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(OcrAttributeBean entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OcrAttributeBean entity) {
        // A bean with no id counts as not stored; unlike getKey, this method dereferences entity,
        // so a null argument throws.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets update() be used on these entities.
        return true;
    }

}
