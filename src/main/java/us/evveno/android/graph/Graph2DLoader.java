/*
 * Plots the pages of one function on a single background thread, in two stages per page: first
 * points, then optional specials. loadRange takes the pages between two keys from the cache,
 * queues each one that still needs work, and returns the set at once while the worker fills it in.
 * A page's dirty flag marks its points as done and computed marks its specials as done; each is
 * set only if the run was not cancelled. The loading map of queued page keys drives the listener's
 * onBusy and onIdle, as pending does in the interceptor.
 */
package us.evveno.android.graph;

import app.engine.Graph2DOptions;
import app.engine.Graph2DTask;
import app.engine.Page2D;
import app.engine.Page2DSet;
import app.engine.PageCache;
import app.settings.DebugLog;
import app.settings.ErrorInfo;
import eval.EvalContext;
import plot.CurvePlotter;
import android.util.LongSparseArray;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import us.evveno.android.CommonApplication;
import us.evveno.android.lib.LibraryManager;

public class Graph2DLoader {
	private final EvalContext progress;
	private final Graph2DOptions options;
	private final PageCache source;
	private final Graph2DTask function;
	private final InterceptListener listener;
	private final ThreadPoolExecutor executor;
	/**
	 * Maps page key to page for each queued or running task; read and written under this object's
	 * monitor.
	 */
	private final LongSparseArray loading = new LongSparseArray();
	private final CurvePlotter store = new CurvePlotter();
	private ErrorInfo error;

	Graph2DLoader(PageCache pages, Graph2DTask function, Graph2DOptions options, InterceptListener listener) {
		this.source = pages;
		this.function = function;
		this.options = options;
		this.listener = listener;
		this.progress = LibraryManager.openTable();
		this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
				new LinkedBlockingDeque<Runnable>());
		this.executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
	}

	/**
	 * Called only from loadRange, so it runs under this object's lock. Example: a page with dirty
	 * true, computed false and printSpecials on is queued for specials only; with printSpecials
	 * off, the same page is skipped.
	 */
	private void loadPoint(Page2D curve) {
		// Skip pages that need no more work or are already queued
		if (curve.dirty && (curve.computed || !this.options.printSpecials)
				|| this.loading.get(curve.key) != null) return;
		// Checked before the put, so onBusy fires only when the map goes from empty to busy.
		if (this.listener != null && this.loading.size() == 0) {
			this.listener.onBusy();
		}
		this.loading.put(curve.key, curve);
		this.executor.execute(new PointTask(curve));
	}

	public EvalContext getProgress() {
		return this.progress;
	}

	public PageCache getSource() {
		return this.source;
	}

	/**
	 * Returns before any task runs; callers see the pages fill in through onPoints and onSpecials.
	 */
	public synchronized Page2DSet loadRange(long start, long end) {
		Page2DSet pageSet = this.source.pagesBetween(start, end);
		for (Page2D curve : pageSet) {
			loadPoint(curve);
		}
		return pageSet;
	}

	public Graph2DTask getFunction() {
		return this.function;
	}

	/**
	 * Not synchronized, unlike loadRange; cancelling first lets the running task skip its flags
	 * and callbacks.
	 */
	public void shutdown() {
		this.progress.cancel();
		this.executor.shutdownNow();
	}

	public class PointTask
			implements Runnable {
		private final Page2D curve;

		PointTask(Page2D curve) {
			this.curve = curve;
		}

		@Override
		public void run() {
			try {
				try {
				// Points are plotted only if not yet done, so a page queued again just for
				// specials skips this stage.
				if (!this.curve.dirty) {
					loadPoints();
				}
				if (!this.curve.computed && Graph2DLoader.this.options.printSpecials) {
					loadSpecials();
				}
				} catch (Exception e) {
					if (!Graph2DLoader.this.progress.isCancelled()) {
						CommonApplication.getInstance().logError("Graph2DLoader", "printPoints/printSpecials", e);
						Graph2DLoader.this.error = new ErrorInfo(Graph2DLoader.this.function.input, e);
						if (Graph2DLoader.this.listener != null) {
							Graph2DLoader.this.listener.onError(Graph2DLoader.this.error);
						}
					}
				} catch (StackOverflowError e) {
					CommonApplication.getInstance().logError("Graph2DLoader", "printPoints/printSpecials", e);
					Graph2DLoader.this.error = new ErrorInfo(Graph2DLoader.this.function.input, e);
					if (Graph2DLoader.this.listener != null) {
						Graph2DLoader.this.listener.onError(Graph2DLoader.this.error);
					}
				} catch	(NoSuchMethodError e) {
					CommonApplication.getInstance().logError("Graph2DLoader", "printPoints/printSpecials", e);
					Graph2DLoader.this.error = new ErrorInfo(Graph2DLoader.this.function.input, e);
					if (Graph2DLoader.this.listener != null) {
						Graph2DLoader.this.listener.onError(Graph2DLoader.this.error);
					}
				}
			} finally {
				// Releases the key even on failure, so a later loadRange can queue the page again;
				// after cancellation onIdle is not sent.
				synchronized (Graph2DLoader.this) {
					Graph2DLoader.this.loading.remove(this.curve.key);
					if (Graph2DLoader.this.listener != null && Graph2DLoader.this.loading.size() == 0) {
						if (!Graph2DLoader.this.progress.isCancelled()) {
							Graph2DLoader.this.listener.onIdle();
						}
					}
				}
			}
			DebugLog.d("Graph2DLoader", "Loaded points for: " + this.curve.key);
		}

		void loadPoints() {
			if (!Graph2DLoader.this.progress.isCancelled()) {
				Graph2DLoader.this.store.plotCurves(this.curve, Graph2DLoader.this.options, Graph2DLoader.this.function, Graph2DLoader.this.progress);
			}
			if (!Graph2DLoader.this.progress.isCancelled()) {
				// Set only when not cancelled, so a page whose run was cancelled keeps dirty false
				// and is plotted again the next time it is loaded.
				this.curve.dirty = true;
				if (Graph2DLoader.this.listener != null) {
					Graph2DLoader.this.listener.onPoints(this.curve);
				}
			}
		}

		void loadSpecials() {
			if (!Graph2DLoader.this.progress.isCancelled()) {
				Graph2DLoader.this.store.plotSpecials(this.curve, Graph2DLoader.this.options, Graph2DLoader.this.function, Graph2DLoader.this.progress);
			}
			if (!Graph2DLoader.this.progress.isCancelled()) {
				// Same rule for specials: computed stays false after a cancelled run.
				this.curve.computed = true;
				if (Graph2DLoader.this.listener != null) {
					Graph2DLoader.this.listener.onSpecials(this.curve);
				}
			}
		}
	}

}
