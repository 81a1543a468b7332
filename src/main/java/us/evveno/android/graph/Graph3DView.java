package us.evveno.android.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import app.engine.Graph3DOptions;
import app.engine.Graph3DTask;
import app.engine.Page3D;
import app.engine.Page3DCache;
import app.engine.Page3DSet;
import app.engine.Vertex3D;
import app.settings.ErrorInfo;
import calc.expr.Decimal;
import plot.Plotter;
import us.evveno.android.lib.LibraryManager;

/**
 * Draws the surfaces z = f(x, y) of the expression list as wire meshes inside a box, seen by a
 * camera at a latitude (above the x-y plane) and longitude (around the z axis), both in degrees.
 * Each item's mesh is computed page by page in the background by its Mesh3DLoader; dragging the
 * view turns the camera and reports the new angles to the listener.
 */
public class Graph3DView extends GraphView {

	/** Vertex indexes each side of 0 on both axes; with the step this gives the domain. */
	private static final int HALF_COUNT = 20;
	/** Vertices per page side. */
	private static final int PAGE_SIZE = 10;
	/** Degrees the camera turns per pixel dragged. */
	private static final float DEGREES_PER_PIXEL = 0.25f;

	private BigDecimal step = new BigDecimal("0.25");
	private float cameraLat = 15f;
	private float cameraLong = 15f;
	/** Distance of the camera from the box centre, in half box sides. */
	private double cameraDist = 4;

	private GraphStyle style;
	private final Paint linePaint = new Paint();
	private final Paint axisPaint = new Paint();
	private final Paint textPaint = new Paint();

	private SparseArray<Mesh3DLoader> loaders = new SparseArray<>();
	private final List<Page3DSet> surfaces = new ArrayList<>();
	private final List<Integer> surfaceColors = new ArrayList<>();
	private String title;
	private int selectedIndex;

	private float lastX, lastY;

