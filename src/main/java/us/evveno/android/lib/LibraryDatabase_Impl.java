package us.evveno.android.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import s1.z_2;

import app.entries.CalculatorDao;
import entries.Expression;

public final class LibraryDatabase_Impl extends LibraryDatabase {
  private volatile ConstantDao _constantDao;

  private volatile CalculatorDao _expressionDao;

  private volatile FunctionDao _functionDao;

  @Override
  protected z_2 l() {
    // The first string must equal the hash written to room_master_table below. The two literals
    // change together.
    final z_2 _openCallback = new z_2(10, "6c5825a2182d9e98d7dbd8d4aaf17aad", "c7eea5293eed12daa518c6eb9c1c2765") {
      @Override
      public void a(a2.b_2 _db) {
        // These statements must match the migration's new_ tables column for column, and the
        // expected column maps in j().
        a2.a_2.a(_db, "CREATE TABLE IF NOT EXISTS `constants` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `subscript` TEXT, `expression` TEXT, `description` TEXT, `modified` INTEGER NOT NULL, `status` INTEGER NOT NULL)");
        a2.a_2.a(_db, "CREATE TABLE IF NOT EXISTS `functions` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `params` TEXT, `expression` TEXT, `description` TEXT, `modified` INTEGER NOT NULL, `status` INTEGER NOT NULL)");
        a2.a_2.a(_db, "CREATE TABLE IF NOT EXISTS `expressions` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `expression` TEXT, `description` TEXT, `modified` INTEGER NOT NULL, `type` TEXT)");
        a2.a_2.a(_db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the fixed id, so reopening never adds a
        // second hash row.
        a2.a_2.a(_db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6c5825a2182d9e98d7dbd8d4aaf17aad')");
      }

      @Override
      public void b(a2.b_2 _db) {
        // Drops only the three data tables, not room_master_table.
        a2.a_2.a(_db, "DROP TABLE IF EXISTS `constants`");
        a2.a_2.a(_db, "DROP TABLE IF EXISTS `functions`");
        a2.a_2.a(_db, "DROP TABLE IF EXISTS `expressions`");
      }

      @Override
      public void f(a2.b_2 _db) {
      }

      @Override
      public void g(a2.b_2 _db) {
        LibraryDatabase_Impl.this.I(_db);
      }

      @Override
      public void h(a2.b_2 _db) {
      }

      @Override
      public void i(a2.b_2 _db) {
        x1.b_2.a(_db);
      }

      @Override
      public z_2.a_2 j(a2.b_2 _db) {
        // For each column, the third argument is true exactly where the CREATE statement says NOT
        // NULL, and the fourth is 1 only for the _id primary key. Any difference from the stored
        // schema makes the check fail with an Expected/Found message.
        final HashMap<String, x1.o_2.a_2> _columnsConstants = new HashMap<String, x1.o_2.a_2>(7);
        _columnsConstants.put("_id", new x1.o_2.a_2("_id", "INTEGER", true, 1, null, 1));
        _columnsConstants.put("name", new x1.o_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsConstants.put("subscript", new x1.o_2.a_2("subscript", "TEXT", false, 0, null, 1));
        _columnsConstants.put("expression", new x1.o_2.a_2("expression", "TEXT", false, 0, null, 1));
        _columnsConstants.put("description", new x1.o_2.a_2("description", "TEXT", false, 0, null, 1));
        _columnsConstants.put("modified", new x1.o_2.a_2("modified", "INTEGER", true, 0, null, 1));
        _columnsConstants.put("status", new x1.o_2.a_2("status", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysConstants = new HashSet(0);
        final HashSet _indicesConstants = new HashSet(0);
        final x1.o_2 _infoConstants = new x1.o_2("constants", _columnsConstants, _foreignKeysConstants, _indicesConstants);
        final x1.o_2 _existingConstants = x1.o_2.a(_db, "constants");
        // Returns on the first mismatching table, so later tables are not checked.
        if (!_infoConstants.equals(_existingConstants)) {
          return new z_2.a_2(false, "constants(us.evveno.android.lib.ConstantRow).\n"
                  + " Expected:\n" + _infoConstants + "\n"
                  + " Found:\n" + _existingConstants);
        }
        final HashMap<String, x1.o_2.a_2> _columnsFunctions = new HashMap<String, x1.o_2.a_2>(7);
        _columnsFunctions.put("_id", new x1.o_2.a_2("_id", "INTEGER", true, 1, null, 1));
        _columnsFunctions.put("name", new x1.o_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsFunctions.put("params", new x1.o_2.a_2("params", "TEXT", false, 0, null, 1));
        _columnsFunctions.put("expression", new x1.o_2.a_2("expression", "TEXT", false, 0, null, 1));
        _columnsFunctions.put("description", new x1.o_2.a_2("description", "TEXT", false, 0, null, 1));
        _columnsFunctions.put("modified", new x1.o_2.a_2("modified", "INTEGER", true, 0, null, 1));
        _columnsFunctions.put("status", new x1.o_2.a_2("status", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysFunctions = new HashSet(0);
        final HashSet _indicesFunctions = new HashSet(0);
        final x1.o_2 _infoFunctions = new x1.o_2("functions", _columnsFunctions, _foreignKeysFunctions, _indicesFunctions);
        final x1.o_2 _existingFunctions = x1.o_2.a(_db, "functions");
        if (!_infoFunctions.equals(_existingFunctions)) {
          return new z_2.a_2(false, "functions(us.evveno.android.lib.FunctionRow).\n"
                  + " Expected:\n" + _infoFunctions + "\n"
                  + " Found:\n" + _existingFunctions);
        }
        final HashMap<String, x1.o_2.a_2> _columnsExpressions = new HashMap<String, x1.o_2.a_2>(6);
        _columnsExpressions.put("_id", new x1.o_2.a_2("_id", "INTEGER", true, 1, null, 1));
        _columnsExpressions.put("name", new x1.o_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsExpressions.put("expression", new x1.o_2.a_2("expression", "TEXT", false, 0, null, 1));
        _columnsExpressions.put("description", new x1.o_2.a_2("description", "TEXT", false, 0, null, 1));
        _columnsExpressions.put("modified", new x1.o_2.a_2("modified", "INTEGER", true, 0, null, 1));
        _columnsExpressions.put("type", new x1.o_2.a_2("type", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysExpressions = new HashSet(0);
        final HashSet _indicesExpressions = new HashSet(0);
        final x1.o_2 _infoExpressions = new x1.o_2("expressions", _columnsExpressions, _foreignKeysExpressions, _indicesExpressions);
        final x1.o_2 _existingExpressions = x1.o_2.a(_db, "expressions");
        if (!_infoExpressions.equals(_existingExpressions)) {
          return new z_2.a_2(false, "expressions(us.evveno.android.lib.ExpressionRow).\n"
                  + " Expected:\n" + _infoExpressions + "\n"
                  + " Found:\n" + _existingExpressions);
        }
        // Reached only when all three tables match.
        return new z_2.a_2(true, null);
      }
    };
    return _openCallback;
  }

  @Override
  protected androidx.room.c_2 k() {
    final HashMap _shadowTablesMap = new HashMap(0);
    final HashMap _viewTables = new HashMap(0);
    // The table names must match the tables created above.
    return new androidx.room.c_2(this, _shadowTablesMap, _viewTables, "constants","functions","expressions");
  }

  @Override
  public List o(
      Map autoMigrationSpecsMap) {
    return new ArrayList<>();
  }

  @Override
  public Set v() {
    return new HashSet<>();
  }

  @Override
  protected Map y() {
    // Converters are keyed by DAO interface. Each entry needs a matching DAO getter below.
    final HashMap _typeConvertersMap = new HashMap();
    _typeConvertersMap.put(ConstantDao.class, ConstantDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(CalculatorDao.class, Expression.getRequiredConverters());
    _typeConvertersMap.put(FunctionDao.class, FunctionDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * Double-checked lazy creation. The field is volatile, so the unsynchronized fast path never
   * sees a partly built DAO, and only one instance is created.
   */
  @Override
  public ConstantDao constantDao() {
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
