/*
 * Stores and reads fingerprint rows in the Room table table_fingerprint for the DAO.FingerprintDao
 * interface. Each write method runs one prepared statement synchronously inside its own
 * transaction and then returns. Each read method binds its arguments once and returns a LiveData
 * whose query runs again whenever the invalidation tracker reports a change to table_fingerprint.
 * All the delete statements are shared: every call acquires one, binds it, runs it and releases
 * it. The query objects used by the LiveData reads are released only when their callable is
 * finalized.
 */
package com.zenvino.insyt.secugenfingerprint.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zenvino.insyt.secugenfingerprint.db.models.FingerData;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Maps FingerPrint and FingerData objects to and from rows through __db. The insertion adapter and
 * the shared delete statements are created once in the constructor and reused by every call.
 */
@SuppressWarnings("unchecked")
public final class DAOFingerprintDao_Impl implements DAO.FingerprintDao {
  /**
   * Database that every statement runs against, supplying the transactions, the shared statement
   * pool and the invalidation tracker that drives the LiveData reads.
   */
  private final RoomDatabase __db;

  /**
   * Binds one FingerPrint into the INSERT OR REPLACE statement below; a row that conflicts on a
   * unique or primary-key constraint is replaced rather than raising an error.
   */
  private final EntityInsertionAdapter<FingerPrint> __insertionAdapterOfFingerPrint;

