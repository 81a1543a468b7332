package us.evveno.android.lib;

import androidx.lifecycle.u_2;

import app.entries.FunctionEntity;
import app.entries.FunctionListItem;

import a2.d_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import s1.f_2;
import s1.s_2;

import x1.b_2;
import x1.i_2;
import x1.j_2;

/**
 * Maps FunctionEntity to the functions table field by field. A new column has to be added to each
 * adapter's SQL and binding and to every reader below.
 */
public final class FunctionDaoImpl implements FunctionDao {

    private final s_2 database;
    private final f_2 insertAdapter;
    private final s1.e_2 updateAdapter;
    private final s1.e_2 updateStatusAdapter;

    public FunctionDaoImpl(s_2 database) {
        this.database = database;
        this.insertAdapter = new f_2() {
            @Override
            protected void a(d_2 statement, Object entity) {
                bind(statement, (FunctionEntity) entity);
            }

            @Override
            protected String b() {
                // nullif turns a rowId of 0 into NULL, so an entity whose rowId is still 0 is
                // inserted without an explicit id. OR ABORT makes a constraint conflict fail the
                // insert instead of replacing a row.
                return "INSERT OR ABORT INTO `functions` (`_id`,`name`,`params`,`expression`,`description`,`modified`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            protected void bind(d_2 statement, FunctionEntity functionsTable) {
                // Positions 1 to 7 follow the column list in the SQL, and updatedAt goes into
                // `modified`. Null strings are bound as SQL NULL, not empty text.
                statement.e(1, functionsTable.rowId);
                if (functionsTable.name == null) {
                    statement.i(2);
                } else {
                    statement.L(2, functionsTable.name);
                }
                if (functionsTable.params == null) {
                    statement.i(3);
                } else {
                    statement.L(3, functionsTable.params);
                }
                if (functionsTable.expression == null) {
                    statement.i(4);
                } else {
                    statement.L(4, functionsTable.expression);
                }
                if (functionsTable.description == null) {
                    statement.i(5);
                } else {
                    statement.L(5, functionsTable.description);
                }
                statement.e(6, functionsTable.updatedAt);
                statement.e(7, functionsTable.status);
            }
        };
        this.updateAdapter = new s1.e_2() {
            @Override
            protected void a(d_2 statement, Object entity) {
                bind(statement, (FunctionEntity) entity);
            }

            @Override
            protected String b() {
                // With OR REPLACE, if the new values break a uniqueness constraint, SQLite deletes
                // the conflicting row rather than failing the update.
                return "UPDATE OR REPLACE `functions` SET `_id` = ?,`name` = ?,`params` = ?,`expression` = ?,`description` = ?,`modified` = ?,`status` = ? WHERE `_id` = ?";
            }

            protected void bind(d_2 statement, FunctionEntity functionsTable) {
                // rowId is bound twice, as the new `_id` at position 1 and in the WHERE clause at
                // position 8, so the id itself never changes.
                statement.e(1, functionsTable.rowId);
                if (functionsTable.name == null) {
                    statement.i(2);
                } else {
                    statement.L(2, functionsTable.name);
                }
                if (functionsTable.params == null) {
                    statement.i(3);
                } else {
                    statement.L(3, functionsTable.params);
                }
                if (functionsTable.expression == null) {
                    statement.i(4);
                } else {
                    statement.L(4, functionsTable.expression);
                }
                if (functionsTable.description == null) {
                    statement.i(5);
                } else {
                    statement.L(5, functionsTable.description);
                }
                statement.e(6, functionsTable.updatedAt);
                statement.e(7, functionsTable.status);
                statement.e(8, functionsTable.rowId);
            }
        };
        this.updateStatusAdapter = new s1.e_2() {
            @Override
            protected void a(d_2 statement, Object rowIdentity) {
                bind(statement, (LibraryDatabase.RowIdentity) rowIdentity);
            }

            @Override
            protected String b() {
                // Only `status` really changes; `_id` is set to its own value, as in the full
                // update. OR ABORT fails the statement on a conflict.
                return "UPDATE OR ABORT `functions` SET `_id` = ?,`status` = ? WHERE `_id` = ?";
            }

            protected void bind(d_2 statement, LibraryDatabase.RowIdentity rowIdentity) {
                // RowIdentity.count is what goes into `status`. For example, rowId 5 with count 1
                // sets row 5 to status 1.
                statement.e(1, rowIdentity.rowId);
                statement.e(2, rowIdentity.count);
                statement.e(3, rowIdentity.rowId);
            }
        };
    }

	/**
	 * Collections.EMPTY_LIST is shared and immutable; callers must not add to it.
	 */
	public static List emptyList() {
		return Collections.EMPTY_LIST;
	}

