/*
 * Implements FunctionDao on the `functions` table with Room's connection API. The constructor
 * builds three write adapters once: an insert, a full-row update and a status-only update. Reads
 * prepare their SQL on each call and copy columns into FunctionEntity or FunctionListItem objects.
 * deleteById, getByName, getAll, insert, update and updateStatus block through
 * DBUtil.performBlocking. getFormulas, getById and getActive return LiveData from the invalidation
 * tracker, which re-runs the query whenever `functions` changes. Every statement these methods
 * prepare themselves is closed in a finally block, so a failing step or bind does not leak it.
 */
package us.evveno.android.lib;

import androidx.lifecycle.LiveData;

import app.entries.FunctionEntity;
import app.entries.FunctionListItem;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;

public final class FunctionDaoImpl implements FunctionDao {

    /**
     * The Room database that every query and adapter call in this class runs against.
     */
    private final RoomDatabase database;
    /**
     * Used by insert; its SQL is produced by createQuery and filled by bind.
     */
    private final EntityInsertAdapter insertAdapter;
    /**
     * Used by update, writing every column of the row matched by _id.
     */
    private final EntityDeleteOrUpdateAdapter updateAdapter;
    /**
     * Used by updateStatus, writing only _id and status.
     */
    private final EntityDeleteOrUpdateAdapter updateStatusAdapter;

