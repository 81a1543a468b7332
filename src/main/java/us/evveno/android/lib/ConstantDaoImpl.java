package us.evveno.android.lib;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;

import app.entries.ConstantEntity;
import app.entries.FunctionListItem;

/**
 * Room access for the `constants` table. Every write runs in a transaction. SELECT * results are
 * read by column name, not by position.
 */
@SuppressWarnings("unchecked")
public final class ConstantDaoImpl implements ConstantDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<ConstantEntity> __insertionAdapterOfConstantEntity;

  private final EntityDeleteOrUpdateAdapter<ConstantEntity> __updateAdapterOfConstantEntity;

  private final EntityDeleteOrUpdateAdapter<LibraryDatabase.RowIdentity> __statusUpdateAdapterOfRowIdentity;

  public ConstantDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConstantEntity = new EntityInsertAdapter<ConstantEntity>() {
      @Override
      protected String createQuery() {
        // nullif turns rowId 0 into NULL, so SQLite assigns a new row id, which insert returns.
        // Any other rowId is stored as given. On a constraint conflict, OR ABORT fails the
        // statement.
        return "INSERT OR ABORT INTO `constants` (`_id`,`name`,`subscript`,`expression`,`description`,`modified`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SQLiteStatement statement, ConstantEntity entity) {
        statement.bindLong(1, entity.rowId);
        if (entity.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.name);
        }
        if (entity.subscript == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.subscript);
        }
        if (entity.expression == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.expression);
        }
        if (entity.description == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.description);
        }
        statement.bindLong(6, entity.updatedAt);
        statement.bindLong(7, entity.status);
      }
    };
    this.__updateAdapterOfConstantEntity = new EntityDeleteOrUpdateAdapter<ConstantEntity>() {
      @Override
      protected String createQuery() {
        // Binding rowId to both the SET and WHERE keeps the id unchanged. With OR REPLACE, a row
        // that conflicts on a unique constraint is deleted instead of failing the update.
        return "UPDATE OR REPLACE `constants` SET `_id` = ?,`name` = ?,`subscript` = ?,`expression` = ?,`description` = ?,`modified` = ?,`status` = ? WHERE `_id` = ?";
      }

      @Override
      protected void bind(SQLiteStatement statement, ConstantEntity entity) {
        statement.bindLong(1, entity.rowId);
        if (entity.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.name);
        }
        if (entity.subscript == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.subscript);
        }
        if (entity.expression == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.expression);
        }
        if (entity.description == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.description);
        }
        statement.bindLong(6, entity.updatedAt);
        statement.bindLong(7, entity.status);
        statement.bindLong(8, entity.rowId);
      }
    };
    this.__statusUpdateAdapterOfRowIdentity = new EntityDeleteOrUpdateAdapter<LibraryDatabase.RowIdentity>() {
      @Override
      protected String createQuery() {
        // Only status changes. It is taken from the RowIdentity count field, and the id is written
        // back unchanged.
        return "UPDATE OR ABORT `constants` SET `_id` = ?,`status` = ? WHERE `_id` = ?";
      }

      @Override
      protected void bind(SQLiteStatement statement, LibraryDatabase.RowIdentity entity) {
        statement.bindLong(1, entity.rowId);
        statement.bindLong(2, entity.count);
        statement.bindLong(3, entity.rowId);
      }
    };
  }

  public static List getRequiredConverters() {
    return Collections.EMPTY_LIST;
  }

  @Override
  public int deleteById(final long id) {
    // Returns 1 when the row existed and 0 when no row has that id.
    return (int)DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteConnection _db = (SQLiteConnection) _connection;
      final SQLiteStatement _stmt = _db.prepare("DELETE FROM constants WHERE _id = ?");
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_db);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public LiveData<List<FunctionListItem>> getFormulas() {
    // The query runs again whenever the constants table changes.
    return __db.getInvalidationTracker().createLiveData(new String[]{"constants"}, false, (_connection) -> {
      final SQLiteConnection _db = (SQLiteConnection) _connection;
      // Builds one display string per constant. For example, name "g", subscript "0" and
      // expression "9.8" give "g[0]=9.8". An empty or NULL subscript gives "g=9.8". A NULL name or
      // expression makes the whole formula NULL. Only status 0 and 1 are listed, sorted by name
      // and then subscript. type is always "c".
      final SQLiteStatement _stmt = _db.prepare("SELECT _id, name || (CASE WHEN LENGTH(SUBSCRIPT) > 0 THEN '[' || SUBSCRIPT || ']' ELSE '' END) || '=' || expression as formula, description, 'c' as type, status FROM constants WHERE status in (0, 1) ORDER BY name ASC, subscript ASC");
      try {
        final List<FunctionListItem> _result = new ArrayList<FunctionListItem>();
        while (_stmt.step()) {
          final FunctionListItem _item;
          _item = new FunctionListItem();
          _item.rowId = _stmt.getLong(0);
          if (_stmt.isNull(1)) {
            _item.formula = null;
          } else {
            _item.formula = _stmt.getText(1);
          }
          if (_stmt.isNull(2)) {
            _item.description = null;
          } else {
            _item.description = _stmt.getText(2);
          }
          if (_stmt.isNull(3)) {
            _item.type = null;
          } else {
            _item.type = _stmt.getText(3);
          }
          // status is read as a long and narrowed to int.
          _item.status = (int) (_stmt.getLong(4));
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public LiveData<ConstantEntity> getById(final long id) {
    return __db.getInvalidationTracker().createLiveData(new String[]{"constants"}, false, (_connection) -> {
      final SQLiteConnection _db = (SQLiteConnection) _connection;
      // Emits null when no row has this id.
      final SQLiteStatement _stmt = _db.prepare("SELECT * FROM constants WHERE _id = ?");
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        final int _cursorIndexOfRowId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "_id");
        final int _cursorIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _cursorIndexOfSubscript = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscript");
        final int _cursorIndexOfExpression = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expression");
        final int _cursorIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _cursorIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modified");
        final int _cursorIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final ConstantEntity _result;
        // Only the first row is read. _id should match at most one.
        if (_stmt.step()) {
          _result = new ConstantEntity();
          _result.rowId = _stmt.getLong(_cursorIndexOfRowId);
          if (_stmt.isNull(_cursorIndexOfName)) {
            _result.name = null;
          } else {
            _result.name = _stmt.getText(_cursorIndexOfName);
          }
          if (_stmt.isNull(_cursorIndexOfSubscript)) {
            _result.subscript = null;
          } else {
            _result.subscript = _stmt.getText(_cursorIndexOfSubscript);
          }
          if (_stmt.isNull(_cursorIndexOfExpression)) {
            _result.expression = null;
          } else {
            _result.expression = _stmt.getText(_cursorIndexOfExpression);
          }
          if (_stmt.isNull(_cursorIndexOfDescription)) {
            _result.description = null;
          } else {
            _result.description = _stmt.getText(_cursorIndexOfDescription);
          }
          _result.updatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt);
          _result.status = (int) (_stmt.getLong(_cursorIndexOfStatus));
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateStatus(final LibraryDatabase.RowIdentity row) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __statusUpdateAdapterOfRowIdentity.handle((SQLiteConnection) _connection, row);
      return null;
    });
  }

  @Override
  public List<ConstantEntity> getAll() {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteConnection _db = (SQLiteConnection) _connection;
      // Returns rows of every status, in no defined order.
      final SQLiteStatement _stmt = _db.prepare("SELECT * FROM constants");
      try {
        final int _cursorIndexOfRowId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "_id");
        final int _cursorIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _cursorIndexOfSubscript = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscript");
        final int _cursorIndexOfExpression = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expression");
        final int _cursorIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _cursorIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modified");
        final int _cursorIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final List<ConstantEntity> _result = new ArrayList<ConstantEntity>();
        while (_stmt.step()) {
          final ConstantEntity _item;
          _item = new ConstantEntity();
          _item.rowId = _stmt.getLong(_cursorIndexOfRowId);
          if (_stmt.isNull(_cursorIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = _stmt.getText(_cursorIndexOfName);
          }
          if (_stmt.isNull(_cursorIndexOfSubscript)) {
            _item.subscript = null;
          } else {
            _item.subscript = _stmt.getText(_cursorIndexOfSubscript);
          }
          if (_stmt.isNull(_cursorIndexOfExpression)) {
            _item.expression = null;
          } else {
            _item.expression = _stmt.getText(_cursorIndexOfExpression);
          }
          if (_stmt.isNull(_cursorIndexOfDescription)) {
            _item.description = null;
          } else {
            _item.description = _stmt.getText(_cursorIndexOfDescription);
          }
          _item.updatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt);
          _item.status = (int) (_stmt.getLong(_cursorIndexOfStatus));
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public long insert(final ConstantEntity item) {
    return (long)DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The new row id, or the given rowId when it was non-zero.
      return __insertionAdapterOfConstantEntity.insertAndReturnId((SQLiteConnection) _connection, item);
    });
  }

  @Override
  public int update(final ConstantEntity item) {
    return (int)DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Returns the number of rows updated: 0 when no row has that id.
      return __updateAdapterOfConstantEntity.handle((SQLiteConnection) _connection, item);
    });
  }

  @Override
  public ConstantEntity findByName(final String name, final String subscript) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteConnection _db = (SQLiteConnection) _connection;
      // A NULL argument never matches, because NULL = NULL is not true in SQL. So a constant with
      // a NULL subscript cannot be found here. If there are duplicates, LIMIT 1 returns an
      // arbitrary one.
      final SQLiteStatement _stmt = _db.prepare("SELECT * FROM constants WHERE name = ? AND subscript = ? LIMIT 1");
      try {
        int _argIndex = 1;
        if (name == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, name);
        }
        _argIndex = 2;
        if (subscript == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, subscript);
        }
        final int _cursorIndexOfRowId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "_id");
        final int _cursorIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _cursorIndexOfSubscript = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscript");
        final int _cursorIndexOfExpression = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expression");
        final int _cursorIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _cursorIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modified");
        final int _cursorIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final ConstantEntity _result;
        if (_stmt.step()) {
          _result = new ConstantEntity();
          _result.rowId = _stmt.getLong(_cursorIndexOfRowId);
          if (_stmt.isNull(_cursorIndexOfName)) {
            _result.name = null;
          } else {
            _result.name = _stmt.getText(_cursorIndexOfName);
          }
          if (_stmt.isNull(_cursorIndexOfSubscript)) {
            _result.subscript = null;
          } else {
            _result.subscript = _stmt.getText(_cursorIndexOfSubscript);
          }
          if (_stmt.isNull(_cursorIndexOfExpression)) {
            _result.expression = null;
          } else {
            _result.expression = _stmt.getText(_cursorIndexOfExpression);
          }
          if (_stmt.isNull(_cursorIndexOfDescription)) {
            _result.description = null;
          } else {
            _result.description = _stmt.getText(_cursorIndexOfDescription);
          }
          _result.updatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt);
          _result.status = (int) (_stmt.getLong(_cursorIndexOfStatus));
        } else {
          // null means no constant has this name and subscript.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public LiveData<List<ConstantEntity>> getActive() {
    return __db.getInvalidationTracker().createLiveData(new String[]{"constants"}, false, (_connection) -> {
      final SQLiteConnection _db = (SQLiteConnection) _connection;
      // Only status 0 rows, with no ORDER BY, so order is not guaranteed.
      final SQLiteStatement _stmt = _db.prepare("SELECT * FROM constants WHERE status = 0");
      try {
        final int _cursorIndexOfRowId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "_id");
        final int _cursorIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _cursorIndexOfSubscript = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subscript");
        final int _cursorIndexOfExpression = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expression");
        final int _cursorIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _cursorIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "modified");
        final int _cursorIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final List<ConstantEntity> _result = new ArrayList<ConstantEntity>();
        while (_stmt.step()) {
          final ConstantEntity _item;
          _item = new ConstantEntity();
          _item.rowId = _stmt.getLong(_cursorIndexOfRowId);
          if (_stmt.isNull(_cursorIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = _stmt.getText(_cursorIndexOfName);
          }
          if (_stmt.isNull(_cursorIndexOfSubscript)) {
            _item.subscript = null;
          } else {
            _item.subscript = _stmt.getText(_cursorIndexOfSubscript);
          }
          if (_stmt.isNull(_cursorIndexOfExpression)) {
            _item.expression = null;
          } else {
            _item.expression = _stmt.getText(_cursorIndexOfExpression);
          }
          if (_stmt.isNull(_cursorIndexOfDescription)) {
            _item.description = null;
          } else {
            _item.description = _stmt.getText(_cursorIndexOfDescription);
          }
          _item.updatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt);
          _item.status = (int) (_stmt.getLong(_cursorIndexOfStatus));
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }
}