  /**
   * Shared statement with no WHERE clause, so running it removes every row in the table.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAall;

  /**
   * Shared delete keyed on uuid, used by deleteFinger.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteFinger;

  /**
   * Shared delete keyed on response_id, used by deleteFingerByResponse.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteFingerByResponse;

  /**
   * Only supplies SQL text here; each statement is compiled from its createQuery string when it is
   * acquired, not at construction time.
   */
  public DAOFingerprintDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFingerPrint = new EntityInsertionAdapter<FingerPrint>(__db) {
      @Override
      public String createQuery() {
        // The column order in this string fixes bind indexes 1 to 8 in bind below, so a column
        // added or moved here must be matched there, or values land in the wrong columns.
        return "INSERT OR REPLACE INTO `table_fingerprint` (`uuid`,`response_id`,`finger_name`,`template`,`quality`,`skip_reason`,`sub_response_id`,`data`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FingerPrint value) {
        // Every reference-typed field is checked first because binding a null String or byte array
        // throws; a null field is stored as SQL NULL.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        if (value.getResponse_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getResponse_id());
        }
        if (value.getFinger_name() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFinger_name());
        }
        if (value.getTemplate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTemplate());
        }
        // Quality is a primitive int, so it can never be null and is bound directly, widened to
        // long.
        stmt.bindLong(5, value.getQuality());
        if (value.getSkip_reason() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSkip_reason());
        }
        if (value.getSub_response_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSub_response_id());
        }
        if (value.getData() == null) {
          stmt.bindNull(8);
        } else {
          // The raw data bytes are stored as a BLOB and read back with getBlob in the queries
          // below.
          stmt.bindBlob(8, value.getData());
        }
      }
    };
    this.__preparedStmtOfDeleteAall = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM table_fingerprint";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFinger = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM table_fingerprint WHERE uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFingerByResponse = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM table_fingerprint WHERE response_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final FingerPrint fingerPrint) {
    // Fails fast if called from inside a suspending transaction, where this blocking call is not
    // allowed.
    __db.assertNotSuspendingTransaction();
    // The transaction commits only if setTransactionSuccessful is reached; if insert throws,
    // endTransaction in the finally block rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFingerPrint.insert(fingerPrint);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAall() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released after endTransaction, so it
    // stays reserved for this call until the work is finished.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAall.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing returns the statement to the shared slot so the next call reuses the compiled
      // statement instead of compiling a new one.
      __preparedStmtOfDeleteAall.release(_stmt);
    }
  }

  @Override
  public int deleteFinger(final String uuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFinger.acquire();
    // Index 1 matches the single placeholder. A null uuid binds NULL, and since uuid = NULL is
    // never true in SQL, that call deletes nothing and returns 0.
    int _argIndex = 1;
    if (uuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uuid);
    }
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed: 1 when one row has this uuid, 0
      // when none does.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFinger.release(_stmt);
    }
  }

  @Override
  public int deleteFingerByResponse(final String response_id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFingerByResponse.acquire();
    int _argIndex = 1;
    if (response_id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      // The argument is bound before the transaction starts, because the statement only needs its
      // value at execution time.
      _stmt.bindString(_argIndex, response_id);
    }
    __db.beginTransaction();
    try {
      // Every row sharing the response_id is removed, so three fingers saved under one response
      // give a result of 3. A null argument matches no rows and gives 0.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFingerByResponse.release(_stmt);
    }
  }

  @Override
  public LiveData<List<FingerPrint>> getAllFingerprints() {
    // The query is acquired once and captured by the callable below, so every re-run of the
    // LiveData reuses the same statement.
    final String _sql = "SELECT * FROM table_fingerprint";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Naming table_fingerprint makes the tracker re-run the callable after any write to that table
    // while the LiveData is observed; false means the query does not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_fingerprint"}, false, new Callable<List<FingerPrint>>() {
      @Override
      public List<FingerPrint> call() throws Exception {
        // Runs the query directly, with no cursor copy and no cancellation signal; the cursor must
        // be closed by this callable.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per run; getColumnIndexOrThrow throws if the
          // table lacks a column, rather than returning -1.
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "response_id");
          final int _cursorIndexOfFingerName = CursorUtil.getColumnIndexOrThrow(_cursor, "finger_name");
          final int _cursorIndexOfTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "template");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skip_reason");
          final int _cursorIndexOfSubResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_response_id");
          final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
          // Sized from the row count; an empty table produces an empty list, never null.
          final List<FingerPrint> _result = new ArrayList<FingerPrint>(_cursor.getCount());
          // Builds one new FingerPrint per row and copies all eight columns into it through its
          // setters.
          while(_cursor.moveToNext()) {
            final FingerPrint _item;
            _item = new FingerPrint();
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item.setUuid(_tmpUuid);
            final String _tmpResponse_id;
            _tmpResponse_id = _cursor.getString(_cursorIndexOfResponseId);
            _item.setResponse_id(_tmpResponse_id);
            final String _tmpFinger_name;
            _tmpFinger_name = _cursor.getString(_cursorIndexOfFingerName);
            _item.setFinger_name(_tmpFinger_name);
            final String _tmpTemplate;
            _tmpTemplate = _cursor.getString(_cursorIndexOfTemplate);
            _item.setTemplate(_tmpTemplate);
            final int _tmpQuality;
            _tmpQuality = _cursor.getInt(_cursorIndexOfQuality);
            _item.setQuality(_tmpQuality);
            final String _tmpSkip_reason;
            _tmpSkip_reason = _cursor.getString(_cursorIndexOfSkipReason);
            _item.setSkip_reason(_tmpSkip_reason);
            final String _tmpSub_response_id;
            _tmpSub_response_id = _cursor.getString(_cursorIndexOfSubResponseId);
            _item.setSub_response_id(_tmpSub_response_id);
            final byte[] _tmpData;
            _tmpData = _cursor.getBlob(_cursorIndexOfData);
            _item.setData(_tmpData);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even if mapping a row throws.
          _cursor.close();
        }
      }

      // The query object lives as long as the callable, so it is returned to the pool only when
      // the callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<FingerData>> getAllFingerprintsData() {
    // Selects every column, but only the data column is read into each FingerData; the other
    // values are fetched and ignored.
    final String _sql = "SELECT * FROM table_fingerprint";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_fingerprint"}, false, new Callable<List<FingerData>>() {
      @Override
      public List<FingerData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
          // One FingerData per row, holding only the BLOB; an empty table yields an empty list.
          final List<FingerData> _result = new ArrayList<FingerData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FingerData _item;
            _item = new FingerData();
            final byte[] _tmpData;
            _tmpData = _cursor.getBlob(_cursorIndexOfData);
            _item.setData(_tmpData);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<FingerData>> getAllFingerprintsDataExclude(final String finger_id) {
    // Rows whose uuid is NULL are never returned, because uuid != value is not true for NULL. A
    // null finger_id binds NULL, so no row passes the test and the list is always empty.
    final String _sql = "SELECT * FROM table_fingerprint WHERE uuid != ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (finger_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, finger_id);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_fingerprint"}, false, new Callable<List<FingerData>>() {
      @Override
      public List<FingerData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Only the data column is resolved here, matching the FingerData fields set below.
          final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
          final List<FingerData> _result = new ArrayList<FingerData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FingerData _item;
            _item = new FingerData();
            final byte[] _tmpData;
            _tmpData = _cursor.getBlob(_cursorIndexOfData);
            _item.setData(_tmpData);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<FingerPrint>> getAllFingerPrintsByID(final String response_id) {
    // Returns every row for one response_id; with a null argument, response_id = NULL matches
    // nothing and the LiveData holds an empty list.
    final String _sql = "SELECT * FROM table_fingerprint WHERE response_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (response_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, response_id);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_fingerprint"}, false, new Callable<List<FingerPrint>>() {
      @Override
      public List<FingerPrint> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "response_id");
          final int _cursorIndexOfFingerName = CursorUtil.getColumnIndexOrThrow(_cursor, "finger_name");
          final int _cursorIndexOfTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "template");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skip_reason");
          final int _cursorIndexOfSubResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_response_id");
          final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
          // Rows are mapped in the order the cursor returns them; the query has no ORDER BY.
          final List<FingerPrint> _result = new ArrayList<FingerPrint>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FingerPrint _item;
            _item = new FingerPrint();
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item.setUuid(_tmpUuid);
            final String _tmpResponse_id;
            _tmpResponse_id = _cursor.getString(_cursorIndexOfResponseId);
            _item.setResponse_id(_tmpResponse_id);
            final String _tmpFinger_name;
            _tmpFinger_name = _cursor.getString(_cursorIndexOfFingerName);
            _item.setFinger_name(_tmpFinger_name);
            final String _tmpTemplate;
            _tmpTemplate = _cursor.getString(_cursorIndexOfTemplate);
            _item.setTemplate(_tmpTemplate);
            final int _tmpQuality;
            _tmpQuality = _cursor.getInt(_cursorIndexOfQuality);
            _item.setQuality(_tmpQuality);
            final String _tmpSkip_reason;
            _tmpSkip_reason = _cursor.getString(_cursorIndexOfSkipReason);
            _item.setSkip_reason(_tmpSkip_reason);
            final String _tmpSub_response_id;
            _tmpSub_response_id = _cursor.getString(_cursorIndexOfSubResponseId);
            _item.setSub_response_id(_tmpSub_response_id);
            final byte[] _tmpData;
            _tmpData = _cursor.getBlob(_cursorIndexOfData);
            _item.setData(_tmpData);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<FingerPrint>> getAllFingerPrintsByID(final String response_id,
      final String sub_response_id) {
    // Both conditions must hold, so a row is returned only if its response_id and its
    // sub_response_id both equal the arguments; a null for either argument yields an empty list.
    final String _sql = "SELECT * FROM table_fingerprint WHERE response_id = ? AND sub_response_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (response_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, response_id);
    }
    // The second placeholder is bound at index 2, after response_id at index 1.
    _argIndex = 2;
    if (sub_response_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sub_response_id);
    }
    // The LiveData watches the whole table, so a write to any row re-runs this filtered query even
    // if the write does not touch a matching row.
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_fingerprint"}, false, new Callable<List<FingerPrint>>() {
      @Override
      public List<FingerPrint> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "response_id");
          final int _cursorIndexOfFingerName = CursorUtil.getColumnIndexOrThrow(_cursor, "finger_name");
          final int _cursorIndexOfTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "template");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skip_reason");
          final int _cursorIndexOfSubResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_response_id");
          final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
          final List<FingerPrint> _result = new ArrayList<FingerPrint>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FingerPrint _item;
            _item = new FingerPrint();
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item.setUuid(_tmpUuid);
            final String _tmpResponse_id;
            _tmpResponse_id = _cursor.getString(_cursorIndexOfResponseId);
            _item.setResponse_id(_tmpResponse_id);
            final String _tmpFinger_name;
            _tmpFinger_name = _cursor.getString(_cursorIndexOfFingerName);
            _item.setFinger_name(_tmpFinger_name);
            final String _tmpTemplate;
            _tmpTemplate = _cursor.getString(_cursorIndexOfTemplate);
            _item.setTemplate(_tmpTemplate);
            final int _tmpQuality;
            _tmpQuality = _cursor.getInt(_cursorIndexOfQuality);
            _item.setQuality(_tmpQuality);
            final String _tmpSkip_reason;
            _tmpSkip_reason = _cursor.getString(_cursorIndexOfSkipReason);
            _item.setSkip_reason(_tmpSkip_reason);
            final String _tmpSub_response_id;
            _tmpSub_response_id = _cursor.getString(_cursorIndexOfSubResponseId);
            _item.setSub_response_id(_tmpSub_response_id);
            final byte[] _tmpData;
            _tmpData = _cursor.getBlob(_cursorIndexOfData);
            _item.setData(_tmpData);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<FingerPrint> getAFingerPrint(final String uuid) {
    // Looks up at most one row by uuid, and the LiveData value is null when no row matches.
    final String _sql = "SELECT * FROM table_fingerprint WHERE uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_fingerprint"}, false, new Callable<FingerPrint>() {
      @Override
      public FingerPrint call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "response_id");
          final int _cursorIndexOfFingerName = CursorUtil.getColumnIndexOrThrow(_cursor, "finger_name");
          final int _cursorIndexOfTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "template");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skip_reason");
          final int _cursorIndexOfSubResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_response_id");
          final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
          final FingerPrint _result;
          // moveToFirst reads only the first matching row; if several rows share the uuid, the
          // rest are ignored.
          if(_cursor.moveToFirst()) {
            _result = new FingerPrint();
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _result.setUuid(_tmpUuid);
            final String _tmpResponse_id;
            _tmpResponse_id = _cursor.getString(_cursorIndexOfResponseId);
            _result.setResponse_id(_tmpResponse_id);
            final String _tmpFinger_name;
            _tmpFinger_name = _cursor.getString(_cursorIndexOfFingerName);
            _result.setFinger_name(_tmpFinger_name);
            final String _tmpTemplate;
            _tmpTemplate = _cursor.getString(_cursorIndexOfTemplate);
            _result.setTemplate(_tmpTemplate);
            final int _tmpQuality;
            _tmpQuality = _cursor.getInt(_cursorIndexOfQuality);
            _result.setQuality(_tmpQuality);
            final String _tmpSkip_reason;
            _tmpSkip_reason = _cursor.getString(_cursorIndexOfSkipReason);
            _result.setSkip_reason(_tmpSkip_reason);
            final String _tmpSub_response_id;
            _tmpSub_response_id = _cursor.getString(_cursorIndexOfSubResponseId);
            _result.setSub_response_id(_tmpSub_response_id);
            final byte[] _tmpData;
            _tmpData = _cursor.getBlob(_cursorIndexOfData);
            _result.setData(_tmpData);
          } else {
            // No row gives null rather than an empty object, so observers must check for null
            // before use.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Same lifetime rule as the other reads: the bound query is released only when this
        // callable is finalized.
        _statement.release();
      }
    });
  }
}
