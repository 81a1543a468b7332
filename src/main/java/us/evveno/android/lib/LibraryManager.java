/*
 * Builds an evaluation table of the active library constants and functions from the library
 * database and rebuilds it whenever either list changes. The constructor observes both LiveData
 * lists for as long as the process runs and queues a one-time import of the bundled raw library
 * resource on a single-thread executor. When the import finishes, started is set and tryLoad runs.
 * Once both lists are present, tryLoad clears the table, raises the generation and submits a
 * LibraryLoadTask on the same executor. The task publishes its table only if its generation is
 * still the latest, then wakes waitForTable, which openTable uses to give callers a child context
 * over the shared table.
 */
package us.evveno.android.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.LiveData;

import algebra.Matrix2;
import algebra.MatrixVariable;

import config.ExpressionParser;

import app.context.ChildContext;
import app.context.ChildExecutorContext;
import app.context.Executor;
import app.context.ExecutorContext;

import app.engine.FormatSettings;

import app.entries.ConstantEntity;
import app.entries.FunctionEntity;

import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;

import expr.Expression;
import expr.NamedFunction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import plot.ExpressionEngine;

import app.settings.AppFlags;
import app.settings.DebugLog;
import app.settings.ErrorInfo;
import app.settings.LicenseState;
import app.settings.NamedThreadFactory;
import app.settings.SettingsHelper;

import us.evveno.android.R;

/**
 * A utility class to load library expression definitions and make them accessible as a function table.
 */
public class LibraryManager {
    private static LibraryManager instance;

    /**
     * A single thread, so the import always runs before any load, and loads run one at a time in
     * submission order.
     */
    private final ExecutorService executor;
    private final LiveData<List<ConstantEntity>> constantsData;
    private final LiveData<List<FunctionEntity>> functionsData;

    /** Protected by 'this' */
    private EvalContext table;
    /** Protected by 'this' */
    private ErrorInfo loadError;

    /** Protected by 'this' */
    private int generation;
    /**
     * Stays false until LibraryImporter.run ends; before that, tryLoad does nothing.
     */
    private boolean started;
    /**
     * Set by each data change, so tryLoad rebuilds even when a table already exists.
     */
    private boolean needUpdate;

    public LibraryManager(Context context) {
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("library"));

        started = false;
        needUpdate = true;

        LibraryDatabase db = LibraryDatabase.getInstance(context);
        constantsData = db.constantDao().getActive();
        functionsData = db.functionDao().getActive();

        // Each delivery only marks the table stale and asks for a load; until the import has
        // finished, tryLoad returns without starting one.
        constantsData.observeForever(c -> {
            DebugLog.debug("Library", "Library constants needUpdate: " + c.size());
            needUpdate = true;
            tryLoad();
        });
        functionsData.observeForever(f -> {
            DebugLog.debug("Library", "Library functions needUpdate: " + f.size());
            needUpdate = true;
            tryLoad();
        });

