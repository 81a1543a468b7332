/*
 * Draws a scrollable, zoomable table in which the first column lists row values (row index times
 * step) and each further column shows the values of one series at those rows, under headers
 * rendered from the table's column drawables. Drawing depends on state set in a fixed order:
 * onSizeChanged sets the row height, drawTable recomputes headerHeight and columnWidths, and then
 * drawRowLabels and the touch handlers read those widths. Touches go to the gesture detector
 * first; otherwise a press near a column border starts a width drag, and any other move scrolls
 * and calls refresh. Zoom buttons move step along a 1-2-5 sequence, rescale originRow and reload.
 * Loading and refreshing run on new threads that carry the graph loader's current request id, and
 * reset increments that id.
 */
package us.evveno.android.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ZoomButtonsController;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

import us.evveno.android.Dimens;
import us.evveno.android.Drawables;
import us.evveno.android.c.Dictionary;
import us.evveno.android.f.ErrorInfo;
import us.evveno.android.f.NumberFormatUtil;
import us.evveno.android.f.ScreenUtil;
import us.evveno.android.math.MathDrawable;
import us.evveno.f.Charsets;

public class TableView extends View {
	/**
	 * Distance in value between neighbouring rows; row index r shows the value r * step, so 0.1
	 * makes row 25 show 2.5.
	 */
	BigDecimal step;
	/**
	 * Height of one row in pixels, set in onSizeChanged to font spacing plus one; it converts
	 * scroll offsets into row counts.
	 */
	private double pixelsPerUnit;
	private ZoomButtonsController zoomController;
	/**
	 * Row index placed near the vertical centre of the view when scrollY is zero; zoomIn and
	 * zoomOut rescale it so the visible values stay close.
	 */
	private long originRow;

	/* table header */
	private double headerHeight;
	/**
	 * Index into columnDigits of the column whose right border is being dragged; dragX follows the
	 * finger and dragOriginX keeps the start, both in content coordinates.
	 */
	private int dragColumn;
	private float dragX;
	private float dragOriginX;
	private boolean columnSelected;
	private float touchX;
	private float touchY;
	private GestureDetector gestureDetector;

	boolean scrolling;
	boolean needsLayout;
	boolean sized;
	private int bottomLine;
	/**
	 * Layout rebuilt on each draw: [0] left margin, [1] row label column, then per column a
	 * separator at 2i+2 and content at 2i+3, and finally a trailing margin at the last index.
	 */
	private float[] columnWidths;
	private float contentWidth;
	/**
	 * Width of each series column in digits; new columns start at defaultPrecision and a border
	 * drag keeps it within 6 to 18.
	 */
	private int[] columnDigits;
	private int defaultPrecision = 15;
	Drawable editDrawable;
	private Drawable readOnlyDrawable;
	private boolean readOnly;
	private TextPaint textPaint;
	TextPaint labelPaint;
	private float digitWidth;
	DisplayMetrics displayMetrics;

	int selectedColumn;
	/**
	 * Compared against each column's firstIndex and count to decide which header drawable is shown
	 * as active.
	 */
	int selectedRow;
	TableData table;
	List series;
	int maxRows;
	GraphLoader graphLoader;
	GraphSelectionListener selectionListener;
	private boolean zoomEnabled = true;
	ProgressBar progressBar;
	View errorView;
	ErrorInfo errorInfo;
	Dictionary dictionary;

	public TableView(Context context) {
		super(context);
		init();
	}