    public FunctionDaoImpl(RoomDatabase database) {
        this.database = database;
        // The Object overload casts and hands off to the typed bind below, so anything other than
        // a FunctionEntity fails with ClassCastException.
        this.insertAdapter = new EntityInsertAdapter() {
            @Override
            protected void bind(SQLiteStatement statement, Object entity) {
                bind(statement, (FunctionEntity) entity);
            }

            @Override
            protected String createQuery() {
                // nullif(?, 0) turns a rowId of 0 into NULL so SQLite assigns a fresh id. For
                // example, rowId 0 inserts as the next free id, while rowId 7 inserts as 7 and
                // aborts if 7 is already taken.
                return "INSERT OR ABORT INTO `functions` (`_id`,`name`,`params`,`expression`,`description`,`modified`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            protected void bind(SQLiteStatement statement, FunctionEntity functionsTable) {
                // Bind positions follow the column list: 1 _id, 2 name, 3 params, 4 expression, 5
                // description, 6 modified from updatedAt, 7 status.
                statement.bindLong(1, functionsTable.rowId);
                // Each nullable string binds NULL explicitly, because bindText takes a non-null
                // string.
                if (functionsTable.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, functionsTable.name);
                }
                if (functionsTable.params == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindText(3, functionsTable.params);
                }
                if (functionsTable.expression == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindText(4, functionsTable.expression);
                }
                if (functionsTable.description == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindText(5, functionsTable.description);
                }
                statement.bindLong(6, functionsTable.updatedAt);
                statement.bindLong(7, functionsTable.status);
            }
        };
        // Writes a whole FunctionEntity back over the row with the same _id; handle returns how
        // many rows changed.
        this.updateAdapter = new EntityDeleteOrUpdateAdapter() {
            @Override
            protected void bind(SQLiteStatement statement, Object entity) {
                bind(statement, (FunctionEntity) entity);
            }

            @Override
            protected String createQuery() {
                // OR REPLACE means that if the new values break a uniqueness constraint, the
                // conflicting row is deleted first. _id is set to the same value it is matched on,
                // so the id never changes.
                return "UPDATE OR REPLACE `functions` SET `_id` = ?,`name` = ?,`params` = ?,`expression` = ?,`description` = ?,`modified` = ?,`status` = ? WHERE `_id` = ?";
            }

            protected void bind(SQLiteStatement statement, FunctionEntity functionsTable) {
                statement.bindLong(1, functionsTable.rowId);
                if (functionsTable.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, functionsTable.name);
                }
                if (functionsTable.params == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindText(3, functionsTable.params);
                }
                if (functionsTable.expression == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindText(4, functionsTable.expression);
                }
                if (functionsTable.description == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindText(5, functionsTable.description);
                }
                statement.bindLong(6, functionsTable.updatedAt);
                statement.bindLong(7, functionsTable.status);
                // Parameter 8 is the WHERE key and repeats the rowId bound at position 1.
                statement.bindLong(8, functionsTable.rowId);
            }
        };
        // Status-only update keyed by a LibraryDatabase.RowIdentity rather than a full entity.
        this.updateStatusAdapter = new EntityDeleteOrUpdateAdapter() {
            @Override
            protected void bind(SQLiteStatement statement, Object rowIdentity) {
                bind(statement, (LibraryDatabase.RowIdentity) rowIdentity);
            }

            @Override
            protected String createQuery() {
                // OR ABORT stops the statement and leaves the row untouched on a constraint
                // conflict.
                return "UPDATE OR ABORT `functions` SET `_id` = ?,`status` = ? WHERE `_id` = ?";
            }

            protected void bind(SQLiteStatement statement, LibraryDatabase.RowIdentity rowIdentity) {
                statement.bindLong(1, rowIdentity.rowId);
                // The identity's count field is what lands in the status column; _id is bound
                // twice, as the new and matched value.
                statement.bindLong(2, rowIdentity.count);
                statement.bindLong(3, rowIdentity.rowId);
            }
        };
    }

	/**
	 * The DAO declares no type converters, so an empty list is returned.
	 */
	public static List getRequiredConverters() {
		return Collections.EMPTY_LIST;
	}

    @Override
    public int deleteById(final long id) {
        return (int) DBUtil.performBlocking(this.database, false, true, given -> {
            SQLiteConnection connection = (SQLiteConnection) given;
            SQLiteStatement statement = connection.prepare("DELETE FROM functions WHERE _id = ?");
            try {
                statement.bindLong(1, id);
                statement.step();
                // The change count is read from the connection before the statement is closed, so
                // it still reflects this DELETE.
                return SQLiteConnectionUtil.getTotalChangedRows(connection);
            } finally {
                statement.close();
            }
        });
    }

    @Override
    public LiveData getFormulas() {
        // With name "sq" and params "x" the formula column is "sq(x)". A NULL name or params makes
        // the whole concatenation NULL in SQLite, which the isNull check maps to null. Only status
        // 0 or 1 rows are returned, sorted by name.
        final String sql = "SELECT _id, name || '(' || params || ')' as formula, description, 'f' as type, status FROM functions WHERE status in (0, 1) ORDER BY name ASC";
        final String[] tables = new String[]{"functions"};
        // The false argument runs the query outside a transaction; the LiveData re-queries and
        // emits a new list after any write to `functions`.
        return database.getInvalidationTracker().createLiveData(tables, false, given -> {
            SQLiteConnection connection = (SQLiteConnection) given;
            SQLiteStatement statement = connection.prepare(sql);
            try {
                final List list = new ArrayList();
                while (statement.step()) {
                    final FunctionListItem item = new FunctionListItem();
                    // Columns are read by position because the select list fixes their order: 0
                    // id, 1 formula, 2 description, 3 type, 4 status.
                    item.rowId = statement.getLong(0);
                    if (statement.isNull(1)) {
                        item.formula = null;
                    } else {
                        item.formula = statement.getText(1);
                    }
                    if (statement.isNull(2)) {
                        item.description = null;
                    } else {
                        item.description = statement.getText(2);
                    }
                    if (statement.isNull(3)) {
                        item.type = null;
                    } else {
                        item.type = statement.getText(3);
                    }
                    // status is stored as a long and narrowed to int.
                    item.status = (int) statement.getLong(4);
                    list.add(item);
                }
                return list;
            } finally {
                statement.close();
            }
        });
    }

    @Override
    public LiveData getById(final long id) {
        final String sql = "SELECT * FROM functions WHERE _id = ?";
        final String[] tables = new String[]{"functions"};
        return database.getInvalidationTracker().createLiveData(tables, false, given -> {
            SQLiteConnection conn = (SQLiteConnection) given;
            SQLiteStatement statement = conn.prepare(sql);
            try {
                statement.bindLong(1, id);
                // Indexes are looked up by name because SELECT * fixes no order; a missing column
                // throws instead of reading the wrong one.
                int columnIndexRowId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "_id");
                int columnIndexName = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
                int columnIndexParams = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "params");
                int columnIndexExpression = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "expression");
                int columnIndexDescription = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "description");
                int columnIndexModified = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "modified");
                int columnIndexStatus = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "status");
                final FunctionEntity functionEntity;
                // Only the first row is read, since one id can match at most one row.
                if (statement.step()) {
                    functionEntity = new FunctionEntity();
                    functionEntity.rowId = statement.getLong(columnIndexRowId);
                    if (statement.isNull(columnIndexName)) {
                        functionEntity.name = null;
                    } else {
                        functionEntity.name = statement.getText(columnIndexName);
                    }
                    if (statement.isNull(columnIndexParams)) {
                        functionEntity.params = null;
                    } else {
                        functionEntity.params = statement.getText(columnIndexParams);
                    }
                    if (statement.isNull(columnIndexExpression)) {
                        functionEntity.expression = null;
                    } else {
                        functionEntity.expression = statement.getText(columnIndexExpression);
                    }
                    if (statement.isNull(columnIndexDescription)) {
                        functionEntity.description = null;
                    } else {
                        functionEntity.description = statement.getText(columnIndexDescription);
                    }
                    functionEntity.updatedAt = statement.getLong(columnIndexModified);
                    functionEntity.status = (int) statement.getLong(columnIndexStatus);
                } else {
                    functionEntity = null;
                }
                return functionEntity;
            } finally {
                statement.close();
            }
        });
    }

    @Override
    public void updateStatus(final LibraryDatabase.RowIdentity rowId) {
        DBUtil.performBlocking(this.database, false, true, given -> {
            updateStatusAdapter.handle((SQLiteConnection) given, rowId);
            return null;
        });
    }

    @Override
    public FunctionEntity getByName(final String name) {
        return (FunctionEntity) DBUtil.performBlocking(this.database, true, false, given -> {
            SQLiteConnection connection = (SQLiteConnection) given;
            SQLiteStatement statement = connection.prepare("SELECT * FROM functions WHERE name = ? LIMIT 1");
            try {
                if (name == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, name);
                }
                int columnIndexRowId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "_id");
                int columnIndexName = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
                int columnIndexParams = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "params");
                int columnIndexExpression = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "expression");
                int columnIndexDescription = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "description");
                int columnIndexModified = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "modified");
                int columnIndexStatus = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "status");
                final FunctionEntity functionEntity;
                if (statement.step()) {
                    functionEntity = new FunctionEntity();
                    functionEntity.rowId = statement.getLong(columnIndexRowId);
                    if (statement.isNull(columnIndexName)) {
                        functionEntity.name = null;
                    } else {
                        functionEntity.name = statement.getText(columnIndexName);
                    }
                    if (statement.isNull(columnIndexParams)) {
                        functionEntity.params = null;
                    } else {
                        functionEntity.params = statement.getText(columnIndexParams);
                    }
                    if (statement.isNull(columnIndexExpression)) {
                        functionEntity.expression = null;
                    } else {
                        functionEntity.expression = statement.getText(columnIndexExpression);
                    }
                    if (statement.isNull(columnIndexDescription)) {
                        functionEntity.description = null;
                    } else {
                        functionEntity.description = statement.getText(columnIndexDescription);
                    }
                    functionEntity.updatedAt = statement.getLong(columnIndexModified);
                    functionEntity.status = (int) statement.getLong(columnIndexStatus);
                } else {
                    functionEntity = null;
                }
                return functionEntity;
            } finally {
                statement.close();
            }
        });
    }

    @Override
    public List getAll() {
        return (List) DBUtil.performBlocking(this.database, true, false, given -> {
            SQLiteConnection connection = (SQLiteConnection) given;
            SQLiteStatement statement = connection.prepare("SELECT * FROM functions");
            try {
                int columnIndexRowId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "_id");
                int columnIndexName = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
                int columnIndexParams = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "params");
                int columnIndexExpression = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "expression");
                int columnIndexDescription = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "description");
                int columnIndexModified = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "modified");
                int columnIndexStatus = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "status");
                final List list = new ArrayList();
                // Each step advances to the next row until the result set is exhausted.
                while (statement.step()) {
					FunctionEntity functionEntity = new FunctionEntity();
                    functionEntity.rowId = statement.getLong(columnIndexRowId);
                    if (statement.isNull(columnIndexName)) {
                        functionEntity.name = null;
                    } else {
                        functionEntity.name = statement.getText(columnIndexName);
                    }
                    if (statement.isNull(columnIndexParams)) {
                        functionEntity.params = null;
                    } else {
                        functionEntity.params = statement.getText(columnIndexParams);
                    }
                    if (statement.isNull(columnIndexExpression)) {
                        functionEntity.expression = null;
                    } else {
                        functionEntity.expression = statement.getText(columnIndexExpression);
                    }
                    if (statement.isNull(columnIndexDescription)) {
                        functionEntity.description = null;
                    } else {
                        functionEntity.description = statement.getText(columnIndexDescription);
                    }
                    functionEntity.updatedAt = statement.getLong(columnIndexModified);
                    functionEntity.status = (int) statement.getLong(columnIndexStatus);
                    list.add(functionEntity);
                }
                return list;
            } finally {
                statement.close();
            }
        });
    }

    @Override
    public long insert(final FunctionEntity entity) {
        return (Long) DBUtil.performBlocking(database, false, true, given -> insertAdapter.insertAndReturnId((SQLiteConnection) given, entity));
    }

    @Override
    public int update(final FunctionEntity entity) {
        return ((Integer) DBUtil.performBlocking(database, false, true, given -> updateAdapter.handle((SQLiteConnection) given, entity))).intValue();
    }

    @Override
    public LiveData getActive() {
        // The status filter is fixed in the SQL, so this query takes no bound parameters.
        final String sql = "SELECT * FROM functions WHERE status = 0";
        final String[] tables = new String[]{"functions"};
        return database.getInvalidationTracker().createLiveData(tables, false, given -> {
            SQLiteConnection connection = (SQLiteConnection) given;
            SQLiteStatement statement = connection.prepare(sql);
            try {
                int columnIndexRowId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "_id");
                int columnIndexName = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
                int columnIndexParams = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "params");
                int columnIndexExpression = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "expression");
                int columnIndexDescription = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "description");
                int columnIndexModified = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "modified");
                int columnIndexStatus = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "status");
                final List list = new ArrayList();
                while (statement.step()) {
					FunctionEntity functionEntity = new FunctionEntity();
                    functionEntity.rowId = statement.getLong(columnIndexRowId);
                    if (statement.isNull(columnIndexName)) {
                        functionEntity.name = null;
                    } else {
                        functionEntity.name = statement.getText(columnIndexName);
                    }
                    if (statement.isNull(columnIndexParams)) {
                        functionEntity.params = null;
                    } else {
                        functionEntity.params = statement.getText(columnIndexParams);
                    }
                    if (statement.isNull(columnIndexExpression)) {
                        functionEntity.expression = null;
                    } else {
                        functionEntity.expression = statement.getText(columnIndexExpression);
                    }
                    if (statement.isNull(columnIndexDescription)) {
                        functionEntity.description = null;
                    } else {
                        functionEntity.description = statement.getText(columnIndexDescription);
                    }
                    functionEntity.updatedAt = statement.getLong(columnIndexModified);
                    functionEntity.status = (int) statement.getLong(columnIndexStatus);
                    list.add(functionEntity);
                }
                return list;
            } finally {
                statement.close();
            }
        });
    }
}
