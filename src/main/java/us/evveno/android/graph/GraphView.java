/*
 * An abstract Android view that draws a graph either directly in onDraw or, after initRenderer, on
 * a background thread into an off-screen bitmap. In threaded mode, requestDraw queues a DrawTask.
 * The task renders under drawLock into a reused bitmap, swaps it into cachedBitmap under
 * bitmapLock and posts an invalidate, and onDraw then copies that bitmap to the screen. When no
 * bitmap is cached, onDraw falls back to drawing synchronously. Subclasses supply drawGraph and
 * may override the prepareDraw hook, which runs before each draw on the calling thread.
 */
package us.evveno.android.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import app.math.render.MathDictionary;
import app.settings.BitmapUtils;
import app.settings.ErrorInfo;
import app.settings.PreferencesWrapper;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public abstract class GraphView extends View {

	protected ErrorInfo errorInfo;
	protected View errorView;
	protected GraphViewListener listener;
	
	protected int maxHistorySize;
	protected int maxPointsSize;
	protected MathDictionary dictionary;
	
	protected int bottomLine;
	protected int bottomLineHeight;
	protected ProgressBar progressBar;
	
	protected ThreadPoolExecutor renderExecutor;
	protected ReentrantLock bitmapLock;
	protected ReentrantLock drawLock;
	/**
	 * Set by initRenderer and cleared for good when renderFrame gets no bitmap; while false,
	 * requestDraw only invalidates.
	 */
	protected boolean threaded;
	protected boolean redrawPending;
	/**
	 * Bitmap that onDraw copies; renderFrame swaps it under bitmapLock, and detaching recycles it
	 * and sets it to null.
	 */
	protected Bitmap cachedBitmap;
	/**
	 * Bitmap from the previous swap; it is the next render target if it is still the view's size
	 * and not recycled.
	 */
	protected Bitmap previousBitmap;

	public GraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public abstract void setDataSeries(ExpressionList expressionCollection, String expressionGroupName);
	
	public abstract Paint getTextPaint();

	public abstract void reset();
	
	public abstract void loadPreferences(SharedPreferences prefs);
	
	public abstract void update(int layer, String key);
		
	abstract void drawGraph(Canvas canvas);

	public abstract void setRange(int layer, int levels);	
	
	public int getBottomLine() {
		return bottomLine;
	}

	public int getBottomLineHeight() {
		return bottomLineHeight;
	}
	
	/**
	 * For example, a height of 800 with bottomLine 120 gives 680.
	 */
	public int getClientHeight() {
		return getHeight() - bottomLine;
	}
	
	public MathDictionary getDictionary() {
		return this.dictionary;
	}
	
	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}

	public View getErrorView() {
		return errorView;
	}
	
	public GraphViewListener getGraphViewListener() {
		return listener;
	}
	
	public int getMaxHistorySize() {
		return maxHistorySize;
	}
	
	public int getMaxPointsSize() {
		return maxPointsSize;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	protected void initRenderer() {
		threaded = true;
		bitmapLock = new ReentrantLock();
		drawLock = new ReentrantLock();

		// Core size 0, at most one thread, 10 s idle keep-alive and a queue of capacity 1, so at
		// most one render runs and one waits; with DiscardPolicy a further request is silently
		// dropped.
		renderExecutor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, 
				new LinkedBlockingDeque<Runnable>(1));
		renderExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
	}

	/**
	 * prepareDraw runs on the caller's thread before the task is queued; without threading,
	 * invalidate leads to a direct drawGraph in onDraw.
	 */
	protected void requestDraw() {
		if (threaded) {
			redrawPending = true;
			prepareDraw();
			renderExecutor.execute(new DrawTask());
		} else {
			invalidate();
		}
	}

	protected void prepareDraw() {
	}
	
	public void setDictionary(MathDictionary dictionary) {
		this.dictionary = dictionary;
	}
	
	public void setErrorView(View errorView) {
		this.errorView = errorView;
	}
	
	public void setGraphViewListener(GraphViewListener listener) {
		this.listener = listener;
	}
	
	public void setMaxHistorySize(int maxHistorySize) {
		this.maxHistorySize = maxHistorySize;
	}

	public void setMaxPointsSize(int maxPointsSize) {
		this.maxPointsSize = maxPointsSize;
	}
		
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public abstract void setSelectionEnabled(boolean enabled);
	
	/**
	 * keepScreenOn defaults to false when the preference is absent.
	 */
	public void applySettings(PreferencesWrapper prefs) {
		setKeepScreenOn(prefs.getBaseBoolean("keepScreenOn", false));
	}
	
	/**
	 * Posting defers requestDraw to the UI thread's queue; InvalidateTask re-renders rather than
	 * only invalidating.
	 */
	protected void scheduleRedraw() {
		post(new InvalidateTask());
	}
	
	protected void scheduleRedrawOnUi() {
		// Posts the same task as scheduleRedraw through ViewCompat.postOnAnimation.
		androidx.core.view.ViewCompat.postOnAnimation(this, new InvalidateTask());
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Recycled bitmaps are never reused; the next render allocates new ones. A render in
		// progress finishes first: its bitmap's pixels must not be freed under it. A view that
		// draws in onDraw (no initRenderer, as Graph3DView) has no render thread and no lock.
		if (drawLock != null) {
			drawLock.lock();
		}
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}

		if (previousBitmap != null) {
			previousBitmap.recycle();
			previousBitmap = null;
		}
		if (drawLock != null) {
			drawLock.unlock();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// First tries the cached bitmap without drawLock; otherwise it waits on drawLock for any
		// render in progress, retries, then draws synchronously, and queues a render only if the
		// executor has no active task.
		if (threaded) {
			if (!drawCached(canvas)) {
				Log.w("GraphView", "onDraw: no bitmap");
				drawLock.lock();
				if (!drawCached(canvas)) {
					prepareDraw();
					drawGraph(canvas);
					if (renderExecutor.getActiveCount() == 0) {
						requestDraw();
					}
				}
				drawLock.unlock();
			}
		} else {
			prepareDraw();
			drawGraph(canvas);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size makes renderFrame allocate a fresh bitmap, since the old one no longer
		// matches.
		requestDraw();
	}
	
	class DrawTask implements Runnable {

		@Override
		public void run() {
			redrawPending = false;
			// Holding drawLock keeps onDraw's fallback and onDetachedFromWindow from running
			// during the render.
			drawLock.lock();
			try {
				renderFrame();
			} finally {			
				drawLock.unlock();
			}
		}
		
		protected void renderFrame() {
			int w = getWidth();
			int h = getHeight();
			// Before layout, the size is zero; nothing is rendered and cachedBitmap is left as it
			// is.
			if (w == 0 || h == 0) {
				return;
			}
			
			long ts = System.nanoTime();
			
			Bitmap bm = previousBitmap;
			// A 1080x1920 ARGB_8888 bitmap takes 1080*1920*4 = 8,294,400 bytes, so reusing it
			// avoids a large allocation per frame.
			if (bm == null || bm.isRecycled() || bm.getWidth() != w || bm.getHeight() != h) {
				bm = BitmapUtils.createBitmapIfAvailable(w, h, Bitmap.Config.ARGB_8888);
				if (bm == null) {
					threaded = false;
					return;
				}
				Resources res = getResources();
				bm.setDensity(res.getDisplayMetrics().densityDpi);
				bm.setHasAlpha(false);
			}
			try {
				drawInto(GraphView.this, bm);
			} catch (RuntimeException e) {
				Log.e("GraphView", "Draw failed", e);
				return;
		    }
			
			// swap buffers: the shown bitmap becomes the one reused next time
			bitmapLock.lock();
			previousBitmap = cachedBitmap;
			// bm may have been recycled by onDetachedFromWindow; in that case nothing is shown.
			if (bm.isRecycled()) {
				cachedBitmap = null;
			} else {
				cachedBitmap = bm;			
				// postInvalidate is callable from this worker thread and makes onDraw pick up the
				// new cachedBitmap.
				postInvalidate();
			}
			bitmapLock.unlock();
			
			long delta = System.nanoTime() - ts;
			// Integer division turns, for example, 25,300,000 ns into "25 ms".
			Log.i("GraphView", "Draw: " + delta / 1000000 + " ms");
		}

	}
	
	/**
	 * Wraps the bitmap in a Canvas and runs the subclass's drawGraph on it.
	 */
	static void drawInto(GraphView graphView, Bitmap bm) {
		graphView.drawOnBitmap(bm);
	}

	private void drawOnBitmap(Bitmap bm) {
		Canvas c = new Canvas(bm); 
		drawGraph(c);
	}

	class InvalidateTask implements Runnable {

		@Override
		public void run() {
			requestDraw();
		}

	}
	
	/**
	 * Returns true only if a non-recycled cached bitmap was drawn at the origin; bitmapLock keeps
	 * a concurrent swap in renderFrame from interleaving.
	 */
	private boolean drawCached(Canvas canvas) {
		boolean result = false;
		bitmapLock.lock();
		try {
			if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
				canvas.drawBitmap(cachedBitmap, 0, 0, null);
				result = true;
			}
		} finally {
			bitmapLock.unlock();
		}
		return result;
	}
	
}
