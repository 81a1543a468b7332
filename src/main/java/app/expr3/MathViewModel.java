/*
 * Runs Expression computation on background threads and publishes the outcome through LiveData.
 * render copies the list and submits a ComputeTask under a new request id. Any newer render makes
 * older tasks treat themselves as cancelled, and the Canceller cancels a task after a delay. A
 * task gets a root context from the RenderStrategy, parses all entries, builds layouts for dirty
 * entries and publishes. It then computes one more entry at a time, republishing after each. Only
 * the task holding the current id posts to results or loading.
 */
package app.expr3;

import android.app.Application;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.math.bulk.BulkLayout;
import app.math.render.FormulaContainer;
import app.math.render.FormulaRoot;
import app.math.render.MathDictionary;
import app.math.render.MathStyle;
import app.math.render.MeasureContext;
import app.math.render.RowNode;
import app.math.render.Style;
import app.math.render.TextLeaf;
import app.context.SolutionContext;
import formula.units.MColor;
import app.settings.AppFlags;
import app.settings.Canceller;
import app.settings.DebugLog;
import app.settings.ErrorInfo;
import app.settings.LoaderInfo;
import app.settings.NamedThreadFactory;
import app.text.CallbackMathMLBuilder;
import app.text.MathMLBuilder;
import app.text.Renderer;
import eval.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import us.evveno.android.CommonApplication;

