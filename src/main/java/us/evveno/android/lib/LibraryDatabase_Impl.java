/*
 * Concrete Room database behind LibraryDatabase. Its open delegate creates, drops and validates
 * the constants, functions and expressions tables for schema version 10. The invalidation tracker
 * watches the same three tables, and each DAO getter lazily builds one implementation. Room calls
 * createAllTables for a new file, dropAllTables on destructive fallback, and onValidateSchema to
 * confirm that the file matches the expected columns. Table names and column definitions appear in
 * several places here and in MIGRATION_9_10, and all of them must agree.
 */
package us.evveno.android.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import app.entries.CalculatorDao;
import entries.Expression;

public final class LibraryDatabase_Impl extends LibraryDatabase {
  /**
   * volatile so that a DAO published inside the synchronized block is fully visible to threads
   * that read it without taking the lock.
   */
  private volatile ConstantDao _constantDao;

  private volatile CalculatorDao _expressionDao;

  private volatile FunctionDao _functionDao;

  @Override
  protected RoomOpenDelegate createOpenDelegate() {
    // Version 10 must equal the newest migration target. The two strings are identity hashes that
    // Room compares with room_master_table to detect a schema change made without a version bump.
    final RoomOpenDelegate _openCallback = new RoomOpenDelegate(10, "6c5825a2182d9e98d7dbd8d4aaf17aad", "c7bb051d41c8417a5643286577821f3e") {
      @Override
      public void createAllTables(SQLiteConnection _db) {
        SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS `constants` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `subscript` TEXT, `expression` TEXT, `description` TEXT, `modified` INTEGER NOT NULL, `status` INTEGER NOT NULL)");
        SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS `functions` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `params` TEXT, `expression` TEXT, `description` TEXT, `modified` INTEGER NOT NULL, `status` INTEGER NOT NULL)");
        SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS `expressions` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `expression` TEXT, `description` TEXT, `modified` INTEGER NOT NULL, `type` TEXT)");
        // Room's bookkeeping table. The hash stored in it is the same first string given to the
        // delegate, which keeps the next open from treating the schema as changed.
        SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(_db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6c5825a2182d9e98d7dbd8d4aaf17aad')");
      }

      @Override
      public void dropAllTables(SQLiteConnection _db) {
        // Only the three data tables are dropped; room_master_table is left for Room to rewrite.
        SQLite.execSQL(_db, "DROP TABLE IF EXISTS `constants`");
        SQLite.execSQL(_db, "DROP TABLE IF EXISTS `functions`");
        SQLite.execSQL(_db, "DROP TABLE IF EXISTS `expressions`");
      }

      @Override
      public void onCreate(SQLiteConnection _db) {
      }