        // We will do the import only once
        if (!started) {
            executor.execute(new LibraryImporter(context));
        }
    }

    private final class LibraryImporter implements Runnable {
        private final Context context;

        private LibraryImporter(Context context) {
            this.context = context;
        }

        void importRawResource() throws IOException, JSONException {
            LibraryImportTask task = new LibraryImportTask(null, null);
            // Overwrite is set so the bundled entries replace stored rows during import.
            task.setOverwrite(true);
            InputStream is = context.getResources().openRawResource(R.raw.library);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            int count = task.importEntries(context, reader);
            DebugLog.debug("Library", "Imported " + count + " entries");
        }

        @Override
        public void run() {
            // Raising this value forces a reimport of the library resource.
            final int libraryVersion = 1;

            SharedPreferences prefs = SettingsHelper.getPrefs(context);
            // A missing key reads as 0, so the first run imports. A failed import leaves the
            // stored version unchanged, so the next LibraryManager created tries again.
            int currentVersion = prefs.getInt("libraryVersion", 0);

            if (currentVersion < libraryVersion) {
                try {
                    importRawResource();

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("libraryVersion", libraryVersion);
                    edit.apply();
                } catch (IOException | JSONException ex) {
                    Log.e("Library", "Library initial import failed", ex);
                }
            }
            // This is set even when the import failed, so loading proceeds with whatever the
            // database holds. A load is started here, since the observers may already have
            // delivered their lists and no further change may follow.
            started = true;
            needUpdate = true;
            tryLoad();
        }
    }

    /**
     * Builds a complete table from snapshots of the two lists, apart from the shared fields, and
     * publishes it only if no newer load has started meanwhile.
     */
    private final class LibraryLoadTask implements Runnable {
        private final int generation;
        private final List<ConstantEntity> constantsList;
        private final List<FunctionEntity> functionsList;

        EvalContext table;
        ErrorInfo error;

        LibraryLoadTask(int generation, List<ConstantEntity> constantsList, List<FunctionEntity> functionsList) {
            this.generation = generation;
            this.constantsList = constantsList;
            this.functionsList = functionsList;
            table = new ExecutorContext();
        }

        void loadConstants(List<ConstantEntity> constants) throws EvalException {
            List<Variable> vars = new ArrayList<>();
            List<String> definitions = new ArrayList<>();
            // Names are declared in a scratch child context first, so the real table receives only
            // finished definitions.
            EvalContext tmpTable = new ChildContext(table);
            ExpressionParser p = new ExpressionParser(tmpTable);
            for (ConstantEntity constant : constants) {
                String name = constant.name;
                String index = constant.subscript;
                String def = constant.expression;
                // Rows with an empty name or definition are skipped without an error.
                if (name.length() == 0 || def.length() == 0)
                    continue;

                Node indexNode = null;
                if (index.length() > 0) {
                    indexNode = p.parse(index);
                }
                Variable var = new Variable(name, indexNode);
                // The first pass declares every name with no value before any definition is
                // parsed, so the parser of the second pass sees all of them, including names
                // listed later.
                tmpTable.setVariable(var, null);

                vars.add(var);
                definitions.add(def);
            }
            p = new ExpressionParser(tmpTable);
            for (int i = 0; i < vars.size(); i++) {
                Variable var = vars.get(i);
                Node expression = p.parse(definitions.get(i));
                // The parsed form picks the variable kind: an Expression makes a NamedFunction, a
                // Matrix2 makes a MatrixVariable, and anything else keeps the plain Variable.
                if (expression instanceof Expression) {
                    var = new NamedFunction(var);
                } else if (expression instanceof Matrix2) {
                    var = new MatrixVariable(var);
                }
                table.setVariable(var, expression);
            }
            DebugLog.debug("Library", "Library loaded constants " + constants.size());
        }

        void loadFunctions(List<FunctionEntity> functions) {
            ExpressionEngine engine = new ExpressionEngine(new FormatSettings());
            for (FunctionEntity f : functions) {
                String name = f.name;
                String params = f.params;
                String def = f.expression;
                if (name.length() == 0 || def.length() == 0)
                    continue;

                // A parse failure here throws out of run and fails the whole load.
                Executor func = engine.parseFunction(name, params, def);
                table.addExecutor(func);
            }
            DebugLog.debug("Library", "Library loaded functions " + functions.size());
        }

        @Override
        public void run() {
            long time = System.currentTimeMillis();
            try {
                loadConstants(constantsList);
                loadFunctions(functionsList);

                // Let every loaded function process the complete table
                for (Executor func : table.getExecutors()) {
                    func.getResults(table);
                }
                long dt = System.currentTimeMillis() - time;
                DebugLog.debug("Library", "Library loaded in " + dt + " ms");
            } catch (Exception | StackOverflowError | NoSuchMethodError ex) {
                Log.e("Library", "Library load failed", ex);
                error = new ErrorInfo("", ex);
            }
            synchronized (LibraryManager.this) {
                // A stale result is dropped: if task 3 finishes after tryLoad has started
                // generation 4, task 3's table is discarded, and table stays null until task 4
                // publishes.
                if (generation == LibraryManager.this.generation) {
                    LibraryManager.this.table = table;
                    LibraryManager.this.loadError = error;
                    LibraryManager.this.notifyAll();
                }
            }
        }
    }

    /**
     * Creates an evaluation context backed by the loaded library table when the scale check passes.
     * @return a context extending the loaded table, otherwise an empty context.
     */
    public static EvalContext openTable() {
        // The library table is handed out only when scaleLimit returns exactly twice baseScaleId;
        // with versionCode 10, baseScaleId is 11 and the check requires 22.
        int baseScaleId = AppFlags.versionCode + 1;
        int currentScaleId = LicenseState.scaleLimit(baseScaleId);
        if (currentScaleId == 2 * baseScaleId) {
            // Without a shared instance, or when the check fails, callers get an empty
            // ExecutorContext.
            if (instance != null) {
                // The child context extends the shared table, so callers do not write into the
                // loaded library itself.
                return new ChildExecutorContext(instance.waitForTable());
            }
        }
        return new ExecutorContext();
    }

    /**
     * Returns the shared instance, creating it on first use.
     * @param context a Context object
     */
    public static synchronized LibraryManager getInstance(Context context) {
        if (instance == null) {
            instance = new LibraryManager(context.getApplicationContext());
        }
        return instance;
    }

    private synchronized void tryLoad() {
        // Returns when the import has not finished, or when a table exists and nothing has changed
        // since it was built.
        if ((!needUpdate && table != null) || !started)
            return;
        List<ConstantEntity> constantsList = constantsData.getValue();
        List<FunctionEntity> functionsList = functionsData.getValue();
        // Both lists must have been delivered at least once; the observer of the second list to
        // arrive calls this method again.
        if (constantsList == null || functionsList == null)
            return;

        // Clearing the table and error makes waitForTable block for the new result instead of
        // returning the outdated table.
        table = null;
        loadError = null;
        needUpdate = false;

        // Raised while this lock is held, so an older task that reaches its publish step
        // afterwards sees a different number and drops its result.
        int gen = ++generation;
        executor.submit(new LibraryLoadTask(gen, constantsList, functionsList));
    }

    /**
     * Waits up to ten seconds for the table to finish loading or fail.
     * @return the loaded evaluation context, or an empty context if none is available
     */
    public synchronized EvalContext waitForTable() {
        // At most ten waits of one second each. wait releases the lock so the load task can
        // publish, and its notifyAll ends the wait early.
        for (int i = 0; table == null && loadError == null && i < 10; i++) {
            try {
                wait(1000);
            } catch (InterruptedException ignore) {
                // An interrupt stops the waiting at once and returns whatever is loaded.
                break;
            }
        }
        // A failed or unfinished load yields a new empty EvalContext, never null.
        return table == null ? new EvalContext() : table;
    }
}
