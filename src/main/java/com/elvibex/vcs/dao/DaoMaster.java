/*
 * Entry point to the greenDAO schema. The constructors wrap the database and register the five DAO
 * classes, which fills daoConfigMap, and newSession builds a DaoSession from that map.
 * createAllTables and dropAllTables call each DAO's static table method in turn. DevOpenHelper
 * runs these on database creation and on any version change, so SCHEMA_VERSION decides when the
 * tables are rebuilt.
 */
package com.elvibex.vcs.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Raising this number makes an existing database go through DevOpenHelper.onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        TransactionBeanDao.createTable(db, ifNotExists);
        VideoBeanDao.createTable(db, ifNotExists);
        PhotoBeanDao.createTable(db, ifNotExists);
        TransactionAttributeBeanDao.createTable(db, ifNotExists);
        OcrAttributeBeanDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        TransactionBeanDao.dropTable(db, ifExists);
        VideoBeanDao.dropTable(db, ifExists);
        PhotoBeanDao.dropTable(db, ifExists);
        TransactionAttributeBeanDao.dropTable(db, ifExists);
        OcrAttributeBeanDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the raw Android database in greenDAO's Database interface so both constructors
        // share one path.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Every DAO class that DaoSession looks up must be registered here, or the session finds
        // no config for it.
        registerDaoClass(TransactionBeanDao.class);
        registerDaoClass(VideoBeanDao.class);
        registerDaoClass(PhotoBeanDao.class);
        registerDaoClass(TransactionAttributeBeanDao.class);
        registerDaoClass(OcrAttributeBeanDao.class);
    }

    public DaoSession newSession() {
        // Session scope caches entities by key for the life of the session, so loading the same
        // row twice gives back the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the tables on first open. WARNING: drops all tables on a schema upgrade.
     */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because onCreate runs only for a new database, where none of
            // the tables exist yet.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every stored row is lost; onCreate then builds empty tables for the new version.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
