/*
 * Implements the Room data-access interface for the `network_picture` table with three operations.
 * `insert` writes one row with INSERT OR IGNORE. `deleteAll` empties the table. `findPictureByUrl`
 * maps matching rows back to NetworkPicture objects. The constructor builds the insert adapter and
 * the shared delete statement once and keeps them for the life of the object. Both writes run
 * inside a database transaction, and all three operations first assert that no suspending
 * transaction is active.
 */
package com.welvafen.camera.ui.gallery;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class NetworkPictureDao_Impl implements NetworkPictureDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NetworkPicture> __insertionAdapterOfNetworkPicture;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public NetworkPictureDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNetworkPicture = new EntityInsertionAdapter<NetworkPicture>(__db) {
      @Override
      protected String createQuery() {
        // nullif turns an id of 0 into NULL, so an unsaved object with id 0 reaches the table as
        // NULL rather than 0, while an id of 7 is written as 7. With OR IGNORE, a row that breaks
        // a constraint is skipped silently instead of raising an error.
        return "INSERT OR IGNORE INTO `network_picture` (`id`,`url`,`path`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final NetworkPicture value) {
        stmt.bindLong(1, value.id);
        // The nullable url and path fields must go through bindNull when absent; the parameter
        // indexes 1 to 3 follow the column order in the INSERT text.
        if (value.url == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.url);
        }
        if (value.path == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.path);
        }
      }
    };
    // A SharedSQLiteStatement reuses its compiled statement between calls, so each acquire must be
    // paired with a release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM network_picture";
        return _query;
      }
    };
  }

  @Override
  public void insert(final NetworkPicture networkPicture) {
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfNetworkPicture.insert(networkPicture);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired outside the transaction, and the outer finally returns it even
    // when the delete or the transaction fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<NetworkPicture> findPictureByUrl(final String url) {
    final String _sql = "SELECT * FROM network_picture WHERE url = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null url binds SQL NULL, and `url = NULL` never matches, so a null argument always yields
    // an empty list.
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, so the column order of SELECT * does not
      // matter; a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final List<NetworkPicture> _result = new ArrayList<NetworkPicture>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NetworkPicture _item;
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        // The constructor takes only url and path, so id is assigned afterwards, read as an int.
        _item = new NetworkPicture(_tmpUrl,_tmpPath);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * An empty list means this DAO needs no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
