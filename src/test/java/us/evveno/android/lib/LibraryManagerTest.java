package us.evveno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.context.SolutionContext;
import app.engine.FormatSettings;
import app.entries.ConstantEntity;
import app.entries.FunctionEntity;
import app.expr3.DefaultLoader;
import app.expr3.UndoableExpressionList;
import app.settings.AppFlags;
import app.settings.LicenseState;
import app.settings.SettingsHelper;
import config.ExpressionParser;
import eval.Node;
import plot.ExpressionEngine;

/** The library's evaluation table, as the calculator's rows and the graphs open it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() throws Exception {
        dropLibrary();
        AppFlags.signatureInvalid = false;
    }

    /** Drops the process-wide library (database and manager) once the seed import of a manager (the app's start makes one) has ended. */
    public static void dropLibrary() throws Exception {
        Field manager = LibraryManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        if (manager.get(null) != null) {
            Field executor = LibraryManager.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(manager.get(null))).submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
        for (Class<?> c : new Class<?>[] {LibraryDatabase.class, LibraryManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            if (f.get(null) instanceof LibraryDatabase) {
                ((LibraryDatabase) f.get(null)).close();
            }
            f.set(null, null);
        }
    }

    public static <T> T inBackground(LibraryDatabase db, Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        db.execute(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** One calculator row on top of the library table, once the manager has loaded what the test expects. */
    private static String evaluate(String text, String expected) throws Exception {
        String out = null;
        // openTable waits for a load in progress, not for one the library changes have yet to start
        Field table = LibraryManager.class.getDeclaredField("table");
        table.setAccessible(true);
        for (int i = 0; i < 300 && !expected.equals(out); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            if (table.get(LibraryManager.getInstance(RuntimeEnvironment.getApplication())) == null) {
                continue;
            }
            SolutionContext box = new SolutionContext(LibraryManager.openTable());
            FormatSettings settings = new FormatSettings();
            ExpressionParser parser = new ExpressionParser(box, settings);
            ExpressionEngine engine = new ExpressionEngine(settings);
            try {
                Node parsed = engine.parseSafe(text, parser);
                out = engine.formatResult(parsed, parser, box).format(false);
            } catch (RuntimeException ex) {
                out = ex.getMessage();
            }
        }
        return out;
    }

    /** Starts the manager as the app does and waits for its seed import. */
    static LibraryDatabase startAndWait() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LibraryManager manager = LibraryManager.getInstance(context);
        Field started = LibraryManager.class.getDeclaredField("started");
        started.setAccessible(true);
        for (int i = 0; i < 500 && !started.getBoolean(manager); i++) {
            Thread.sleep(10);
        }
        return LibraryDatabase.getInstance(context);
    }

    /**
     * Starts the manager and waits for its seed import. The table loads on the first library change
     * the observers deliver after that (one that comes in during the import is passed over).
     */
    private LibraryDatabase startAndAddG() throws Exception {
        LibraryDatabase db = startAndWait();
        ConstantEntity g = new ConstantEntity();
        g.name = "g";
        g.subscript = "";
        g.expression = "9.81";
        inBackground(db, () -> db.constantDao().insert(g));
        return db;
    }

    @Test
    public void seedsTheLibraryAndEvaluatesUserConstantsAndFunctions() throws Exception {
        LibraryDatabase db = startAndAddG();
        assertEquals("19.62", evaluate("2g", "19.62"));
        // the seed's constants and functions are in the library and in the table
        List<ConstantEntity> constants = inBackground(db, () -> db.constantDao().getAll());
        assertEquals(6, constants.size());
        assertEquals(3, inBackground(db, () -> db.functionDao().getAll()).size());
        assertEquals("25", evaluate("hypot(7,24)", "25"));

        FunctionEntity f = new FunctionEntity();
        f.name = "f";
        f.params = "x";
        f.expression = "x^2+1";
        inBackground(db, () -> db.functionDao().insert(f));
        assertEquals("5", evaluate("f(2)", "5"));
    }

    @Test
    public void aTamperedInstallGetsAnEmptyTable() throws Exception {
        startAndAddG();
        assertEquals("25", evaluate("hypot(7,24)", "25"));
        // the scaleLimit gate: a wrong signature leaves the calculator without the library
        AppFlags.signatureInvalid = true;
        assertTrue(LibraryManager.openTable().getExecutors().isEmpty());
    }

    /** A calculator row computed by the worksheet's loader. */
    private String calculatorRow(boolean visible, String text) {
        FormatSettings config = new FormatSettings();
        config.setVisible(visible);
        DefaultLoader loader = new DefaultLoader(config, context);
        UndoableExpressionList rows = new UndoableExpressionList(text);
        loader.renderBatch(rows.getItems(), loader.newBox(), 10);
        app.expr3.Expression row = (app.expr3.Expression) rows.getItems().get(0);
        return row.getNode() == null ? null : row.getNode().format(false);
    }

    @Test
    public void theCalculatorSeesTheLibraryOnlyWhenTheLibraryIsShown() throws Exception {
        startAndAddG();
        assertEquals("19.62", evaluate("2g", "19.62"));
        // CalcActivity shows the library (FormatSettings visible) to licensed users only
        assertEquals("19.62", calculatorRow(true, "2g"));
        // the licence as an activity reads it: tests run unlicensed, so the calculator leaves g unknown
        LicenseState.parseLicense(SettingsHelper.getPrefs(context));
        assertEquals("2g", calculatorRow(LicenseState.isLicensed(), "2g"));
    }
}
