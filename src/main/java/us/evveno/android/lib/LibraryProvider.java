/*
 * Exposes three SQLite tables (constants, functions and expressions) through the Android
 * content-provider interface, backed by the app's Room database. onCreate builds a UriMatcher that
 * maps each table's collection path and its "/#" row path to codes 1 to 6. Each data method
 * switches on those codes to pick the table and, for row paths, to put an _id filter in front of
 * the caller's selection. Queries rename requested columns through per-table projection maps,
 * which also build display columns such as formula and type. Writes run through Room's open
 * helper, so constant and function changes also ask Room's invalidation tracker to refresh, and
 * each write that returns notifies content observers.
 */
package us.evveno.android.lib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;

import java.util.HashMap;
import java.util.Map;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

public class LibraryProvider extends ContentProvider {

    /**
     * Column map for the constants table, keyed by the name a caller asks for. The value is the
     * SQL placed in the SELECT list, so a key may stand for a computed expression rather than a
     * real column.
     */
    private static final Map<String, String> constantProjection = new HashMap<String, String>();

    static {
        constantProjection.put("_id", "_id");
        constantProjection.put("name", "name");
        constantProjection.put("subscript", "subscript");
        constantProjection.put("expression", "expression");
        constantProjection.put("description", "description");
        constantProjection.put("modified", "modified");
        // Builds a display string from name, optional subscript and expression. For example, name
        // g, subscript 0 and expression 9.8 give g[0]=9.8. An empty or NULL subscript fails the
        // LENGTH test and adds nothing, giving g=9.8.
        constantProjection.put("formula", "name||(CASE WHEN LENGTH(SUBSCRIPT) > 0 THEN '['||SUBSCRIPT||']' ELSE '' END)||'='||expression as formula");
        // A literal tag, so rows from constants and functions can be told apart when shown
        // together.
        constantProjection.put("type", "'c' as type");
        constantProjection.put("status", "status");
    }

    /**
     * Column map for the functions table. It has params where constants have subscript, and it
     * tags rows with 'f'.
     */
    private static final Map<String, String> functionProjection = new HashMap<String, String>();

    static {
        functionProjection.put("_id", "_id");
        functionProjection.put("name", "name");
        functionProjection.put("params", "params");
        functionProjection.put("expression", "expression");
        functionProjection.put("description", "description");
        functionProjection.put("modified", "modified");
        // For example, name f with params x,y yields f(x,y).
        functionProjection.put("formula", "name||'('||params||')' as formula");
        functionProjection.put("type", "'f' as type");
        functionProjection.put("status", "status");
    }

    /**
     * Column map for the expressions table. Here type is a stored column rather than a literal,
     * and status is the constant 0 because no status column is selected from this table.
     */
    private static final Map<String, String> expressionProjection = new HashMap<String, String>();

    static {
        expressionProjection.put("_id", "_id");
        expressionProjection.put("name", "name");
        expressionProjection.put("expression", "expression");
        expressionProjection.put("description", "description");
        expressionProjection.put("modified", "modified");
        expressionProjection.put("formula", "name as formula");
        expressionProjection.put("type", "type");
        expressionProjection.put("status", "0 as status");
    }

    /**
     * Built in onCreate and used by every public method; codes 1, 3 and 5 are collection URIs, and
     * 2, 4 and 6 are single-row URIs.
     */
    private UriMatcher uriMatcher;
    /**
     * Room's underlying open helper, used for raw table access that bypasses Room DAOs.
     */
    private SupportSQLiteOpenHelper database;
    /**
     * Room's tracker; refreshing it lets Room observers see changes made through this provider.
     */
    private InvalidationTracker invalidationTracker;