	public TableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Copies the display metrics so that ScreenUtil can adjust them without changing the shared
	 * Resources object; the text sizes below are derived from that copy.
	 */
	void init() {
		Resources resources = getResources();
		displayMetrics = new DisplayMetrics();
		displayMetrics.setTo(resources.getDisplayMetrics());
		ScreenUtil.applyConfiguration(displayMetrics, resources.getConfiguration());

		textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setStrokeWidth(3.0f);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, displayMetrics));

		labelPaint = new TextPaint();
		labelPaint.setColor(Color.BLACK);
		labelPaint.setStrokeWidth(1.5f);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(resources.getDimension(Dimens.legend_text_size));
		labelPaint.setTextAlign(Paint.Align.CENTER);

		this.step = new BigDecimal("0.1");
		this.zoomController = new ZoomButtonsController(this);
		zoomController.setOnZoomListener(new ZoomListener(this));
		ViewGroup.LayoutParams zoomLayout = zoomController.getZoomControls().getLayoutParams();
		if (zoomLayout instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) zoomLayout;
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		}
		// digitWidth is the average width of one digit, taken from the bounds of "000", and is the
		// unit for every column width and for the drag hit zone.
		final Rect digitBounds = new Rect();
		textPaint.getTextBounds("000", 0, 3, digitBounds);
		this.digitWidth = (digitBounds.left + digitBounds.right) / 3f;
		this.columnDigits = new int[0];
		this.editDrawable = resources.getDrawable(Drawables.edit_text_holo_light);
		this.readOnlyDrawable = resources.getDrawable(Drawables.edit_text_holo_light);
		this.gestureDetector = new GestureDetector(new GestureListener(this));
	}

	/**
	 * The last digit of the unscaled value places the step in the 1-2-5 sequence: 1 and 5 double,
	 * 2 multiplies by 2.5, and stripTrailingZeros turns 1.0 into 1 and 10 into 1E+1 so that the
	 * digit stays 1. With originRow 100 and scrollY 0, step 0.1 becomes 0.2 and originRow becomes
	 * 50, and both show the value 10. Zoom out is disabled once the step reaches 1E+9.
	 */
	protected void zoomOut() {
		int r = step.unscaledValue().remainder(BigInteger.TEN).intValue();
		if (r == 1 || r == 5) {
			step = step.multiply(new BigDecimal(2));
			step = step.stripTrailingZeros();
			originRow = (long) ((originRow - getScrollY() / pixelsPerUnit) / 2.0);
		} else if (r == 2) {
			step = step.multiply(new BigDecimal("2.5"));
			step = step.stripTrailingZeros();
			originRow = (long) ((originRow - getScrollY() * 1.5 / pixelsPerUnit) / 2.5);
		}
		if (step.scale() <= -9) {
			zoomController.setZoomOutEnabled(false);
		}
		zoomController.setZoomInEnabled(true);
		loadData(null);
	}

	/**
	 * The inverse of zoomOut: 1 and 2 are halved (1 to 0.5, 2 to 1) and 5 is divided by 2.5 (0.5
	 * to 0.2), and these divisions always terminate. originRow grows by the same factor. Zoom in
	 * stops when the origin nears the int range or when a step ending in 2 is divided below scale
	 * 9.
	 */
	protected void zoomIn() {
		int r = step.unscaledValue().remainder(BigInteger.TEN).intValue();
		if (r == 1 || r == 2) {
			step = step.divide(new BigDecimal(2));
			originRow = (long) (originRow * 2 + getScrollY() / pixelsPerUnit);
		} else if (r == 5) {
			step = step.divide(new BigDecimal("2.5"));
			originRow = (long) (originRow * 2.5 + getScrollY() * 1.5 / pixelsPerUnit);
		}
		if (Math.abs(originRow) > Integer.MAX_VALUE / 2 || step.scale() > 9 && r == 2) {
			zoomController.setZoomInEnabled(false);
		}
		zoomController.setZoomOutEnabled(true);
		loadData(null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		zoomController.setVisible(false);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// columnDigits is stored by reference and holds the user's dragged column widths across
		// recreation.
		Parcelable superState = super.onSaveInstanceState();
		TableSavedState ss = new TableSavedState(superState);
		ss.originRow = originRow;
		ss.scrollX = getScrollX();
		ss.scrollY = getScrollY();
		ss.selectedColumn = selectedColumn;
		ss.selectedRow = selectedRow;
		ss.maxRows = maxRows;
		ss.columnDigits = columnDigits;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof TableSavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		TableSavedState ss = (TableSavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		this.originRow = ss.originRow;
		this.selectedColumn = ss.selectedColumn;
		this.selectedRow = ss.selectedRow;
		this.maxRows = ss.maxRows;
		this.columnDigits = ss.columnDigits;
		scrollTo(ss.scrollX, ss.scrollY);
	}

	/**
	 * Returns the entry index for a tap in the header row, or -1 if the tap is below the header,
	 * on the label column, or past the last column. The x value is made relative to the first
	 * column, shifted by the horizontal scroll, and reduced by each column's content plus
	 * separator until it falls inside one. Multi-row header drawables can then select a later row.
	 */
	protected int columnAt(int x, int y) {
		TableData tbl = table;
		if (tbl == null || y >= headerHeight || columnWidths == null) {
			return -1;
		}
		x -= columnWidths[0] + columnWidths[1] + columnWidths[2];
		if (x <= 0) {
			return -1;
		}
		x += getScrollX();
		for (int i = 3; i < columnWidths.length; i += 2) {
			if (x >= 0 && x <= columnWidths[i]) {
				int c = (i - 3) / 2;
				TableColumn col = (TableColumn) tbl.columns.get(c);
				if (col.count > 1) {
					int row = col.drawable.indexAt(x, y);
					if (row > 0) {
						return col.firstIndex + row;
					}
				}
				return col.firstIndex;
			}
			x -= columnWidths[i] + columnWidths[i + 1];
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		final int scrollX = getScrollX();

		boolean value = false;
		if (gestureDetector.onTouchEvent(event)) {
			value = true;
		} else {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchX = x;
				touchY = y;
				if (columnWidths != null) {
					// Starts at the middle of the separator after the label column. Each pass
					// advances to the middle of the next separator, which is column (i-2)/2's
					// right border, and the last column takes the whole trailing margin. A touch
					// within one digit width of a border selects it, and a later match overrides
					// an earlier one.
					float pos = columnWidths[0] + columnWidths[1] + columnWidths[2] / 2;
					for (int i = 2; i < columnWidths.length - 2; i += 2) {
						pos += columnWidths[i] / 2 + columnWidths[i + 1] + columnWidths[i + 2] / 2;
						if (i == columnWidths.length - 3) {
							pos += columnWidths[i + 2] / 2;
						}
						if (Math.abs(pos - touchX - scrollX) <= digitWidth) {
							columnSelected = true;
							dragColumn = (i - 2) / 2;
							dragX = pos;
							dragOriginX = pos;

							invalidate();
						}
					}
				}
				if (!columnSelected && zoomEnabled) {
					this.zoomController.setVisible(true);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (columnSelected) {
					columnSelected = false;
					// A drag to the right makes the difference negative, so the column gains
					// digits. With digitWidth 10, a 32 px drag gives -3.2, which rounds to -3, and
					// 15 digits become 18; the result is clamped to 6..18.
					float digits = (dragOriginX - dragX) / digitWidth;
					columnDigits[dragColumn] = Math.min(18,
							Math.max(6, columnDigits[dragColumn] - Math.round(digits)));
					invalidate();
				}
				if (scrolling) {
					scrolling = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = touchX - x;
				if (columnSelected) {
					float dragX = dragOriginX - dx;
					if (Math.abs(this.dragX - dragX) >= 1) {
						this.dragX = dragX;
						invalidate();
					}
				} else if (touchX != x || touchY != y) {
					// Horizontal scroll is clamped between 0 and contentWidth minus view width,
					// and contentWidth is never below the view width. Vertical scroll has no limit
					// because rows continue in both directions.
					scrollTo(Math.min(Math.max(0, scrollX + (int) dx), (int) contentWidth - getWidth()),
							getScrollY() + (int) (touchY - y));
					touchX = x;
					touchY = y;
					refresh();
				}
				// Move events are consumed here and never reach super.onTouchEvent.
				return true;
			}
			value = super.onTouchEvent(event);
		}
		return value;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec) {
		int result = 0;

		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);

		if (specMode == View.MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			result = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
			if (specMode == View.MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;

		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);

		if (specMode == View.MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			result = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
			if (specMode == View.MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// headerHeight is a first estimate; drawTable replaces it on every draw.
		float lineHeight = textPaint.getFontSpacing();
		this.headerHeight = lineHeight + textPaint.descent();
		this.pixelsPerUnit = lineHeight + 1;
		this.sized = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// drawTable must come first because it sets headerHeight and columnWidths, which
		// drawRowLabels reads.
		drawTable(canvas, table);
		canvas.restore();
		canvas.save();
		drawRowLabels(canvas, series);
		canvas.restore();
		if (columnSelected) {
			int h = getHeight();
			int scrollY = getScrollY();
			// The line marking the dragged border runs the full visible height; adding scrollY
			// offsets the canvas translation that View applies for scrolling.
			canvas.drawLine(dragX, scrollY, dragX, h + scrollY, textPaint);
		}
	}

	/**
	 * Coordinates plus scrollX or scrollY stay fixed on screen against the canvas's scroll
	 * translation, so the label column and header line stay in place while the series columns
	 * scroll. With no table, a single empty column is laid out under a header sized from
	 * labelPaint.
	 */
	protected void drawTable(Canvas canvas, TableData tbl) {
		List<TableColumn> columns = tbl == null ? null : tbl.columns;
		int n = tbl == null ? 1 : columns.size();
		int h = getHeight();
		int w = getWidth();
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		float offset = textPaint.getStrokeWidth();
		float labelY;
		int d;
		if (tbl == null || columns.size() == 0) {
			headerHeight = 2 * labelPaint.descent() - labelPaint.ascent();
			labelY = (float) (headerHeight + scrollY - labelPaint.descent() / 2);
			d = 0;
		} else {
			headerHeight = -tbl.top + tbl.bottom + offset / 2 + tbl.getHeaderPadding();
			labelY = scrollY + -tbl.top;
			d = tbl.getLabelOffset();
		}
		this.columnWidths = computeColumnWidths(n, w, h, scrollY);
		// draw first column
		float pos = columnWidths[0] + columnWidths[1] / 2;
		canvas.drawText("var", scrollX + pos, labelY + d, labelPaint);
		pos += columnWidths[1] / 2 + columnWidths[2] / 2;
		Paint strongLinePaint = new Paint(textPaint);
		strongLinePaint.setColor(0xffe7c3cd);
		Paint faintLinePaint = new Paint(textPaint);
		faintLinePaint.setColor(0xffa7a4bc);
		canvas.drawLine(pos + scrollX, scrollY, pos + scrollX, h + scrollY, strongLinePaint);
		canvas.drawLine(2 + scrollX, scrollY + (float) headerHeight, w + scrollX - 2, scrollY
				+ (float) headerHeight, faintLinePaint);

		// all other columns
		if (scrollX > 0) {
			Rect clip = new Rect();
			canvas.getClipBounds(clip);
			clip.left = (int) (columnWidths[0] + columnWidths[1] + scrollX + columnWidths[2]);
			canvas.clipRect(clip);
		}
		for (int i = 0; i < n; i++) {
			float lw = columnWidths[i * 2 + 2];
			float w1 = columnWidths[i * 2 + 3];
			pos += lw / 2 + w1 / 2;
			if (tbl != null && i < columns.size()) {
				TableColumn c = columns.get(i);
				RectF labelBounds = c.bounds;
				// center the label if needed
				canvas.save();
				// Centres the header on the column but limits the shift to half the column plus
				// separator width; the clip below stops a wide header from covering the next
				// column.
				canvas.translate(pos - Math.min(labelBounds.centerX(), w1 / 2 + lw / 2 - offset), labelY);
				Rect bounds = new Rect();
				canvas.getClipBounds(bounds);
				bounds.right = (int) (w1 / 2 + lw / 2 - offset) * 2;
				canvas.clipRect(bounds);
				MathDrawable md = c.drawable;
				if (editDrawable != null) {
					// A header is active when selectedRow falls within its range
					// firstIndex..firstIndex+count-1, and the cursor is placed at the offset
					// inside that range.
					if (selectedRow >= c.firstIndex && selectedRow < c.firstIndex + c.count) {
						editDrawable.setState(MathDrawable.SELECTED_STATE);
						md.setActive(true);
						md.setCursor(selectedRow - c.firstIndex);
					} else {
						editDrawable.setState(MathDrawable.DEFAULT_STATE);
						md.setActive(false);
					}
					editDrawable.setBounds((int) labelBounds.left, (int) labelBounds.top,
							(int) Math.min(labelBounds.right, bounds.right), (int) labelBounds.bottom);
					editDrawable.draw(canvas);
				}
				if (md != null) {
					bounds.right -= tbl.getClipMargin();
					canvas.clipRect(bounds);
					canvas.translate(md.getOffsetX(), md.getOffsetY());
					md.render(canvas);
				}
				canvas.restore();
			}
			// pos moves from the column centre to the middle of the next separator. After the last
			// column it spans the whole trailing margin, so the final line closes the table at its
			// right end.
			if (i < n - 1) {
				pos += w1 / 2 + columnWidths[i * 2 + 4] / 2;
			} else {
				pos += w1 / 2 + columnWidths[i * 2 + 4];
			}
			if (pos > 0) {
				canvas.drawLine(pos, scrollY, pos, h + scrollY, faintLinePaint);
			}
		}
	}

	/**
	 * Extends columnDigits with defaultPrecision entries while keeping the existing ones, then
	 * sizes the label column for the widest row value on screen. maxRow is the larger absolute row
	 * index at the top or bottom edge, where the centre row is scrollY/pixelsPerUnit + originRow.
	 * For example, row 1234 at step 0.1 gives "123.4", which is 5 characters, so the column gets 6
	 * digit widths.
	 */
	protected float[] computeColumnWidths(int n, int w, int h, int scrollY) {
		if (columnDigits.length < n) {
			int[] digits = new int[n];
			Arrays.fill(digits, defaultPrecision);
			System.arraycopy(columnDigits, 0, digits, 0, columnDigits.length);
			columnDigits = digits;
		}
		// label column width
		double rh = (h - headerHeight) / pixelsPerUnit + 1;
		double maxRow = Math.max(Math.abs(scrollY / pixelsPerUnit + originRow + (rh - 1) / 2), Math.abs(scrollY
				/ pixelsPerUnit + originRow - (rh - 1) / 2 - 1));
		BigDecimal value = new BigDecimal((long) maxRow).multiply(step);
		int precision = value.scale();
		String s;
		// Values with more than six decimals are sized in the shortened "digitsE-n" form instead
		// of as long plain decimals.
		if (precision > 6) {
			s = value.movePointRight(precision).toPlainString() + "E-" + precision;
		} else {
			s = value.toPlainString();
		}
		int d = s.length() + 1;
		int ncw = n * 2 + 3;
		float rwm = digitWidth / 2;
		float rw = textPaint.getStrokeWidth() + rwm * 2;
		float widths[] = new float[ncw];
		widths[0] = rwm;
		widths[1] = d * digitWidth;
		for (int i = 0; i < n; i++) {
			widths[i * 2 + 2] = rw;
			widths[i * 2 + 3] = columnDigits[i] * digitWidth;
		}
		widths[ncw - 1] = n == 0 ? rw : rwm;
		// adjust column width based on screen size
		contentWidth = rwm;
		for (int i = 0; i < ncw; i++) {
			contentWidth += widths[i];
		}
		// If the table is narrower than the view, the spare width is spread over the margins and
		// separators, at most 1.5 digits per gap, and separators get a double share. contentWidth
		// is then set to the view width so that horizontal scroll stays at 0.
		if (contentWidth < w) {
			float dw = (w - contentWidth) / (ncw - 1);
			dw = Math.min(dw, digitWidth * 1.5f);
			widths[0] += dw;
			for (int i = 2; i < ncw - 1; i += 2) {
				widths[i] += 2 * dw;
			}
			widths[ncw - 1] += n == 0 ? 2 * dw : dw;
			contentWidth = w;
		}
		return widths;
	}

	/**
	 * o is the index of the row just above the top edge, and row i has its baseline at v + i *
	 * pixelsPerUnit, which puts originRow close to mid-view. Every label uses the first value's
	 * scale, which equals step's scale, so decimals line up. textPaint is left right-aligned, and
	 * labels end at the label column's right edge.
	 */
	protected void drawRowLabels(Canvas canvas, List<GraphSeries> series) {
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		int h = getHeight();
		double rh = (h - headerHeight) / pixelsPerUnit + 1;
		double o = scrollY / pixelsPerUnit + originRow - (rh - 1) / 2 - 1;
		float[] widths = columnWidths;
		float pos = widths[0] + widths[1];
		double v = -textPaint.ascent() + headerHeight / 2 + (h / 2) - (double) originRow * pixelsPerUnit + 1;
		BigDecimal value = new BigDecimal((long) o).multiply(step);
		int precision = value.scale();

		Rect clip = new Rect();
		canvas.getClipBounds(clip);
		clip.top = (int) (scrollY + headerHeight + 4);
		canvas.clipRect(clip);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		Paint gridPaint = new Paint(textPaint);
		gridPaint.setColor(0xff7c79a4);
		gridPaint.setStrokeWidth(1);
		for (long i = (long) o; i < o + rh; i++) {
			float y = (float) (v + i * pixelsPerUnit);
			canvas.drawLine(2 + scrollX, y + textPaint.descent(), getWidth() + scrollX - 2,
					y + textPaint.descent(), gridPaint);
			canvas.drawText(formatValue(value, precision), scrollX + pos, y, textPaint);
			value = value.add(step);
		}
		if (series != null && series.size() != 0) {
			clip.left = (int) (scrollX + pos + widths[2]);
			canvas.clipRect(clip);
			// pos advances to the right edge of each series column, so values are right-aligned
			// like the labels. Only as many series are drawn as there are laid-out columns.
			Double[][] values = collectValues(series, o, rh);
			int seriesCount = Math.min(series.size(), (widths.length - 3) / 2);
			for (int i = 0; i < seriesCount; i++) {
				pos += widths[i * 2 + 2] + widths[i * 2 + 3];
				for (long j = (long) o; j < o + rh; j++) {
					float y = (float) (v + j * pixelsPerUnit);
					Double d = values[i][(int) (j - o)];
					if (d != null && !d.isNaN()) {
						canvas.drawText(
								NumberFormatUtil.formatNumber(d, columnDigits[i]),
								pos, y, textPaint);
					}
				}
			}
		}
	}

	/**
	 * Format a number value for use as row label.
	 * 
	 * @param value
	 *            value to format
	 * @param precision
	 *            number of digits after the decimal point
	 * @return formatted value
	 */
	public String formatValue(BigDecimal value, int precision) {
		String s;
		if (precision > 6) {
			s = value.movePointRight(precision - 1).toPlainString() + "E-" + (precision - 1);
		} else {
			s = value.toPlainString();
		}
		return NumberFormatUtil.localize(s);
	}

	/**
	 * Builds a series-by-row grid of y values for rows o to o+rh, with row = round(x / step). Null
	 * series leave their row of the grid empty. Each curve contributes only its first chunk that
	 * has data and overlaps the range, and a later curve overwrites an earlier one in the same
	 * cell. Grid cells without data stay null.
	 */
	protected Double[][] collectValues(List<GraphSeries> series, double o, double rh) {
		Double[][] values = new Double[series.size()][(int) rh + 1];
		// fill values
		for (int i = 0, seriesCount = series.size(); i < seriesCount; i++) {
			GraphSeries s = series.get(i);
			if (s == null) {
				continue;
			}
			for (int j = 0; j < s.curves.size(); j++) {
				GraphCurve curve = (GraphCurve) s.curves.get(j);
				for (int k = 0; k < curve.chunks.length; k++) {
					CurveChunk chunk = curve.chunks[k];
					double[] data = chunk.data;
					if (data == null || data.length == 0 || chunk.end < o || chunk.start > o + rh) {
						continue;
					}
					for (int l = 0; l < data.length; l += 2) {
						double x = data[l];
						double y = data[l + 1];
						int row = (int) Math.round(x / step.doubleValue());
						if (row < o || row > o + rh) {
							continue;
						}
						values[i][(int) (row - o)] = y;
					}
					break;
				}
			}
		}
		return values;
	}

	/**
	 * Does nothing without a graph loader. Each call takes a new request id. New input gets a
	 * fresh TableData and a copy of its entries, which a LoadDataTask fills on its own thread. A
	 * ViewUpdateTask starts in every case, with the current table and null series when input is
	 * null, as the zoom methods pass it.
	 */
	public void loadData(GraphInput input) {
		if (graphLoader != null) {
			int loadRequestId = ++graphLoader.requestId;
			List series = null;
			TableData table = this.table;
			if (input != null) {
				table = new TableData();
				series = new ArrayList<>(input.getEntries());
				maxRows = input.getMaxRows();
				// load data, we don't save the thread reference
				Thread thread = new Thread(new LoadDataTask(this, table, series, loadRequestId, maxRows));
				thread.start();
			}
			new Thread(new ViewUpdateTask(this, table, series, loadRequestId)).start();
		}
	}

	/**
	 * Requires a graph loader and reuses its current request id instead of taking a new one.
	 */
	public void refresh() {
		new Thread(new RefreshTask(this, graphLoader.requestId)).start();
	}

	/**
	 * Increments the request id before clearing state, so tasks already started carry an older id
	 * than the loader. The rest of the reset is posted to the UI thread.
	 */
	public void reset() {
		graphLoader.requestId++;
		series = null;
		errorInfo = null;
		selectedColumn = 0;
		selectedRow = 0;
		maxRows = 0;
		post(new ResetTask(this));
	}

	/**
	 * pos is the selected column's on-screen left edge. If the column ends left of the label
	 * column boundary, the view scrolls left by the hidden amount. If it starts beyond the right
	 * edge, the view scrolls until its end meets that edge.
	 */
	protected void scrollToColumn(TableData table) {
		int scrollX = getScrollX();
		int n = table.columns.size();
		int d = 0;
		if (selectedColumn >= 0 && selectedColumn < n) {
			float[] widths = computeColumnWidths(n, getWidth(), getHeight(), getScrollY());
			float startX = widths[2] + (widths[0] + widths[1]);
			float pos = startX - scrollX;
			for (int i = 0; i < selectedColumn; i++) {
				pos += widths[i * 2 + 3] + widths[i * 2 + 4];
			}
			float endPos = pos + widths[selectedColumn * 2 + 3];
			if (endPos < startX) {
				d = (int) (pos - startX);
			} else if (pos > getWidth()) {
				d = (int) (endPos - getWidth());
			}
		}
		if (d != 0) {
			scrollBy(d, 0);
		}
	}

	/**
	 * Get range of values of rows currently visible.
	 * 
	 * @param padding
	 *            number of rows padding on the screen
	 * @return minimum and maximum row values currently visible
	 */
	public long[] visibleRows(int padding) {
		// For example, a height of 500, headerHeight 40 and pixelsPerUnit 46 give 10 rows; with
		// scrollY 0 and originRow 0 the result is -5 - padding to 5 + padding.
		double rh = (getHeight() - headerHeight) / pixelsPerUnit;
		double o = getScrollY() / pixelsPerUnit + originRow - rh / 2;
		return new long[] { (int) (Math.round(o) - padding), (int) (Math.round(rh + o) + padding) };
	}

	/**
	 * Loads rows start to start+count-1 through a copy of the graph loader, so the view's own
	 * loader and request id are untouched. Row values use formatValue and series values use the
	 * current columnDigits, which need an entry for each series. Missing values leave empty
	 * fields. When the decimal separator is a comma, every number is quoted so the separator
	 * cannot split a CSV field.
	 */
	public String exportCsv(GraphInput input, long start, long count) throws IOException, JSONException {
		GraphLoader loader = new GraphLoader(graphLoader);
		BigDecimal step = getStep();
		long end = start + count;
		String value = step.toPlainString();
		loader.setup(input.getEntries(), false, false, start, end - start, value, 0);
		loader.setCharset(Charsets.UTF);
		GraphSeries[] series = loader.load(new long[] { start, end }, new DataCallback());
		Double[][] values = collectValues(Arrays.asList(series), start, end - start);
		int seriesCount = series.length;
		boolean useApostrophe = NumberFormatUtil.decimalSeparator == ',';
		StringBuilder sb = new StringBuilder();
		sb.append("\"var\"");
		for (int i = 0; i < seriesCount; i++) {
			sb.append(",\"");
			sb.append(series[i].name);
			sb.append("\"");
		}
		sb.append('\n');
		BigDecimal row = new BigDecimal(start).multiply(step);
		int precision = row.scale();
		for (long i = start; i < end; i++) {
			String s = formatValue(row, precision);
			if (useApostrophe) {
				sb.append('"');
			}
			sb.append(s);
			if (useApostrophe) {
				sb.append('"');
			}
			for (int j = 0; j < seriesCount; j++) {
				sb.append(',');
				Double d = values[j][(int) (i - start)];
				if (d == null || d.isNaN()) {
					continue;
				}
				s = NumberFormatUtil.formatNumber(d, columnDigits[j]);
				if (useApostrophe) {
					sb.append('"');
				}
				sb.append(s);
				if (useApostrophe) {
					sb.append('"');
				}
			}
			row = row.add(step);
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Gives the same text as the row label shown for that row index at the current step.
	 */
	public String formatRow(long row) {
		BigDecimal btable = new BigDecimal(row).multiply(step);
		int precision = btable.scale();
		return formatValue(btable, precision);
	}

	/**
	 * @return the ProgressBar object to report the progress in loading the data
	 */
	public ProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * @param progressBar
	 *            the ProgressBar object to report the progress in loading the
	 *            data to set
	 */
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	/**
	 * @return the view to display in case an error occurs
	 */
	public View getErrorView() {
		return errorView;
	}

	/**
	 * @param errorView
	 *            the view to display in case an error occurs to set
	 */
	public void setErrorView(View errorView) {
		this.errorView = errorView;
	}

	/**
	 * @return the error information in case an error occurs
	 */
	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}

	/**
	 * @return the dictionary
	 */
	public Dictionary getDictionary() {
		return dictionary;
	}

	/**
	 * @param dictionary
	 *            the dictionary to set
	 */
	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	/**
	 * @return the step
	 */
	public BigDecimal getStep() {
		return step;
	}

	/**
	 * @return the graphLoader
	 */
	public GraphLoader getGraphLoader() {
		return graphLoader;
	}

	/**
	 * @param graphLoader
	 *            the graphLoader to set
	 */
	public void setGraphLoader(GraphLoader graphLoader) {
		this.graphLoader = graphLoader;
	}

	/**
	 * The progress bar is updated on the UI thread, so loader threads may call this.
	 */
	protected void updateProgress() {
		if (progressBar != null) {
			post(new ProgressTask(this));
		}
	}

	/**
	 * @return the selectionListener
	 */
	public GraphSelectionListener getGraphSelectionListener() {
		return selectionListener;
	}

	/**
	 * @param selectionListener
	 *            the selectionListener to set
	 */
	public void setGraphSelectionListener(GraphSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	/**
	 * Read-only mode clears both of the table's drawables. The stored flag only affects tables
	 * already set at this point.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		if (table != null) {
			table.setEditDrawable(readOnly ? null : editDrawable);
			table.setInputDrawable(readOnly ? null : readOnlyDrawable);
		}
	}

	/**
	 * Pads with nulls so each series sits at the list position of its index: indexes 0 and 2 give
	 * [s0, null, s2]. Indexes are expected to be in ascending order, because a duplicate or
	 * smaller index is just appended.
	 */
	protected List<GraphSeries> alignSeries(GraphSeries[] series) {
		if (series != null) {
			List<GraphSeries> newSeries = new ArrayList<GraphSeries>();
			int i = 0;
			for (GraphSeries s : series) {
				while (s.index > i) {
					// if necessary, insert null series
					newSeries.add(null);
					i++;
				}
				newSeries.add(s);
				if (s.index == i) {
					i++;
				}
			}
			return newSeries;
		} else {
			return null;
		}
	}

	/**
	 * @return the bottomLine
	 */
	public int getBottomLine() {
		return bottomLine;
	}

	/**
	 * Updates the space reserved at the bottom, scrolling by half of the change.
	 */
	public void setBottomPadding(int paddingTop, int paddingBottom) {
		int bottomLine = paddingTop + paddingBottom;
		int delta = bottomLine - this.bottomLine;
		if (delta != 0) {
			this.scrollBy(0, delta / 2);
			this.bottomLine = bottomLine;
			this.zoomController.getZoomControls().setPadding(0, 0, 0, bottomLine);
		}
	}

}
