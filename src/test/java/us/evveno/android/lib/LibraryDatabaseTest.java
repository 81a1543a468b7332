package us.evveno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.entries.ConstantEntity;
import app.entries.ExpressionEntity;
import app.entries.FunctionEntity;
import app.entries.FunctionListItem;
import entries.ShareEntry;

@RunWith(RobolectricTestRunner.class)
public class LibraryDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void closeDatabase() throws Exception {
        // getInstance keeps one database per process, but each test has its own files, empty: the app's start seeded them
        LibraryManagerTest.dropLibrary();
        context.deleteDatabase("library.db");
    }

    /** Room refuses blocking queries on the main thread: run them on the database's own executor. */
    private static <T> T inBackground(LibraryDatabase db, Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        db.execute(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private static <T> T firstValue(LiveData<?> live) throws InterruptedException {
        Object[] box = new Object[1];
        Observer<Object> observer = v -> box[0] = v;
        ((LiveData<Object>) live).observeForever(observer);
        for (int i = 0; i < 200 && box[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((LiveData<Object>) live).removeObserver(observer);
        return (T) box[0];
    }

    @Test
    public void daosInsertQueryUpdateAndDeleteRows() throws Exception {
        LibraryDatabase db = LibraryDatabase.getInstance(context);

        ConstantEntity g = new ConstantEntity();
        g.name = "g";
        g.subscript = "0";
        g.expression = "9.81";
        long gid = inBackground(db, () -> db.constantDao().insert(g));
        g.rowId = gid;
        g.expression = "9.80665";
        assertEquals(1, (int) inBackground(db, () -> db.constantDao().update(g)));
        assertEquals("9.80665", inBackground(db, () -> db.constantDao().findByName("g", "0")).expression);
        inBackground(db, () -> {
            db.constantDao().updateStatus(new LibraryDatabase.RowIdentity(gid, 1));
            return null;
        });
        List<FunctionListItem> constants = firstValue(db.constantDao().getFormulas());
        assertEquals("g[0]=9.80665", constants.get(0).formula);
        assertEquals(1, constants.get(0).status);
        assertTrue(((List<?>) firstValue(db.constantDao().getActive())).isEmpty());

        FunctionEntity f = new FunctionEntity();
        f.name = "f";
        f.params = "x";
        f.expression = "x^2+1";
        long fid = inBackground(db, () -> db.functionDao().insert(f));
        assertEquals("x^2+1", inBackground(db, () -> db.functionDao().getByName("f")).expression);
        FunctionEntity byId = firstValue(db.functionDao().getById(fid));
        assertEquals("x", byId.params);
        List<FunctionListItem> functions = firstValue(db.functionDao().getFormulas());
        assertEquals("f(x)", functions.get(0).formula);
        assertEquals(1, (int) inBackground(db, () -> db.functionDao().deleteById(fid)));
        assertTrue(inBackground(db, () -> db.functionDao().getAll()).isEmpty());

        ExpressionEntity e = new ExpressionEntity();
        e.name = "rows";
        e.type = "e";
        e.expression = "1+2";
        long eid = inBackground(db, () -> db.expressionDao().insertExpression(e));
        assertEquals(eid, inBackground(db, () -> db.expressionDao().findExpression("rows", "e")).rowId);
        List<FunctionListItem> saved = firstValue(db.expressionDao().getListItemsByType("e"));
        assertEquals("rows", saved.get(0).formula);
        ExpressionEntity loaded = firstValue(db.expressionDao().observeExpressionById(eid));
        assertEquals("1+2", loaded.expression);
        assertEquals(1, (int) inBackground(db, () -> db.expressionDao().deleteById(eid)));
        assertNull(inBackground(db, () -> db.expressionDao().findExpression("rows", "e")));
    }

    @Test
    public void migration9To10KeepsRows() throws Exception {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("library.db"), null);
        old.execSQL("CREATE TABLE constants (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, subscript TEXT, "
                + "expression TEXT, description TEXT, modified INTEGER, status INTEGER)");
        old.execSQL("CREATE TABLE functions (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, params TEXT, "
                + "expression TEXT, description TEXT, modified INTEGER, status INTEGER)");
        old.execSQL("CREATE TABLE expressions (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, expression TEXT, "
                + "description TEXT, modified INTEGER, type TEXT)");
        old.execSQL("INSERT INTO constants VALUES (7, 'g', '', '9.81', 'gravity', 1, 0)");
        old.execSQL("INSERT INTO functions VALUES (8, 'f', 'x', 'x^2+1', NULL, 1, 1)");
        old.execSQL("INSERT INTO expressions VALUES (9, 'rows', '1+2', NULL, 1, 'e')");
        old.setVersion(9);
        old.close();

        LibraryDatabase db = LibraryDatabase.getInstance(context);
        ConstantEntity g = inBackground(db, () -> db.constantDao().findByName("g", ""));
        assertEquals(7, g.rowId);
        assertEquals("gravity", g.description);
        assertEquals(8, inBackground(db, () -> db.functionDao().getByName("f")).rowId);
        assertEquals(9, inBackground(db, () -> db.expressionDao().findExpression("rows", "e")).rowId);
    }

    @Test
    public void providerAnswersAQueryForFunctions() throws Exception {
        LibraryDatabase db = LibraryDatabase.getInstance(context);
        FunctionEntity f = new FunctionEntity();
        f.name = "f";
        f.params = "x,y";
        f.expression = "x*y";
        inBackground(db, () -> db.functionDao().insert(f));
        // a provider on this test's database (the one made at start may hold an earlier test's)
        Robolectric.setupContentProvider(LibraryProvider.class, LibraryUris.authority);

        try (Cursor c = context.getContentResolver().query(LibraryUris.FunctionsUri.contentUri(),
                new String[]{"_id", "formula", "type"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("f(x,y)", c.getString(1));
            assertEquals("f", c.getString(2));
            assertEquals(1, c.getCount());
        }
        // no projection: all columns
        try (Cursor c = context.getContentResolver().query(LibraryUris.FunctionsUri.contentUri(),
                null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("f(x,y)", c.getString(c.getColumnIndexOrThrow("formula")));
            assertEquals("x*y", c.getString(c.getColumnIndexOrThrow("expression")));
        }
    }

    @Test
    public void sharedLibraryLeavesOutHiddenFunctions() throws Exception {
        LibraryDatabase db = LibraryDatabase.getInstance(context);
        FunctionEntity shown = new FunctionEntity();
        shown.name = "f";
        shown.params = "x";
        shown.expression = "x^2+1";
        inBackground(db, () -> db.functionDao().insert(shown));
        FunctionEntity hidden = new FunctionEntity();
        hidden.name = "h";
        hidden.params = "x";
        hidden.expression = "x";
        hidden.status = 2;
        inBackground(db, () -> db.functionDao().insert(hidden));

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTitle("Library");
        ShareEntry entry = new ShareEntry(activity);
        assertEquals("Library.txt", entry.getTitle());
        File out = new File(activity.getCacheDir(), "shared.txt");
        inBackground(db, () -> {
            try (FileOutputStream fos = new FileOutputStream(out)) {
                entry.writeTo(fos);
            }
            return null;
        });
        JSONObject json = new JSONObject(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, json.getJSONArray("functions").length());
        assertEquals("f", json.getJSONArray("functions").getJSONObject(0).getString("name"));
    }
}
