/*
 * Finds axis intercepts, pairwise curve intersections and self-intersections for the plotted pages
 * of a legend's items, on one background worker thread. The scan methods walk the items and their
 * computed pages, build a string key for each unit of work, and queue a task only when that key is
 * not already in pending. Each task removes its own key when it finishes. The pending set drives
 * the listener: onBusy fires when a key is added to an empty set, and onIdle fires when a
 * finishing task empties it. Intersection results are written back onto the pages as shared
 * Segment objects, which is how later scans recognise finished work.
 */
package us.evveno.android.graph;

import app.engine.Graph2DTask;
import app.engine.Page2D;
import app.engine.Page2DSet;
import app.engine.Path2D;
import app.engine.Segment;
import app.settings.DebugLog;
import app.settings.ErrorInfo;
import eval.EvalContext;
import plot.CurvePlotter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import us.evveno.android.CommonApplication;
import us.evveno.android.lib.LibraryManager;

public class Graph2DInterceptor {
	/**
	 * Cancellation token passed to each plotter call; shutdown cancels it, and every task checks
	 * it before doing work and before sending callbacks.
	 */
	private final EvalContext progress;
	private final LegendLayer model;
	private final InterceptListener listener;
	/**
	 * One worker with an unbounded queue, so tasks run one at a time in submission order and store
	 * is only ever used from that thread.
	 */
	private final ThreadPoolExecutor executor;
	/**
	 * Keys of queued or running tasks, guarded by this object's monitor; the synchronized scan
	 * methods and each task's finally block all hold that monitor.
	 */
	private final Set pending = new HashSet();
	private final CurvePlotter store = new CurvePlotter();
	/**
	 * Last failure reported by any task; written from the worker thread.
	 */
	private ErrorInfo error;

