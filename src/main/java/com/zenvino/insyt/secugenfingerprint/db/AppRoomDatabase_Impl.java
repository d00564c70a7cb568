/*
 * Room's concrete database for the two tables. The open helper creates both tables and the master
 * row on first open. On every open it hands the connection to the invalidation tracker, and the
 * tracker re-runs LiveData queries when either table changes. Each DAO is built on first request
 * and shared from then on.
 */
package com.zenvino.insyt.secugenfingerprint.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Room database implementation: creates table_fingerprint and table_fingerprint_temp with the
 * columns the DAO implementations read and write, tracks both tables for LiveData, and hands out
 * one instance of each DAO.
 */
public final class AppRoomDatabase_Impl extends AppRoomDatabase {
  /**
   * Created lazily by fingerprintDao and then kept for the database's lifetime; volatile so the
   * unlocked first check sees a finished object.
   */
  private volatile DAO.FingerprintDao _fingerprintDao;

  private volatile DAO.FingerprintTempDao _fingerprintTempDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 1 is the schema version and must match the version in the Database
    // annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names here must match the entity fields. uuid is the key of stored prints, and
        // the session table is keyed by the given integer id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_fingerprint` (`uuid` TEXT NOT NULL, `response_id` TEXT, `finger_name` TEXT, `template` TEXT, `quality` INTEGER NOT NULL, `skip_reason` TEXT, `sub_response_id` TEXT, `data` BLOB, PRIMARY KEY(`uuid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_fingerprint_temp` (`id` INTEGER NOT NULL, `uuid` TEXT, `response_id` TEXT, `finger_name` TEXT, `template` TEXT, `quality` INTEGER NOT NULL, `sub_response_id` TEXT, `placeholder` INTEGER NOT NULL, `placeholder_good` INTEGER NOT NULL, `placeholder_poor` INTEGER NOT NULL, `placeholder_rejected` INTEGER NOT NULL, `data` BLOB, `finger_set` INTEGER NOT NULL, `skip` INTEGER NOT NULL, `skip_reason` TEXT, PRIMARY KEY(`id`))");
        // Room stores the schema's identity hash in this table and compares it with the expected
        // hashes passed below on each open. A schema change without a matching update makes that
        // check fail.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a3f1c2e4b5d6978812ab34cd56ef7890')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; the master table is left to Room.
        _db.execSQL("DROP TABLE IF EXISTS `table_fingerprint`");
        _db.execSQL("DROP TABLE IF EXISTS `table_fingerprint_temp`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Passes creation on to any callbacks registered on the builder, in the order they were
        // added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored before the tracker is set up, since the tracker works through
        // it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }
    }, "a3f1c2e4b5d6978812ab34cd56ef7890", "5f0e9d8c7b6a5948372615040f1e2d3c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these two table names are watched. A LiveData query re-runs after a write to a table it
    // reads.
    return new InvalidationTracker(this, "table_fingerprint", "table_fingerprint_temp");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes run in one transaction, so the tables are emptied together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `table_fingerprint`");
      _db.execSQL("DELETE FROM `table_fingerprint_temp`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public DAO.FingerprintDao fingerprintDao() {
    // Double-checked creation: the fast path skips the lock once the DAO exists, and the second
    // check stops two threads from each building one.
    if (_fingerprintDao != null) {
      return _fingerprintDao;
    } else {
      synchronized(this) {
        if(_fingerprintDao == null) {
          _fingerprintDao = new DAOFingerprintDao_Impl(this);
        }
        return _fingerprintDao;
      }
    }
  }

  @Override
  public DAO.FingerprintTempDao fingerprintTempDao() {
    if (_fingerprintTempDao != null) {
      return _fingerprintTempDao;
    } else {
      synchronized(this) {
        if(_fingerprintTempDao == null) {
          _fingerprintTempDao = new DAOFingerprintTempDao_Impl(this);
        }
        return _fingerprintTempDao;
      }
    }
  }
}
