package us.evveno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.entries.ConstantEntity;
import app.entries.FunctionEntity;

/** The library menu's Import: a picked file read through StreamTask into the database. */
@RunWith(RobolectricTestRunner.class)
public class LibraryImportTaskTest {

    @Before
    @After
    public void closeDatabase() throws Exception {
        LibraryManagerTest.dropLibrary();
    }

    private static Uri write(Activity activity, String text) throws Exception {
        File file = new File(activity.getCacheDir(), "library.txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    @Test
    public void importsAJsonLibrary() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Uri file = write(activity, "{\"constants\": [{\"name\": \"g\", \"expression\": \"9.81\"}],\n"
                + " \"functions\": [{\"name\": \"f\", \"params\": \"x\", \"expression\": \"x^2+1\"}],\n"
                + " \"expressions\": [{\"name\": \"rows\", \"expression\": \"1+2\", \"type\": \"e\"}]}");
        LibraryDatabase db = LibraryDatabase.getInstance(activity);
        db.execute(new LibraryImportTask(activity, file));
        ConstantEntity g = LibraryManagerTest.inBackground(db, () -> db.constantDao().findByName("g", ""));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Imported 3 entries", ShadowToast.getTextOfLatestToast());
        assertEquals("9.81", g.expression);
        FunctionEntity f = LibraryManagerTest.inBackground(db, () -> db.functionDao().getByName("f"));
        assertEquals("x^2+1", f.expression);
        assertEquals("1+2", LibraryManagerTest.inBackground(db,
                () -> db.expressionDao().findExpression("rows", "e")).expression);
    }

    @Test
    public void importsTheTextFormatAndSkipsBadNamesAndExisting() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Uri file = write(activity, "## a comment\n"
                + "def r = 5\n"
                + "def sq(x) {\n x^2 }\n"
                + "def bad(x,x) {\n x }\n"
                + "# Folder\n"
                + "def area {\n pi r^2\n}\n"
                + "def r = 6\n");
        LibraryDatabase db = LibraryDatabase.getInstance(activity);
        db.execute(new LibraryImportTask(activity, file));
        ConstantEntity r = LibraryManagerTest.inBackground(db, () -> db.constantDao().findByName("r", ""));
        shadowOf(Looper.getMainLooper()).idle();

        // the second r is not imported over the first: the task does not overwrite
        assertEquals("Imported 3 entries", ShadowToast.getTextOfLatestToast());
        assertEquals(" 5", r.expression);
        assertEquals("x^2", LibraryManagerTest.inBackground(db, () -> db.functionDao().getByName("sq")).expression);
        assertNull(LibraryManagerTest.inBackground(db, () -> db.functionDao().getByName("bad")));
        assertEquals("Folder", LibraryManagerTest.inBackground(db,
                () -> db.expressionDao().findExpression("area", "e")).description);
    }

    @Test
    public void aBadExpressionHeaderIsSkippedAndTheImportFinishes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Uri file = write(activity, "exp<e \"half\" {\n 1/2\n}\n"
                + "exp<e> half {\n 1/2\n}\n"
                + "def r = 5\n");
        LibraryDatabase db = LibraryDatabase.getInstance(activity);
        db.execute(new LibraryImportTask(activity, file));
        ConstantEntity r = LibraryManagerTest.inBackground(db, () -> db.constantDao().findByName("r", ""));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Imported 1 entries", ShadowToast.getTextOfLatestToast());
        assertEquals(" 5", r.expression);
    }
}