	Graph2DInterceptor(LegendLayer model, InterceptListener listener) {
		this.model = model;
		this.listener = listener;
		this.progress = LibraryManager.openTable();
		this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
				new LinkedBlockingDeque<Runnable>());
		// DiscardPolicy makes execute silently drop tasks once the executor has been shut down,
		// instead of throwing.
		this.executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
	}

	/**
	 * Queues intercept work at x for X_fY and X_fT items, visiting each computed page in an item's
	 * linked page list; pages not yet computed are left for a later scan.
	 */
	synchronized void scanX(double x) {
		if (this.executor.isShutdown()) return;
		for (LegendLayer.LegendItem entry : (List<LegendLayer.LegendItem>) this.model.items) {
			if (entry.icon.type == Graph2DTask.Form2D.X_fY || entry.icon.type == Graph2DTask.Form2D.X_fT) {
				Page2DSet pageSet = entry.decimal;
				if (pageSet == null) continue;
				for (Page2D curve = pageSet.startPage; curve != null; curve = curve.next) {
					if (!curve.computed) continue;
					scanCurveX(entry, curve, x);
				}
			}
		}
	}

	synchronized void scanCurveX(LegendLayer.LegendItem entry, Page2D curve, double x) {
		if (entry.icon.type == Graph2DTask.Form2D.X_fT) {
			List paths = curve.getPaths();
			// Parametric case: needs a child function and exactly two paths; if the first path
			// already has a segment at x, there is nothing to queue.
			if (entry.icon.child == null || paths == null || paths.size() != 2 || ((Path2D) paths.get(0)).hasSegmentAt(x)) return;
			// Key example: item index 3, x 1.5 and page key 7 give "3x:1.5:7", so the same request
			// for the same page is queued only once until its task finishes.
			Object key = entry.index + "x:" + x + ":" + curve.key;
			boolean newTask = !this.pending.contains(key);
			if (!newTask) return;
			// Checked before the add, so onBusy fires only when the set goes from empty to
			// non-empty.
			if (this.listener != null && this.pending.isEmpty()) {
				this.listener.onBusy();
			}
			this.executor.execute(new InterceptTask((String) key, curve, entry.icon, x));
			// Adding after execute is still ordered, because the task's finally block needs this
			// object's monitor, which this synchronized method holds until it returns.
			this.pending.add(key);
		} else {
			// Non-parametric case: returns when the page reports x as inside its domain; otherwise
			// the work is queued the same way, with the item's own function.
			if (curve.inDomain(x)) return;
			Object key = entry.index + "x:" + x + ":" + curve.key;
			if (this.pending.contains(key)) return;
			if (this.listener != null && this.pending.isEmpty()) {
				this.listener.onBusy();
			}
			this.executor.execute(new InterceptTask((String)key, curve, entry.icon, x));
			this.pending.add(key);
		}
	}

	/**
	 * Mirror of scanX for a y value, covering Y_fX and X_fT items.
	 */
	synchronized void scanY(double y) {
		if (this.executor.isShutdown()) return;
		for (LegendLayer.LegendItem entry : (List<LegendLayer.LegendItem>) this.model.items) {
			if (entry.icon.type != Graph2DTask.Form2D.Y_fX && entry.icon.type != Graph2DTask.Form2D.X_fT) continue;
			Page2DSet pageSet = entry.decimal;
			if (pageSet == null) continue;
			for (Page2D curve = pageSet.startPage; curve != null; curve = curve.next) {
				if (!curve.computed) continue;
				scanCurveY(entry, curve, y);
			}
		}
	}

	synchronized void scanCurveY(LegendLayer.LegendItem entry, Page2D curve, double y) {
		if (entry.icon.type == Graph2DTask.Form2D.X_fT) {
			List paths = curve.getPaths();
			// For X_fT the second path is checked against y, and the task is given the child
			// function instead of the item's own.
			if (entry.icon.child == null || paths == null || paths.size() != 2 || ((Path2D) paths.get(1)).hasSegmentAt(y)) return;
			Object key = entry.index + "y:" + y + ":" + curve.key;
			boolean newTask = !this.pending.contains(key);
			if (!newTask) return;
			if (this.listener != null && this.pending.isEmpty()) {
				this.listener.onBusy();
			}
			this.executor.execute(new InterceptTask((String) key, curve, entry.icon.child, y));
			this.pending.add(key);
		} else {
			if (curve.inDomain(y)) return;
			Object key = entry.index + "y:" + y + ":" + curve.key;
			if (this.pending.contains(key)) return;
			if (this.listener != null && this.pending.isEmpty()) {
				this.listener.onBusy();
			}
			this.executor.execute(new InterceptTask((String)key, curve, entry.icon, y));
			this.pending.add(key);
		}
	}

	/**
	 * Queues one pair task for each other item of the same type (Y_fX or X_fY only) whose page
	 * with the same key is computed, then possibly a self-intersection task for this page.
	 */
	synchronized void scanIntersections(LegendLayer.LegendItem task, Page2D curve) {
		if (!(task.icon.type == Graph2DTask.Form2D.Y_fX || task.icon.type == Graph2DTask.Form2D.X_fY) || this.executor.isShutdown())
			return;
		boolean newTask = true;
		for (LegendLayer.LegendItem ct : (List<LegendLayer.LegendItem>) this.model.items) {
			if (task == ct || task.icon.type != ct.icon.type) continue;
			Page2DSet pageSet2 = ct.decimal;
			if (pageSet2 == null) continue;
			Page2D ccurve = pageSet2.pageAt(curve.key);
			if (ccurve == null || !curve.computed || !ccurve.computed) continue;
			// Each page stores, under the other item's index, the Segment found for that pair.
			Segment original = curve.getSegment(ct.index);
			Segment creverse = ccurve.getSegment(task.index);
			// Both curves already share the same stored intersection segment
			if (original != null && original == creverse) continue;
			// Ordering the indices makes the key symmetric: items 5 and 2 on page 7 both give
			// "2:5:7", so scanning from either side queues the pair once.
			Object key = Math.min(task.index, ct.index) + ":" + Math.max(task.index, ct.index) + ":" + curve.key;
			newTask = !this.pending.contains(key);
			if (newTask) {
				if (this.listener != null && this.pending.isEmpty()) {
					this.listener.onBusy();
				}
				this.pending.add(key);
				this.executor.execute(new IntersectionTask((String)key, curve, ccurve, task, ct));
			}
		}
		// A self-intersection task is queued only when the item's hidden flag is set, the page is
		// computed and no segment is stored yet under the item's own index. Its key, such as
		// "3:7", has one colon fewer than a pair key, so the two kinds never collide.
		if (!task.icon.hidden || ! curve.computed || curve.getSegment(task.index) != null) return;
		Object key = task.index + ":" + curve.key;
		newTask = !this.pending.contains(key);
		if (newTask) {
			if (this.listener != null && this.pending.isEmpty()) {
				this.listener.onBusy();
			}
			this.pending.add(key);
			this.executor.execute(new SelfIntersectionTask((String)key, curve, task));
		}
	}

	public synchronized void shutdown() {
		// Cancel first so a running task sees the cancellation and skips its callbacks;
		// shutdownNow then interrupts that task and drops queued ones without running them.
		this.progress.cancel();
		this.executor.shutdownNow();
	}

	/**
	 * Finds where one page crosses a fixed x or y position, using the function it was given.
	 */
	public class InterceptTask
			implements Runnable {
		private final Graph2DTask function;
		private final double position;
		private final Page2D curve;
		private final String key;

		InterceptTask(String key, Page2D curve, Graph2DTask function, double from) {
			this.key = key;
			this.curve = curve;
			this.function = function;
			this.position = from;
		}

		@Override
		public void run() {
			try {
				try {
					computeIntercepts();
				} catch (Exception e) {
					if (!Graph2DInterceptor.this.progress.isCancelled()) {
						CommonApplication.getInstance().logError("Graph2DInterceptor", "printIntercepts", e);
						Graph2DInterceptor.this.error = new ErrorInfo("Intercept failed: " + this.function.input, e);
						if (Graph2DInterceptor.this.listener != null) {
							Graph2DInterceptor.this.listener.onError(Graph2DInterceptor.this.error);
						}
					}
				} catch (StackOverflowError e) {
					CommonApplication.getInstance().logError("Graph2DInterceptor", "printIntercepts", e);
					Graph2DInterceptor.this.error = new ErrorInfo("Intercept failed: " + this.function.input, e);
					if (Graph2DInterceptor.this.listener != null) {
						Graph2DInterceptor.this.listener.onError(Graph2DInterceptor.this.error);
					}
				} catch (NoSuchMethodError e) {
					CommonApplication.getInstance().logError("Graph2DInterceptor", "printIntercepts", e);
					Graph2DInterceptor.this.error = new ErrorInfo("Intercept failed: " + this.function.input, e);
					if (Graph2DInterceptor.this.listener != null) {
						Graph2DInterceptor.this.listener.onError(Graph2DInterceptor.this.error);
					}
				}
			} finally {
				// Runs whether or not the work failed, so the key is released and a later scan can
				// queue it again; onIdle fires when the last pending key is gone and the run was
				// not cancelled.
				synchronized (Graph2DInterceptor.this) {
					Graph2DInterceptor.this.pending.remove(key);
					if (Graph2DInterceptor.this.listener != null && Graph2DInterceptor.this.pending.isEmpty()) {
						if (!Graph2DInterceptor.this.progress.isCancelled()) {
							Graph2DInterceptor.this.listener.onIdle();
						}
					}
				}
			}
			DebugLog.d("Graph2DInterceptor", "Loaded intercepts for: " + this.key);
		}

		void computeIntercepts() {
			if (!Graph2DInterceptor.this.progress.isCancelled()) {
				// Parametric functions go through findSeriesIntersections and all others through
				// collectCrossingsForAll; both get the shared progress token.
				if (this.function.type == Graph2DTask.Form2D.X_fT || this.function.type == Graph2DTask.Form2D.Y_fT) {
					Graph2DInterceptor.this.store.findSeriesIntersections(this.curve, this.position, this.function, Graph2DInterceptor.this.progress);
				} else {
					Graph2DInterceptor.this.store.collectCrossingsForAll(this.curve, this.position, this.function, Graph2DInterceptor.this.progress);
				}
			}
			if (!Graph2DInterceptor.this.progress.isCancelled() && Graph2DInterceptor.this.listener != null) {
				// Passes null as the second page, unlike the pair and self tasks.
				Graph2DInterceptor.this.listener.onIntersected(this.curve, null);
			}
		}
	}

	/**
	 * Computes the crossings between the same-keyed pages of two items.
	 */
	public class IntersectionTask
			implements Runnable {
		private final LegendLayer.LegendItem entryA;
		private final LegendLayer.LegendItem entryB;
		private final Page2D curve;
		private final Page2D otherCurve;
		private final String key;

		IntersectionTask(String key, Page2D curve, Page2D otherCurve, LegendLayer.LegendItem entryA, LegendLayer.LegendItem entryB) {
			this.key = key;
			this.curve = curve;
			this.otherCurve = otherCurve;
			this.entryA = entryA;
			this.entryB = entryB;
		}

		@Override
		public void run() {
			try {
				try {
					computeIntersections();
				} catch (Exception e) {
					if (!Graph2DInterceptor.this.progress.isCancelled()) {
						CommonApplication.getInstance().logError("Graph2DInterceptor", "printIntersections", e);
						Graph2DInterceptor.this.error = new ErrorInfo("[" + this.entryA.icon.input + "," + this.entryB.icon.input + "]", e);
						if (Graph2DInterceptor.this.listener != null) {
							Graph2DInterceptor.this.listener.onError(Graph2DInterceptor.this.error);
						}
					}
				} catch (StackOverflowError e) {
					CommonApplication.getInstance().logError("Graph2DInterceptor", "printIntersections", e);
					Graph2DInterceptor.this.error = new ErrorInfo("[" + this.entryA.icon.input + "," + this.entryB.icon.input + "]", e);
					if (Graph2DInterceptor.this.listener != null) {
						Graph2DInterceptor.this.listener.onError(Graph2DInterceptor.this.error);
					}
				} catch (NoSuchMethodError e) {
					CommonApplication.getInstance().logError("Graph2DInterceptor", "printIntersections", e);
					Graph2DInterceptor.this.error = new ErrorInfo("[" + this.entryA.icon.input + "," + this.entryB.icon.input + "]", e);
					if (Graph2DInterceptor.this.listener != null) {
						Graph2DInterceptor.this.listener.onError(Graph2DInterceptor.this.error);
					}
				}
			} finally {
				synchronized (Graph2DInterceptor.this) {
					Graph2DInterceptor.this.pending.remove(key);
					if (Graph2DInterceptor.this.listener != null && Graph2DInterceptor.this.pending.isEmpty()) {
						if (!Graph2DInterceptor.this.progress.isCancelled()) {
							Graph2DInterceptor.this.listener.onIdle();
						}
					}
				}
			}
			DebugLog.d("Graph2DInterceptor", "Loaded intersections for: " + this.key);
		}

		void computeIntersections() {
			if (!Graph2DInterceptor.this.progress.isCancelled()) {
				Segment segment = Graph2DInterceptor.this.store.findCrossIntersections(this.curve, this.otherCurve, this.entryA.icon, this.entryB.icon, Graph2DInterceptor.this.progress);
				// The same Segment object goes on both pages, each under the other item's index;
				// scanIntersections relies on this identity to skip the pair on later scans.
				this.curve.putSegment(this.entryB.index, segment);
				this.otherCurve.putSegment(this.entryA.index, segment);
			}
			if (!Graph2DInterceptor.this.progress.isCancelled() && Graph2DInterceptor.this.listener != null) {
				Graph2DInterceptor.this.listener.onIntersected(this.curve, this.otherCurve);
			}
		}
	}

	/**
	 * Computes where one item's page crosses itself.
	 */
	public class SelfIntersectionTask
			implements Runnable {
		private final LegendLayer.LegendItem entry;
		private final Page2D curve;
		private final String key;

		SelfIntersectionTask(String key, Page2D curve, LegendLayer.LegendItem entry) {
			this.key = key;
			this.curve = curve;
			this.entry = entry;
		}

		@Override
		public void run() {
			try {
				try {
					computeSelfIntersections();
				} catch (Exception e) {
					if (!Graph2DInterceptor.this.progress.isCancelled()) {
						CommonApplication.getInstance().logError("Graph2DInterceptor", "printIntersections", e);
						Graph2DInterceptor.this.error = new ErrorInfo("[" + this.entry.icon.input + "]", e);
						if (Graph2DInterceptor.this.listener != null) {
							Graph2DInterceptor.this.listener.onError(Graph2DInterceptor.this.error);
						}
					}
				} catch (StackOverflowError e) {
					CommonApplication.getInstance().logError("Graph2DInterceptor", "printIntersections", e);
					Graph2DInterceptor.this.error = new ErrorInfo("[" + this.entry.icon.input + "]", e);
					if (Graph2DInterceptor.this.listener != null) {
						Graph2DInterceptor.this.listener.onError(Graph2DInterceptor.this.error);
					}
				} catch (NoSuchMethodError e) {
					CommonApplication.getInstance().logError("Graph2DInterceptor", "printIntersections", e);
					Graph2DInterceptor.this.error = new ErrorInfo("[" + this.entry.icon.input + "]", e);
					if (Graph2DInterceptor.this.listener != null) {
						Graph2DInterceptor.this.listener.onError(Graph2DInterceptor.this.error);
					}
				}
			} finally {
				synchronized (Graph2DInterceptor.this) {
					Graph2DInterceptor.this.pending.remove(key);
					if (Graph2DInterceptor.this.listener != null && Graph2DInterceptor.this.pending.isEmpty()) {
						if (!Graph2DInterceptor.this.progress.isCancelled()) {
							Graph2DInterceptor.this.listener.onIdle();
						}
					}
				}
			}
			DebugLog.d("Graph2DInterceptor", "Loaded intersections for: " + this.key);
		}

		void computeSelfIntersections() {
			if (!Graph2DInterceptor.this.progress.isCancelled()) {
				Segment segment = store.findAllIntersections(this.curve, this.entry.icon, Graph2DInterceptor.this.progress);
				// Storing it under the item's own index is what stops scanIntersections from
				// queueing this page again.
				this.curve.putSegment(this.entry.index, segment);
			}
			if (!Graph2DInterceptor.this.progress.isCancelled() && Graph2DInterceptor.this.listener != null) {
				// Passes the page as both arguments.
				Graph2DInterceptor.this.listener.onIntersected(this.curve, this.curve);
			}
		}
	}

}