public class MathViewModel extends AndroidViewModel {
    private final MutableLiveData results = new MutableLiveData();
    private final MutableLiveData loading = new MutableLiveData();
    private final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("math"));
    private final Canceller canceller = new Canceller(30_000);
    /**
     * Id of the latest render request; a task whose id differs from this is stale.
     */
    private final AtomicInteger counter = new AtomicInteger();
    private MathConfig config;
    private DisplayMetrics displayMetrics;
    private RenderStrategy loader;
    private MathDictionary options;

    public MathViewModel(Application app) {
        super(app);
        AppFlags.loadXmlConfig(getApplication().getResources());
        this.options = AppFlags.xmlConfig;
    }

    /**
     * Adapts the builder's start and element callbacks straight into the container that assembles
     * the formula tree.
     */
    public static MathMLBuilder wrapCallbacks(FormulaContainer data) {
        return new CallbackMathMLBuilder(new CallbackMathMLBuilder.Callbacks() {
            @Override
            public void onStart() {
                data.startFormula();
            }

            @Override
            public void onElement(String tag, Map attrs, String content) {
                data.addElement(tag, attrs, content);
            }
        });
    }

    /**
     * Synchronized with the task's status posts so the id increment and a task's id check cannot
     * interleave. Without a loader the call does nothing. If submission throws, for example after
     * onCleared shut the executor down, finish runs here so loading still reports the error.
     */
    public synchronized void render(List items) {
        if (loader != null) {
            int requestId = counter.incrementAndGet();
            ComputeTask command = new ComputeTask(new ArrayList<>(items), requestId);
            try {
                Future<?> future = executor.submit(command);
                canceller.cancelAfterDelay(future, command);
            } catch (RuntimeException ex) {
                command.outcome.errorInfo = new ErrorInfo(items.toString(), ex);
                command.finish();
            }
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        executor.shutdownNow();
    }

    public LiveData<List<Expression>> getResults() {
        return results;
    }

    public LiveData<LoaderInfo> getLoading() {
        return loading;
    }

    public RenderStrategy getLoader() {
        return loader;
    }

    public void setOptions(MathDictionary options) {
        this.options = options;
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public void setLoader(RenderStrategy loader) {
        this.loader = loader;
    }

    public void setConfig(MathConfig config) {
        this.config = config;
    }

    /**
     * Done once cancel was called or the root context reports cancelled. cancel also cancels the
     * root, so the loader's per-entry checks stop its loops. The fields are volatile because
     * cancel may run on a thread other than the worker.
     */
    public static class CancelToken implements Canceller.Cancellable {
        volatile SolutionContext rootNode;
        volatile boolean cancelled;

        public boolean isDone() {
            if (cancelled) {
                return true;
            }
            if (rootNode != null && rootNode.isCancelled()) {
                return true;
            }
            return false;
        }

        @Override
        public void cancel() {
            if (rootNode != null) {
                rootNode.cancel();
            }
            cancelled = true;
        }
    }

    private final class ComputeTask implements Runnable, Canceller.Cancellable {
        private final CancelToken token;
        private final LoaderInfo outcome;
        private final List items;
        private final int requestId;
        private final Style parseOptions;
        private final MeasureContext renderer;

        /**
         * The first pass parses everything and publishes. Each renderBatch call with limit 1
         * computes entries until one more completes and returns true while some remain, so every
         * loop turn publishes a step of progress. The final prepare and publish run even after an
         * error or cancellation; publish does nothing for stale requests.
         */
        public void execute() {
            int count = items.size();

            try {
                token.rootNode = loader.newBox();
                loader.renderAll(items, token.rootNode);
                prepareItems(count);
                if (isCancelled()) {
                    return;
                }
                publish();

                while (loader.renderBatch(items, token.rootNode, 1) && !isCancelled()) {
                    prepareItems(count);
                    publish();
                }
            } catch (Exception ex) {
                if (!isCancelled()) {
                    CommonApplication.getInstance().logError("MathViewModel", "execute", ex);
                    outcome.errorInfo = new ErrorInfo(items.toString(), ex);
                }
            } catch (Throwable t) {
                CommonApplication.getInstance().logError("MathViewModel", "execute", t);
                outcome.errorInfo = new ErrorInfo(items.toString(), t);
            }

            try {
                prepareItems(count);
                publish();
            } catch (Exception e) {
                outcome.errorInfo = new ErrorInfo(items.toString(), e);
            }
        }

        boolean isCancelled() {
            // Thread.interrupted clears the interrupt flag, so an interrupt is turned into a token
            // cancel the first time it is seen; a newer request id has the same effect.
            boolean cancel = Thread.interrupted() || requestId != counter.get();
            if (cancel && !token.isDone()) {
                cancel();
            }
            return token.isDone();
        }

        @Override
        public void cancel() {
            token.cancel();
        }

        /**
         * Clears running and, if the task ended cancelled, reports a Timeout error; a stale task
         * posts nothing.
         */
        void finish() {
            synchronized (MathViewModel.this) {
                if (requestId == counter.get()) {
                    outcome.running = false;
                    if (isCancelled()) {
                        outcome.errorInfo = new ErrorInfo("Timeout");
                    }
                    loading.postValue(outcome);
                }
            }
        }

        @Override
        public void run() {
            // A task already stale before it starts returns without calling finish, so it never
            // touches loading.
            if (isCancelled()) {
                return;
            }
            try {
                markRunning();
                execute();
            } finally {
                finish();
            }
        }

        void markRunning() {
            synchronized (MathViewModel.this) {
                if (requestId == counter.get()) {
                    outcome.running = true;
                    loading.postValue(outcome);
                }
            }
        }

        /**
         * Turns an Expression's node into a layout tree through the renderer's MathML callbacks.
         * Without a node, non-empty raw text becomes a single text leaf. With neither, the
         * Expression keeps its previous layout and cells.
         */
        void prepareItem(Expression item, Renderer builder) {
            RowNode layout = null;

            int elements = 0;
            List cells = null;

            Node node = item.getNode();
            if (node != null) {
                FormulaContainer data = new FormulaContainer(options, item.getFlags());
                builder.render(node, wrapCallbacks(data));

                layout = data.getRootNode();
                elements = data.getNodeCount();
                cells = data.getNodes();
            } else {
                List elementList = new ArrayList<>();

                String text = item.getText();
                if (!TextUtils.isEmpty(text)) {
                    TextLeaf tn = new TextLeaf(new MathStyle());
                    tn.setText(text);
                    elementList.add(tn);
                }

                if (elementList.size() > 0) {
                    layout = new RowNode(new FormulaRoot());
                    layout.setChildren(elementList);
                }
            }

            if (layout != null) {
                // large formulas are styled and measured by the bulk helper
                if (elements > 200) {
                    BulkLayout.applyStyle(layout, parseOptions);
                    BulkLayout.applyRenderer(layout, renderer);
                } else {
                    layout.setContext(parseOptions);
                    layout.layout(renderer, null);
                }
                item.setLayout(layout);
                item.setCells(cells);
            }
        }

        /**
         * Each item is locked while its dirty flag is checked, rebuilt and cleared, and only dirty
         * items are rebuilt.
         */
        void prepareItems(int count) {
            Renderer builder = loader.createRenderer();

            for (int i = 0; i < count; i++) {
                Expression item = (Expression) items.get(i);

                synchronized (item) {
                    if (!item.isDirty()) {
                        continue;
                    }
                    DebugLog.debug("MathViewModel", "prepare=" + i);

                    prepareItem(item, builder);

                    item.setDirty(false);
                }
            }
        }

        /**
         * Posts this task's list as the results and, if loading holds a value, replaces it with
         * null.
         */
        void publish() {
            synchronized (MathViewModel.this) {
                if (requestId == counter.get()) {
                    results.postValue(items);
                    if (loading.getValue() != null) {
                        loading.postValue(null);
                    }
                }
            }
        }

        /**
         * Reads config and displayMetrics when render creates the task on the caller's thread, so
         * setConfig and setDisplayMetrics must be called before the first render.
         */
        private ComputeTask(List items, int requestId) {
            this.token = new CancelToken();
            this.outcome = new LoaderInfo();
            this.items = items;
            this.requestId = requestId;
            this.parseOptions = new Style();
            this.parseOptions.baseSize = config.baseSize;
            this.parseOptions.mathColor = new MColor(config.textColor);
            this.parseOptions.depth = config.depth;

            this.renderer = new MeasureContext(displayMetrics);
            this.renderer.setMargin(config.margin);
            this.renderer.setOuterMargin(config.outerMargin);
        }
    }
}
