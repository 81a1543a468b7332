/*
 * Draws a scrollable, zoomable table of a two-variable function. Row labels are multiples of xMin,
 * column labels are multiples of xMax, and the cells show values that a Mesh3DLoader loads for the
 * selected legend item. The scroll position lives in the pixel offsets xStep and yStep, which
 * layoutGrid turns into the first visible row and column before drawing. Drags and flings move
 * these offsets, pinches widen cells until a zoom step changes a label step, and dragging a column
 * border changes the digits shown. setDataSeries queues a LegendLoader whose result is applied
 * only if no newer request followed, and LegendController shows and scrolls the legend overlay.
 */
package us.evveno.android.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;

import app.engine.Graph3DOptions;
import app.engine.Graph3DTask;
import app.engine.Page3D;
import app.engine.Page3DCache;
import app.engine.Page3DSet;
import app.engine.Vertex3D;

import app.settings.ErrorInfo;
import app.settings.LicenseState;
import app.settings.PreferencesWrapper;
import app.settings.ScreenUtils;

import app.expr3.MathViewModel;
import app.expr3.TextBlock;

import app.math.render.FormulaContainer;
import app.math.render.FormulaRoot;
import app.math.render.ImageElement;
import app.math.render.LayoutAttributes;
import app.math.render.MeasureContext;
import app.math.render.RowNode;
import app.math.render.Style;

import app.text.Constants;
import app.text.LabelSpec;

import calc.expr.Decimal;

import us.evveno.android.c.RequestQueue;

import formula.units.MColor;

import plot.Plotter;

