/*
 * Maps FingerPrintTemp rows of table_fingerprint_temp to and from SQLite through Room's
 * RoomDatabase. The constructor builds one insert adapter and three reusable statements: delete
 * all, delete by uuid, and update by uuid. Each write method borrows one of these, binds it and
 * returns it. Every write runs in its own transaction, which commits only if execution gets past
 * setTransactionSuccessful. The two read methods wrap a bound query in LiveData from the
 * database's invalidation tracker, so their mapping callable reruns whenever
 * table_fingerprint_temp changes while the LiveData is observed.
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

import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrint;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrintTemp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds only the database and the insert and statement objects built in the constructor, and keeps
 * no row data between calls.
 */
public final class DAOFingerprintTempDao_Impl implements DAO.FingerprintTempDao {
  private final RoomDatabase __db;

  /**
   * Writes a whole FingerPrintTemp as one row; insert and insertAll both go through this adapter.
   */
  private final EntityInsertionAdapter<FingerPrintTemp> __insertionAdapterOfFingerPrintTemp;

  /**
   * acquire hands out the cached compiled statement, or a new one if it is already in use, so
   * every acquire must be followed by release for the cache to be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAall;

  private final SharedSQLiteStatement __preparedStmtOfDeleteTempFinger;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFingers;

  public DAOFingerprintTempDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means a row that clashes with an existing one on a primary key or unique
    // constraint is deleted and replaced, instead of raising an error.
    this.__insertionAdapterOfFingerPrintTemp = new EntityInsertionAdapter<FingerPrintTemp>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `table_fingerprint_temp` (`id`,`uuid`,`response_id`,`finger_name`,`template`,`quality`,`sub_response_id`,`placeholder`,`placeholder_good`,`placeholder_poor`,`placeholder_rejected`,`data`,`finger_set`,`skip`,`skip_reason`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers 1 to 15 follow the column list in createQuery exactly, so adding or
      // reordering a column means changing both together. Nullable strings and the byte array get
      // bindNull when null, while the int fields are always bound as numbers.
      @Override
      public void bind(SupportSQLiteStatement stmt, FingerPrintTemp value) {
        stmt.bindLong(1, value.getId());
        if (value.getUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUuid());
        }
        if (value.getResponse_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getResponse_id());
        }
        if (value.getFinger_name() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFinger_name());
        }
        if (value.getTemplate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTemplate());
        }
        stmt.bindLong(6, value.getQuality());
        if (value.getSub_response_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSub_response_id());
        }
        stmt.bindLong(8, value.getPlaceholder());
        stmt.bindLong(9, value.getPlaceholder_good());
        stmt.bindLong(10, value.getPlaceholder_poor());
        stmt.bindLong(11, value.getPlaceholder_rejected());
        if (value.getData() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindBlob(12, value.getData());
        }
        stmt.bindLong(13, value.getSet());
        // Stores the boolean as 1 or 0 because SQLite has no boolean type; getAllTempFingerprints
        // turns any nonzero value back into true.
        final int _tmp;
        _tmp = value.isSkip() ? 1 : 0;
        stmt.bindLong(14, _tmp);
        if (value.getSkip_reason() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSkip_reason());
        }
      }
    };
    this.__preparedStmtOfDeleteAall = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM table_fingerprint_temp";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteTempFinger = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM table_fingerprint_temp WHERE uuid = ?";
        return _query;
      }
    };
    // The placeholder order is data, quality, finger_set, template, uuid, which differs from the
    // parameter order of updateFingers, so that method binds each value by explicit index to match
    // this SQL.
    this.__preparedStmtOfUpdateFingers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "UPDATE table_fingerprint_temp SET data=?, quality=?, finger_set=?,template=? WHERE uuid=?";
        return _query;
      }
    };
  }

  /**
   * Runs the single insert in its own transaction; if the adapter throws, setTransactionSuccessful
   * is skipped and endTransaction rolls the insert back.
   */
  @Override
  public void insert(final FingerPrintTemp fingerPrint) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFingerPrintTemp.insert(fingerPrint);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The whole list is inserted in one transaction, so a failure on any element leaves none of them
   * written; an empty list commits a transaction that writes no rows.
   */
  @Override
  public void insertAll(final List<FingerPrintTemp> fingerPrintTempList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFingerPrintTemp.insert(fingerPrintTempList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows removed, as reported by executeUpdateDelete, which is 0 when the
   * table was already empty.
   */
  @Override
  public int deleteAall() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAall.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Releasing in finally returns the statement to the shared cache even when execution throws.
      __preparedStmtOfDeleteAall.release(_stmt);
    }
  }