      @Override
      public void onOpen(SQLiteConnection _db) {
        // The tracker needs an open connection, so it is set up here and not at construction.
        LibraryDatabase_Impl.this.internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(SQLiteConnection _db) {
      }

      @Override
      public void onPostMigrate(SQLiteConnection _db) {
        // Clears any FTS sync triggers after a migration.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection _db) {
        // Each column is described by name, declared type, not-null flag, primary key position (1
        // for _id, 0 otherwise), default value (none here) and origin. The map sizes match the
        // column counts: seven, seven and six.
        final HashMap<String, TableInfo.Column> _columnsConstants = new HashMap<String, TableInfo.Column>(7);
        _columnsConstants.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsConstants.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsConstants.put("subscript", new TableInfo.Column("subscript", "TEXT", false, 0, null, 1));
        _columnsConstants.put("expression", new TableInfo.Column("expression", "TEXT", false, 0, null, 1));
        _columnsConstants.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsConstants.put("modified", new TableInfo.Column("modified", "INTEGER", true, 0, null, 1));
        _columnsConstants.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysConstants = new HashSet(0);
        final HashSet _indicesConstants = new HashSet(0);
        final TableInfo _infoConstants = new TableInfo("constants", _columnsConstants, _foreignKeysConstants, _indicesConstants);
        final TableInfo _existingConstants = TableInfo.read(_db, "constants");
        // Checking stops at the first table that differs and reports the expected and found
        // definitions. Room then refuses to use the database.
        if (!_infoConstants.equals(_existingConstants)) {
          return new RoomOpenDelegate.ValidationResult(false, "constants(us.evveno.android.lib.ConstantRow).\n"
                  + " Expected:\n" + _infoConstants + "\n"
                  + " Found:\n" + _existingConstants);
        }
        final HashMap<String, TableInfo.Column> _columnsFunctions = new HashMap<String, TableInfo.Column>(7);
        _columnsFunctions.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsFunctions.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsFunctions.put("params", new TableInfo.Column("params", "TEXT", false, 0, null, 1));
        _columnsFunctions.put("expression", new TableInfo.Column("expression", "TEXT", false, 0, null, 1));
        _columnsFunctions.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsFunctions.put("modified", new TableInfo.Column("modified", "INTEGER", true, 0, null, 1));
        _columnsFunctions.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysFunctions = new HashSet(0);
        final HashSet _indicesFunctions = new HashSet(0);
        final TableInfo _infoFunctions = new TableInfo("functions", _columnsFunctions, _foreignKeysFunctions, _indicesFunctions);
        final TableInfo _existingFunctions = TableInfo.read(_db, "functions");
        if (!_infoFunctions.equals(_existingFunctions)) {
          return new RoomOpenDelegate.ValidationResult(false, "functions(us.evveno.android.lib.FunctionRow).\n"
                  + " Expected:\n" + _infoFunctions + "\n"
                  + " Found:\n" + _existingFunctions);
        }
        final HashMap<String, TableInfo.Column> _columnsExpressions = new HashMap<String, TableInfo.Column>(6);
        _columnsExpressions.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsExpressions.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsExpressions.put("expression", new TableInfo.Column("expression", "TEXT", false, 0, null, 1));
        _columnsExpressions.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsExpressions.put("modified", new TableInfo.Column("modified", "INTEGER", true, 0, null, 1));
        _columnsExpressions.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysExpressions = new HashSet(0);
        final HashSet _indicesExpressions = new HashSet(0);
        final TableInfo _infoExpressions = new TableInfo("expressions", _columnsExpressions, _foreignKeysExpressions, _indicesExpressions);
        final TableInfo _existingExpressions = TableInfo.read(_db, "expressions");
        if (!_infoExpressions.equals(_existingExpressions)) {
          return new RoomOpenDelegate.ValidationResult(false, "expressions(us.evveno.android.lib.ExpressionRow).\n"
                  + " Expected:\n" + _infoExpressions + "\n"
                  + " Found:\n" + _existingExpressions);
        }
        // All three tables matched.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openCallback;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap _shadowTablesMap = new HashMap(0);
    final HashMap _viewTables = new HashMap(0);
    // Observers are notified of changes to these three tables; there are no shadow or view tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "constants","functions","expressions");
  }

  @Override
  public void clearAllTables() {
    // false means there are no foreign keys to handle while the listed tables are cleared.
    super.performClear(false, "constants", "functions", "expressions");
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations; upgrades rely on the migrations added in getInstance.
    return new ArrayList<>();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap _typeConvertersMap = new HashMap();
    // Maps each DAO type to the converters its implementation requires, so Room can check that
    // they are supplied.
    _typeConvertersMap.put(ConstantDao.class, ConstantDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(CalculatorDao.class, Expression.getRequiredConverters());
    _typeConvertersMap.put(FunctionDao.class, FunctionDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ConstantDao constantDao() {
    // Double-checked locking. Once the DAO exists, the fast path skips the lock. The second null
    // test inside the lock keeps two threads from each creating one.
    if (_constantDao != null) {
      return _constantDao;
    } else {
      synchronized(this) {
        if(_constantDao == null) {
          _constantDao = new ConstantDaoImpl(this);
        }
        return _constantDao;
      }
    }
  }

  @Override
  public CalculatorDao expressionDao() {
    if (_expressionDao != null) {
      return _expressionDao;
    } else {
      synchronized(this) {
        if(_expressionDao == null) {
          // The expressions DAO is an Expression, used through the CalculatorDao type.
          _expressionDao = new Expression(this);
        }
        return _expressionDao;
      }
    }
  }

  @Override
  public FunctionDao functionDao() {
    if (_functionDao != null) {
      return _functionDao;
    } else {
      synchronized(this) {
        if(_functionDao == null) {
          _functionDao = new FunctionDaoImpl(this);
        }
        return _functionDao;
      }
    }
  }
}
