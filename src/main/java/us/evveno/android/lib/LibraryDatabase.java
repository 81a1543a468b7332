/*
 * Room database for a library of constants, functions and expressions, shared as one process-wide
 * instance from getInstance. It exposes the three DAOs and a single background thread that runs
 * work passed to execute. Upgrades from version 9 go through MIGRATION_9_10, while files at
 * versions 2 and 6 are wiped and recreated instead.
 */
package us.evveno.android.lib;

import android.content.Context;

import app.entries.CalculatorDao;
import app.settings.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class LibraryDatabase extends RoomDatabase {
    /**
     * Rebuilds each table by create, copy, drop and rename, the usual SQLite route for changing
     * column definitions that ALTER TABLE cannot change. The new definitions must match what the
     * schema check expects. The column lists must match between INSERT and SELECT.
     */
    private static final Migration MIGRATION_9_10 = new Migration(9, 10) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            String sql;
            sql = "CREATE TABLE IF NOT EXISTS `new_constants` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`name` TEXT, `subscript` TEXT, `expression` TEXT, `description` TEXT, " +
                    "`modified` INTEGER NOT NULL, `status` INTEGER NOT NULL)";
            database.execSQL(sql);
            sql = "INSERT INTO new_constants (_id, name, subscript, expression, description, " +
                    "modified, status) SELECT _id, name, subscript, expression, description, " +
                    "modified, status FROM constants";
            database.execSQL(sql);
            sql = "DROP TABLE constants";
            database.execSQL(sql);
            // The rename comes after the drop, because only then is the old name free.
            sql = "ALTER TABLE new_constants RENAME TO constants";
            database.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS `new_functions` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`name` TEXT, `params` TEXT, `expression` TEXT, `description` TEXT, " +
                    "`modified` INTEGER NOT NULL, `status` INTEGER NOT NULL)";
            database.execSQL(sql);
            sql = "INSERT INTO new_functions (_id, name, params, expression, description, " +
                    "modified, status) SELECT _id, name, params, expression, description, " +
                    "modified, status FROM functions";
            database.execSQL(sql);
            sql = "DROP TABLE functions";
            database.execSQL(sql);
            sql = "ALTER TABLE new_functions RENAME TO functions";
            database.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS `new_expressions` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`name` TEXT, `expression` TEXT, `description` TEXT, `modified` INTEGER NOT NULL, " +
                    "`type` TEXT)";
            database.execSQL(sql);
            sql = "INSERT INTO new_expressions (_id, name, expression, description, " +
                    "modified, type) SELECT _id, name, expression, description, " +
                    "modified, type FROM expressions";
            database.execSQL(sql);
            sql = "DROP TABLE expressions";
            database.execSQL(sql);
            sql = "ALTER TABLE new_expressions RENAME TO expressions";
            database.execSQL(sql);
        }
    };

    private static LibraryDatabase instance;
    /**
     * Synchronized so that concurrent first calls build only one instance. The application context
     * is used so that no activity is held for the process lifetime.
     */
    public synchronized static LibraryDatabase getInstance(Context appContext) {
        if (instance == null) {
            instance = Room
                    .databaseBuilder(appContext.getApplicationContext(),
                            LibraryDatabase.class, "library.db")
                    .addMigrations(MIGRATION_9_10)
                    .fallbackToDestructiveMigrationFrom(2, 6)
                    .build();
        }
        return instance;
    }
    private final ExecutorService executor;
    
    public LibraryDatabase() {
    	// With one thread, submitted tasks run one at a time in submission order, off the caller's
    	// thread.
    	this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("db-library.db"));
    }
    
    public abstract ConstantDao constantDao();
	public abstract FunctionDao functionDao();
	public abstract CalculatorDao expressionDao();
	
	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}
	
	/**
	 * Plain holder pairing a row id with a count.
	 */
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