	public Graph3DView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Graph3DView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style = GraphStyle.fromAttributeSet(context, attrs);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
		axisPaint.setStyle(Paint.Style.STROKE);
		axisPaint.setAntiAlias(true);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(style.legendTextSize);
		applyStyle();
	}

	private void applyStyle() {
		axisPaint.setColor(style.primaryColor);
		textPaint.setColor(style.textColor);
	}

	/** The style the view draws with, from the theme's graph style. */
	public GraphStyle getSettings() {
		return style;
	}

	public float getCameraLat() {
		return cameraLat;
	}

	public void setCameraLat(float lat) {
		cameraLat = Math.max(-90f, Math.min(90f, lat));
	}

	public float getCameraLong() {
		return cameraLong;
	}

	public void setCameraLong(float lon) {
		cameraLong = lon;
	}

	/**
	 * Parses each item as a surface and starts its loader; a loader whose item text is unchanged
	 * is kept, with the pages it already computed.
	 */
	@Override
	public synchronized void setDataSeries(ExpressionList expressions, String groupName) {
		title = groupName;
		selectedIndex = expressions.getSelectedIndex();
		SparseArray<Mesh3DLoader> old = loaders;
		SparseArray<Mesh3DLoader> current = new SparseArray<>();
		surfaces.clear();
		surfaceColors.clear();
		errorInfo = null;
		Plotter plotter = new Plotter();
		List<ExpressionItem> items = expressions.getItems();
		for (int i = 0; i < items.size(); i++) {
			ExpressionItem item = items.get(i);
			String text = item.getText();
			if (text.trim().length() == 0) {
				continue;
			}
			Mesh3DLoader loader = old.get(item.getIdentifier());
			if (loader != null && loader.getMeshStore().input.equals(text)) {
				old.remove(item.getIdentifier());
			} else {
				try {
					Graph3DTask task = plotter.parseInput(text, LibraryManager.openTable());
					loader = new Mesh3DLoader(new Page3DCache(PAGE_SIZE, PAGE_SIZE, 1), task,
							new Graph3DOptions(null, null, null, null, new Decimal(step), new Decimal(step), false),
							new MeshCallback());
				} catch (RuntimeException e) {
					errorInfo = new ErrorInfo(text, e);
					continue;
				}
			}
			current.put(item.getIdentifier(), loader);
			surfaces.add(loader.loadRange(-HALF_COUNT, HALF_COUNT, -HALF_COUNT, HALF_COUNT));
			surfaceColors.add(style.palette[i % style.palette.length]);
		}
		for (int i = 0; i < old.size(); i++) {
			old.valueAt(i).shutdown();
		}
		loaders = current;
		showError();
		requestDraw();
	}

	private void showError() {
		if (errorView != null) {
			errorView.setVisibility(errorInfo == null ? View.GONE : View.VISIBLE);
		}
		if (errorInfo != null && listener != null) {
			listener.onError(errorInfo);
		}
	}

	@Override
	public Paint getTextPaint() {
		return textPaint;
	}

	@Override
	public synchronized void reset() {
		for (int i = 0; i < loaders.size(); i++) {
			loaders.valueAt(i).shutdown();
		}
		loaders.clear();
		surfaces.clear();
		surfaceColors.clear();
		errorInfo = null;
		title = null;
		selectedIndex = 0;
		cameraLat = 15f;
		cameraLong = 15f;
	}

	/**
	 * Writes the view's settings (the mesh step) to the workspace preferences, as the other
	 * graph views do under this name.
	 */
	@Override
	public void loadPreferences(SharedPreferences prefs) {
		prefs.edit().putString("graph3DStep", step.toString()).apply();
	}

	@Override
	public synchronized void update(int position, String title) {
		this.title = title;
		selectedIndex = position;
		requestDraw();
	}

	@Override
	public void setRange(int bottomLine, int height) {
		this.bottomLine = bottomLine;
		this.bottomLineHeight = height;
		requestDraw();
	}

	@Override
	public void setSelectionEnabled(boolean enabled) {
		if (listener != null) {
			listener.onExpandedChanged(enabled);
		}
	}

	/** Projects a point of the unit box to the screen: x, y and the depth factor. */
	private void project(double x, double y, double z, float[] out, int at) {
		double lon = Math.toRadians(cameraLong);
		double lat = Math.toRadians(cameraLat);
		double x1 = x * Math.cos(lon) - y * Math.sin(lon);
		double y1 = x * Math.sin(lon) + y * Math.cos(lon);
		double sx = x1;
		double sy = z * Math.cos(lat) - y1 * Math.sin(lat);
		double depth = y1 * Math.cos(lat) + z * Math.sin(lat);
		double f = cameraDist / (cameraDist + depth);
		float cx = getWidth() / 2f;
		float cy = (bottomLine > 0 ? bottomLine : getHeight()) / 2f;
		float scale = Math.min(getWidth(), bottomLine > 0 ? bottomLine : getHeight()) * 0.22f;
		out[at] = (float) (cx + sx * f * scale);
		out[at + 1] = (float) (cy - sy * f * scale);
	}

	@Override
	synchronized void drawGraph(Canvas canvas) {
		canvas.drawColor(style.backgroundColor);
		double half = HALF_COUNT * step.doubleValue();
		// The z extent of the loaded vertices is fitted into the box.
		double zMin = Double.POSITIVE_INFINITY;
		double zMax = Double.NEGATIVE_INFINITY;
		for (Page3DSet set : surfaces) {
			for (Page3D page : set) {
				if (!page.visited || page.cells == null) {
					continue;
				}
				for (Vertex3D v : page.cells) {
					if (!Double.isNaN(v.value) && !Double.isInfinite(v.value)) {
						zMin = Math.min(zMin, v.value);
						zMax = Math.max(zMax, v.value);
					}
				}
			}
		}
		if (zMin > zMax) {
			zMin = -half;
			zMax = half;
		} else if (zMin == zMax) {
			zMin -= 1;
			zMax += 1;
		}
		double zMid = (zMin + zMax) / 2;
		double zHalf = (zMax - zMin) / 2;
		drawBox(canvas);
		float[] p = new float[4];
		double stepValue = step.doubleValue();
		for (int s = 0; s < surfaces.size(); s++) {
			linePaint.setColor(surfaceColors.get(s));
			for (Page3D page : surfaces.get(s)) {
				if (!page.visited || page.cells == null) {
					continue;
				}
				for (int j = 0; j <= page.sizeY; j++) {
					for (int i = 0; i <= page.sizeX; i++) {
						Vertex3D v = page.getCell(i, j);
						if (i < page.sizeX) {
							drawEdge(canvas, v, page.getCell(i + 1, j), stepValue / half, zMid, zHalf, p);
						}
						if (j < page.sizeY) {
							drawEdge(canvas, v, page.getCell(i, j + 1), stepValue / half, zMid, zHalf, p);
						}
					}
				}
			}
		}
		if (title != null) {
			canvas.drawText(title, textPaint.getTextSize(), textPaint.getTextSize() * 1.5f, textPaint);
		}
	}

	private void drawEdge(Canvas canvas, Vertex3D a, Vertex3D b, double unit, double zMid, double zHalf, float[] p) {
		if (Double.isNaN(a.value) || Double.isNaN(b.value) || Double.isInfinite(a.value) || Double.isInfinite(b.value)) {
			return;
		}
		project(a.x * unit, a.y * unit, (a.value - zMid) / zHalf, p, 0);
		project(b.x * unit, b.y * unit, (b.value - zMid) / zHalf, p, 2);
		canvas.drawLine(p[0], p[1], p[2], p[3], linePaint);
	}

	/** The twelve edges of the unit box and the names of its axes. */
	private void drawBox(Canvas canvas) {
		float[] p = new float[4];
		int[] signs = {-1, 1};
		for (int a : signs) {
			for (int b : signs) {
				project(-1, a, b, p, 0);
				project(1, a, b, p, 2);
				canvas.drawLine(p[0], p[1], p[2], p[3], axisPaint);
				project(a, -1, b, p, 0);
				project(a, 1, b, p, 2);
				canvas.drawLine(p[0], p[1], p[2], p[3], axisPaint);
				project(a, b, -1, p, 0);
				project(a, b, 1, p, 2);
				canvas.drawLine(p[0], p[1], p[2], p[3], axisPaint);
			}
		}
		project(1.15, 0, -1, p, 0);
		canvas.drawText("x", p[0], p[1], textPaint);
		project(0, 1.15, -1, p, 0);
		canvas.drawText("y", p[0], p[1], textPaint);
		project(-1, -1, 1.15, p, 0);
		canvas.drawText("z", p[0], p[1], textPaint);
	}

	/** Dragging across turns the camera around the z axis; dragging up and down tilts it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			setCameraLong(cameraLong - (event.getX() - lastX) * DEGREES_PER_PIXEL);
			setCameraLat(cameraLat + (event.getY() - lastY) * DEGREES_PER_PIXEL);
			lastX = event.getX();
			lastY = event.getY();
			if (listener != null) {
				listener.onRangeChanged(cameraLong, cameraLat);
			}
			requestDraw();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Graph3DState ss = new Graph3DState(super.onSaveInstanceState());
		ss.xMin = step.negate().multiply(BigDecimal.valueOf(HALF_COUNT));
		ss.xMax = step.multiply(BigDecimal.valueOf(HALF_COUNT));
		ss.yMin = step;
		ss.cameraLong = cameraLong;
		ss.cameraLat = cameraLat;
		ss.cameraDist = cameraDist;
		ss.expression = title;
		ss.modeFlags = selectedIndex;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof Graph3DState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		Graph3DState ss = (Graph3DState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		step = ss.yMin;
		cameraLong = (float) ss.cameraLong;
		cameraLat = (float) ss.cameraLat;
		cameraDist = ss.cameraDist;
		title = ss.expression;
		selectedIndex = ss.modeFlags;
	}

	/** Redraws as pages arrive and shows the progress bar while any page of a mesh is loading. */
	private final class MeshCallback implements GraphTouchListener {

		@Override
		public void onPointTouched(Page3D page) {
			// called on a loader thread
			scheduleRedraw();
		}

		@Override
		public void onZoomIn() {
			if (progressBar != null) {
				post(() -> progressBar.setVisibility(View.VISIBLE));
			}
		}

		@Override
		public void onZoomOut() {
			post(() -> {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				synchronized (Graph3DView.this) {
					for (int i = 0; i < loaders.size(); i++) {
						ErrorInfo error = loaders.valueAt(i).getLastError();
						if (error != null) {
							errorInfo = error;
						}
					}
				}
				showError();
			});
		}
	}
}
