package us.evveno.android.lib;

import android.content.Context;

import app.entries.CalculatorDao;
import settings.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import s1.s_2;

public abstract class LibraryDatabase extends s_2 {
    /**
     * Each table is rebuilt by create, copy, drop and rename, because SQLite's ALTER TABLE cannot
     * change existing column definitions. Copying must come before the drop, and the drop before
     * the rename frees the name. The new definitions must match the CREATE statements and expected
     * columns in LibraryDatabase_Impl, or the open-time check fails.
     */
    private static final v1.a_2 MIGRATION_9_10 = new v1.a_2(9, 10) {
        @Override
        public void b(b2.c_2 database) {
            String sql;
            sql = "CREATE TABLE IF NOT EXISTS `new_constants` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`name` TEXT, `subscript` TEXT, `expression` TEXT, `description` TEXT, " +
                    "`modified` INTEGER NOT NULL, `status` INTEGER NOT NULL)";
            database.u(sql);
            // _id is copied explicitly, so existing row ids survive the rebuild.
            sql = "INSERT INTO new_constants (_id, name, subscript, expression, description, " +
                    "modified, status) SELECT _id, name, subscript, expression, description, " +
                    "modified, status FROM constants";
            database.u(sql);
            sql = "DROP TABLE constants";
            database.u(sql);
            sql = "ALTER TABLE new_constants RENAME TO constants";
            database.u(sql);
            sql = "CREATE TABLE IF NOT EXISTS `new_functions` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`name` TEXT, `params` TEXT, `expression` TEXT, `description` TEXT, " +
                    "`modified` INTEGER NOT NULL, `status` INTEGER NOT NULL)";
            database.u(sql);
            sql = "INSERT INTO new_functions (_id, name, params, expression, description, " +
                    "modified, status) SELECT _id, name, params, expression, description, " +
                    "modified, status FROM functions";
            database.u(sql);
            sql = "DROP TABLE functions";
            database.u(sql);
            sql = "ALTER TABLE new_functions RENAME TO functions";
            database.u(sql);
            // expressions has no status column but does have type.
            sql = "CREATE TABLE IF NOT EXISTS `new_expressions` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`name` TEXT, `expression` TEXT, `description` TEXT, `modified` INTEGER NOT NULL, " +
                    "`type` TEXT)";
            database.u(sql);
            sql = "INSERT INTO new_expressions (_id, name, expression, description, " +
                    "modified, type) SELECT _id, name, expression, description, " +
                    "modified, type FROM expressions";
            database.u(sql);
            sql = "DROP TABLE expressions";
            database.u(sql);
            sql = "ALTER TABLE new_expressions RENAME TO expressions";
            database.u(sql);
        }
    };

    private static LibraryDatabase instance;
    /**
     * Synchronized so only one instance is ever built. The application context is used, so no
     * activity context is held by the static field.
     */
    public synchronized static LibraryDatabase getInstance(Context appContext) {
        if (instance == null) {
            instance = s1.o_2
                    .a(appContext.getApplicationContext(),
                            LibraryDatabase.class, "library.db")
                    .b(MIGRATION_9_10)
                    .f(2, 6)
                    .d();
        }
        return instance;
    }
    private final ExecutorService executor;
    
    public LibraryDatabase() {
    	// A single thread runs submitted work one task at a time, in submission order.
    	this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("db-library.db"));
    }
    
    public abstract ConstantDao constantDao();
	public abstract FunctionDao functionDao();
	public abstract CalculatorDao expressionDao();
	
	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}
	
	public static class RowIdentity {
		public long rowId;
		public int count;
		public RowIdentity(long rowId, int count) {
			super();
			this.rowId = rowId;
			this.count = count;
		}
	}
}
