/*
 * Fills 3D mesh pages in the background. loadRange asks the page cache for the pages within four
 * bounds and queues each page that is neither visited nor already pending on a three-thread pool.
 * Each LoadTask plots its page into the shared mesh store through a child of one EvalContext,
 * marks the page visited and tells the callback. The pending map is guarded by the loader's
 * monitor, and the callback is signalled when loading starts and when the last page finishes.
 * shutdown cancels the shared context and stops the pool; the last failure is kept for
 * getLastError.
 */
package us.evveno.android.graph;

import android.util.Log;

import app.context.ChildContext;
import app.engine.Graph3DOptions;
import app.engine.Graph3DTask;
import app.engine.Page3D;
import app.engine.Page3DCache;
import app.engine.Page3DSet;
import app.settings.ErrorInfo;
import eval.EvalContext;
import plot.Plotter;
import us.evveno.android.CommonApplication;
import us.evveno.android.lib.LibraryManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads and updates the mesh in background.
 */
public class Mesh3DLoader {
    private final Page3DCache meshSource;
    private final Graph3DTask meshStore;
    private final EvalContext resources;
    private final GraphTouchListener callback;
    private final Graph3DOptions listener;
    private final ThreadPoolExecutor executor;
    private final Plotter plotter;
    /**
     * Maps a page key to its queued or running page. It is only touched while holding the loader's
     * monitor: enqueue is called from synchronized loadRange, and tasks remove entries in a
     * synchronized block.
     */
    private final Map pending = new HashMap<>();
    /**
     * Written by worker threads when a page fails, and read by getLastError.
     */
    private ErrorInfo lastError;

    Mesh3DLoader(Page3DCache meshSource, Graph3DTask meshStore, Graph3DOptions listener, GraphTouchListener callback) {
        this.plotter = new Plotter();
        this.meshSource = meshSource;
        this.meshStore = meshStore;
        this.listener = listener;
        this.callback = callback;
        resources = LibraryManager.openTable();
        // Three threads that stop after 10 idle seconds. The queue is unbounded, so execute is
        // only refused after shutdown, and DiscardPolicy drops those tasks without an error.
        executor = new ThreadPoolExecutor(3, 3, 10, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
        executor.allowCoreThreadTimeOut(true);
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * Skips pages already visited or already pending, by key. callback.onZoomIn fires only when
     * the pending map goes from empty to non-empty.
     */
    private void enqueue(Page3D page) {
        if (!page.visited && !pending.containsKey(page.key)) {
            if (callback != null && pending.isEmpty()) {
                callback.onZoomIn();
            }
            pending.put(page.key, page);
            executor.execute(new LoadTask(page));
        }
    }

    /**
     * Last error raised during calculation if any.
     *
     * @return the error or null
     */
    public ErrorInfo getLastError() {
        return lastError;
    }

    /**
     * Requests the mesh to be loaded or re-loaded.
     *
     * @return the pages of the requested range
     */
    public synchronized Page3DSet loadRange(long s1, long s2, long s3, long s4) {
        Page3DSet pages = meshSource.pagesFor(s1, s2, s3, s4);
        int countT = pages.countS;
        // Pages yielded by more than one walk are filtered out by enqueue.
        for (int i = 0; i < countT; i++) {
            for (Page3D page : pages.walkFrom(i, false, false)) {
                enqueue(page);
            }
        }
        return pages;
    }

    /**
     * Gets the underlying mesh object.
     *
     * @return the mesh store
     */
    public Graph3DTask getMeshStore() {
        return meshStore;
    }

    /**
     * Shutdowns loading and releases resources
     */
    public void shutdown() {
        // Cancelling the shared context lets running tasks see isCancelled; shutdownNow interrupts
        // the workers and drops queued tasks.
        resources.cancel();
        executor.shutdownNow();
    }

    public class LoadTask implements Runnable {
        private final Page3D page;

        LoadTask(Page3D page) {
            this.page = page;
        }

        @Override
        public void run() {
            Log.i("Mesh3DLoader", "Start vertices for: " + page.key);
            try {
                plotter.fillTable(page, listener, new ChildContext(resources), meshStore);
                // A page whose load was cancelled stays unvisited, so a later loadRange queues it
                // again.
                if (!resources.isCancelled()) {
                    page.visited = true;
                    if (callback != null) {
                        callback.onPointTouched(page);
                    }
                }
            } catch (Exception e) {
                // Exceptions raised after cancellation are neither logged nor recorded.
                if (!resources.isCancelled()) {
                    CommonApplication.getInstance().logError("Mesh3DLoader", "printPage", e);
                    lastError = new ErrorInfo(meshStore.input, e);
                }
            } catch (StackOverflowError | NoSuchMethodError err) {
                CommonApplication.getInstance().logError("Mesh3DLoader", "printPage", err);
                lastError = new ErrorInfo(meshStore.input, err);
            } finally {
                // The entry is removed under the same monitor enqueue uses. callback.onZoomOut
                // fires only when the last pending page finishes and the context is not cancelled.
                synchronized (Mesh3DLoader.this) {
                    pending.remove(page.key);
                    if (callback != null && pending.isEmpty() && !resources.isCancelled()) {
                        callback.onZoomOut();
                    }
                }
            }
            Log.i("Mesh3DLoader", "Loaded vertices for: " + page.key);
        }
    }
}
