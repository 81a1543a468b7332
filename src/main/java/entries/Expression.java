package entries;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.entries.CalculatorDao;
import app.entries.ExpressionEntity;
import app.entries.FunctionListItem;

/**
 * Room access for the `expressions` table (the CalculatorDao of LibraryDatabase_Impl), in the
 * form of the other DAO implementations: writes run in a transaction, list queries are LiveData
 * that re-query when the table changes.
 */
public final class Expression implements CalculatorDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<ExpressionEntity> __insertionAdapterOfExpressionEntity;

  private final EntityDeleteOrUpdateAdapter<ExpressionEntity> __updateAdapterOfExpressionEntity;

  public Expression(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfExpressionEntity = new EntityInsertAdapter<ExpressionEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `expressions` (`_id`,`name`,`expression`,`description`,`modified`,`type`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(SQLiteStatement statement, ExpressionEntity entity) {
        bindEntity(statement, entity);
      }
    };
    this.__updateAdapterOfExpressionEntity = new EntityDeleteOrUpdateAdapter<ExpressionEntity>() {
      @Override
      protected String createQuery() {
        return "UPDATE OR REPLACE `expressions` SET `_id` = ?,`name` = ?,`expression` = ?,`description` = ?,`modified` = ?,`type` = ? WHERE `_id` = ?";
      }

      @Override
      protected void bind(SQLiteStatement statement, ExpressionEntity entity) {
        bindEntity(statement, entity);
        statement.bindLong(7, entity.rowId);
      }
    };
  }

  public static List getRequiredConverters() {
    return Collections.EMPTY_LIST;
  }

  private static void bindEntity(SQLiteStatement statement, ExpressionEntity entity) {
    statement.bindLong(1, entity.rowId);
    bindText(statement, 2, entity.name);
    bindText(statement, 3, entity.expression);
    bindText(statement, 4, entity.description);
    statement.bindLong(5, entity.updatedAt);
    bindText(statement, 6, entity.type);
  }

  private static void bindText(SQLiteStatement statement, int index, String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindText(index, value);
    }
  }

  private static String getText(SQLiteStatement statement, int index) {
    return statement.isNull(index) ? null : statement.getText(index);
  }

  /** Reads every row of a SELECT * statement, by column name. */
  private static List<ExpressionEntity> readEntities(SQLiteStatement stmt) {
    final int rowId = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "_id");
    final int name = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "name");
    final int expression = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "expression");
    final int description = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "description");
    final int modified = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "modified");
    final int type = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "type");
    final List<ExpressionEntity> result = new ArrayList<ExpressionEntity>();
    while (stmt.step()) {
      final ExpressionEntity item = new ExpressionEntity();
      item.rowId = stmt.getLong(rowId);
      item.name = getText(stmt, name);
      item.expression = getText(stmt, expression);
      item.description = getText(stmt, description);
      item.updatedAt = stmt.getLong(modified);
      item.type = getText(stmt, type);
      result.add(item);
    }
    return result;
  }

  /** Runs a SELECT * with id or text (or null) arguments; null when no row matches. */
  private static ExpressionEntity querySingle(SQLiteConnection db, String sql, Object... args) {
    final SQLiteStatement stmt = db.prepare(sql);
    try {
      for (int i = 0; i < args.length; i++) {
        if (args[i] instanceof Long) {
          stmt.bindLong(i + 1, (Long) args[i]);
        } else {
          bindText(stmt, i + 1, (String) args[i]);
        }
      }
      final List<ExpressionEntity> result = readEntities(stmt);
      return result.isEmpty() ? null : result.get(0);
    } finally {
      stmt.close();
    }
  }

  /** List rows: the name is the display text, status is always 0 as in LibraryProvider. */
  private static List<FunctionListItem> queryListItems(SQLiteConnection db, String sql, String... args) {
    final SQLiteStatement stmt = db.prepare(sql);
    try {
      for (int i = 0; i < args.length; i++) {
        bindText(stmt, i + 1, args[i]);
      }
      final List<FunctionListItem> result = new ArrayList<FunctionListItem>();
      while (stmt.step()) {
        final FunctionListItem item = new FunctionListItem();
        item.rowId = stmt.getLong(0);
        item.formula = getText(stmt, 1);
        item.description = getText(stmt, 2);
        item.type = getText(stmt, 3);
        item.status = (int) stmt.getLong(4);
        result.add(item);
      }
      return result;
    } finally {
      stmt.close();
    }
  }

  @Override
  public long insertExpression(final ExpressionEntity ee) {
    return (long) DBUtil.performBlocking(__db, false, true, (_connection) ->
        __insertionAdapterOfExpressionEntity.insertAndReturnId(_connection, ee));
  }

  @Override
  public List getAllExpressions() {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare("SELECT * FROM expressions");
      try {
        return readEntities(_stmt);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public LiveData getFormulas() {
    return __db.getInvalidationTracker().createLiveData(new String[]{"expressions"}, false, (_connection) ->
        queryListItems(_connection, "SELECT _id, name as formula, description, type, 0 as status FROM expressions ORDER BY name ASC"));
  }

  @Override
  public LiveData getListItemsByType(final String type) {
    return __db.getInvalidationTracker().createLiveData(new String[]{"expressions"}, false, (_connection) ->
        queryListItems(_connection, "SELECT _id, name as formula, description, type, 0 as status FROM expressions WHERE type = ? ORDER BY name ASC", type));
  }

  @Override
  public LiveData observeExpressionByName(final String name) {
    return __db.getInvalidationTracker().createLiveData(new String[]{"expressions"}, false, (_connection) ->
        querySingle(_connection, "SELECT * FROM expressions WHERE name = ? LIMIT 1", name));
  }

  @Override
  public LiveData observeExpressionById(final long rowId) {
    return __db.getInvalidationTracker().createLiveData(new String[]{"expressions"}, false, (_connection) ->
        querySingle(_connection, "SELECT * FROM expressions WHERE _id = ?", rowId));
  }

  @Override
  public int updateExpression(final ExpressionEntity ee) {
    return (int) DBUtil.performBlocking(__db, false, true, (_connection) ->
        __updateAdapterOfExpressionEntity.handle(_connection, ee));
  }

  @Override
  public int deleteById(final long rowId) {
    return (int) DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare("DELETE FROM expressions WHERE _id = ?");
      try {
        _stmt.bindLong(1, rowId);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public ExpressionEntity findExpression(final String name, final String type) {
    return DBUtil.performBlocking(__db, true, false, (_connection) ->
        querySingle(_connection, "SELECT * FROM expressions WHERE name = ? AND type = ? LIMIT 1", name, type));
  }
}