    // Translates the requested column names into the SQL expressions of the table
    private String[] mapProjection(String[] projection, Map<String, String> projectionMap) {
        // With no projection, every mapped expression is selected; the order follows HashMap
        // iteration, so column order is not fixed.
        if (projection == null) {
            return projectionMap.values().toArray(new String[0]);
        }
        String[] result = new String[projection.length];
        // Each requested name is swapped for its SQL expression by position; a name that is not a
        // key in the map gives null in that slot.
        for (int i = 0; i < projection.length; i++) {
            result[i] = projectionMap.get(projection[i]);
        }
        return result;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Must run before super.attachInfo, because the framework calls onCreate from there, and
        // onCreate registers the matcher patterns under this authority.
        LibraryUris.authority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SupportSQLiteDatabase db = database.getWritableDatabase();
        int count;
        String table;
        String constraint;

        switch (uriMatcher.match(uri)) {

            // The collection form deletes whatever the caller's selection matches; a null
            // selection deletes every row of the table.
            case 1:
                count = db.delete("constants", selection, selectionArgs);
                invalidationTracker.refreshVersionsAsync();
                break;
            case 2 :
                table = "constants";
                // Segment 1 is the numeric id after the table name, which the "#" pattern
                // guarantees. With selection "status=1" on constants/7, the filter becomes _id=7
                // AND (status=1).
                constraint = "_id=" + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(selection)) {
                    constraint += " AND (" + selection + ')';
                }
                count = db.delete(table, constraint, selectionArgs);
                invalidationTracker.refreshVersionsAsync();
                break;
            case 3:
                count = db.delete("functions", selection, selectionArgs);
                invalidationTracker.refreshVersionsAsync();
                break;
            case 4 :
                table = "functions";
                constraint = "_id=" + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(selection)) {
                    constraint += " AND (" + selection + ')';
                }
                count = db.delete(table, constraint, selectionArgs);
                invalidationTracker.refreshVersionsAsync();
                break;
            // Deletes from expressions do not refresh the invalidation tracker, unlike those on
            // the other two tables.
            case 5:
                count = db.delete("expressions", selection, selectionArgs);
                break;
            case 6 :
                table = "expressions";
                constraint = "_id=" + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(selection)) {
                    constraint += " AND (" + selection + ')';
                }
                count = db.delete(table, constraint, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the given URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;

    }

    @Override
    public String getType(Uri uri) {
        // Returns dir MIME types for collection codes and item types for row codes; an unmatched
        // URI throws rather than returning null.
        switch (uriMatcher.match(uri)) {

            case 1:
                return "vnd.android.cursor.dir/us.evveno.constant";
            case 2:
                return "vnd.android.cursor.item/us.evveno.constant";
            case 3:
                return "vnd.android.cursor.dir/us.evveno.function";
            case 4:
                return "vnd.android.cursor.item/us.evveno.function";
            case 5:
                return "vnd.android.cursor.dir/us.evveno.expression";
            case 6:
                return "vnd.android.cursor.item/us.evveno.expression";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        long rowId;

        // Only collection URIs accept inserts; a row URI such as constants/5 falls to the default
        // branch and throws.
        switch (uriMatcher.match(uri)) {

            case 1:

                // Make a copy of the input values or create a new instance
                if (initialValues != null) {
                    // Copying leaves the caller's ContentValues untouched when defaults are added
                    // below.
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }

                // Make sure that the fields are all set
                long now = System.currentTimeMillis();
                // name and expression are required, while modified defaults to the current time in
                // milliseconds and status defaults to 0.
                if (!values.containsKey("name")) {
                    throw new IllegalArgumentException("Missing constant name");
                }
                if (!values.containsKey("expression")) {
                    throw new IllegalArgumentException("Missing constant expression");
                }
                if (!values.containsKey("modified")) {
                    values.put("modified", now);
                }
                if (!values.containsKey("status")) {
                    values.put("status", 0);
                }

                // CONFLICT_REPLACE makes a row that breaks a uniqueness constraint replace the
                // existing row instead of failing.
                rowId = database.getWritableDatabase().insert("constants", SQLiteDatabase.CONFLICT_REPLACE, values);
                // A row id that is not above zero is treated as failure and ends in SQLException
                // after the switch case.
                if (rowId > 0) {
                    invalidationTracker.refreshVersionsAsync();
                    // The notification goes to the new row's URI, built from the constants base
                    // URI and the id, rather than to the URI passed in.
                    Uri newUri = ContentUris.withAppendedId(LibraryUris.ConstantsUri.contentUri(), rowId);
                    getContext().getContentResolver().notifyChange(newUri, null);
                    return newUri;
                }

                throw new SQLException("Failed to insert row into " + uri);
            case 3:

                // Make a copy of the input values or create a new instance
                if (initialValues != null) {
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }

                // Make sure that the fields are all set
                now = System.currentTimeMillis();
                if (!values.containsKey("name")) {
                    throw new IllegalArgumentException("Missing function name");
                }
                if (!values.containsKey("expression")) {
                    throw new IllegalArgumentException("Missing function expression");
                }
                if (!values.containsKey("modified")) {
                    values.put("modified", now);
                }
                if (!values.containsKey("status")) {
                    values.put("status", 0);
                }

                rowId = database.getWritableDatabase().insert("functions", SQLiteDatabase.CONFLICT_REPLACE, values);
                if (rowId > 0) {
                    invalidationTracker.refreshVersionsAsync();
                    Uri newUri = ContentUris.withAppendedId(LibraryUris.FunctionsUri.contentUri(), rowId);
                    getContext().getContentResolver().notifyChange(newUri, null);
                    return newUri;
                }

                throw new SQLException("Failed to insert row into " + uri);
            // Expressions need a type value as well, have no status default, and do not refresh
            // the invalidation tracker.
            case 5:

                // Make a copy of the input values or create a new instance
                if (initialValues != null) {
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }

                // Make sure that the fields are all set
                now = System.currentTimeMillis();
                if (!values.containsKey("name")) {
                    throw new IllegalArgumentException("Missing expression name");
                }
                if (!values.containsKey("expression")) {
                    throw new IllegalArgumentException("Missing expression expression");
                }
                if (!values.containsKey("type")) {
                    throw new IllegalArgumentException("Missing type expression");
                }
                if (!values.containsKey("modified")) {
                    values.put("modified", now);
                }

                rowId = database.getWritableDatabase().insert("expressions", SQLiteDatabase.CONFLICT_REPLACE, values);
                if (rowId > 0) {
                    Uri newUri = ContentUris.withAppendedId(LibraryUris.ExpressionsUri.contentUri(), rowId);
                    getContext().getContentResolver().notifyChange(newUri, null);
                    return newUri;
                }

                throw new SQLException("Failed to insert row into " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Patterns use the authority set in attachInfo; "#" matches only a numeric segment.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(LibraryUris.authority, "constants", 1);
        uriMatcher.addURI(LibraryUris.authority, "constants/#", 2);
        uriMatcher.addURI(LibraryUris.authority, "functions", 3);
        uriMatcher.addURI(LibraryUris.authority, "functions/#", 4);
        uriMatcher.addURI(LibraryUris.authority, "expressions", 5);
        uriMatcher.addURI(LibraryUris.authority, "expressions/#", 6);

        // The provider shares the app's Room instance, so its writes and Room's own queries use
        // the same database.
        RoomDatabase roomHelper = LibraryDatabase.getInstance(getContext());
        database = roomHelper.getOpenHelper();
        invalidationTracker = roomHelper.getInvalidationTracker();

        // Returning true tells the framework the provider loaded; the database itself is opened
        // lazily on the first get*Database call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        final SupportSQLiteQueryBuilder builder;

        // Stays null for collection URIs; row URIs set it to an _id filter that is combined with
        // the selection below.
        String constraint = null;

        switch (uriMatcher.match(uri)) {

            case 1:
                builder = SupportSQLiteQueryBuilder.builder("constants");
                builder.columns(mapProjection(projection, constantProjection));
                // A default sort applies only to collection queries; row queries keep whatever
                // sortOrder was passed, which may be null.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "name ASC, subscript ASC";
                }
                break;
            case 2:
                builder = SupportSQLiteQueryBuilder.builder("constants");
                builder.columns(mapProjection(projection, constantProjection));
                // For the "#" patterns the last segment is the id, the same segment that delete
                // and update read as index 1.
                constraint = "_id=" + uri.getLastPathSegment();
                break;
            case 3:
                builder = SupportSQLiteQueryBuilder.builder("functions");
                builder.columns(mapProjection(projection, functionProjection));
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "name ASC";
                }
                break;
            case 4:
                builder = SupportSQLiteQueryBuilder.builder("functions");
                builder.columns(mapProjection(projection, functionProjection));
                constraint = "_id=" + uri.getLastPathSegment();
                break;
            case 5:
                builder = SupportSQLiteQueryBuilder.builder("expressions");
                builder.columns(mapProjection(projection, expressionProjection));
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "name ASC";
                }
                break;
            case 6:
                builder = SupportSQLiteQueryBuilder.builder("expressions");
                builder.columns(mapProjection(projection, expressionProjection));
                constraint = "_id=" + uri.getLastPathSegment();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (constraint != null) {
            if (selection == null) {
                selection = constraint;
            } else {
                // The caller's selection is wrapped in parentheses so its OR terms cannot escape
                // the _id filter; for example, functions/3 with "a=1 OR b=2" becomes _id=3 AND
                // (a=1 OR b=2).
                selection = constraint + " AND (" + selection + ")";
            }
        }

        builder.selection(selection, selectionArgs);
        builder.orderBy(sortOrder);
        SupportSQLiteQuery compiled = builder.create();

        // Logs the generated SQL on every query.
        Log.i("LibraryProvider", "Query: " + compiled.getSql());

        Cursor c = database.getReadableDatabase().query(compiled);

        // Ties the cursor to the query URI so that notifyChange calls from the write methods can
        // tell cursor users to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SupportSQLiteDatabase db = database.getWritableDatabase();
        int count;
        String table;
        String constraint;
        switch (uriMatcher.match(uri)) {

            case 1:
                // As with inserts, CONFLICT_REPLACE lets an update that hits a uniqueness
                // constraint replace the conflicting row.
                count = db.update("constants", SQLiteDatabase.CONFLICT_REPLACE, values, selection, selectionArgs);
                invalidationTracker.refreshVersionsAsync();
                break;
            case 2 :
                table = "constants";
                // Builds the row filter the same way as delete, so a caller's selection can only
                // narrow the single-row update.
                constraint = "_id=" + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(selection)) {
                    constraint += " AND (" + selection + ')';
                }
                count = db.update(table, SQLiteDatabase.CONFLICT_REPLACE, values, constraint, selectionArgs);
                invalidationTracker.refreshVersionsAsync();
                break;
            case 3:
                count = db.update("functions", SQLiteDatabase.CONFLICT_REPLACE, values, selection, selectionArgs);
                invalidationTracker.refreshVersionsAsync();
                break;
            case 4 :
                table = "functions";
                constraint = "_id=" + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(selection)) {
                    constraint += " AND (" + selection + ')';
                }
                count = db.update(table, SQLiteDatabase.CONFLICT_REPLACE, values, constraint, selectionArgs);
                invalidationTracker.refreshVersionsAsync();
                break;
            case 5:
                // Updates to expressions do not refresh the invalidation tracker, unlike updates
                // to the other two tables.
                count = db.update("expressions", SQLiteDatabase.CONFLICT_REPLACE, values, selection, selectionArgs);
                break;
            case 6 :
                table = "expressions";
                constraint = "_id=" + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(selection)) {
                    constraint += " AND (" + selection + ')';
                }
                count = db.update(table, SQLiteDatabase.CONFLICT_REPLACE, values, constraint, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies with the URI as given, so observers of a single-row URI are told even when
        // count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