import us.evveno.android.CommonApplication;
import us.evveno.android.R;
import us.evveno.android.lib.LibraryManager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class Table3DView extends GraphView {

    /**
     * Colors and text sizes of the table. applyStyle copies them into the paints and icon tints,
     * and the custom theme edits this object in place.
     */
    private GraphTableStyle tableStyle;
    /**
     * Extra pixels added above and below each row's text during a vertical pinch. It is part of
     * rowHeight and goes back to 0 when the pinch ends.
     */
    private int rowPadding;
    private float snX;
    private float snY;
    /**
     * Line spacing of the row text, measured once at construction. Together with lineGap it fixes
     * the unpadded row height.
     */
    private final float fontSpacing;
    /**
     * A fifth of fontSpacing, rounded, added both above and below each row's text.
     */
    private final int lineGap;
    /**
     * Width of one column in pixels: maximumFractionDigits digit widths plus columnPadding on each
     * side. layoutGrid recomputes it.
     */
    private int columnWidth;
    private int rowHeight;
    /**
     * Cell pages of the selected item, as last returned by its loader. drawBody reads values from
     * it, and when it is null the cell area stays empty.
     */
    private Page3DSet surface;
    /**
     * Padding of the edit icon with its left and right sides doubled. It is used as the margin
     * when legend formulas are measured.
     */
    private final Rect clipPadding;
    /**
     * Incremented by every setDataSeries and reset call. A LegendLoader applies its result only
     * while its own id still equals this count.
     */
    private int requestCount;
    private final RequestQueue taskQueue;
    /**
     * True while a column border grabbed on touch down is being dragged to preview another digit
     * count.
     */
    private boolean draggingCursor;
    /**
     * Horizontal position of the grabbed column border at touch down, used to measure how far the
     * border has been dragged.
     */
    private float downX;
    /**
     * Current horizontal position of the dragged border, moved by each ACTION_MOVE. drawGraph
     * draws the cursor line at this x.
     */
    private float downY;
    /**
     * Absolute index of the column whose right border was grabbed.
     */
    private long cursorColumn;
    /**
     * Set once the finger has moved at least touchSlop along that axis. Until then, moves along
     * that axis are not applied to the offsets.
     */
    private boolean scrollingX;
    private boolean scrollingY;
    /**
     * Digit count being previewed for the grabbed column, kept between 6 and 18 while dragging. On
     * release it becomes maximumFractionDigits if it differs.
     */
    private int precision;
    /**
     * pinching is true from the second finger going down until a finger lifts. When it is set,
     * pinchingX or pinchingY is set along with it, chosen by the wider finger span.
     */
    private boolean pinching;
    private boolean pinchingX;
    private boolean pinchingY;
    /**
     * Finger span on each axis when the pinch began. It is reset or scaled each time a zoom step
     * fires, so the next step needs a further spread.
     */
    private float pinchSpanX;
    private float pinchSpanY;
    /**
     * Finger position the next ACTION_MOVE measures from. While a move is below the touch slop it
     * is left unchanged, so small moves add up.
     */
    private int lastTouchX;
    private int lastTouchY;
    private final float scrollSlop;
    private VelocityTracker velocityTracker;
    /**
     * Offsets when the fling began. computeScroll subtracts the scroller's travel from these.
     */
    private BigInteger flingStartColumn;
    private BigInteger flingStartRow;
    private final int touchSlop;
    private final OverScroller scroller;
    /**
     * Set by the first onSizeChanged. LegendLoader polls it, so nothing is laid out against a view
     * without a size.
     */
    private boolean sized;
    /**
     * Width of the row label column. layoutGrid sizes it to the widest row label that can be on
     * screen.
     */
    private int leftMargin;
    /**
     * Horizontal padding on each side of a column's digits: one digit width plus the stroke width,
     * plus any padding a horizontal pinch adds.
     */
    private int columnPadding;
    /**
     * Left edge, in view pixels, of column firstColumn; layoutGrid keeps it at or left of
     * leftMargin. rowOffset does the same for rows and is kept at or above headerHeight.
     */
    private int columnOffset;
    private int rowOffset;
    private String xLabel;
    private String yLabel;
    /**
     * Absolute index of the first drawn column and row. Either can be negative, because an offset
     * of 0 centers column 0 and row 0 in the data area.
     */
    private long firstColumn;
    private long firstRow;
    /**
     * Average width of one digit, taken from the bounds of three zeros. Most horizontal sizes and
     * touch thresholds are multiples of it.
     */
    private final float digitWidth;
    /**
     * Height of the header band: twice the descent of the header paint minus its ascent.
     */
    private final int headerHeight;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Digits shown in each cell, which fixes columnWidth. It starts at 9, changes only when a
     * border drag ends, and is saved in the state field named rows.
     */
    private int maximumFractionDigits;

    private final Drawable warningIcon;
    private final Drawable addIcon;
    private final Drawable editIcon;
    private final Paint rulePaint;

    private final DisplayMetrics metrics;

    private final GestureDetector gestureDetector;

    /**
     * Horizontal and vertical scroll offsets in pixels from the centered origin. Because they are
     * BigInteger, the products taken by zoom steps cannot overflow.
     */
    private BigInteger xStep;
    private BigInteger yStep;
    /**
     * xMin is the step between row labels and xMax the step between column labels. Both start at
     * 0.1, and zooming moves them along a 1, 2, 5 sequence such as 0.1, 0.05, 0.02, 0.01.
     */
    private BigDecimal xMin;
    private BigDecimal xMax;
    private final LegendController legendController;
    private final Paint gridPaint;

    /**
     * Precision 0 means unlimited digits, and UNNECESSARY throws on any inexact quotient. Any
     * decimal divided by 2 or by 2.5 is exact, so the zoom divisions never throw.
     */
    private static final MathContext zeroRoundingContext = new MathContext(0, RoundingMode.UNNECESSARY);
    private final TextPaint rowLabelPaint;
    private String title;
    /**
     * Legend model of the last applied load. It stays null until a load finishes.
     */
    private LegendLayer data;
    /**
     * Index of the selected legend item, the one whose values the body shows.
     */
    private int selectedIndex;
    /**
     * Current loaders keyed by item identifier (depth). A finished LegendLoader replaces the map,
     * and detach and reset shut its loaders down.
     */
    private SparseArray<Mesh3DLoader> renderers = new SparseArray<>();
    private final TextPaint columnLabelPaint; // header labels

    /**
     * Attaches the legend found by id in the parent on every layout. The parent must be a
     * ViewGroup that holds that view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ViewGroup father = (ViewGroup) this.getParent();
        legendController.attachLegend(father.findViewById(R.id.legend));
    }

    /**
     * Does nothing unless licensed. It picks a preset style by name; for the custom name it
     * overrides four colors of the current style with any values that parse. An unknown name keeps
     * the current style. The resulting style then reaches the paints and, if attached, the legend.
     */
    private void loadTheme(SharedPreferences prefs) {
        if (LicenseState.isLicensed()) {
            String style = prefs.getString("themeTableStyle", null);
            if (style == null) {
                style = "default";
            }

            switch (style) {
                case "light":
                    tableStyle = GraphTableStyle.fromStyleResource(this.getContext(), R.style.TableStyle_Light);
                    break;
                case "dark":
                    tableStyle = GraphTableStyle.fromStyleResource(this.getContext(), R.style.TableStyle_Dark);
                    break;
                case "default":
                    tableStyle = GraphTableStyle.fromStyleResource(this.getContext(), R.style.TableStyle);
                    break;
                // Custom edits the style already in use, so any color that is missing or
                // unparsable in the preferences keeps its current value.
                case "custom": {
                    String colorStr = prefs.getString("themeTableTextColor", null);
                    if (colorStr != null) {
                        try {
                            tableStyle.textColor = Color.parseColor(colorStr);
                        } catch (IllegalArgumentException ignore) {
                        }
                    }

                    colorStr = prefs.getString("themeTableBackgroundColor", null);
                    if (colorStr != null) {
                        try {
                            tableStyle.backgroundColor = Color.parseColor(colorStr);
                        } catch (IllegalArgumentException ignore) {
                        }
                    }

                    colorStr = prefs.getString("themeTableGridColor", null);
                    if (colorStr != null) {
                        try {
                            tableStyle.gridColor = Color.parseColor(colorStr);
                        } catch (IllegalArgumentException ignore) {
                        }
                    }

                    colorStr = prefs.getString("themeTableRuleColor", null);
                    if (colorStr != null) {
                        try {
                            tableStyle.ruleColor = Color.parseColor(colorStr);
                        } catch (IllegalArgumentException ignore) {
                        }
                    }
                }
                break;
            }

            applyStyle(tableStyle);
            LegendView legendView = legendController.legendView;
            if (legendView != null) {
                legendView.applyThemeFromElement(tableStyle);
            }
        }
    }

    /**
     * Stores the style and pushes it into the paints and icons. Row text uses the table text size,
     * header text uses the legend text size, the warning and add icons get the error and secondary
     * colors, and the edit icon gets a state list.
     */
    private void applyStyle(GraphTableStyle style) {
        this.tableStyle = style;
        rowLabelPaint.setColor(style.textColor);
        rowLabelPaint.setTextSize(tableStyle.tableTextSize);
        gridPaint.setColor(tableStyle.gridColor);
        rulePaint.setColor(tableStyle.ruleColor);
        columnLabelPaint.setColor(tableStyle.textColor);
        columnLabelPaint.setTextSize(tableStyle.legendTextSize);
        warningIcon.setTint(tableStyle.errorColor);
        addIcon.setTint(tableStyle.secondaryColor);
        // Two states: the secondary color when enabled and focused, and mid grey when enabled and
        // active.
        ColorStateList tint = new ColorStateList(
                new int[][]{
                        TextBlock.ENABLED_FOCUSED_STATE,
                        TextBlock.ENABLED_ACTIVE_STATE,
                },
                new int[]{tableStyle.secondaryColor, 0xff808080}
        );
        editIcon.setTintList(tint);
    }

    public Table3DView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Table3DView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Works on a copy of the display metrics, so the screen-layout scaling affects only this
        // view's dp conversions.
        final Resources res = getResources();
        metrics = new DisplayMetrics();
        metrics.setTo(res.getDisplayMetrics());
        ScreenUtils.scaleForScreenLayout(metrics, res.getConfiguration());
        // With this unit, strokes are 1.5 dp and the scroll slop is 5 dp.
        final int textSize = 1;// COMPLEX_UNIT_DIP
        final float strokeWidth = TypedValue.applyDimension(textSize, 1.5f, metrics);
        rowLabelPaint = new TextPaint();
        rowLabelPaint.setStrokeWidth(strokeWidth);
        rowLabelPaint.setAntiAlias(true);
        // The grid and rule paints start as copies of the row paint, taking its stroke width and
        // anti-aliasing. applyStyle sets their colors.
        gridPaint = new Paint(rowLabelPaint);
        rulePaint = new Paint(rowLabelPaint);
        columnLabelPaint = new TextPaint();
        columnLabelPaint.setStrokeWidth(strokeWidth);
        columnLabelPaint.setAntiAlias(true);

        warningIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_warning, context.getTheme());
        addIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_add_small, context.getTheme());
        editIcon = ResourcesCompat.getDrawable(res, R.drawable.abc_edit_text_material, context.getTheme());

        // Styling comes first, so the text bounds, font spacing and header height measured below
        // use the styled text sizes.
        applyStyle(GraphTableStyle.fromAttributes(context, attrs));

        // Both label steps start at 0.1, and the view starts centered on row 0 and column 0.
        xMin = new BigDecimal("0.1");
        xMax = new BigDecimal("0.1");
        yStep = xStep = BigInteger.ZERO;

        Rect bounds = new Rect();
        rowLabelPaint.getTextBounds("000", 0, 3, bounds);
        digitWidth = (bounds.left + bounds.right) / 3f;
        // The base column padding is one digit plus one stroke width. setColumnPadding adds pinch
        // padding on top of this same base.
        columnPadding = Math.round(digitWidth + rowLabelPaint.getStrokeWidth());
        maximumFractionDigits = 9;
        headerHeight = Math.round(columnLabelPaint.descent() * 2 - columnLabelPaint.ascent());
        fontSpacing = rowLabelPaint.getFontSpacing();
        lineGap = Math.round(fontSpacing * 0.2f);
        updateRowHeight();
        xLabel = "x";
        yLabel = "y";

        clipPadding = new Rect();
        editIcon.getPadding(clipPadding);
        clipPadding.left *= 2;
        clipPadding.right *= 2;

        legendController = new LegendController(getContext());

        taskQueue = new RequestQueue(20000, true);
        gestureDetector = new GestureDetector(getContext(), new TapListener());
        scrollSlop = TypedValue.applyDimension(textSize, 5, metrics);
        final ViewConfiguration config = ViewConfiguration.get(context);
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        touchSlop = config.getScaledTouchSlop();
        scroller = new OverScroller(context);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initRenderer();
    }

    /**
     * Turns the pixel offsets into the first row and column and their screen positions. An offset
     * of 0 centers row 0 below the header and column 0 right of the margin, and the loops step
     * back whole cells until drawing starts at the header or margin. Example: w 1000, leftMargin
     * 100, columnWidth 200 and xStep 0 give columnOffset 450, then 250, then 50, with firstColumn
     * -2. Rows are done first because leftMargin, which the column layout needs, depends on the
     * row labels.
     */
    private void layoutGrid(int w, int h) {
        final int count = (h - headerHeight) / rowHeight + 2;
        // BigInteger division truncates toward zero, so a negative offset gives a negative
        // remainder, and subtracting it moves the row down. Positions therefore stay continuous
        // across offset 0.
        BigInteger[] remainder = yStep.divideAndRemainder(BigInteger.valueOf(rowHeight));
        firstRow = remainder[0].longValue();
        rowOffset = (h + headerHeight - rowHeight) / 2 - remainder[1].intValue();
        while (rowOffset > headerHeight) {
            firstRow--;
            rowOffset -= rowHeight;
        }

        // we only care the maximum value width
        long lowerBound = Math.abs(firstRow + count);
        // The drawn rows run from firstRow to firstRow plus count, so the larger magnitude of the
        // two ends gives the longest label.
        long upperBound = Math.abs(firstRow);
        final long absFirstRow = Math.max(lowerBound, upperBound);
        BigDecimal label = new BigDecimal(absFirstRow).multiply(xMin);
        final int scale = label.scale();
        // Labels with more than six decimals are measured in an exponent form like the one
        // formatValue draws.
        final String num = (scale > 6 ? label.movePointRight(scale).toPlainString() + "E-" + scale : label.toPlainString());
        // The margin is the label's character count plus one (at least four), plus two more
        // digits. A 4-character label such as 12.5 gives 7 digit widths.
        leftMargin = Math.round(digitWidth * (Math.max(num.length() + 1, 4) + 2));

        // Column width is recomputed here, so padding and digit-count changes take effect on the
        // next draw.
        columnWidth = Math.round(digitWidth * maximumFractionDigits + columnPadding * 2);
        remainder = xStep.divideAndRemainder(BigInteger.valueOf(columnWidth));
        firstColumn = remainder[0].longValue();
        columnOffset = (w + leftMargin - columnWidth) / 2 - remainder[1].intValue();
        while (columnOffset > leftMargin) {
            firstColumn--;
            columnOffset -= columnWidth;
        }
    }

    /**
     * Sets the pinch padding on top of the base padding and re-expresses xStep for the new width,
     * keeping the same column index and pixel remainder. Example: width 200, padding 20 and xStep
     * 650 (column 3, 50 pixels in); a new padding of 30 gives width 220 and xStep 710. columnWidth
     * itself is refreshed by the next layoutGrid.
     */
    private void setColumnPadding(int padding) {
        padding = padding + Math.round(digitWidth + rowLabelPaint.getStrokeWidth());
        if (padding != columnPadding) {
            BigInteger[] d = xStep.divideAndRemainder(BigInteger.valueOf(columnWidth));
            int w = columnWidth - columnPadding * 2 + padding * 2;
            xStep = d[1].add(d[0].multiply(BigInteger.valueOf(w)));
            columnPadding = padding;
        }
    }

    /**
     * Rescales rows the same way, except that the padding is used as given and rowHeight is
     * updated at once. Example: rowHeight 60, padding 0, yStep 130 (row 2, 10 pixels in); padding
     * 5 gives height 70 and yStep 150.
     */
    private void setRowPadding(int padding) {
        if (padding != rowPadding) {
            BigInteger[] d = yStep.divideAndRemainder(BigInteger.valueOf(rowHeight));
            int h = rowHeight - rowPadding * 2 + padding * 2;
            yStep = d[1].add(d[0].multiply(BigInteger.valueOf(h)));
            rowPadding = padding;
            updateRowHeight();
        }
    }

    /**
     * Moves one step down the 1, 2, 5 sequence and scales the matching offset by the same factor,
     * so the value at the center stays put. Example: columnWidth 100, xMax 0.1 and xStep 300
     * center column 3, value 0.3; after zooming, xMax 0.05 and xStep 600 still center 0.3. The y
     * flag changes the column step xMax and the x flag changes the row step xMin. A step with
     * scale 9 or more does not zoom in.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    protected void zoomIn(boolean x, boolean y) {
        if (y && xMax.scale() < 9) {
            // The last digit of the unscaled value picks the case: 0.05 has unscaled value 5, and
            // 0.2 has 2. Any other last digit matches no case and leaves both the step and the
            // offset unchanged.
            int y2 = xMax.unscaledValue().remainder(BigInteger.TEN).intValue();
            switch (y2) {
                case 2:
                case 1:
                    xMax = xMax.divide(new BigDecimal(2), zeroRoundingContext);
                    xStep = xStep.multiply(BigInteger.valueOf(2));
                    break;
                case 5:
                    xMax = xMax.divide(new BigDecimal("2.5"), zeroRoundingContext);
                    xStep = xStep.multiply(BigInteger.valueOf(5)).divide(BigInteger.valueOf(2));
                    break;
            }
        }
        if (x && xMin.scale() < 9) {
            int x2 = xMin.unscaledValue().remainder(BigInteger.TEN).intValue();
            switch (x2) {
                case 2:
                case 1:
                    xMin = xMin.divide(new BigDecimal(2), zeroRoundingContext);
                    yStep = yStep.multiply(BigInteger.valueOf(2));
                    break;
                case 5:
                    xMin = xMin.divide(new BigDecimal("2.5"), zeroRoundingContext);
                    yStep = yStep.multiply(BigInteger.valueOf(5)).divide(BigInteger.valueOf(2));
                    break;
            }
        }
        // Every loader is rebuilt, since buildConfig passes the new steps into its options.
        updateRenderers(data);
        requestDraw();
    }

    /**
     * Reverse of zoomIn: a step ending in 2 is multiplied by 2.5, a step ending in 1 or 5 is
     * doubled, and the offset shrinks by the same factor. stripTrailingZeros keeps the last
     * unscaled digit meaningful; for example, 0.05 times 2 is 0.10, which is stripped to 0.1, so
     * the next step reads 1. A step with scale -9 or less does not zoom out.
     */
    protected void zoomOut(boolean x, boolean y) {
        if (y && xMax.scale() > -9) {
            int y2 = xMax.unscaledValue().remainder(BigInteger.TEN).intValue();
            switch (y2) {
                case 2:
                    xMax = xMax.multiply(new BigDecimal("2.5"));
                    xMax = xMax.stripTrailingZeros();
                    xStep = xStep.multiply(BigInteger.valueOf(2)).divide(BigInteger.valueOf(5));
                    break;
                case 1:
                case 5:
                    xMax = xMax.multiply(new BigDecimal(2));
                    xMax = xMax.stripTrailingZeros();
                    xStep = xStep.divide(BigInteger.valueOf(2));
                    break;
            }
        }
        if (x && xMin.scale() > -9) {
            int x2 = xMin.unscaledValue().remainder(BigInteger.TEN).intValue();
            switch (x2) {
                case 2:
                    xMin = xMin.multiply(new BigDecimal("2.5"));
                    xMin = xMin.stripTrailingZeros();
                    yStep = yStep.multiply(BigInteger.valueOf(2)).divide(BigInteger.valueOf(5));
                    break;
                case 1:
                case 5:
                    xMin = xMin.multiply(new BigDecimal(2));
                    xMin = xMin.stripTrailingZeros();
                    yStep = yStep.divide(BigInteger.valueOf(2));
                    break;
            }
        }
        updateRenderers(data);
        requestDraw();
    }

    /**
     * Row height is the font spacing plus a gap on each side plus the pinch padding on each side.
     */
    private void updateRowHeight() {
        final int h = Math.round(fontSpacing) + lineGap * 2;
        rowHeight = h + rowPadding * 2;
    }

    /**
     * Recomputes the grid positions from the current offsets whenever the base class prepares a
     * draw.
     */
    @Override
    protected void prepareDraw() {
        layoutGrid(getWidth(), getHeight());
    }

    /**
     * Loader options carrying the row step xMin and the column step xMax as Decimals. The other
     * arguments are passed as null and false.
     */
    private Graph3DOptions buildConfig() {
        return new Graph3DOptions(
                null,
                null,
                null,
                null,
                new Decimal(xMin),
                new Decimal(xMax),
                false
        );
    }

    /**
     * Shows the given item: it takes the item's variable names as axis labels, defaulting to x and
     * y, and loads the visible range with margins from the item's loader into surface and the
     * item's ticks. An item with no loader clears both.
     */
    private synchronized void applyCell(LegendLayer.LegendItem cell) {
        Graph3DTask ei = cell.grid;
        if (ei.var0 != null) {
            this.xLabel = ei.var0.toString();
        } else {
            this.xLabel = "x";
        }
        if (ei.var1 != null) {
            this.yLabel = ei.var1.toString();
        } else {
            this.yLabel = "y";
        }
        long[] visibleRows = getVisibleRange(8, 2);
        Mesh3DLoader mr = cell.scaleInfo;
        Page3DSet tickPage = null;
        if (mr == null) {
            surface = tickPage;
        } else {
            tickPage = surface = mr.loadRange(visibleRows[0], visibleRows[1], visibleRows[2], visibleRows[3]);
        }
        cell.ticks = tickPage;
    }

    /**
     * Copies values from visited pages into a grid indexed from fr0 and fc0, with one extra row
     * and column. A vertex's x is its row and its y is its column; vertices outside the window are
     * dropped, and cells with no vertex stay null. Example: fr0 -2 and rowCount 10 map rows -2 to
     * 8 onto indices 0 to 10.
     */
    private static Double[][] collectValues(Page3DSet set, long fr0, long rowCount, long fc0, long colCount) {
        Double[][] values = new Double[(int) rowCount + 1][(int) (colCount + 1)];
        long lastRow = fr0 + rowCount;
        long lastColumn = fc0 + colCount;
        for (Page3D page3D : set) {
            if (!page3D.visited) {
                continue;
            }
            for (Vertex3D vertex3D : page3D.cells) {
                long row = vertex3D.x;
                long col = vertex3D.y;
                if (row >= fr0 && col >= fc0 && row <= lastRow && col <= lastColumn) {
                    values[(int) (row - fr0)][(int) (col - fc0)] = vertex3D.value;
                }
            }
        }
        return values;
    }

    /**
     * Draws the corner and the column header band. The corner gets a diagonal line with the x
     * label below-left and the y label above-right, each placed by the bounds of its first
     * character. Then come the vertical rule after the row labels and the line under the header.
     */
    private void drawHeader(Canvas canvas) {
        final int h = getHeight();
        final int w = getWidth();

        final float baseline = headerHeight - columnLabelPaint.descent() * 1.5f;
        gridPaint.setStrokeWidth(rowLabelPaint.getStrokeWidth());
        canvas.drawLine(leftMargin / 2f - digitWidth, columnLabelPaint.descent(), leftMargin / 2f + digitWidth, headerHeight - columnLabelPaint.descent(), gridPaint);
        Rect bounds = new Rect();
        columnLabelPaint.setTextAlign(Paint.Align.LEFT);
        columnLabelPaint.getTextBounds(xLabel, 0, 1, bounds);
        canvas.drawText(xLabel, leftMargin / 2f - digitWidth - bounds.right, headerHeight - columnLabelPaint.descent(), columnLabelPaint);
        columnLabelPaint.getTextBounds(yLabel, 0, 1, bounds);
        canvas.drawText(yLabel, leftMargin / 2f + digitWidth, -bounds.top + columnLabelPaint.descent(), columnLabelPaint);
        columnLabelPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawLine(leftMargin, 0, leftMargin, h, rulePaint);
        canvas.drawLine(2, headerHeight, w - 2, headerHeight, gridPaint);

        final Rect clip = new Rect();
        canvas.getClipBounds(clip);
        // Clipping past the margin keeps column labels that scroll left from covering the corner.
        clip.left = leftMargin + columnPadding / 2;
        canvas.clipRect(clip);

        // draw column headers
        int cols = (w - leftMargin) / columnWidth + 2;
        final float halfColumnWidth = columnWidth / 2f;
        float x = columnOffset;
        // Column labels are index times xMax. Adding xMax keeps the same scale, so the first
        // label's scale serves every column.
        BigDecimal label = new BigDecimal(firstColumn).multiply(xMax);
        final int scale = label.scale();
        for (int i = 0; i < cols; i++) {
            final float cx = x + halfColumnWidth;
            String txt = formatValue(label, scale);
            // Labels longer than the digit count are shortened in the middle to fit the column's
            // inner width.
            if (txt.length() > maximumFractionDigits) {
                txt = TextUtils.ellipsize(txt, columnLabelPaint, columnWidth - columnPadding, TextUtils.TruncateAt.MIDDLE).toString();
            }
            canvas.drawText(txt, cx, baseline, columnLabelPaint);
            label = label.add(xMax);
            x = cx + halfColumnWidth;
            // Each column's right edge gets a full-height grid line.
            canvas.drawLine(x, 0, x, h, gridPaint);
        }
    }

    /**
     * Draws row labels, row grid lines and cell values for at least two rows and columns. Cell
     * text is right-aligned at each column's right edge minus its padding. After each column the
     * clip moves to that column's edge, so the next column's text cannot reach left into it.
     */
    private void drawBody(Canvas canvas, Page3DSet tickPage) {
        final int h = getHeight();
        final int w = getWidth();
        final int rows = Math.max((h - headerHeight) / rowHeight + 2, 2);
        final int cols = Math.max((w - leftMargin) / columnWidth + 2, 2);

        // Baseline of the first row: the row's top plus the font ascent, the pinch padding and the
        // gap above the text.
        float y = rowOffset - rowLabelPaint.ascent() + 1.0f + rowPadding + lineGap;
        BigDecimal label = new BigDecimal(firstRow).multiply(xMin);
        final int scale = label.scale();

        final float strokeWidth = rowLabelPaint.getStrokeWidth();
        final Rect clip = new Rect();
        canvas.getClipBounds(clip);
        // Clipping below the header keeps partly scrolled rows from drawing over it.
        clip.top = (int) (headerHeight + strokeWidth / 2f);
        canvas.clipRect(clip);

        // draw row labels and grid lines
        rowLabelPaint.setTextAlign(Paint.Align.RIGHT);
        rowLabelPaint.setColor(tableStyle.textColor);
        gridPaint.setStrokeWidth(strokeWidth / 2f);
        for (long row = 0; row < rows; row++) {
            final float cy = y + rowHeight * row;
            // Each row's grid line sits under its text, past the descent, the padding and the gap.
            final float baseline = cy + rowLabelPaint.descent() + rowPadding + lineGap;
            canvas.drawLine(2, baseline, w - 2, baseline, gridPaint);
            // Row labels are index times xMin, right-aligned one digit width left of the rule.
            canvas.drawText(formatValue(label, scale), leftMargin - digitWidth, cy, rowLabelPaint);
            label = label.add(xMin);
        }

        if (tickPage != null) {
            clip.left = (int) (leftMargin + strokeWidth / 2f);
            canvas.clipRect(clip);

            // Values are fetched for the whole drawn window at once. The loops below use the same
            // row and column counts, which fit inside the extra row and column that collectValues
            // allocates.
            Double[][] values = collectValues(tickPage, firstRow, rows, firstColumn, cols);
            for (int x = 0; x < cols; x++) {
                float cx = columnOffset - columnPadding + columnWidth * (x + 1);
                int digits;
                // While a border is dragged, the grabbed column shows the previewed digit count.
                // Each digit fewer moves its text one digit width left, so with 9 digits and a
                // preview of 7 the text shifts two digit widths. A preview above the current count
                // is clamped to it.
                if (draggingCursor && x + firstColumn == cursorColumn) {
                    digits = precision;
                    if (digits < maximumFractionDigits) {
                        cx -= digitWidth * (maximumFractionDigits - digits);
                    } else {
                        digits = maximumFractionDigits;
                    }
                } else {
                    digits = maximumFractionDigits;
                }
                for (int v = 0; v < rows; v++) {
                    final float cy = y + rowHeight * v;
                    Double value = values[v][x];
                    if (value != null && !value.isNaN()) {
                        canvas.drawText(Constants.formatNumber(value, digits), cx, cy, rowLabelPaint);
                    }
                }
                clip.left = (int) (cx + columnPadding);
                canvas.clipRect(clip);
            }
        }
    }

    /**
     * Fills the background, then draws the header and the body, each between save and restore so
     * that one's clip does not limit the other. The cursor line is drawn last, unclipped.
     */
    @Override
    protected void drawGraph(Canvas canvas) {
        canvas.drawColor(tableStyle.backgroundColor);
        canvas.save();
        drawHeader(canvas);
        canvas.restore();
        canvas.save();
        drawBody(canvas, surface);
        canvas.restore();
        if (draggingCursor) {
            canvas.drawLine(downY, 0, downY, getHeight(), rowLabelPaint);
        }
    }

    /**
     * Loaders are shut down when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        releaseRenderers();
        super.onDetachedFromWindow();
    }

    /**
     * After a scroll, asks the selected item's loader for the new visible range with margins;
     * other items are not reloaded. Does nothing until a legend is loaded.
     */
    public synchronized void refreshSelection(LegendLayer data) {
        if (data == null) {
            return;
        }
        List<LegendLayer.LegendItem> items = data.items;
        long[] visibleRows = getVisibleRange(8, 2);
        for (int i = 0, itemsSize = items.size(); i < itemsSize; i++) {
            LegendLayer.LegendItem item = items.get(i);
            Mesh3DLoader mr = item.scaleInfo;
            if (mr == null) {
                continue;
            }
            if (i == selectedIndex) {
                surface = mr.loadRange(visibleRows[0], visibleRows[1], visibleRows[2], visibleRows[3]);
                item.ticks = surface;
            }
        }
    }

    /**
     * Shuts down each item's loader and replaces it with a fresh one built from the current steps.
     * The new loader reuses the item's parsed task and is registered under the item's depth. Its
     * page cache is half the visible range, margins included, on each axis. The selected item also
     * loads its visible range at once.
     */
    public synchronized void updateRenderers(LegendLayer data) {
        if (data == null) {
            return;
        }
        List<LegendLayer.LegendItem> items = data.items;
        long[] visibleRows = getVisibleRange(8, 2);
        for (int i = 0, itemsSize = items.size(); i < itemsSize; i++) {
            LegendLayer.LegendItem item = items.get(i);
            final Mesh3DLoader prev = item.scaleInfo;
            if (prev == null) {
                continue;
            }
            prev.shutdown();
            Graph3DOptions captured = buildConfig();
            Graph3DTask ei = prev.getMeshStore();
            Page3DCache cache = new Page3DCache(
                    (int) (visibleRows[1] - visibleRows[0]) / 2,
                    (int) (visibleRows[3] - visibleRows[2]) / 2,
                    1
            );
            Mesh3DLoader mr = new Mesh3DLoader(cache, ei, captured, new EntryCallback(item));
            item.scaleInfo = mr;
            renderers.put(item.depth, mr);
            if (i == selectedIndex) {
                Page3DSet tickPage = mr.loadRange(visibleRows[0], visibleRows[1], visibleRows[2], visibleRows[3]);
                item.ticks = tickPage;
                surface = tickPage;
            }
        }
    }

    /**
     * Returns the start row, end row, first column and last column of the drawn window, widened by
     * the margins. The first margin applies to rows and the second to columns: with margins 8 and
     * 2, firstRow -3 and 12 rows give rows -11 to 17.
     */
    private long[] getVisibleRange(int horizontalMargin, int verticalMargin) {
        int rows = Math.max((getHeight() - headerHeight) / rowHeight, 2) + 2;
        int cols = Math.max((getWidth() - leftMargin) / columnWidth, 2) + 2;
        long startRow = firstRow - horizontalMargin;
        long endRow = firstRow + rows + horizontalMargin;
        // The local firstColumn shadows the field, so the field is read through the qualified
        // name.
        long firstColumn = Table3DView.this.firstColumn - verticalMargin;
        long lastColumn = Table3DView.this.firstColumn + cols + verticalMargin;
        return new long[]{startRow, endRow, firstColumn, lastColumn};
    }

    /**
     * Lays out the task's function as a formula row for the item's legend label.
     */
    private RowNode buildSeries(Graph3DTask src) {
        FormulaContainer f = new FormulaContainer(dictionary, null);
        new LabelSpec(true, MathViewModel.wrapCallbacks(f)).writeElement(src.func);
        return f.getRootNode();
    }

    /**
     * Restores the steps, offsets, digit count, selection, title and legend scroll. The saved
     * fields named rows, columns and selectedColumn hold the digit count, the selected index and
     * the legend scroll.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof TableSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        TableSavedState ss = (TableSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        xMin = ss.xMin;
        xMax = ss.xMax;
        xStep = ss.xStep;
        yStep = ss.yStep;
        maximumFractionDigits = ss.rows;
        selectedIndex = ss.columns;
        title = ss.text;
        legendController.setScrollY(ss.selectedColumn);
    }

    /**
     * Mirrors onRestoreInstanceState field for field.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        TableSavedState ss = new TableSavedState(superState);
        ss.xMin = xMin;
        ss.xMax = xMax;
        ss.xStep = xStep;
        ss.yStep = yStep;
        ss.rows = maximumFractionDigits;
        ss.columns = selectedIndex;
        ss.text = title;
        ss.selectedColumn = legendController.getScrollY();

        return ss;
    }

    /**
     * The first size change lets a waiting LegendLoader proceed.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutGrid(w, h);
        sized = true;
    }

    /**
     * An exact spec is taken as given; otherwise the size is the suggested minimum plus padding,
     * capped by any AT_MOST size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = measureWidth(widthMeasureSpec);
        int h = measureHeight(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    /**
     * Starts a new load. The new request id supersedes any loader still running, the item list is
     * copied so the caller's list can change, and the selection and title are stored before the
     * task is queued. If queuing throws a runtime exception, the loader finishes at once with that
     * error, so the error view and an empty legend are shown.
     */
    @Override
    public synchronized void setDataSeries(ExpressionList items, String title) {
        final int requestId = ++requestCount;
        List<ExpressionItem> itemList = new ArrayList<>(items.getItems());
        final int initialId = selectedIndex = items.getSelectedIndex();
        this.title = title;
        final LegendLoader task = new LegendLoader(itemList, requestId, initialId);
        try {
            taskQueue.submit(task);
        } catch (RuntimeException t) {
            task.error = new ErrorInfo(itemList.toString(), t);
            task.finishLoad(null);
        }
    }

    /**
     * Returns both steps to 0.1 and the offsets to the origin, rebuilding the loaders for the new
     * steps.
     */
    protected void resetScale() {
        xMin = new BigDecimal("0.1");
        xMax = new BigDecimal("0.1");
        yStep = xStep = BigInteger.ZERO;
        updateRenderers(data);
        requestDraw();
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Calculate the width from the minimum size and padding
            result = getSuggestedMinimumWidth() + getPaddingLeft()
                    + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Calculate the height from the minimum size and padding
            result = getSuggestedMinimumHeight() + getPaddingTop()
                    + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Gives plain text for up to six decimals. Beyond that it moves the point right by scale minus
     * one and appends E- and that count, so 0.0000005 (scale 7) becomes 0.5E-6. The text then goes
     * through Constants.normalize.
     */
    private String formatValue(BigDecimal label, final int scale) {
        final String num = (scale > 6 ? label.movePointRight(scale - 1).toPlainString() + "E-" + (scale - 1) : label.toPlainString());
        return Constants.normalize(num);
    }

    @Override
    public int getBottomLine() {
        return bottomLine;
    }

    @Override
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Flings from a zero origin with no bounds and remembers the offsets at the start.
     * computeScroll derives each frame's offsets from the distance travelled.
     */
    private void startFling(int velocityX, int velocityY) {
        flingStartColumn = xStep;
        flingStartRow = yStep;
        scroller.fling(0, 0, velocityX, velocityY, -Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);

        scheduleRedrawOnUi();
    }

    /**
     * While a fling runs, each offset is its start value minus the scroller's travel. A rightward
     * velocity therefore lowers the offsets just as dragging right does, and the selected item's
     * range is reloaded. The legend animation advances too, and a redraw is scheduled if either
     * moved.
     */
    @Override
    public void computeScroll() {
        boolean invalidate = false;
        if (scroller.computeScrollOffset()) {
            final int nextX = scroller.getCurrX();
            final int nextY = scroller.getCurrY();
            xStep = flingStartColumn.subtract(BigInteger.valueOf(nextX));
            yStep = flingStartRow.subtract(BigInteger.valueOf(nextY));
            refreshSelection(data);
            invalidate = true;
        }
        invalidate = invalidate | legendController.updateScroll();

        if (invalidate) {
            scheduleRedrawOnUi();
        }
    }

    /**
     * Shows or hides the legend and tells the listener the new expanded state.
     */
    @Override
    public void setSelectionEnabled(boolean enabled) {
        legendController.showLegend(data, enabled);
        if (listener != null) {
            listener.onExpandedChanged(enabled);
        }
    }

    /**
     * Posted, so the change runs on the UI thread whichever thread calls this.
     */
    protected void showProgressBar() {
        if (progressBar != null) {
            post(() -> progressBar.setVisibility(View.VISIBLE));
        }
    }

    /**
     * Clears the view for new content. Bumping requestCount makes any load in flight treat itself
     * as superseded. Loaders are shut down; the steps, offsets, selection, title and legend scroll
     * are reset; and the progress bar is hidden on the UI thread.
     */
    @Override
    public void reset() {
        ++requestCount;
        releaseRenderers();
        this.surface = null;
        errorInfo = null;
        selectedIndex = 0;
        title = null;
        xMin = new BigDecimal("0.1");
        xMax = new BigDecimal("0.1");
        yStep = xStep = BigInteger.ZERO;
        legendController.resetScroll();
        post(new ProgressHider());
    }

    /**
     * Shuts down each loader, then empties the map.
     */
    protected void releaseRenderers() {
        for (int i = 0; i < renderers.size(); i++) {
            Mesh3DLoader mr = renderers.valueAt(i);
            mr.shutdown();
        }
        renderers.clear();
    }

    /**
     * Changes the selected index and title label of the loaded legend and scrolls the legend to
     * the selection. A legend must already be loaded.
     */
    @Override
    public synchronized void update(int position, String title) {
        this.title = title;
        selectedIndex = position;
        data.setLabel(title);
        legendController.invalidateLegend();
        legendController.scrollToSelection(data);
        requestDraw();
    }

    @Override
    public Paint getTextPaint() {
        return rowLabelPaint;
    }

    /**
     * Tracks the bottom line as bottomLine plus height and moves the vertical offset by half of
     * its change. Example: a change of 100 adds 50 to yStep. A change of 1 is recorded but moves
     * nothing, since 1/2 is 0.
     */
    @Override
    public void setRange(int bottomLine, int height) {
        int h = (bottomLine + height);
        int delta = h - this.bottomLine;
        if (delta != 0) {
            yStep = yStep.add(BigInteger.valueOf(delta / 2));
            this.bottomLine = h;
            requestDraw();
        }
    }

    /**
     * Reads both label steps, keeping the previous value when a stored one does not parse, then
     * loads the theme. A step whose last unscaled digit is not 1, 2 or 5 is accepted, but zooming
     * then leaves it unchanged.
     */
    @Override
    public void applySettings(PreferencesWrapper prefs) {
        super.applySettings(prefs);
        String step;
        try {
            step = prefs.getString("table3DStepX", "0.1");
            this.xMin = new BigDecimal(step);
        } catch (RuntimeException t) {
            // ignore
        }
        try {
            step = prefs.getString("table3DStepY", "0.1");
            this.xMax = new BigDecimal(step);
        } catch (RuntimeException t) {
            // ignore
        }

        this.loadTheme(prefs.getBase());
    }

    /**
     * Writes the current steps back under the keys applySettings reads; apply commits them
     * asynchronously.
     */
    @Override
    public void loadPreferences(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("table3DStepX", xMin.toString());
        editor.putString("table3DStepY", xMax.toString());
        editor.apply();
    }

    @Override
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Routes each touch event. Double taps go to the gesture detector. Two fingers pinch along
     * their wider axis. A touch near a column border drags that border to change the digits. Any
     * other drag scrolls both offsets once past the touch slop and may end in a fling. State
     * between events is kept in the pinch, cursor and scroll flags and in lastTouchX and
     * lastTouchY.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        boolean handled = false;
        // check touch
        if (gestureDetector.onTouchEvent(event)) {
            // Only a consumed event, such as a double tap, stops here. onDown returns false, so
            // every down goes on to the handling below.
            return true;
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        switch (action) {
            default:
                break;
            // Lifting a finger ends the pinch and returns both paddings to 0. The offsets are
            // converted back, so the same cells stay in view.
            case MotionEvent.ACTION_POINTER_UP: {
                if (pinching) {
                    pinching = false;
                    pinchingX = false;
                    pinchingY = false;
                    setRowPadding(0);
                    setColumnPadding(0);
                    requestDraw();
                }
                // When one of two fingers lifts, (actionIndex + 1) % 2 is the finger that stays,
                // and tracking restarts from it so the table does not jump.
                if (event.getPointerCount() == 2) {
                    int index = (event.getActionIndex() + 1) % 2;
                    lastTouchX = (int) event.getX(index);
                    lastTouchY = (int) event.getY(index);
                }
                break;
            }
            // A second finger ends scrolling and cursor dragging and starts a pinch along the axis
            // where the fingers are farther apart. Two fingers at the same point start no pinch.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (scrollingX) {
                    scrollingX = false;
                }
                if (scrollingY) {
                    scrollingY = false;
                }
                if (draggingCursor) {
                    draggingCursor = false;
                    requestDraw();
                }
                if (!pinching) {
                    pinchSpanX = Math.abs(event.getX(0) - event.getX(1));
                    pinchSpanY = Math.abs(event.getY(0) - event.getY(1));
                    if (pinchSpanX != 0 || pinchSpanY != 0) {
                        pinching = true;
                        if (pinchSpanX > pinchSpanY) {
                            pinchingX = true;
                        } else {
                            pinchingY = true;
                        }
                        requestDraw();
                    }
                }
                break;
            }
            // Stops any fling, then looks for a column right border within one digit width of the
            // touch. Example: columnOffset 50, columnWidth 200, digitWidth 20 and a touch at 455
            // check 250, then 450, which matches the border of column firstColumn plus 1.
            case MotionEvent.ACTION_DOWN: {
                handled = true;
                lastTouchX = x;
                lastTouchY = y;
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                float cx = columnOffset;
                for (int i = 0; cx <= lastTouchX + digitWidth; i++) {
                    cx += columnWidth;
                    if (Math.abs(cx - lastTouchX) <= digitWidth) {
                        draggingCursor = true;
                        cursorColumn = i + firstColumn;
                        downX = downY = cx;
                        precision = maximumFractionDigits;
                        requestDraw();
                        break;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                handled = true;
                // Compute the distance moved, and accordingly pan render.
                // Note that we don't include the SLOP in this; we just want
                // to know how far the finger has moved since the previous
                // event.
                final int dx = lastTouchX - x;
                // dx and dy are positive when the finger moves left or up, and adding them to the
                // offsets moves the content with the finger.
                final int dy = lastTouchY - y;
                if (pinching) {
                    // Column padding follows the spread: half the relative span change times the
                    // digit area. Past two digit widths the padding resets, the columns zoom in
                    // and the span is reset; at the zoom limit the padding is clamped instead.
                    // Squeezing below minus one digit width zooms out the same way. Example: digit
                    // area 180, digitWidth 20 and a span from 200 to 300 give padding 45, over 40,
                    // so the columns zoom in.
                    if (pinchingX) {
                        float span = Math.abs(event.getX(0) - event.getX(1));
                        float delta = span / pinchSpanX - 1;
                        final int newPadding = Math.round((columnWidth - columnPadding * 2) * delta / 2);
                        if (span > pinchSpanX) {
                            if (newPadding > digitWidth * 2) {
                                if (xMax.scale() < 9) {
                                    setColumnPadding(0);
                                    zoomIn(false, true);
                                    pinchSpanX = span;
                                } else {
                                    setColumnPadding((int) (digitWidth * 2));
                                }
                            } else {
                                setColumnPadding(newPadding);
                            }
                        } else {
                            if (newPadding < -digitWidth) {
                                if (xMax.scale() > -9) {
                                    setColumnPadding(0);
                                    zoomOut(false, true);
                                    pinchSpanX = span;
                                } else {
                                    setColumnPadding((int) -digitWidth);
                                }
                            } else {
                                setColumnPadding(newPadding);
                            }
                        }
                        requestDraw();
                    } else if (pinchingY) {
                        // Row padding is the full relative span change times the text height.
                        // Spreading past 30% zooms in, keeps the excess as padding up to that
                        // limit, and grows the reference span by 30%. Squeezing past minus 15%
                        // zooms out and shrinks the span by 15%. Example: text height 50 and a
                        // span ratio of 1.4 give 20, over 15, so the padding becomes 5 and the
                        // rows zoom in.
                        float span = Math.abs(event.getY(0) - event.getY(1));
                        final int newPadding = Math.round((rowHeight - rowPadding * 2) * (span / pinchSpanY - 1));
                        // An unchanged padding needs no redraw.
                        if (newPadding == rowPadding) {
                            break;
                        }
                        if (span > pinchSpanY) {
                            final int allowedPadding = (int) ((rowHeight - rowPadding * 2) * 0.3f);
                            if (newPadding > allowedPadding) {
                                if (xMin.scale() < 9) {
                                    setRowPadding(Math.min(newPadding - allowedPadding, allowedPadding));
                                    zoomIn(true, false);
                                    pinchSpanY *= 1.3f;
                                } else {
                                    setRowPadding(allowedPadding);
                                }
                            } else {
                                setRowPadding(newPadding);
                            }
                        } else {
                            final int allowedPadding = -(int) ((rowHeight - rowPadding * 2) * 0.15f);
                            if (newPadding < allowedPadding) {
                                if (xMin.scale() > -9) {
                                    setRowPadding(Math.max(newPadding - allowedPadding, allowedPadding));
                                    zoomOut(true, false);
                                    pinchSpanY *= 0.85f;
                                } else {
                                    setRowPadding(allowedPadding);
                                }
                            } else {
                                setRowPadding(newPadding);
                            }
                        }
                        requestDraw();
                    } else {
                        final float xD = Math.abs(Math.abs(event.getX(0) - event.getX(1)) - pinchSpanX);
                        final float yD = Math.abs(Math.abs(event.getY(0) - event.getY(1)) - pinchSpanY);
                        if (xD > yD && xD > scrollSlop) {
                            pinchingX = true;
                            requestDraw();
                        } else if (yD > scrollSlop) {
                            pinchingY = true;
                            requestDraw();
                        }
                    }
                } else if (draggingCursor) {
                    // Moves the border by dx and sets the previewed digits from how far the border
                    // sits left of where it was grabbed: each digit width to the left removes one
                    // digit, within 6 to 18. Example: digitWidth 20 and a drag of 60 px to the
                    // left turn 9 digits into 6.
                    if (dx != 0) {
                        downY -= dx;
                        lastTouchX -= dx;
                        float deltaColumns = (downX - downY) / digitWidth;
                        precision = Math.min(18, Math.max(6, maximumFractionDigits - Math.round(deltaColumns)));
                        requestDraw();
                    }
                } else {
                    // Each axis waits until the move since the last applied point reaches
                    // touchSlop, then drops the slop from that first step so the content does not
                    // jump by it.
                    int writeX = dx;
                    if (dx != 0 && !scrollingX) {
                        if (Math.abs(dx) >= touchSlop) {
                            scrollingX = true;
                            final float slop = touchSlop * Math.signum(dx);
                            lastTouchX = (int) (lastTouchX - slop);
                            writeX = (int) (dx - slop);
                        } else {
                            // Do not write scroll dist if it is < touchSlop
                            writeX = 0;
                        }
                    }
                    int writeY = dy;
                    if (dy != 0 && !scrollingY) {
                        if (Math.abs(dy) >= touchSlop) {
                            scrollingY = true;
                            final float slop = touchSlop * Math.signum(dy);
                            writeY = (int) (dy - slop);
                            lastTouchY = (int) (lastTouchY - slop);
                        } else {
                            // Do not write scroll dist if it is < touchSlop
                            writeY = 0;
                        }
                    }
                    // Treat this as a drag, so update the frame.
                    if ((scrollingY && writeY != 0) || (scrollingX && writeX != 0)) {
                        if (writeX != 0) {
                            xStep = xStep.add(BigInteger.valueOf(writeX));
                        }
                        if (writeY != 0) {
                            yStep = yStep.add(BigInteger.valueOf(writeY));
                        }
                        // After the applied amount is subtracted, lastTouchX and lastTouchY equal
                        // the current finger position, slop included.
                        lastTouchX -= writeX;
                        lastTouchY -= writeY;
                        refreshSelection(data);
                        requestDraw();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (pinching) {
                    pinching = false;
                    pinchingX = false;
                    pinchingY = false;
                    setRowPadding(0);
                    setColumnPadding(0);
                    requestDraw();
                } else if (draggingCursor) {
                    draggingCursor = false;
                    if (precision != maximumFractionDigits) {
                        BigInteger delta = BigInteger.valueOf(Math.round(cursorColumn * (precision - maximumFractionDigits) * digitWidth));
                        xStep = xStep.add(delta);
                        maximumFractionDigits = precision;
                        refreshSelection(data);
                    }
                    requestDraw();
                } else if (!scrollingX && !scrollingY) {
                    // the scrolling is not initialized, do nothing
                } else {
                    // A fling starts only if either velocity, in pixels per second, exceeds the
                    // system minimum.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    final int initialVelocityX = (int) velocityTracker.getXVelocity();
                    final int initialVelocityY = (int) velocityTracker.getYVelocity();
                    if ((Math.abs(initialVelocityY) > minFlingVelocity)
                            || (Math.abs(initialVelocityX) > minFlingVelocity)) {
                        startFling(initialVelocityX, initialVelocityY);
                    }
                    scrollingX = false;
                    scrollingY = false;
                }

                // Recycle velocity tracker
                velocityTracker.recycle();
                // The tracker is released at the end of a gesture; the next event obtains a new
                // one.
                velocityTracker = null;

                break;
            // Cancel ends a gesture the same way as ACTION_UP, including adopting a dragged digit
            // count and flinging.
            case MotionEvent.ACTION_CANCEL:
                if (pinching) {
                    pinching = false;
                    pinchingX = false;
                    pinchingY = false;
                    setRowPadding(0);
                    setColumnPadding(0);
                    requestDraw();
                } else if (draggingCursor) {
                    draggingCursor = false;
                    if (precision != maximumFractionDigits) {
                        BigInteger delta = BigInteger.valueOf(Math.round(cursorColumn * (precision - maximumFractionDigits) * digitWidth));
                        xStep = xStep.add(delta);
                        maximumFractionDigits = precision;
                        refreshSelection(data);
                    }
                    requestDraw();
                } else if (scrollingX || scrollingY) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    final int initialVelocityX = (int) velocityTracker.getXVelocity();
                    final int initialVelocityY = (int) velocityTracker.getYVelocity();
                    if ((Math.abs(initialVelocityY) > minFlingVelocity)
                            || (Math.abs(initialVelocityX) > minFlingVelocity)) {
                        startFling(initialVelocityX, initialVelocityY);
                    }
                    scrollingX = false;
                    scrollingY = false;
                }

                // Recycle velocity tracker
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }

        // Every event except up and cancel reaches the tracker, after the switch has handled it.
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }

        // Downs and moves count as handled; every other action also reaches the superclass.
        if (!handled) {
            return super.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Posted to the UI thread. It hides the progress bar, shows the error view only while
     * errorInfo is set, and redraws.
     */
    private final class ProgressHider implements Runnable {

        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(errorInfo == null ? View.GONE : View.VISIBLE);
            }
            requestDraw();
        }
    }

    /**
     * Handles downs and double taps; a single tap only marks the press.
     */
    private final class TapListener extends GestureDetector.SimpleOnGestureListener {

        boolean showPressed;

        /**
         * Records the touch. If the legend is locked, it starts hiding the legend and stops the
         * parent from intercepting the rest of the gesture. Returns false, so onTouchEvent handles
         * the down itself.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            lastTouchX = (int) e.getX();
            lastTouchY = (int) e.getY();
            showPressed = false;
            if (legendController.isLocked()) {
                setSelectionEnabled(false);
                requestDraw();
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            showPressed = true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (!showPressed) {
                onShowPress(event);
            }
            return false;
        }

        /**
         * A double tap resets both steps and the offsets.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            resetScale();
            return true;
        }
    }

    /**
     * Builds the legend and the loaders for one setDataSeries request in doInBackground and
     * publishes them only if that request is still the latest. Loaders of items whose text is
     * unchanged are taken over. Every other loader from before is shut down once the result is
     * applied.
     */
    private final class LegendLoader extends AsyncTask<Void, Void, Void> {

        private final List<ExpressionItem> entries;
        private final int requestId;
        private final int selectedIndex;
        private final LegendLayer result;
        private final SparseArray<Mesh3DLoader> renderers;
        private final SparseArray<Mesh3DLoader> oldRenderers;
        private ErrorInfo error;

        /**
         * Polls every 100 ms until the view has a size, since visible ranges and cache sizes
         * depend on it. Cancelling the task ends the wait.
         */
        protected Void doInBackground(Void... voids) {
            while (!sized && !isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                }
            }
            if (isCancelled()) {
                return null;
            }
            try {
                // The result highlights with the edit icon and marks with the warning icon, both
                // tinted by applyStyle.
                result.setHighlightDrawable(editIcon);
                result.setMarkerDrawable(warningIcon);
                Style style = new Style();
                style.baseSize = columnLabelPaint.getTextSize();
                style.mathColor = new MColor(tableStyle.textColor);
                style.cramped = false;
                style.compact = true;
                // Legend formulas are measured with this view's scaled display metrics, using
                // clipPadding as their margin.
                MeasureContext measureContext = new MeasureContext(metrics);
                measureContext.setMargin(clipPadding);

                Plotter plotter = new Plotter();

                long[] visibleRows = getVisibleRange(8, 2);
                for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
                    ExpressionItem entry = entries.get(i);
                    LegendLayer.LegendItem pooledCell = new LegendLayer.LegendItem(result);
                    int position = entry.getIdentifier();
                    String expr = entry.getText();
                    // A loader is reused only when an earlier entry with the same identifier had
                    // the same input text. Otherwise the text is parsed again and a new loader is
                    // built.
                    Mesh3DLoader mr = oldRenderers.get(position);
                    Graph3DTask ei;
                    if (mr != null) {
                        ei = mr.getMeshStore();
                        if (!ei.input.equals(expr)) {
                            mr = null;
                            ei = null;
                        }
                    } else {
                        ei = null;
                    }
                    if (ei == null) {
                        ei = plotter.parseInput(expr, LibraryManager.openTable());
                    }
                    pooledCell.depth = position;
                    pooledCell.grid = ei;
                    if (mr == null) {
                        Graph3DOptions captured = buildConfig();
                        Page3DCache cache = new Page3DCache(
                                (int) (visibleRows[1] - visibleRows[0]) / 2,
                                (int) (visibleRows[3] - visibleRows[2]) / 2,
                                1
                        );
                        mr = new Mesh3DLoader(cache, ei, captured, new EntryCallback(pooledCell));
                    } else {
                        // A reused loader leaves oldRenderers, so it is not shut down with the
                        // rest.
                        oldRenderers.remove(position);
                    }
                    renderers.put(position, mr);
                    pooledCell.scaleInfo = mr;
                    RowNode fc = buildSeries(ei);
                    fc.setContext(style);
                    fc.layout(measureContext, null);
                    pooledCell.primaryLabel = fc;
                    pooledCell.series = entry;
                    // The selection is matched by list position.
                    if (selectedIndex == i) {
                        pooledCell.expandedFlag = true;
                    }
                    result.items.add(pooledCell);
                }
                // If the history has room, with 0 counting as no limit, the last item shows the
                // add icon when its text is empty.
                int maxCount = maxHistorySize;
                if (maxCount == 0 || maxCount > entries.size()) {
                    ImageElement image = new ImageElement(new LayoutAttributes());
                    image.setImage(addIcon);
                    RowNode row = new RowNode(new FormulaRoot());
                    row.addChild(image);
                    row.setContext(style);
                    row.layout(measureContext, null);
                    int lastIndex = result.items.size();
                    LegendLayer.LegendItem placeholder = (LegendLayer.LegendItem) result.items.get(lastIndex - 1);
                    if (placeholder.series.getText().length() == 0) {
                        placeholder.primaryLabel = row;
                        placeholder.enabled = true;
                    }
                }
                result.setContext(style);
                result.layout(measureContext, null);
                result.setSelectedIndex(selectedIndex);
                result.setLabel(title);
            } catch (Exception t) {
                // Exceptions are logged and kept as the load error unless the task was cancelled;
                // the two errors caught below always are.
                if (!isCancelled()) {
                    CommonApplication.getInstance().logError("Table3DView", "UpdateLegendTask", t);
                    error = new ErrorInfo(entries.toString(), t);
                }
            } catch (StackOverflowError | NoSuchMethodError error) {
                CommonApplication.getInstance().logError("Table3DView", "UpdateLegendTask", error);
                this.error = new ErrorInfo(entries.toString(), error);
            }

            return null;
        }

        /**
         * Called from onPostExecute, or directly when queuing fails. Under the view's lock, the
         * latest request publishes its error, legend and loaders and shuts down the old loaders it
         * did not reuse. A superseded request shuts down only its own loaders.
         */
        protected void finishLoad(Void ignore) {
            if (!isCancelled()) {
                synchronized (Table3DView.this) {
                    if (requestId == requestCount) {
                        errorInfo = error;
                        data = result;
                        Table3DView.this.renderers = this.renderers;
                        releaseOldRenderers();
                        applyResult();
                    } else {
                        // superseded by a newer request
                        releaseRenderers();
                    }
                }
            } else {
                // A cancelled task goes through onCancelled instead.
                onCancelled();
            }
        }

        void releaseRenderers() {
            for (int i = 0; i < renderers.size(); i++) {
                Mesh3DLoader mr = renderers.valueAt(i);
                mr.shutdown();
            }
        }

        void releaseOldRenderers() {
            for (int i = 0; i < oldRenderers.size(); i++) {
                Mesh3DLoader mr = oldRenderers.valueAt(i);
                mr.shutdown();
            }
        }

        /**
         * A cancelled latest request still publishes what it built, marked with a Timeout error.
         */
        @Override
        protected void onCancelled() {
            synchronized (Table3DView.this) {
                if (requestId == requestCount) {
                    errorInfo = new ErrorInfo("Timeout");
                    data = result;
                    Table3DView.this.renderers = this.renderers;
                    releaseOldRenderers();
                    applyResult();
                } else {
                    releaseRenderers();
                }
            }
        }

        /**
         * Shows or hides the error view, hands the legend to the controller and redraws. For a
         * selected index in range, it also loads that item's values.
         */
        private void applyResult() {
            if (errorView != null) {
                errorView.setVisibility(errorInfo == null ? View.GONE : View.VISIBLE);
            }
            if (result != null) {
                legendController.refreshLegend(result);
                legendController.scrollToSelection(result);
            }
            requestDraw();

            if (requestId == requestCount && result != null &&
                    selectedIndex >= 0 && selectedIndex < result.items.size()) {
                LegendLayer.LegendItem cell = (LegendLayer.LegendItem) result.items.get(selectedIndex);
                applyCell(cell);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishLoad(aVoid);
        }

        /**
         * Snapshots the current loaders when the request is made, so any swap of the view's map
         * before this task finishes does not change the set it reuses or shuts down.
         */
        private LegendLoader(List<ExpressionItem> entries, int requestId, int selectedIndex) {
            this.entries = entries;
            this.requestId = requestId;
            this.selectedIndex = selectedIndex;
            this.result = new LegendLayer();
            this.renderers = new SparseArray<>();
            this.oldRenderers = new SparseArray<>();

            SparseArray<Mesh3DLoader> old = Table3DView.this.renderers;
            for (int i = 0; i < old.size(); i++) {
                oldRenderers.put(old.keyAt(i), old.valueAt(i));
            }
        }
    }

    /**
     * Connects one legend item's loader events to the view: one callback shows the progress bar,
     * and the other two record the loader's last error and hide the progress bar on the UI thread.
     */
    private final class EntryCallback implements GraphTouchListener {

        LegendLayer.LegendItem cell;

        EntryCallback(LegendLayer.LegendItem cell) {
            this.cell = cell;
        }

        @Override
        public void onZoomIn() {
            showProgressBar();
        }

        @Override
        public void onZoomOut() {
            // Reads the item's current loader at the time of the callback.
            errorInfo = cell.scaleInfo.getLastError();
            post(new ProgressHider());
        }

        @Override
        public void onPointTouched(Page3D rc) {
            errorInfo = cell.scaleInfo.getLastError();
            post(new ProgressHider());
        }
    }

    /**
     * Controls the legend shown over the table: its visibility, locked state and scrolling.
     */
    class LegendController implements ItemListener {

        /**
         * Animates the legend sliding in and out; updateScroll advances it from computeScroll.
         */
        OverScroller legendScroller;
        LegendView legendView;
        /**
         * Scroll positions when the current drag or animation began; onViewportChanged measures
         * drags from them.
         */
        int startScrollY;
        int startScrollX;
        /**
         * Current legend scroll. Vertical values are zero or negative and are passed negated to
         * the legend's scrollTo; horizontal values become the selected item's level.
         */
        int scrollY;
        int scrollX;
        boolean legendVisible;
        /**
         * locked keeps the legend expanded and frozen. dirty is set each time the legend content
         * is refreshed.
         */
        boolean locked;
        boolean dirty;

        LegendController(Context context) {
            legendScroller = new OverScroller(context);
        }

        /**
         * Expanding an item other than the selected one selects it.
         */
        @Override
        public boolean onItemExpanded(LegendLayer.LegendItem item, boolean expand) {
            if (expand && item.index != selectedIndex) {
                return onItemLabelSet(item, null);
            }
            return true;
        }

        /**
         * Locks the legend on the first selection gesture and records where scrolling starts.
         */
        @Override
        public boolean isSelectionAllowed() {
            if (!isLocked()) {
                // lock the legend
                setLocked(true);
                invalidateLegend();
                requestDraw();
            }
            startScrollX = 0;
            startScrollY = getScrollY();
            return true;
        }

        @Override
        public void onItemLevelChanged(LegendLayer.LegendItem item, int level) {
        }

        /**
         * Selects a new item: it clears the old item's expanded flag, clears the title, notifies
         * the listener and loads the new item's values. It then locks the legend if the legend has
         * been refreshed, and restores the item's horizontal scroll from its level.
         */
        @Override
        public boolean onItemLabelSet(LegendLayer.LegendItem item, String label) {
            if (item.index != selectedIndex) {
                if (selectedIndex >= 0 && selectedIndex < data.items.size()) {
                    ((LegendLayer.LegendItem) data.items.get(selectedIndex)).expandedFlag = false;
                }
                item.expandedFlag = true;
                selectedIndex = item.index;
                title = null;
                data.setSelectedIndex(selectedIndex);
                data.setLabel(null);
                if (listener != null) {
                    listener.onItemUpdated(selectedIndex, null);
                }
                invalidateLegend();
                applyCell(item);
            }
            if (dirty) {
                // freeze the legend
                setLocked(true);
                invalidateLegend();
                requestDraw();
            }
            // restore the item's horizontal scroll position
            scrollX = startScrollX = item.getLevel();
            startScrollY = getScrollY();
            return true;
        }

        int getScrollX() {
            return scrollX;
        }

        int getScrollY() {
            return scrollY;
        }

        /**
         * Brings a newly found legend view up to date with the current visibility, controller and
         * theme.
         */
        void attachLegend(LegendView legendView) {
            this.legendView = legendView;
            legendView.setVisibility(legendVisible ? View.VISIBLE : View.GONE);
            legendView.setController(this);
            legendView.applyThemeFromElement(tableStyle);
        }

        boolean isLocked() {
            return locked;
        }

        boolean isLegendVisible() {
            return legendVisible;
        }

        /**
         * Marks the legend dirty and redraws its items if a view is attached.
         */
        void invalidateLegend() {
            dirty = true;
            if (legendView != null) {
                legendView.refreshItems();
                legendView.invalidate();
            }
        }

        /**
         * Installs a new model whose expanded state matches locked.
         */
        void refreshLegend(LegendLayer data) {
            dirty = true;
            data.setExpanded(locked);
            if (legendView != null) {
                legendView.setModel(data);
            }
        }

        /**
         * Turns a drag of the legend into scroll positions measured from the drag's start.
         * Horizontal scroll stays between 0 and the overflow of the selected item, and goes left
         * only if that item is wider than the table. Vertical scroll stays between 0 and minus the
         * legend's height above its minimum. Example: an item 900 wide, a table 600 wide, start 0
         * and a drag of 500 give -300.
         */
        @Override
        public void onViewportChanged(int scrollX, int scrollY) {
            int x = this.getScrollX();
            int y = this.getScrollY();
            if (scrollX < 0) {
                x = Math.min(0, startScrollX - scrollX);
            } else if (scrollX > 0) {
                final View listItem = legendView.getChildAt(selectedIndex);
                final int itemWidth = listItem.getWidth();
                final int viewWidth = getWidth();
                if (itemWidth > viewWidth) {
                    x = Math.max(-itemWidth + viewWidth, startScrollX - scrollX);
                }
            }
            if (scrollY < 0) {
                y = Math.min(0, startScrollY - scrollY);
            } else if (scrollY > 0) {
                y = Math.max(-(legendView.getHeight() - legendView.getMinHeight()), startScrollY - scrollY);
            }
            if (this.getScrollY() != y) {
                this.setScrollY(y);
            }
            if (this.getScrollX() != x) {
                this.setColumnScroll(data.getSelectedItem(), x);
            }
        }

        /**
         * Brings the selected item into view. If the item's right end is short of the view's right
         * edge, the item is aligned to that edge, or to 0 if it fits. An item above the top is
         * scrolled to the top; an item not yet laid out gets its top from the measured heights of
         * the items before it. A missing item resets the vertical scroll.
         */
        protected void scrollToSelection(LegendLayer data) {
            if (legendView == null || data == null) {
                return;
            }
            int scrollY = getScrollY();
            View listItem = legendView.getChildAt(selectedIndex);
            if (listItem != null) {
                int itemWidth = listItem.getWidth();
                int scrollX = getScrollX();
                if (itemWidth == 0) {
                    listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    itemWidth = listItem.getMeasuredWidth();
                }
                if (itemWidth < getWidth() - scrollX) {
                    // toggle item level
                    scrollX = Math.min(0, -itemWidth + getWidth());
                    setColumnScroll(((LegendItemView) listItem).getItem(), scrollX);
                }
                final int t = listItem.getTop();
                int y = t;
                if (y == 0 && listItem.getHeight() == 0) {
                    // not measure yet
                    legendView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    y = 0;
                    for (int i = 0; i < selectedIndex; i++) {
                        listItem = legendView.getChildAt(i);
                        y += listItem.getMeasuredHeight();
                    }
                }
                if (y < -scrollY) {
                    scrollY = -y;
                }
            } else {
                scrollY = 0;
            }

            setScrollY(scrollY);
        }

        void resetScroll() {
            setScrollY(0);
        }

        /**
         * Advances the legend animation. When the animation ends with the legend scrolled a full
         * height up, the legend is hidden and its scroll goes back to where it started. Returns
         * true while animating, so computeScroll redraws.
         */
        boolean updateScroll() {
            if (legendScroller.computeScrollOffset()) {
                setScrollY(legendScroller.getCurrY());
                if (legendScroller.isFinished()) {
                    if (getScrollY() <= -legendView.getHeight()) {
                        if (isLegendVisible()) {
                            setLegendVisible(false);
                        }
                        setScrollY(startScrollY);
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Acts only on a real change: the model's expanded state follows and the items redraw.
         */
        void setLocked(boolean locked) {
            if (this.locked != locked) {
                this.locked = locked;
                data.setExpanded(locked);
                legendView.refreshItems();
                legendView.invalidate();
            }
        }

        void setLegendVisible(boolean legendVisible) {
            this.legendVisible = legendVisible;
            if (legendView != null) {
                legendView.setVisibility(legendVisible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * The horizontal legend scroll is stored as the item's level, which onItemLabelSet reads
         * back when the item is selected again.
         */
        void setColumnScroll(LegendLayer.LegendItem legendItem, int x) {
            this.scrollX = x;
            legendItem.setLevel(x);
            if (legendView != null) {
                legendView.refreshItems();
                legendView.invalidate();
            }
        }

        /**
         * The stored scroll is zero or negative; the legend view scrolls by its negation.
         */
        void setScrollY(int scrollY) {
            this.scrollY = scrollY;
            if (legendView != null) {
                legendView.scrollTo(0, -scrollY);
            }
        }

        /**
         * Slides the legend in or out, first stopping any running animation at its start position.
         * Showing locks and refreshes the legend, finds the scroll that shows the selection, then
         * jumps a full height up and animates down to it. Hiding animates up by a full height, and
         * updateScroll then hides the view. Example: height 400 and a target of -50 start at -400
         * and move by 350. Without a model, only the visibility changes.
         */
        void showLegend(LegendLayer data, boolean visible) {
            // Receive/lose focus
            if (data != null) {
                if (!legendScroller.isFinished()) {
                    legendScroller.abortAnimation();
                    setScrollY(startScrollY);
                }
                // start scroll
                startScrollY = getScrollY();
                if (visible) {
                    setLegendVisible(true);
                    // refresh expressions and scroll to selection
                    setLocked(true);
                    invalidateLegend();
                    scrollToSelection(data);
                    final int height = legendView.getHeight();
                    final int scrollY = getScrollY();
                    setScrollY(-height);
                    legendScroller.startScroll(0, -height, 0, height + scrollY);
                } else {
                    final int height = legendView.getHeight();
                    legendScroller.startScroll(0, getScrollY(), 0, -height - getScrollY());
                }
                scheduleRedrawOnUi();
            } else {
                setLegendVisible(visible);
            }
        }

        @Override
        public void position() {
            // scroll visible range
            scrollToSelection(data);
        }
    }
}