  /**
   * Returns how many rows had this uuid. A null uuid is bound as NULL, and because uuid = NULL is
   * never true in SQL, the call then deletes nothing and returns 0.
   */
  @Override
  public int deleteTempFinger(final String uuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTempFinger.acquire();
    int _argIndex = 1;
    if (uuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uuid);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTempFinger.release(_stmt);
    }
  }

  /**
   * Overwrites data, quality, finger_set and template on every row whose uuid matches; other
   * columns such as skip or the placeholder counts keep their stored values. The affected-row
   * count is discarded, so a uuid that matches no row leaves the table unchanged and the caller is
   * not told.
   */
  @Override
  public void updateFingers(final byte[] data, final int quality, final String template,
      final int set, final String uuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFingers.acquire();
    int _argIndex = 1;
    if (data == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, data);
    }
    // Indices follow the SQL's placeholder order, not the parameter order: set is bound at 3 and
    // template at 4.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, quality);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, set);
    _argIndex = 4;
    if (template == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, template);
    }
    _argIndex = 5;
    if (uuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uuid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFingers.release(_stmt);
    }
  }

  /**
   * The query object is acquired once, here. The callable below reruns it on each change to
   * table_fingerprint_temp while the LiveData is observed, and yields an empty list, not null, for
   * an empty table.
   */
  @Override
  public LiveData<List<FingerPrintTemp>> getAllTempFingerprints() {
    final String _sql = "SELECT * FROM table_fingerprint_temp";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_fingerprint_temp"},false,new Callable<List<FingerPrintTemp>>() {
      @Override
      public List<FingerPrintTemp> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so the column order returned by SELECT * does not matter; a
          // missing column makes getColumnIndexOrThrow throw.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "response_id");
          final int _cursorIndexOfFingerName = CursorUtil.getColumnIndexOrThrow(_cursor, "finger_name");
          final int _cursorIndexOfTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "template");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfSubResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_response_id");
          final int _cursorIndexOfPlaceholder = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholder");
          final int _cursorIndexOfPlaceholderGood = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholder_good");
          final int _cursorIndexOfPlaceholderPoor = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholder_poor");
          final int _cursorIndexOfPlaceholderRejected = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholder_rejected");
          final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
          final int _cursorIndexOfSet = CursorUtil.getColumnIndexOrThrow(_cursor, "finger_set");
          final int _cursorIndexOfSkip = CursorUtil.getColumnIndexOrThrow(_cursor, "skip");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skip_reason");
          // Sized to the row count so the list does not have to grow while rows are added.
          final List<FingerPrintTemp> _result = new ArrayList<FingerPrintTemp>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FingerPrintTemp _item;
            _item = new FingerPrintTemp();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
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
            final String _tmpSub_response_id;
            _tmpSub_response_id = _cursor.getString(_cursorIndexOfSubResponseId);
            _item.setSub_response_id(_tmpSub_response_id);
            final int _tmpPlaceholder;
            _tmpPlaceholder = _cursor.getInt(_cursorIndexOfPlaceholder);
            _item.setPlaceholder(_tmpPlaceholder);
            final int _tmpPlaceholder_good;
            _tmpPlaceholder_good = _cursor.getInt(_cursorIndexOfPlaceholderGood);
            _item.setPlaceholder_good(_tmpPlaceholder_good);
            final int _tmpPlaceholder_poor;
            _tmpPlaceholder_poor = _cursor.getInt(_cursorIndexOfPlaceholderPoor);
            _item.setPlaceholder_poor(_tmpPlaceholder_poor);
            final int _tmpPlaceholder_rejected;
            _tmpPlaceholder_rejected = _cursor.getInt(_cursorIndexOfPlaceholderRejected);
            _item.setPlaceholder_rejected(_tmpPlaceholder_rejected);
            final byte[] _tmpData;
            _tmpData = _cursor.getBlob(_cursorIndexOfData);
            _item.setData(_tmpData);
            final int _tmpSet;
            _tmpSet = _cursor.getInt(_cursorIndexOfSet);
            _item.setSet(_tmpSet);
            final boolean _tmpSkip;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSkip);
            _tmpSkip = _tmp != 0;
            _item.setSkip(_tmpSkip);
            final String _tmpSkip_reason;
            _tmpSkip_reason = _cursor.getString(_cursorIndexOfSkipReason);
            _item.setSkip_reason(_tmpSkip_reason);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when mapping a row throws.
          _cursor.close();
        }
      }

      // The query object lives as long as the callable, so it goes back to Room's pool only when
      // the callable is garbage collected, not after each run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Reads table_fingerprint_temp but builds a FingerPrint, copying only uuid, response_id,
   * finger_name, template, quality, sub_response_id, data and skip_reason. The id, placeholder
   * counts, finger_set and skip columns are not read.
   */
  @Override
  public LiveData<FingerPrint> getTempFingerPrint(final String uuid) {
    final String _sql = "SELECT * FROM table_fingerprint_temp WHERE uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_fingerprint_temp"},false,new Callable<FingerPrint>() {
      @Override
      public FingerPrint call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "response_id");
          final int _cursorIndexOfFingerName = CursorUtil.getColumnIndexOrThrow(_cursor, "finger_name");
          final int _cursorIndexOfTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "template");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfSubResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_response_id");
          final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
          final int _cursorIndexOfSkipReason = CursorUtil.getColumnIndexOrThrow(_cursor, "skip_reason");
          final FingerPrint _result;
          // Only the first matching row is used; with no match, for example when uuid is null, the
          // LiveData value is null.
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
            final String _tmpSub_response_id;
            _tmpSub_response_id = _cursor.getString(_cursorIndexOfSubResponseId);
            _result.setSub_response_id(_tmpSub_response_id);
            final byte[] _tmpData;
            _tmpData = _cursor.getBlob(_cursorIndexOfData);
            _result.setData(_tmpData);
            final String _tmpSkip_reason;
            _tmpSkip_reason = _cursor.getString(_cursorIndexOfSkipReason);
            _result.setSkip_reason(_tmpSkip_reason);
          } else {
            _result = null;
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
}