    @Override
    public int deleteById(final long id) {
        return (int) b_2.d(this.database, false, true, given -> {
            a2.b_2 connection = (a2.b_2) given;
            // An id with no row is not an error; the delete then affects no rows.
            d_2 statement = connection.L0("DELETE FROM functions WHERE _id = ?");
            try {
                statement.e(1, id);
                statement.D0();
                return i_2.b(connection);
            } finally {
                // The statement is closed even when binding or executing throws.
                statement.close();
            }
        });
    }

    @Override
    public u_2 getFormulas() {
        // formula joins name and params: name "f" with params "x,y" gives "f(x,y)". If either is
        // NULL, SQLite makes the whole formula NULL, hence the null check on column 1. type is
        // always 'f'. Only statuses 0 and 1 are listed, sorted by name.
        final String sql = "SELECT _id, name || '(' || params || ')' as formula, description, 'f' as type, status FROM functions WHERE status in (0, 1) ORDER BY name ASC";
        final String[] tables = new String[]{"functions"};
        return database.r().l(tables, false, given -> {
            a2.b_2 connection = (a2.b_2) given;
            d_2 statement = connection.L0(sql);
            try {
                final List list = new ArrayList();
                while (statement.D0()) {
                    final FunctionListItem item = new FunctionListItem();
                    // Columns are read by position, in the order of the SELECT list: 0 id, 1
                    // formula, 2 description, 3 type, 4 status.
                    item.rowId = statement.getLong(0);
                    if (statement.isNull(1)) {
                        item.formula = null;
                    } else {
                        item.formula = statement.f0(1);
                    }
                    if (statement.isNull(2)) {
                        item.description = null;
                    } else {
                        item.description = statement.f0(2);
                    }
                    if (statement.isNull(3)) {
                        item.type = null;
                    } else {
                        item.type = statement.f0(3);
                    }
                    // status is read as a long and narrowed to int.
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
    public u_2 getById(final long id) {
        final String sql = "SELECT * FROM functions WHERE _id = ?";
        final String[] tables = new String[]{"functions"};
        return database.r().l(tables, false, given -> {
            a2.b_2 conn = (a2.b_2) given;
            d_2 statement = conn.L0(sql);
            try {
                statement.e(1, id);
                // Indices are looked up by name because SELECT * does not fix the column order.
                int columnIndexRowId = j_2.c(statement, "_id");
                int columnIndexName = j_2.c(statement, "name");
                int columnIndexParams = j_2.c(statement, "params");
                int columnIndexExpression = j_2.c(statement, "expression");
                int columnIndexDescription = j_2.c(statement, "description");
                int columnIndexModified = j_2.c(statement, "modified");
                int columnIndexStatus = j_2.c(statement, "status");
                final FunctionEntity functionEntity;
                // At most one row is read. With no matching row the result is null.
                if (statement.D0()) {
                    functionEntity = new FunctionEntity();
                    functionEntity.rowId = statement.getLong(columnIndexRowId);
                    if (statement.isNull(columnIndexName)) {
                        functionEntity.name = null;
                    } else {
                        functionEntity.name = statement.f0(columnIndexName);
                    }
                    if (statement.isNull(columnIndexParams)) {
                        functionEntity.params = null;
                    } else {
                        functionEntity.params = statement.f0(columnIndexParams);
                    }
                    if (statement.isNull(columnIndexExpression)) {
                        functionEntity.expression = null;
                    } else {
                        functionEntity.expression = statement.f0(columnIndexExpression);
                    }
                    if (statement.isNull(columnIndexDescription)) {
                        functionEntity.description = null;
                    } else {
                        functionEntity.description = statement.f0(columnIndexDescription);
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
        b_2.d(this.database, false, true, given -> {
            updateStatusAdapter.c((a2.b_2) given, rowId);
            return null;
        });
    }

    @Override
    public FunctionEntity getByName(final String name) {
        return (FunctionEntity) b_2.d(this.database, true, false, given -> {
            a2.b_2 connection = (a2.b_2) given;
            // LIMIT 1 keeps only one row if several share the name.
            d_2 statement = connection.L0("SELECT * FROM functions WHERE name = ? LIMIT 1");
            try {
                // A null name is bound as SQL NULL. Since `name = NULL` is never true, the result
                // is then null.
                if (name == null) {
                    statement.i(1);
                } else {
                    statement.L(1, name);
                }
                int columnIndexRowId = j_2.c(statement, "_id");
                int columnIndexName = j_2.c(statement, "name");
                int columnIndexParams = j_2.c(statement, "params");
                int columnIndexExpression = j_2.c(statement, "expression");
                int columnIndexDescription = j_2.c(statement, "description");
                int columnIndexModified = j_2.c(statement, "modified");
                int columnIndexStatus = j_2.c(statement, "status");
                final FunctionEntity functionEntity;
                if (statement.D0()) {
                    functionEntity = new FunctionEntity();
                    functionEntity.rowId = statement.getLong(columnIndexRowId);
                    if (statement.isNull(columnIndexName)) {
                        functionEntity.name = null;
                    } else {
                        functionEntity.name = statement.f0(columnIndexName);
                    }
                    if (statement.isNull(columnIndexParams)) {
                        functionEntity.params = null;
                    } else {
                        functionEntity.params = statement.f0(columnIndexParams);
                    }
                    if (statement.isNull(columnIndexExpression)) {
                        functionEntity.expression = null;
                    } else {
                        functionEntity.expression = statement.f0(columnIndexExpression);
                    }
                    if (statement.isNull(columnIndexDescription)) {
                        functionEntity.description = null;
                    } else {
                        functionEntity.description = statement.f0(columnIndexDescription);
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
        return (List) b_2.d(this.database, true, false, given -> {
            a2.b_2 connection = (a2.b_2) given;
            // No filter on status; every row is returned.
            d_2 statement = connection.L0("SELECT * FROM functions");
            try {
                int columnIndexRowId = j_2.c(statement, "_id");
                int columnIndexName = j_2.c(statement, "name");
                int columnIndexParams = j_2.c(statement, "params");
                int columnIndexExpression = j_2.c(statement, "expression");
                int columnIndexDescription = j_2.c(statement, "description");
                int columnIndexModified = j_2.c(statement, "modified");
                int columnIndexStatus = j_2.c(statement, "status");
                final List list = new ArrayList();
                while (statement.D0()) {
					FunctionEntity functionEntity = new FunctionEntity();
                    functionEntity.rowId = statement.getLong(columnIndexRowId);
                    if (statement.isNull(columnIndexName)) {
                        functionEntity.name = null;
                    } else {
                        functionEntity.name = statement.f0(columnIndexName);
                    }
                    if (statement.isNull(columnIndexParams)) {
                        functionEntity.params = null;
                    } else {
                        functionEntity.params = statement.f0(columnIndexParams);
                    }
                    if (statement.isNull(columnIndexExpression)) {
                        functionEntity.expression = null;
                    } else {
                        functionEntity.expression = statement.f0(columnIndexExpression);
                    }
                    if (statement.isNull(columnIndexDescription)) {
                        functionEntity.description = null;
                    } else {
                        functionEntity.description = statement.f0(columnIndexDescription);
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
        return (Long) b_2.d(database, false, true, given -> insertAdapter.c((a2.b_2) given, entity));
    }

    @Override
    public int update(final FunctionEntity entity) {
        return ((Integer) b_2.d(database, false, true, given -> updateAdapter.c((a2.b_2) given, entity))).intValue();
    }

    @Override
    public u_2 getActive() {
        // Only status 0 is returned, while getFormulas also lists status 1.
        final String sql = "SELECT * FROM functions WHERE status = 0";
        final String[] tables = new String[]{"functions"};
        return database.r().l(tables, false, given -> {
            a2.b_2 connection = (a2.b_2) given;
            d_2 statement = connection.L0(sql);
            try {
                int columnIndexRowId = j_2.c(statement, "_id");
                int columnIndexName = j_2.c(statement, "name");
                int columnIndexParams = j_2.c(statement, "params");
                int columnIndexExpression = j_2.c(statement, "expression");
                int columnIndexDescription = j_2.c(statement, "description");
                int columnIndexModified = j_2.c(statement, "modified");
                int columnIndexStatus = j_2.c(statement, "status");
                final List list = new ArrayList();
                while (statement.D0()) {
					FunctionEntity functionEntity = new FunctionEntity();
                    functionEntity.rowId = statement.getLong(columnIndexRowId);
                    if (statement.isNull(columnIndexName)) {
                        functionEntity.name = null;
                    } else {
                        functionEntity.name = statement.f0(columnIndexName);
                    }
                    if (statement.isNull(columnIndexParams)) {
                        functionEntity.params = null;
                    } else {
                        functionEntity.params = statement.f0(columnIndexParams);
                    }
                    if (statement.isNull(columnIndexExpression)) {
                        functionEntity.expression = null;
                    } else {
                        functionEntity.expression = statement.f0(columnIndexExpression);
                    }
                    if (statement.isNull(columnIndexDescription)) {
                        functionEntity.description = null;
                    } else {
                        functionEntity.description = statement.f0(columnIndexDescription);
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
