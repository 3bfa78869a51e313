/*
 * Maps TransactionAttributeBean objects to rows of an eight-column SQLite table through greenDAO's
 * AbstractDao, with a Long key. createTable and dropTable manage the schema. The two bindValues
 * overloads write an entity's fields into a prepared statement by position, and readKey and
 * readEntity read them back from a cursor by the same positions. The Properties ordinals, the
 * column order in createTable, the bind positions (ordinal plus one) and the cursor indexes
 * (offset plus ordinal) must all agree, so adding or moving a column means changing all four
 * together. After an insert, updateKeyAfterInsert stores the generated row id in the entity.
 */
package com.elvibex.vcs.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvibex.vcs.bean.TransactionAttributeBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "TRANSACTION_ATTRIBUTE_BEAN".
 */
public class TransactionAttributeBeanDao extends AbstractDao<TransactionAttributeBean, Long> {

    /**
     * createTable and dropTable spell this name as their own quoted literal rather than using this
     * constant, so a rename has to change all three.
     */
    public static final String TABLENAME = "TRANSACTION_ATTRIBUTE_BEAN";

    /**
     * Properties of entity TransactionAttributeBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives its ordinal, Java type, field name, primary-key flag and column
         * name; Id is the only one flagged as key and maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TransactionId = new Property(1, Long.class, "transactionId", false, "TRANSACTION_ID");
        public final static Property Key = new Property(2, String.class, "key", false, "KEY");
        public final static Property Value = new Property(3, String.class, "value", false, "VALUE");
        public final static Property Desc = new Property(4, String.class, "desc", false, "DESC");
        public final static Property Type = new Property(5, String.class, "type", false, "TYPE");
        /**
         * REQUIRED and ARRAY are Booleans held in INTEGER columns as 1 or 0.
         */
        public final static Property Required = new Property(6, Boolean.class, "required", false, "REQUIRED");
        public final static Property Array = new Property(7, Boolean.class, "array", false, "ARRAY");
    }


    public TransactionAttributeBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of raising an SQLite error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Identifiers are double-quoted so names that are SQL keywords, such as DESC, parse as
        // column names. Because _id is INTEGER PRIMARY KEY it is SQLite's rowid, and AUTOINCREMENT
        // keeps ids of deleted rows from being handed out again.
        db.execSQL("CREATE TABLE " + constraint + "\"TRANSACTION_ATTRIBUTE_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TRANSACTION_ID\" INTEGER," + // 1: transactionId
                "\"KEY\" TEXT," + // 2: key
                "\"VALUE\" TEXT," + // 3: value
                "\"DESC\" TEXT," + // 4: desc
                "\"TYPE\" TEXT," + // 5: type
                "\"REQUIRED\" INTEGER," + // 6: required
                "\"ARRAY\" INTEGER);"); // 7: array
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists adds IF EXISTS, so dropping a table that is not there does not fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRANSACTION_ATTRIBUTE_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TransactionAttributeBean entity) {
        // Null fields are skipped rather than bound, so clearing first is what makes them NULL;
        // without it a reused statement would keep the previous entity's value in that slot.
        stmt.clearBindings();

        // A null id leaves position 1 unbound, so SQLite assigns the next rowid on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindLong(2, transactionId);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(3, key);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(4, value);
        }

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(5, desc);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }

        Boolean required = entity.getRequired();
        if (required != null) {
            // true binds 1 and false binds 0; a null Boolean leaves the column NULL, so the column
            // can hold three states.
            stmt.bindLong(7, required ? 1L : 0L);
        }

        Boolean array = entity.getArray();
        if (array != null) {
            stmt.bindLong(8, array ? 1L : 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TransactionAttributeBean entity) {
        // Same bindings as the DatabaseStatement overload but for a plain Android SQLiteStatement;
        // both overloads must use identical positions.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindLong(2, transactionId);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(3, key);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(4, value);
        }

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(5, desc);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }

        Boolean required = entity.getRequired();
        if (required != null) {
            stmt.bindLong(7, required ? 1L : 0L);
        }

        Boolean array = entity.getArray();
        if (array != null) {
            stmt.bindLong(8, array ? 1L : 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row. The key is the first of
        // them, so with offset 3 it reads column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TransactionAttributeBean readEntity(Cursor cursor, int offset) {
        // Creates an empty bean and fills it through the setter-based overload below, so both read
        // paths share one column mapping.
        TransactionAttributeBean entity = new TransactionAttributeBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TransactionAttributeBean entity, int offset) {
        // The column index is offset plus the property ordinal; with offset 0, KEY is column 2 and
        // ARRAY is column 7. isNull is checked first so that a NULL column yields null rather than
        // 0.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTransactionId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDesc(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // Any non-zero stored value reads as true and 0 reads as false.
        entity.setRequired(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setArray(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(TransactionAttributeBean entity, long rowId) {
        // rowId is the SQLite rowid of the new row, which equals _id because _id is INTEGER
        // PRIMARY KEY; storing it on the entity lets later updates and deletes address that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TransactionAttributeBean entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TransactionAttributeBean entity) {
        // A null id means no row key is known yet, as for a freshly built bean before insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells the base class that beans of this type have setters and can be
        // changed in place, which the three-argument readEntity and updateKeyAfterInsert do.
        return true;
    }

}
