package us.evveno.android.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;
import android.widget.ZoomButtonsController;

import androidx.core.graphics.ColorUtils;

import app.engine.Direction;
import app.engine.Graph2DTask;
import app.engine.GraphRange;
import app.engine.LineStyle;
import app.engine.GraphVariable;

import app.settings.ErrorInfo;
import app.settings.LicenseState;

import calc.expr.BigIntValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;

import config.ExpressionParser;

import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Wildcard;

import expr.Expression;
import expr.NamedFunction;

import algebra.ListResult;

import plot.ExpressionEngine;


import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import algebra.ListResult;
import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import app.engine.FormatSettings;
import app.engine.Graph2DOptions;
import app.engine.Graph2DTask.Form2D;
import app.engine.GraphBranch;
import app.engine.Page2D;
import app.engine.Page2DSet;
import app.engine.PageCache;
import app.engine.Path2D;
import app.engine.Point2D;
import app.engine.PointType;
import app.engine.Segment;
import app.engine.SparseDoubleMap;
import app.entries.RangeInputWatcher;
import app.entries.ValidityListener;
import app.expr3.MathViewModel;
import app.expr3.TextBlock;
import app.math.render.FormulaContainer;
import app.math.render.FormulaRoot;
import app.math.render.ImageElement;
import app.math.render.LayoutAttributes;
import app.math.render.MeasureContext;
import app.math.render.RowNode;
import app.math.render.Style;
import app.settings.PreferencesWrapper;
import app.settings.ScreenUtils;
import app.text.Constants;
import app.text.LabelSpec;
import app.text.MathMLBuilder;
import us.evveno.android.c.RequestQueue;
import calc.expr.Decimal;
import calc.expr.Fraction;
import eval.AlgebraMarker;
import eval.RelationalOp;
import expr.Subtraction;
import formula.units.MColor;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import measure.MeasuredQuantity;
import plot.CurvePlotter;
import plot.ExpressionSeries;
import us.evveno.android.CommonApplication;
import us.evveno.android.R;
import us.evveno.android.graph.LegendLayer.LegendItem;
import us.evveno.android.lib.LibraryManager;
import widget.StateSets;
import eval.Variable;

/**
 * Two-dimensional graph view. It holds scale, offset, touch and style state, which helpers in this
 * package read through the static accessors below.
 */
public class Graph2DView extends GraphView {
    private static final int[] niceSteps = {1, 2, 3, 5, 10, 15, 30, 45, 90, 180, 360};
    /**
     * Precision 0 means no rounding at all. A divide whose quotient has no finite decimal form,
     * such as 1 by 3, throws ArithmeticException.
     */
    private static final MathContext exactMathContext = new MathContext(0, RoundingMode.UNNECESSARY);
    private Paint axisPaint;
    private Paint innerPaint;
    private int centerX;
    private int centerY;
    private float scaleX;
    private boolean polarMode;
    private float scaleY;
    private Paint annotationPaint;
    private Paint linePaint;
    private boolean initialized;
    private Paint fillPaint;
    private GraphStyle colorScheme;
    private Paint gridPaint;
    private int scrollState;
    private boolean autoScale;
    private int axisLabelWidth;
    private Graph2DInterceptor axisTool;
    private int touchMode;
    private double offsetX;
    private double offsetY;
    private boolean scrolling;
    private int activePointer;
    private boolean flinging;
    private String expression;
    private VelocityTracker velocityTracker;
    private boolean draggingY;
    private boolean draggingX;
    private boolean axisLocked;
    private long offsetUnits;
    private long lastTouchTime;
    private double touchStartX;
    private int rotationAngle;
    private double touchStartY;
    private boolean moved;
    private boolean scaled;
    private int pointerIndex;
    private long downTime;
    private long upTime;
    private boolean pendingRedraw;
    private boolean pendingRecalc;
    private boolean pendingZoom;
    private float touchDistance;
    private LegendLayer model;
    private final GraphSettings settings = new GraphSettings();
    private final MathContext displayMath = new MathContext(6);
    private SparseArray cachedValues = new SparseArray<>();
    /**
     * Holds at most 200 labels per axis and drops the least recently used one first.
     */
    private final LruCache cacheX = new LruCache<>(200);
    private final LruCache cacheY = new LruCache<>(200);
    private final Handler handler;
    private final DisplayMetrics metrics;
    private final float minTickSpacing;
    private final float pointRadius;
    private BigDecimal stepX;
    private BigDecimal stepY;
    private float panX;
    private float panY;
    private final int maxLabels;
    private final int gridSpacing;
    private float gridSpacingX;
    private float gridSpacingY;
    private final float tickLength;
    private final float labelSize;
    private final float axisTouchTolerance;
    private final float arrowSize;
    private final Rect textBounds;
    private final ZoomButtonsController zoomButtons;
    private final LegendScroller animator;
    private final GestureDetector gestureDetector;
    private final ExpressionEngine mathRenderer;
    private final String[] axisLabels;
    private final int maxFlingVelocity;
    private final OverScroller scroller;
    private final Drawable addIcon;

    private boolean axesVisible;
    private boolean axesDirty;
    private boolean autoScale2;
    private boolean animating;
    private int gridIndex;
  private boolean cursorVisible;
  private boolean dragging;

  private final float[] dashIntervals;
  private final float[] axisDash;
    private final float dashWidth;
    private final RequestQueue evaluationCache;
    private int gestureMode;
    private final float[] dashIntervals2;
    private boolean animating2;
    private long offsetUnitsY;
    private double flingOriginX;
    private double flingOriginY;
    private final float density;
	private int highlightIndex;
	private int selectionIndex;
	private boolean labelsDirty;
	private boolean pointsDirty;
	private boolean tracesDirty;
	private final float cellSize;
	private final Drawable background;
    private final float dashSpacing;

    private boolean hasOverflow;

    private static final String PI = "\u03C0";
    private boolean yAxisDrag;
    private boolean legendVisible;
    private long dragStartX;
    private long downEventTime;
    private float pinchDistance;
    private final int extraWidth;

    private BigDecimal baseValue;

    private int viewWidth;
    private int viewHeight;
    private final int extraHeight;
    private static final float MIN_OFFSET = 0.7f;
    private static final float MAX_OFFSET = 2.0f;
    private static final double SNAP_DIST_DEGREE = 22.5;
    private final Rect backgroundPadding;
    private final float thickLineWidth;
    private int precision;
    private boolean scrollingX;
    private boolean optionEnabled;
    private Paint textPaint;

    private BigDecimal minValue;
    private BigDecimal zoomFactor;


    public Graph2DView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    static GraphStyle getStyle(Graph2DView view) { return view.colorScheme; }
    static String[] getLabelNames(Graph2DView view) { return view.axisLabels; }

    /**
     * Text that fails to parse, through EvalException or any runtime exception, is written as a
     * Wildcard holding the raw text, so target always receives one element.
     */
    private void loadFunctionInto(String src, LabelSpec target) {
        ExpressionParser p = new ExpressionParser();
        Node e;
        try {
            e = p.parse(src);
        } catch (EvalException|RuntimeException x) {
            e = new Wildcard(src);
        }
        target.writeElement(e);
    }

    /**
     * Null or empty text stands for an open bound: negative infinity for the lower bound and
     * positive infinity for the upper.
     */
    private void loadFunctionOrDefault(String src, boolean lower, LabelSpec target) {
        if (TextUtils.isEmpty(src)) {
            target.writeElement(lower
                ? DoubleValue.NEG_INFINITY
                : DoubleValue.POS_INFINITY);
        } else {
            loadFunctionInto(src, target);
        }
    }

    /**
     * Returns an effect that stamps a small triangle every labelSize pixels, turned to follow the
     * line. Up points toward negative y and Down toward positive y. Any other direction, None or
     * null gives null. With labelSize 20, each triangle spans 4 to 16 with its tip at 10.
     */
    private PathEffect arrowEffect(Direction direction, float phase, float height)
    {
        PathEffect effect = null;
        if (direction != null) {
            if (direction != Direction.None) {
                Path path;
                if (direction == Direction.Up) {
                    path = new Path();
                    path.moveTo(this.labelSize * 0.2F, 0.0F);
                    path.lineTo(this.labelSize * 0.5F, -height);
                    path.lineTo(this.labelSize * 0.8F, 0.0F);
                    effect = new PathDashPathEffect(path, this.labelSize, phase, PathDashPathEffect.Style.ROTATE);
                } else if (direction == Direction.Down) {
                    path = new Path();
                    path.moveTo(this.labelSize * 0.2F, 0.0F);
                    path.lineTo(this.labelSize * 0.5F, height);
                    path.lineTo(this.labelSize * 0.8F, 0.0F);
                    effect = new PathDashPathEffect(path, this.labelSize, phase, PathDashPathEffect.Style.ROTATE);
                }
            }
        }return effect;
    }
    /**
     * offsetX and offsetUnits are scaled together, as are offsetY and lastTouchTime, so each pair
     * stays in step. The long values are truncated toward zero. An axis that cannot zoom keeps its
     * offsets.
     */
    private void zoomBy(float factorX, float factorY)
    {
        if (this.settings.canZoomX(this.polarMode)) {
            this.offsetX *= factorX;
            this.offsetUnits = (long) (this.offsetUnits * factorX);
        }
        if (this.settings.canZoomY(this.polarMode)) {
            this.offsetY *= factorY;
            this.lastTouchTime = (long) (this.lastTouchTime * factorY);
        }
    }

    private void applyThemePreferences(SharedPreferences preferences)
    {
        // Unlicensed users who ask for the custom style get the default one. A missing setting
        // also means the default.
        String styleName = preferences.getString("themeGraph2DStyle", null);
        if ((!LicenseState.isLicensed()) && ("custom".equals(styleName))) {
            styleName = "default";
        }
        if (styleName == null) styleName = "default";
        String colorValue;
        switch (styleName) {
        case "default":
            this.colorScheme = GraphStyle.fromStyleResource(getContext(), us.evveno.android.R.style.GraphStyle);
            break;
        case "light":
            this.colorScheme = GraphStyle.fromStyleResource(getContext(), us.evveno.android.R.style.GraphStyle_Light);
            break;
        case "dark":
            this.colorScheme = GraphStyle.fromStyleResource(getContext(), us.evveno.android.R.style.GraphStyle_Dark);
            break;
        // The custom style edits the current colorScheme in place, so a scheme must already be
        // set. Unset or unparseable colors keep their previous value.
        case "custom":
            colorValue = preferences.getString("themeGraph2DBackgroundColor", null);
            if (colorValue != null) try { this.colorScheme.backgroundColor = Color.parseColor(colorValue);
            }
                catch (IllegalArgumentException ignored) { }
            colorValue = preferences.getString("themeGraph2DAxisColor", null);
            if (colorValue != null) {
                try {
                    this.colorScheme.primaryColor = Color.parseColor(colorValue);
                    // The text color is the midpoint between the background and axis colors, so
                    // the background has to be read first, as it is above.
                    this.colorScheme.textColor = ColorUtils.blendARGB(this.colorScheme.backgroundColor, this.colorScheme.primaryColor, 0.5F);
                } catch (IllegalArgumentException ignored) { }
            }
            // Reads up to ten graph colors, so the palette must hold at least ten entries.
            for (int i = 0; i < 10; i++) {
                String graphColor = preferences.getString("themeGraph2DGraphColor" + i, null);
                if (graphColor == null) continue; try {
                    this.colorScheme.palette[i] = Color.parseColor(graphColor);
                } catch (IllegalArgumentException ignored) {
                }
            }
            break;
        }
        // With the grid off, the text color becomes 0, which is fully transparent. gridPaint takes
        // this color, so grid lines are not drawn visibly.
        if (!preferences.getBoolean("themeGraph2DGridOn", true)) {
            this.colorScheme.textColor = 0;
        }
        // Paints are rebuilt only here, so this call must follow every color change above.
        applyStyle(this.colorScheme);

        if (this.animator.legend != null)
            this.animator.legend.applyThemeFromColors(this.colorScheme);
    }

    /**
     * Replaces every paint with a new one built from the style.
     */
    private void applyStyle(GraphStyle style)
    {
        this.colorScheme = style;
        this.axisPaint = new Paint();
        this.axisPaint.setColor(style.primaryColor);
        this.axisPaint.setStrokeWidth(this.thickLineWidth);
        this.axisPaint.setAntiAlias(true);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so text sizes follow the user's font scale.
        this.axisPaint.setTextSize(TypedValue.applyDimension(2, 15.0F, this.metrics));

        this.innerPaint = new Paint();
        this.innerPaint.setColor(style.backgroundColor);
        this.innerPaint.setStyle(Paint.Style.FILL);
        this.innerPaint.setAntiAlias(true);

        this.linePaint = new Paint();
        this.linePaint.setColor(style.palette[0]);
        this.linePaint.setStrokeWidth(this.thickLineWidth);
        this.linePaint.setAntiAlias(true);
        this.linePaint.setTextSize(TypedValue.applyDimension(2, 14.0F, this.metrics));

        this.fillPaint = new Paint();
        this.fillPaint.setColor(style.palette[0]);
        this.fillPaint.setStrokeWidth(1.0F);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setPathEffect(null);
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.gridPaint = new Paint();
        this.gridPaint.setColor(style.textColor);
        this.gridPaint.setStrokeWidth(this.thickLineWidth);
        this.gridPaint.setStyle(Paint.Style.STROKE);

        this.annotationPaint = new Paint();
        this.annotationPaint.setColor(style.errorColor);
        this.annotationPaint.setStrokeWidth(this.thickLineWidth);
        this.annotationPaint.setAntiAlias(true);
        this.annotationPaint.setTextSize(style.legendTextSize * 0.7F);
    }

    /**
     * Wraps around the palette, so index 12 with ten colors gives color 2. A negative index would
     * give a negative array index.
     */
    private int colorAt(int index) {
        int[] palette = this.colorScheme.palette;
        return palette[(index % palette.length)];
    }

    /**
     * Dash draws 70% of labelSize and skips 30%, and Dot does the reverse. With labelSize 20 that
     * is 14/6 and 6/14, with the Dash phase shifted back by 3. Solid and null give no effect.
     */
    private PathEffect dashEffect(LineStyle style, float phase) {
        PathEffect effect = null;
        if ((style != null) && (style != LineStyle.Solid)) {
            if (style == LineStyle.Dash) {
                effect = new DashPathEffect(new float[] { this.labelSize * 0.7F, this.labelSize * 0.3F }, phase - this.labelSize * 0.15F);
            }
            else if (style == LineStyle.Dot) {
                effect = new DashPathEffect(new float[] { this.labelSize * 0.3F, this.labelSize * 0.7F }, phase);
            }
        }
        return effect;
    }

    /**
     * Angle modes space the grid by gridSpacing × π/4, so 100 becomes about 78.5. Other modes use
     * gridSpacing as it is. In polar mode both axes share the X spacing taken from the alternate X
     * mode. A mode not listed keeps the previous spacing.
     */
    private void updateUnitScale() {
        if (this.polarMode) {
            ScaleMode mode = this.settings.getXModeAlt();
            switch (mode) {
                case degrees:
                case radians:
                    this.gridSpacingX = ((float)(this.gridSpacing * 3.141592653589793D / 4.0D));
                    break;
                case standard:
                case logarithmic:
                case fixed:
                    this.gridSpacingX = this.gridSpacing;
                    break;
                default:
                    break;
            }
            this.gridSpacingY = this.gridSpacingX;
        }
        else {
            ScaleMode mode = this.settings.getXMode();
            switch (mode) {
                case degrees:
                case radians:
                    this.gridSpacingX = ((float)(this.gridSpacing * 3.141592653589793D / 4.0D));
                    break;
                case standard:
                case logarithmic:
                case fixed:
                    this.gridSpacingX = this.gridSpacing;
                    break;
                default:
                    break;
            }
            mode = this.settings.getYMode();
            switch (mode) {
                case degrees:
                case radians:
                    this.gridSpacingY = ((float)(this.gridSpacing * 3.141592653589793D / 4.0D));
                    break;
                case standard:
                case logarithmic:
                case fixed:
                    this.gridSpacingY = this.gridSpacing;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The scale is spacing / maxLabels × zoom, for example 100 / 5 × 2 = 40. An axis that cannot
     * zoom is reset to zoom 1.
     */
    private void updateScale(float zoomX, float zoomY) {
        if (this.settings.canZoomX(this.polarMode)) {
            this.scaleX = (this.gridSpacingX / this.maxLabels * zoomX);
            this.panX = zoomX;
        }
        else {
            this.scaleX = (this.gridSpacingX / this.maxLabels);
            this.panX = 1.0F;
        }

        if (this.settings.canZoomY(this.polarMode)) {
            this.scaleY = (this.gridSpacingY / this.maxLabels * zoomY);
            this.panY = zoomY;
        } else {
            this.scaleY = (this.gridSpacingY / this.maxLabels);
            this.panY = 1.0F;
        }
    }

    // Rescales the angle-based values so that they stay the same after the angle step changes.
    private void normalizeAngleStep() {
        int steps = this.rotationAngle;
        GraphSettings current = this.settings;
        int oldStep = current.tickCount;
        // Each count is turned into degrees with the old step and back with the new one. Integer
        // division drops any remainder, so 30 degrees with a new step of 4 becomes 7 steps, which
        // is 28 degrees.
        int angle = steps * oldStep;
        int gridAngle = current.gridLines * oldStep;
        int decimalAngle = current.decimalPlaces * oldStep;
        // This is clamped to 1..5 so the divisions below never divide by zero.
        int newStep = (int) Math.round(getMajorStepXD() * 5.0);
        if (newStep == 0) {
            newStep = 1;
        } else if (newStep > 5) {
            newStep = 5;
        }
        current.tickCount = newStep;
        current.gridLines = gridAngle / newStep;
        current.decimalPlaces = decimalAngle / newStep;
        this.rotationAngle = angle / newStep;
    }

    /**
     * True for fewer than three decimal places, or exactly three unless the last digit is 1. So
     * 0.25 and 0.005 pass and 0.001 does not. A negative scale, as in 1E+1, also passes.
     */
    private boolean isXPrecise() {
        return (this.stepX.scale() < 3) || ((this.stepX.scale() == 3) && (!this.stepX.toPlainString().endsWith("1")));
    }

    private boolean isYPrecise() {
        return (this.stepY.scale() < 3) || ((this.stepY.scale() == 3) && (!this.stepY.toPlainString().endsWith("1")));
    }

    /**
     * Only the integer part is compared, so 999.9 passes and 1000 does not.
     */
    private boolean isXWithinLimit() {
        return this.stepX.intValue() < 1000;
    }

    private boolean isYWithinLimit() {
        return this.stepY.intValue() < 1000;
    }

    /**
     * coord must not be null. The dependent name is always replaced, but an independent name
     * already set is kept. P sets the form only, and coordinates not listed change nothing.
     */
    private void setExpressionType(Graph2DTask gr, GraphVariable coord) {
        NamedFunction dependent = null;
        NamedFunction independent = null;
        switch (coord) {
        case X:
            dependent = new NamedFunction("y", null);
            independent = new NamedFunction("x", null);
            gr.type = Graph2DTask.Form2D.Y_fX;
            break;
        case Y:
            dependent = new NamedFunction("x", null);
            independent = new NamedFunction("y", null);
            gr.type = Graph2DTask.Form2D.X_fY;
            break;
        case T:
            dependent = new NamedFunction("x", null);
            independent = new NamedFunction("t", null);
            gr.type = Graph2DTask.Form2D.X_fT;
            break;
        case A:
            dependent = new NamedFunction("r", null);
            independent = new NamedFunction("θ", null);
            gr.type = Graph2DTask.Form2D.R_fA;
            break;
        case P:
            gr.type = Graph2DTask.Form2D.P_xy;
            dependent = null;
            independent = null;
        }

        if (dependent != null) {
            gr.var0 = dependent;
            if (gr.var1 == null)
                gr.var1 = independent;
        }
    }

    /**
     * Returns true only when the polar flag changed. The axes are then reset: entering polar mode
     * clears both drag flags, and leaving it clears axisLocked.
     */
    private boolean updatePolarMode(LegendLayer.LegendItem item) {
        boolean polar;
        if (item.icon.type == Graph2DTask.Form2D.R_fA) {
            polar = true;
        } else {
            polar = false;
        }
        if (polar != this.polarMode) {
            this.polarMode = polar;
            resetScale();
            if (this.polarMode) {
                this.draggingY = false;
                this.axesDirty = false;
                return true;
            }
            this.axisLocked = false;
            return true;
        }
        return false;
    }

    /**
     * Names that are not constants of GraphVariable give null instead of an exception.
     */
    private GraphVariable parseCoordinateType(String name) {
        if (name != null) {
            try { return GraphVariable.valueOf(name); } catch (RuntimeException ignored) {} return null;
        }
        return null;
    }

    /**
     * Null and any coordinate not listed, X included, map to Y_fX.
     */
    private Graph2DTask.Form2D toExpressionType(GraphVariable coord) {
        Graph2DTask.Form2D type = Graph2DTask.Form2D.Y_fX;
        if (coord != null) {
            switch (coord) {
            case A: type = Graph2DTask.Form2D.R_fA; break;
            case T: type = Graph2DTask.Form2D.X_fT; break;
            case Y: type = Graph2DTask.Form2D.X_fY; break;
            case P: type = Graph2DTask.Form2D.P_xy; break;
            default: break;
            }
        }
        return type;
    }

    /**
     * Builds the form shown for an item. Explicit graphs become dependent = expression and
     * implicit ones become expression = 0. A parametric list longer than four keeps the first four
     * plus an ellipsis. Anything else is returned unchanged.
     */
    private Node adjustExpression(Graph2DTask task, GraphVariable coord)
    {
        Node expression = task.func;
        GraphVariable parametric = GraphVariable.P;
        if (((coord != parametric) && (coord != GraphVariable.XY)) && (!task.derived)) {
            if (expression instanceof Expression) {
                NamedFunction variable = task.var0;
                if (variable != null) return new Assignment(variable, (Expression) expression);
            }
        }
        else if (task.derived) {
            if ((expression instanceof Expression)) return new Assignment((Expression) expression, BigIntValue.ZERO);
        }
        else if ((coord == parametric) && ((expression instanceof ListResult))) {
            ListResult list = (ListResult) expression;
            if (list.size() > 4) {
                List items = new ArrayList<>(list.getItems().subList(0, 4));
                items.add(new NamedFunction("…", null));
                return new ListResult(items);
            }
        }

        return expression;
    }

    /**
     * Returns 1 or -1 for the two halves of the axis line through the zero point when (x, y) is
     * within axisTouchTolerance of it, and 0 otherwise.
     */
    private int sideOfAxis(float x, float y) {
        // The axis angle in degrees is rotationAngle × tickCount, for example 9 × 5 = 45°, converted
        // to radians.
        double angle = this.rotationAngle * this.settings.tickCount * 3.141592653589793 / 180.0;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        long zeroX = getZeroX();
        long zeroY = getZeroY();
        // Close enough to the rotated axis line: report on which half of it the point lies.
        if (Math.abs(x * sin + y * cos - zeroY * cos - zeroX * sin) <= this.axisTouchTolerance) {
            if (cos * (x - zeroX) - sin * (y - zeroY) > 0.0) {
                return 1;
            }
            return -1;
        }
        return 0;
    }

    /**
     * Gives the visible area in graph units, widened by the margins: left, right, top and bottom,
     * then gridLines and decimalPlaces. For example, width 400, centerX 200, scaleX 40, margin 1
     * and offsetX 0 give -6 to 6.
     */
    private long[] computeBounds(int marginX, int marginY) {
        float f1 = -this.centerX / this.scaleX;
        long l1 = Math.round(f1 - marginX + this.offsetX);
        float f2 = (getWidth() - this.centerX) / this.scaleX;
        long l2 = Math.round(f2 + marginX + this.offsetX);
        f1 = -this.centerY / this.scaleY;
        long l3 = Math.round(f1 - marginY - this.offsetY);
        // The bottom bound leaves out bottomLine pixels at the bottom of the view.
        f2 = (getHeight() - this.bottomLine - this.centerY) / this.scaleY;
        long l4 = Math.round(f2 + marginY - this.offsetY);
        int n = this.settings.gridLines;
        int i1 = this.settings.decimalPlaces;
        return new long[]{l1, l2, l3, l4, n, i1};
    }

    // Rounds the step to 1, 2 or 5 times a power of ten.
    private BigDecimal niceStepValue(double v) {
        // v must be positive and finite: zero or a negative value never leaves the v < 1 loop, and
        // infinity never leaves the v > 10 loop. The result has scale -p10, so 0.042 gives 0.05
        // with scale 2, while 23 gives 20 and 8 gives 10, both with scale -1.
        int p10 = 0;
        if (v > 1) {
            while (v > 10) {
                v /= 10;
                p10++;
            }
        }
        else if (v < 1) {
            while (v < 1) {
                v *= 10;
                p10--;
            }
        }

        int f;
        if (v < 1.5D)
            f = 1;
        else if (v < 3)
            f = 2;
        else if (v < 7.5D)
            f = 5;
        else {
            // A mantissa of 7.5 or more rounds up to 1 of the next power of ten, so 8 becomes 10.
            f = 1;
            p10++;
        }
        return BigDecimal.valueOf(Math.round(f), -p10);
    }

    /**
     * Non-real results come back as 0.0, the same as a real zero.
     */
    private double evaluateToDouble(String text) {
        Expr value = this.mathRenderer.evaluateString(text);
        if (value instanceof RealValue) {
            return NumberUtils.toDouble(value);
        }
        return 0.0;
    }

    private int measureHeight(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);

        int result = 0;
        // 1073741824 is MeasureSpec.EXACTLY and -2147483648 is MeasureSpec.AT_MOST. Without a
        // limit, the minimum height plus padding is used.
        if (mode == 1073741824) {
            result = size;
        }
        else {
            result = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
            if (mode == -2147483648) {
                result = Math.min(result, size);
            }
        }
        return result;
    }

    private double evaluateAt(Expression expression, EvalContext context)
    {
        // NaN marks a point that failed to evaluate or is not real. Both kinds of exception are
        // swallowed.
        double result = (0.0D / 0.0D);
        try {
            Expr value = expression.evaluateNumeric(context);
            if ((value instanceof RealValue)) result = NumberUtils.toDouble(value);
        }
            catch (EvalException ignored) {
        }
            catch (RuntimeException ignored) {
        }
        return result;
    }

    /**
     * Builds the step label shown for a graph item. For R_fA it also stores the step in the item's
     * range and may set an error text on the item. Forms not listed return null.
     */
    private String formatValueLabel(LegendLayer.LegendItem item) {
        String label = null;
        Graph2DTask task = item.icon;
        GraphRange range = task.range;
        switch (task.type) {
        case Y_fX: {
            ScaleMode mode = this.settings.chooseXMode(this.polarMode);
            switch (mode) {
            case degrees:
            case radians:
                // This throws ArithmeticException when stepX divided by maxLabels does not
                // terminate, for example a step of 1 with maxLabels 3. Degrees and radians both
                // get a degree sign.
                label = this.stepX.divide(new BigDecimal(this.maxLabels), exactMathContext).toPlainString() + "°";
                break;
            case standard:
                label = this.stepX.divide(new BigDecimal(this.maxLabels), exactMathContext).toPlainString();
                break;
            case logarithmic:
                label = this.stepX.toPlainString() + "^(0.1x)";
                break;
            case fixed:
                label = "(" + this.settings.chooseXScale(this.polarMode) + ")/" + this.maxLabels;
                break;
            default:
                break;
            }
        }
            break;
        case X_fY: {
            ScaleMode mode = this.settings.chooseYMode(this.polarMode);
            switch (mode) {
                case degrees:
                case radians:
                    label = this.stepY.divide(new BigDecimal(this.maxLabels), exactMathContext).toPlainString() + "°";
                    break;
                case standard:
                    label = this.stepY.divide(new BigDecimal(this.maxLabels), exactMathContext).toPlainString();
                    break;
                case logarithmic:
                    label = this.stepY.toPlainString() + "^(0.1y)";
                    break;
                case fixed:
                    label = "(" + this.settings.chooseYScale(this.polarMode) + ")/" + this.maxLabels;
                    break;
                default:
                    break;
            }
        }
            break;
        case R_fA:
            if (range != null) {
                Expr start = this.mathRenderer.evaluateString(range.start);
                Expr end = this.mathRenderer.evaluateString(range.end);

                long steps;
                String step = this.settings.tickCount + "°";
                if ((start instanceof RealValue) && (end instanceof RealValue)) {
                    double from = NumberUtils.toDouble(start);
                    // This is the degrees the range covers divided by the tick angle. For example,
                    // 0 to 2π with tickCount 1 gives 360 steps.
                    steps = Math.round((NumberUtils.toDouble(end) - from) * 180.0D / Math.PI / this.settings.tickCount);
                    if (steps >= 600L) {
                        // Too many steps: widen each step so that about 300 remain.
                        long factor = steps / 300L;
                        // Integer division keeps the result between 300 and 449. For example, 700
                        // steps give factor 2, which leaves 350 steps of 2 × tickCount degrees.
                        steps /= factor;
                        step = factor * this.settings.tickCount + "°";
                        item.text = new ErrorInfo("Range is too big, precision reduced");
                    }
                } else {
                    // Bounds that do not evaluate to real numbers leave the step count at 0.
                    steps = 0L;
                }
                // The step and count are written back into the task's range, not only returned as
                // the label.
                range.step = step;
                range.steps = steps;
                label = step;
            }
            else {
                label = this.settings.tickCount + "°";
            }
            break;

        // Parametric forms show the range's own step, or the settings default when no range is
        // set.
        case X_fT: case Y_fT:
            if (range != null)
                label = range.step;
            else {
                label = this.settings.getDefaultStep();
            }
            break;

        default:
        }

        return label;
    }

    /**
     * These static accessors give classes in this package read access to private state.
     */
    static Handler getHandler(Graph2DView view) {
        return view.handler;
    }
    static Graph2DInterceptor getMode(Graph2DView view) {
        return view.axisTool;
    }
    static boolean isAutoScale(Graph2DView view) {
        return view.autoScale;
    }
    static int getSampleCount(Graph2DView view) {
        return view.maxLabels;
    }
    static long getOffsetXPixels(Graph2DView view) {
        return view.offsetUnits;
    }
    /**
     * The Y pixel offset is lastTouchTime, the value zoomBy scales together with offsetY.
     */
    static long getOffsetYPixels(Graph2DView view) {
        return view.lastTouchTime;
    }

    static String labelAt(Graph2DView view, int index)
    {
        return view.formatAngle(index);
    }

    static long zeroYOf(Graph2DView view)
    {
        return view.getZeroY();
    }

    static float getScaleX(Graph2DView view)
    {
        return view.scaleX;
    }

    static float getScaleY(Graph2DView view)
    {
        return view.scaleY;
    }

    static LegendLayer getModel(Graph2DView view)
    {
        return view.model;
    }

    static int getActivePointer(Graph2DView view)
    {
        return view.activePointer;
    }

    static int pointSideOfAxis(Graph2DView view, float x, float y)
    {
        return view.sideOfAxis(x, y);
    }

    static ExpressionEngine getFormatter(Graph2DView view)
    {
        return view.mathRenderer;
    }

    static BigDecimal getXMinValue(Graph2DView view)
    {
        return view.getAdjustedXStep();
    }

    static BigDecimal getXMaxValue(Graph2DView view)
    {
        return view.computeStepX();
    }

    static BigDecimal getYRange(Graph2DView view)
    {
        return view.computeStepY();
    }

    static BigDecimal getYMaxValue(Graph2DView view)
    {
        return view.yStepLabel();
    }

    static GraphSettings getSettings2(Graph2DView view)
    {
        return view.settings;
    }

    static boolean isAxisLocked(Graph2DView view)
    {
        return view.axisLocked;
    }

    /** The y marker (a horizontal line dragged from the x axis) is shown. */
    static boolean isYLocked(Graph2DView view)
    {
        return view.axesDirty;
    }

    static long getZeroXValue(Graph2DView view)
    {
        return view.getZeroX();
    }

    /** How near, in pixels, a tap must be to a line to hit it. */
    static float getCellSize(Graph2DView view)
    {
        return view.cellSize;
    }

    /** The slopes at a marker are shown in place of the values (a tap on the marker turns them on and off). */
    static boolean isPointDragActive(Graph2DView view)
    {
        return view.autoScale2;
    }

    /** The polar angle marker is shown. */
    static boolean isPointHandleEnabled(Graph2DView view)
    {
        return view.axisLocked;
    }

    /** Sets the polar angle marker, in angle steps. */
    static void setPointCount(Graph2DView view, int angleSteps)
    {
        view.rotationAngle = angleSteps;
    }

    /** Shows the legend, where the values at the markers are listed. */
    void showPointInfo(LegendLayer model)
    {
        animator.animateLegend(model, true);
    }

    /** Puts the view in polar mode for an r(θ) item and out of it for others; true when that changed. */
    static boolean isLayerVisible(Graph2DView view, LegendLayer.LegendItem item)
    {
        return view.updatePolarMode(item);
    }

    /** The input background, which marks the item being edited in the legend. */
    static Drawable getZoomIcon(Graph2DView view)
    {
        return view.background;
    }

    /** The plus sign of the empty last row of the legend. */
    static Drawable getBackground(Graph2DView view)
    {
        return view.addIcon;
    }

    static Paint getAxisPaint(Graph2DView view)
    {
        return view.getTextPaint();
    }

    static DisplayMetrics getMetrics(Graph2DView view)
    {
        return view.getResources().getDisplayMetrics();
    }

    /** The legend's margins: the padding of the input background. */
    static Rect getBounds(Graph2DView view)
    {
        return view.backgroundPadding;
    }

    static double getMajorStepX(Graph2DView view)
    {
        return view.getMajorStepXD();
    }

    static double getInterceptX(Graph2DView view)
    {
        return view.getInterceptXD();
    }

    static double getInterceptY(Graph2DView view)
    {
        return view.getInterceptYD();
    }

    /** The curve colour of the item at this position in the legend. */
    static int getStepIndex(Graph2DView view, int position)
    {
        int[] palette = view.colorScheme.palette;
        return palette[position % palette.length];
    }

    static boolean isXLocked(Graph2DView view)
    {
        return view.draggingY;
    }

    static void fillGridLines(LegendLayer.LegendItem item, long[] bounds, long[] limits)
    {
        checkBounds(item, bounds, limits);
    }

    static LegendScroller getGestureHandler(Graph2DView view)
    {
        return view.animator;
    }

    static String getStatusText(Graph2DView view)
    {
        return view.expression;
    }

    static SparseArray getPathCache(Graph2DView view)
    {
        return view.cachedValues;
    }

    /**
     * Changes view visibility, so it has to run on the UI thread.
     */
    private final class HideControlsTask implements Runnable {
        @Override
        public void run() {
            // Hides the progress indicator and shows the error view only when there is an error.
            if (progressBar != null) progressBar.setVisibility(GONE);

            if (errorView != null) errorView.setVisibility(errorInfo != null ? VISIBLE : GONE);
            requestDraw();
        }
    }

    // Converts the item's graph from its current form into the target form.
    private boolean tryConvert(LegendLayer.LegendItem item, GraphVariable target) {
        NamedFunction var;
        Node node;
        Graph2DTask icon = item.icon;
        // Returns false when the series type is not recognized or is already the target form.
        // Otherwise true means the item was rewritten, apart from the P_xy cases below.
        // EvalException and RuntimeException are logged and turn into false.
        GraphVariable coordType = item.marker;
        if (coordType == null || coordType == target) {
            return false;
        }
        // The forms are switched as Form2D. The implicit form XY has no Form2D of its own
        // (toExpressionType gives it Y_fX), so these two flags mark it as source and as target.
        boolean fromImplicit = coordType == GraphVariable.XY;
        boolean toImplicit = target == GraphVariable.XY;
        Graph2DTask.Form2D form = toExpressionType(coordType);
        Graph2DTask.Form2D targetForm = toExpressionType(target);
        try {
            // Computed up front because leaving a recognized form for P_xy counts as success only
            // when the input is null or zero length.
            boolean isEmpty = icon.input == null || icon.input.length() == 0;
            // implicit y(x) -> r,t,x
            if (fromImplicit) {
                // A derived y' graph converts from the slope of its only branch, so anything
                // other than exactly one branch is refused. This path reads var0 and var1
                // without null checks.
                if (icon.derived) {
                    if (icon.branches == null || icon.branches.size() != 1) {
                        return false;
                    }
                    // convertForm receives the graph's own variable names, x before y.
                    String y = icon.var1.getName();
                    String x = icon.var0.getName();
                    switch (targetForm) {
                        case R_fA: {
                            icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                            convertForm(item, icon, x, y, "r", "\u03B8", true);
                            return true;
                        }
                        case X_fT: {
                            icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                            convertForm(item, icon, x, y, "x", "t", true);
                            return true;
                        }
                        case Y_fX: {
                            icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                            convertForm(item, icon, x, y, "y", "x", true);
                            return true;
                        }
                        case X_fY: {
                            icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                            convertForm(item, icon, x, y, "x", "y", true);
                            return true;
                        }
                        case P_xy:
                            break;
                        default:
                            return false;
                    }
                    return isEmpty;
                }
                var = icon.var1;
                // Without both variables there is nothing to convert, and the item is reported
                // as handled but left unchanged.
                if (var != null && icon.var0 != null) {
                    String y = var.getName();
                    String x = icon.var0.getName();
                    switch (targetForm) {
                        case X_fT: {
                            List<GraphBranch> list;
                            boolean converted;
                            // The slope replaces the function only for an Assignment with a
                            // single branch. Otherwise convertForm gets the function as it is,
                            // with converted set to false.
                            if ((icon.func instanceof Assignment) && (list=icon.branches) != null && list.size() == 1) {
                                converted = true;
                                icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                            } else {
                                converted = false;
                            }
                            convertForm(item, icon, x, y, "x", "t", converted);
                            return true;
                        }
                        case R_fA: {
                            List<GraphBranch> list;
                            boolean converted;
                            if ((icon.func instanceof Assignment) && (list=icon.branches) != null && list.size() == 1) {
                                converted = true;
                                icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                            } else {
                                converted = false;
                            }
                            convertForm(item, icon, x, y, "r", "\u03B8", converted);
                            return true;
                        }
                        case Y_fX: {
                            List<GraphBranch> list;
                            boolean converted;
                            if ((icon.func instanceof Assignment) && (list=icon.branches) != null && list.size() == 1) {
                                converted = true;
                                icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                            } else {
                                converted = false;
                            }
                            convertForm(item, icon, x, y, "y", "x", converted);
                            return true;
                        }
                        case X_fY: {
                            List<GraphBranch> list;
                            boolean converted;
                            if ((icon.func instanceof Assignment) && (list=icon.branches) != null && list.size() == 1) {
                                converted = true;
                                icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                            } else {
                                converted = false;
                            }
                            convertForm(item, icon, x, y, "x", "y", converted);
                            return true;
                        }
                        case P_xy:
                            return isEmpty;
                        default:
                            return false;
                    }
                }
                return true;
            }
            switch (form) {
                case R_fA: {
                    if (toImplicit) {
                        boolean rectsub;
                        // Rewrites the function as var0 minus func, and with no free vars as
                        // an Assignment of that to zero; rectsub tells convertForm the
                        // function was already substituted. icon.func is changed before
                        // convertForm runs, so if convertForm throws, the rewritten function
                        // stays on the icon.
                        if ((icon.func instanceof Expression) && icon.var0 != null && !icon.derived) {
                            icon.func = new Subtraction(icon.var0, (Expression) icon.func).simplify();
                            if (icon.vars == null || icon.vars.size() == 0) {
                                icon.func = new Assignment((Expression) icon.func, BigIntValue.ZERO);
                            }
                            rectsub = true;
                        } else {
                            rectsub = false;
                        }
                        convertForm(item, icon, "r", "\u03B8", "y", "x", rectsub);
                        return true;
                    }
                    switch (targetForm) {
                        case X_fT: {
                            convertForm(item, icon, "r", "\u03B8", "x", "t", false);
                            return true;
                        }
                        case Y_fX: {
                            convertForm(item, icon, "r", "\u03B8", "y", "x", false);
                            return true;
                        }
                        case X_fY: {
                            convertForm(item, icon, "r", "\u03B8", "x", "y", false);
                            return true;
                        }
                        case P_xy:
                            break;
                        default:
                            return false;
                    }
                    // Reached only through target P_xy.
                    return isEmpty;
                }

                // t -> r,x,y
                case X_fT: {
                    if (toImplicit) {
                        boolean rectsub;
                        if ((icon.func instanceof Expression) && icon.var0 != null && !icon.derived) {
                            icon.func = new Subtraction(icon.var0, (Expression) icon.func).simplify();
                            if (icon.vars == null || icon.vars.size() == 0) {
                                icon.func = new Assignment((Expression) icon.func, BigIntValue.ZERO);
                            }
                            rectsub = true;
                        } else {
                            rectsub = false;
                        }
                        convertForm(item, icon, "x", "t", "y", "x", rectsub);
                        return true;
                    }
                    switch (targetForm) {
                        case R_fA: {
                            convertForm(item, icon, "x", "t", "r", "\u03B8", false);
                            return true;
                        }
                        case Y_fX: {
                            convertForm(item, icon, "x", "t", "y", "x", false);
                            return true;
                        }
                        case X_fY: {
                            convertForm(item, icon, "x", "t", "x", "y", false);
                            return true;
                        }
                        case P_xy:
                            break;
                        default:
                            return false;
                    }
                    return isEmpty;
                }

                // y(x) -> r,x,t
                case Y_fX: {
                    if (toImplicit) {
                        // Unlike the polar and parametric cases, this leaves icon untouched
                        // and replaces item.series with the formatted expression. It returns
                        // true even when the guard fails and nothing changes.
                        if ((icon.func instanceof Expression) && icon.var0 != null && !icon.derived) {
                            Expression deriv = new Subtraction(icon.var0, (Expression) icon.func).simplify();
                            node = deriv;
                            if (icon.vars == null || icon.vars.size() == 0) {
                                node = new Assignment(deriv, BigIntValue.ZERO);
                            }
                            item.series = new ExpressionItem(node.format(true), item.depth, item.series);
                        }
                        return true;
                    }
                    switch (targetForm) {
                        case R_fA: {
                            convertForm(item, icon, "y", "x", "r", "\u03B8", false);
                            return true;
                        }
                        case X_fT: {
                            convertForm(item, icon, "y", "x", "x", "t", false);
                            return true;
                        }
                        case X_fY: {
                            convertForm(item, icon, "y", "x", "x", "y", false);
                            return true;
                        }
                        case P_xy:
                            break;
                        default:
                            return false;
                    }
                    return isEmpty;
                }

                // x(y) -> r,x,t
                case X_fY: {
                    if (toImplicit) {
                        if ((icon.func instanceof Expression) && icon.var0 != null && !icon.derived) {
                            Expression deriv = new Subtraction(icon.var0, (Expression) icon.func).simplify();
                            node = deriv;
                            if (icon.vars == null || icon.vars.size() == 0) {
                                node = new Assignment(deriv, BigIntValue.ZERO);
                            }
                            item.series = new ExpressionItem(node.format(true), item.depth, item.series);
                        }
                        return true;
                    }
                    switch (targetForm) {
                        case R_fA: {
                            convertForm(item, icon, "x", "y", "r", "\u03B8", false);
                            return true;
                        }
                        case X_fT: {
                            convertForm(item, icon, "x", "y", "x", "t", false);
                            return true;
                        }
                        case Y_fX: {
                            convertForm(item, icon, "x", "y", "y", "x", false);
                            return true;
                        }
                        case P_xy:
                            break;
                        default:
                            return false;
                    }
                    return isEmpty;
                }

                case P_xy:
                    return isEmpty;
            }
        } catch (EvalException ex) {
            Log.w("Graph2DView", ex.getMessage(), ex);
        } catch (RuntimeException ex) {
            Log.w("Graph2DView", ex.getMessage(), ex);
        }
        return false;
    }

    private int finerAngleStep(int index) {
        // binarySearch returns the index on an exact match and a negative insertion code
        // otherwise. Only an exact match past the first entry gives a result, the entry just below
        // it: 90 gives 45, 360 gives 180. Values such as 7 or 1 give 0.
        index = Arrays.binarySearch(niceSteps, index);
        if (index <= 0) {
            return 0;
        }
        return niceSteps[index - 1];
    }

    private BigDecimal halfStep(BigDecimal step, ScaleMode scaleMode) {
        if (scaleMode.isFixed()) {
            return null;
        } else if (scaleMode.isDegrees() || scaleMode.isRadians()) {
            // intValue drops the fraction, so 90.5 is looked up as 90. A 0 from the lookup falls
            // through to null.
            int value = finerAngleStep(step.intValue());
            if (value > 0) {
                return BigDecimal.valueOf(value);
            }
        } else {
            // Reduces the unscaled digits to the leading one: 0.05 (unscaled 5, scale 2) gives 5,
            // 20 gives 2, 150 gives 1. A negative unscaled value skips the loop and matches no
            // case, giving null.
            int tDiff = step.unscaledValue().intValue();
            while (tDiff >= 10) {
                tDiff /= 10;
            }
            switch (tDiff) {
                case 1:
                case 2:
                    // A leading 1 or 2 halves the step, e.g. 0.2 to 0.1 and 10 to 5. The exception
                    // is a logarithmic scale with a scale-0 step starting with 2, like 20, which
                    // gets no half step.
                    if (tDiff != 2 || !scaleMode.isLogarithmic() || step.scale() != 0) {
                        return step.divide(BigDecimal.valueOf(2), exactMathContext);
                    }
                    break;
                // A leading 5 divides by 2.5, e.g. 0.5 to 0.2 and 50 to 20. Leading digits 3, 4
                // and 6 to 9 give null.
                case 5:
                    return step.divide(BigDecimal.valueOf(2.5), exactMathContext);
            }
        }
        return null;
    }

    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        // EXACTLY takes the parent's size, AT_MOST caps the padded minimum at it, and UNSPECIFIED
        // returns the padded minimum.
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        }
        int width = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        if (mode == MeasureSpec.AT_MOST) {
            return Math.min(width, size);
        }
        return width;
    }

    private Graph2DLoader createLoader(Graph2DTask icon, LegendLayer.LegendItem item, long[] tTrapGrid) {
        String tStart;
        String tEnd;
        GraphRange tTrapRange = icon.range;
        // A task without a range passes null start and end to the options.
        if (tTrapRange == null) {
            tStart = null;
        } else {
            tStart = tTrapRange.start;
        }
        if (tTrapRange == null) {
            tEnd = null;
        } else {
            tEnd = tTrapRange.end;
        }
        String var = formatValueLabel(item);

        Graph2DOptions tOpt = new Graph2DOptions(tStart, tEnd, var, FormatSettings.OutputFormat.NONE);
        Graph2DTask.Form2D form = item.icon.type;
        // Parametric x(t) graphs print no tails and all other forms print 4; parametric and polar
        // forms are marked shifted. The form is read from item.icon, not from the icon argument.
        tOpt.printTails = ((form == Graph2DTask.Form2D.X_fT) ? 0 : 4);
        tOpt.printSpecials = true;
        tOpt.shifted = ((form == Graph2DTask.Form2D.X_fT) || (form == Graph2DTask.Form2D.R_fA));
        // The page cache is sized from the tick count computed for this task and grid.
        PageCache cache = new PageCache(computeTickCount(icon, tTrapGrid));
        return new Graph2DLoader(cache, icon, tOpt, new GraphListener(item));
    }

    /**
     * Package-level read access to private view state.
     */
    static boolean isAutoScale2(Graph2DView view) {
        return view.autoScale2;
    }

    static boolean isAxesDirty(Graph2DView view) {
        return view.axesDirty;
    }

    static int getGridIndex(Graph2DView view) {
        return view.gridIndex;
    }

  /**
   * Draw the grid area on the graph paper
   * 
   * Axes will also be drawn if in the view area. In polar mode, spokes and
   * rings will also be drawn
   * 
   * @param c canvas to draw on
   * @param xstart horizontal start coordinate
   * @param ystart vertical start coordinate
   */
  private void drawGrid(Canvas c, long xstart, long ystart) {
    int width = getWidth();
    // The usable height excludes bottomLine.
    int height = getHeight() - this.bottomLine;
    int yaxis, xaxis;

    boolean showXAxis, showYAxis;

    // The origin is clamped into the drawable area, and an axis is hidden when the origin lies off
    // its side of the screen.
    if (ystart < 0) {
      yaxis = 0;
      showXAxis = false;
      showYAxis = false;
    } else {
      int bottomLineHeight = this.bottomLineHeight;
      if (ystart > height - bottomLineHeight) {
        yaxis = height - bottomLineHeight;
        showXAxis = false;
      } else {
        yaxis = (int) ystart;
        showXAxis = true;
      }
      showYAxis = true;
    }

    if (xstart < 0) {
      xaxis = 0;
      showYAxis = false;
    } else if (xstart <= width) {
      xaxis = (int) xstart;
    } else {
      xaxis = width;
      showXAxis = false;
      showYAxis = false;
    }

    float yaxisPos = yaxis;
    // The x labels go 1.5 arrow sizes below the axis plus the text height, since textBounds.top is
    // negative. If that would pass the reserved bottom area, they go above the axis instead.
    int xaxisLabels = (int) (this.arrowSize * 3.0f / 2.0f + yaxisPos - this.textBounds.top);
    if (xaxisLabels > height - this.bottomLineHeight) {
      xaxisLabels = (int) (yaxisPos - this.arrowSize * 3.0f / 2.0f);
    }
    float xaxisPos = xaxis;
    // The y labels go to the left of the axis and are right-aligned. If that would cross the left
    // edge, they go to the right and are left-aligned, with swapLabels set to false.
    int yaxisLabels = (int) (xaxisPos - this.arrowSize * 4.0f / 3.0f - this.textBounds.right);
    boolean swapLabels;
    if (yaxisLabels < 0) {
      yaxisLabels = (int) (this.arrowSize * 4.0f / 3.0f + xaxisPos);
      swapLabels = false;
    } else {
      swapLabels = true;
    }

    Paint gridPaint = this.axisPaint;
    Paint escapePaint = this.gridPaint;
    // One Path is rewound and reused for every dashed line. rewind clears the path but keeps its
    // storage.
    Path escapePath = new Path();

    if (this.polarMode) {
      if (xstart < width) {
        c.drawLine(Math.max(xstart, 0), yaxisPos, width, yaxisPos, gridPaint);
      }

      // Horizontal spoke
      if (xstart > 0) {
        escapePath.rewind();
        escapePath.moveTo(0, yaxisPos);
        escapePath.lineTo(Math.min(xstart, width), yaxisPos);
        float[] intervals = this.dashIntervals;
        // A dash phase of -xstart ties the pattern to the origin instead of the screen edge, so
        // the dashes do not crawl while the view pans.
        DashPathEffect pe = new DashPathEffect(intervals, -xstart);
        escapePaint.setPathEffect(pe);
        c.drawPath(escapePath, escapePaint);
      }
    } else {
      // draw intersection with axis:
      c.drawLine(0, yaxisPos, width, yaxisPos, gridPaint);
    }
    String label;

    if (this.polarMode) {
      // draw vertical spoke
      if (xaxis > 0 && xaxis < width) {
        escapePath.rewind();
        escapePath.moveTo(xaxisPos, 0);
        escapePath.lineTo(xaxisPos, height);
        float[] intervals = this.dashIntervals;
        DashPathEffect pe = new DashPathEffect(intervals, -ystart);
        escapePaint.setPathEffect(pe);
        c.drawPath(escapePath, escapePaint);
      }

      // Compute spacing between rotational lines
      long dxl0 = xstart - 0, dxlh = width - xstart;
      long dyl0 = ystart - 0, dylh = height - ystart;
      long d1, d2;

      // d1 is how far the 45° line can run down-left from the origin before it meets the left or
      // bottom edge, and d2 is how far it can run up-right. For example, xstart=50, ystart=300 and
      // height=400 give d1=min(50,100)=50, so the line starts at (0,350).
      d1 = Math.min(dxl0, dylh);
      d2 = Math.min(dxlh, dyl0);
      if (d1 + d2 > 0) {
        escapePath.rewind();
        escapePath.moveTo(xstart - d1, ystart + d1);
        escapePath.lineTo(xstart + d2, ystart - d2);
        // The phase is the diagonal distance from the line's start to the origin, d1·√2, so the
        // dashes stay anchored at the origin. For example, d1 = 100 gives a phase of about -141.4.
        escapePaint.setPathEffect(new DashPathEffect(this.dashIntervals, (float) (-d1 * Math
            .sqrt(2))));
        c.drawPath(escapePath, escapePaint);
      }

      d1 = Math.min(dxl0, dyl0);
      d2 = Math.min(dxlh, dylh);
      if (d1 + d2 > 0) {
        escapePath.rewind();
        escapePath.moveTo(xstart - d1, ystart - d1);
        escapePath.lineTo(xstart + d2, ystart + d2);
        escapePaint.setPathEffect(new DashPathEffect(this.dashIntervals, (float) (-d1 * Math
            .sqrt(2))));
        c.drawPath(escapePath, escapePaint);
      }
    } else {
      c.drawLine(xaxisPos, 0, xaxisPos, height, gridPaint);
    }

    float aw;
    float ix, iy;
    Rect bounds = new Rect();
    int b;

    if (showXAxis) {
      // draw arrow on right end of axis and x label
      aw = this.arrowSize;
      ix = width;
      iy = yaxisPos;
      c.drawLine(ix, iy, ix - aw, iy - aw, gridPaint);
      c.drawLine(ix, iy, ix - aw, iy + aw, gridPaint);

      if (this.polarMode) {
        label = "r";
      } else {
        label = "x";
      }
      gridPaint.getTextBounds(label, 0, 1, bounds);
      c.drawText(label, ix - this.arrowSize, xaxisLabels, gridPaint);
    }

    if (showYAxis && !this.polarMode) {
      // draw arrow on top end of axis and y label
      aw = this.arrowSize;
      ix = xaxisPos;
      iy = 0;
      c.drawLine(ix, iy, ix + aw, aw + iy, gridPaint);
      c.drawLine(ix, iy, ix - aw, aw + iy, gridPaint);

      gridPaint.getTextBounds("y", 0, 1, bounds);
      c.drawText("y", yaxisLabels, -bounds.top, gridPaint);
    }

    gridPaint.getTextBounds("-", 0, 1, bounds);
    int minusw = bounds.right;

    BigDecimal lbl;
    long i;
    float ix2;
    double sx, sy;

    if (!this.polarMode) {
      ScaleMode xmode = this.settings.getXMode();
      ScaleMode ymode = this.settings.getYMode();
      String xprefix;
      String yprefix = null;

      // The pixel spacing is the grid spacing scaled by panX, except in fixed mode, which uses the
      // raw spacing.
      sx = this.gridSpacingX * this.panX;
      switch (xmode) {
      case logarithmic:
        xprefix = this.stepX.toPlainString() + "^";
        break;
      case degrees:
        xprefix = this.stepX.toPlainString() + '°' + '*';
        break;
      case radians:
        xprefix = this.stepX.toPlainString() + "/180π" + '*';
        break;
      case fixed:
        xprefix = "(" + this.settings.chooseXScale(this.polarMode) + ")*";
        sx = this.gridSpacingX;
        break;
      default:
        xprefix = null;
        break;
      }
      int xmax;
      if (showXAxis) {
        xmax = (int) (width - this.arrowSize);
      } else {
        xmax = width;
      }

      // sx is now in pixels!
      b = (int) Math.max(Math.round(sx / this.textBounds.right), 1L);
      lbl = this.stepX;

      // i is the index of the first positive grid line at or past the left edge, and it is at
      // least 1. For example, xstart=-250 and sx=100 give i=3, so ix=50.
      i = Math.max(1L, (long) ((0 - xstart) / sx + 1.0));
      if (i > 1) {
        lbl = lbl.multiply(new BigDecimal(i));
      } else if (i == 0) {
        if (xmode.isLogarithmic() && ymode.isLogarithmic()) {
          lbl = BigDecimal.ONE;
        } else if (!xmode.isLogarithmic() && !ymode.isLogarithmic()) {
          lbl = BigDecimal.ZERO;
        } else {
          i = 1;
        }
      }
      double x = xstart;
      ix = (float) (i * sx + x);

      escapePath.rewind();
      escapePath.moveTo(ix, 0);
      escapePath.lineTo(ix, height);
      escapePaint.setPathEffect(new DashPathEffect(this.dashIntervals, -ystart));

      while (ix < xmax) {
        c.drawPath(escapePath, escapePaint);
        if (xprefix == null) {
          label = formatDecimal(lbl, 3);
          lbl = lbl.add(this.stepX);
        } else {
          label = formatExpression(xprefix + i, 3, xmode.isLogarithmic());
        }
        // Only every (len/b+1)-th tick gets a full tick and a label, and the others get half
        // ticks. For example, sx=40 with a character width of 10 gives b=4, so a 6-character label
        // is drawn on every 2nd tick.
        if (i % (label.length() / b + 1) == 0) {
          c.drawLine(ix, yaxisPos - this.tickLength, ix, yaxisPos + this.tickLength, gridPaint);
          c.drawText(label, ix - this.textBounds.right * label.length() / 2.0f, xaxisLabels,
            gridPaint);
        } else {
          c.drawLine(ix, yaxisPos - (this.tickLength / 2.0f), ix, yaxisPos + (this.tickLength / 2.0f),
            gridPaint);
        }
        i++;
        // The same path is shifted by one step instead of being rebuilt for each line.
        escapePath.offset((float) sx, 0);
        ix = (float) (ix + sx);
      }

      // Negative axis to the left.
      lbl = this.stepX.negate();
      // Lines beyond the right edge are skipped. For example, xstart=1300, width=1000 and sx=100
      // give i=4, so ix2=900.
      i = Math.max(1L, (long) ((xstart - width) / sx + 1.0));
      if (i > 1) {
        lbl = lbl.multiply(new BigDecimal(i));
      }
      ix2 = (float) (x - i * sx);

      escapePath.rewind();
      escapePath.moveTo(ix2, 0);
      escapePath.lineTo(ix2, height);
      for (; ix2 > 0; ix2 = (float) (ix2 - sx)) {
        // Lines in the arrow margin are not drawn, but i and the path still advance so the labels
        // stay in step.
        if (ix2 < xmax) {
          c.drawPath(escapePath, escapePaint);
          if (xprefix == null) {
            label = formatDecimal(lbl, 3);
            lbl = lbl.subtract(this.stepX);
          } else {
            label = formatExpression(xprefix + "-" + i, 3, xmode.isLogarithmic());
          }
          if (i % (label.length() / b + 1) == 0) {
            c.drawLine(ix2, yaxisPos - this.tickLength, ix2, yaxisPos + this.tickLength, gridPaint);
            c.drawText(label, ix2 - this.textBounds.right * label.length() / 2.0f, xaxisLabels,
              gridPaint);
          } else {
            c.drawLine(ix2, yaxisPos - (this.tickLength / 2.0f), ix2,
              yaxisPos + (this.tickLength / 2.0f), gridPaint);
          }
        }
        i++;
        escapePath.offset((float) (-sx), 0);
      }

      sy = this.gridSpacingY * this.panY;
      switch (ymode) {
      case logarithmic:
        yprefix = this.stepY.toPlainString() + "^";
        break;
      case degrees:
        yprefix = this.stepY.toPlainString() + '°' + '*';
        break;
      case radians:
        yprefix = this.stepY.toPlainString() + "/180π" + '*';
        break;
      case fixed:
        yprefix = "(" + this.settings.chooseYScale(this.polarMode) + ")*";
        sy = this.gridSpacingY;
        break;
      default:
        break;
      }

      int ymin;
      if (showYAxis) {
        // The topmost lines stop short of the y-axis arrow.
        ymin = (int) (this.arrowSize + 0);
      } else {
        ymin = 0;
      }

      lbl = this.stepY;

      // Screen y grows downward, so positive y grid lines are walked upward from the origin,
      // starting at the first one above the bottom.
      i = Math.max(1L, (long) ((ystart - height) / sy + 1.0));
      if (i > 1) {
        lbl = lbl.multiply(new BigDecimal(i));
      }
      double y = ystart;
      ix2 = (float) (y - i * sy);

      escapePath.rewind();
      escapePath.moveTo(0, ix2);
      escapePath.lineTo(width, ix2);
      escapePaint.setPathEffect(new DashPathEffect(this.dashIntervals, -xstart));
      while (ix2 > ymin) {
        c.drawPath(escapePath, escapePaint);
        c.drawLine(xaxisPos - this.tickLength, ix2, xaxisPos + this.tickLength, ix2, gridPaint);
        if (yprefix == null) {
          label = formatDecimal(lbl, 3);
          lbl = lbl.add(this.stepY);
        } else {
          label = formatExpression(yprefix + i, 3, ymode.isLogarithmic());
        }
        if (swapLabels) {
          c.drawText(label, yaxisLabels - (label.length() - 1) * this.textBounds.right,
            ix2 - (this.textBounds.top / 2.0f), gridPaint);
        } else {
          c.drawText(label, yaxisLabels, ix2 - (this.textBounds.top / 2.0f), gridPaint);
        }
        escapePath.offset(0, (float) (-sy));
        ix2 = (float) (ix2 - sy);
        i++;
      }

      lbl = this.stepY.negate();
      i = Math.max(1L, (long) ((0 - ystart) / sy + 1.0));
      if (i > 1) {
        lbl = lbl.multiply(new BigDecimal(i));
      }
      ix = (float) (y + i * sy);

      escapePath.rewind();
      escapePath.moveTo(0, ix);
      escapePath.lineTo(width, ix);
      while (ix < height) {
        if (ix > ymin) {
          c.drawPath(escapePath, escapePaint);
          c.drawLine(xaxisPos - this.tickLength, ix, xaxisPos + this.tickLength, ix, gridPaint);
          if (yprefix == null) {
            label = formatDecimal(lbl, 3);
            lbl = lbl.subtract(this.stepY);
          } else {
            label = formatExpression(yprefix + "-" + i, 3, ymode.isLogarithmic());
          }
          if (swapLabels) {
            // For negative labels, the minus sign's own width is added in place of one character
            // width, so the digits line up with the positive labels.
            c.drawText(label, yaxisLabels - (label.length() - 2) * this.textBounds.right - minusw,
              ix - (this.textBounds.top / 2.0f), gridPaint);
          } else {
            c.drawText(label, yaxisLabels, ix - (this.textBounds.top / 2.0f), gridPaint);
          }
        }
        escapePath.offset(0, (float) (sy));
        ix = (float) (ix + sy);
        i++;
      }

      if (this.draggingY) {
        // The vertical dashed line sits offsetUnits·scaleX pixels from the origin.
        float xcursor = this.offsetUnits * this.scaleX + xstart;
        escapePath.rewind();
        escapePath.moveTo(xcursor, 0);
        escapePath.lineTo(xcursor, height);
        escapePaint.setPathEffect(new DashPathEffect(this.axisDash, -ystart));

        if (this.cursorVisible) {
          // escapePaint is shared, so its colour is set back to textColor after the highlighted
          // path.
          escapePaint.setColor(this.colorScheme.primaryColor);
          c.drawPath(escapePath, escapePaint);
          escapePaint.setColor(this.colorScheme.textColor);
        } else {
          c.drawPath(escapePath, escapePaint);
        }
      }
      if (this.axesDirty) {
        float ycursor = this.lastTouchTime * this.scaleY + ystart;
        escapePath.rewind();
        escapePath.moveTo(0, ycursor);
        escapePath.lineTo(width, ycursor);
        escapePaint.setPathEffect(new DashPathEffect(this.axisDash, -xstart));
        if (this.dragging) {
          escapePaint.setColor(this.colorScheme.primaryColor);
          c.drawPath(escapePath, escapePaint);
          escapePaint.setColor(this.colorScheme.textColor);
        } else {
          c.drawPath(escapePath, escapePaint);
        }
      }
    } else { // polar mode
      String xprefix = null;
      lbl = this.stepX;
      ScaleMode mode = this.settings.getXModeAlt();
      sx = this.gridSpacingX * this.panX;
      long left = 0 - xstart;
      double leftDistance = left;
      // Unlike the cartesian branch, i can be 0 here, so the label starts at the origin value: 1
      // for logarithmic mode and 0 otherwise.
      i = Math.max(0L, (long) (leftDistance / sx + 1.0));
      if (i > 1) {
        lbl = lbl.multiply(new BigDecimal(i));
      } else if (i == 0) {
        if (mode.isLogarithmic()) {
          lbl = BigDecimal.ONE;
        } else {
          lbl = BigDecimal.ZERO;
        }
      }
      switch (mode) {
      case logarithmic:
        xprefix = this.stepX.toPlainString() + "^";
        break;
      case degrees:
        xprefix = this.stepX.toPlainString() + '°' + '*';
        break;
      case radians:
        xprefix = this.stepX.toPlainString() + "/180π" + '*';
        break;
      case fixed:
        xprefix = "(" + this.settings.chooseXScale(this.polarMode) + ")*";
        sx = this.gridSpacingX;
        break;
      default:
        break;
      }
      int xmax;
      if (showXAxis) {
        xmax = (int) (width - this.arrowSize);
      } else {
        xmax = width;
      }

      // sx is now in pixels!
      b = (int) Math.max(Math.round(sx / this.textBounds.right), 1L);
      // Polar mode only puts tick labels along the r axis. The rings below take the place of
      // vertical grid lines.
      for (ix = (float) (xstart + i * sx); ix < xmax; ix = (float) (ix + sx)) {
        if (xprefix == null) {
          label = formatDecimal(lbl, 3);
        } else {
          label = formatExpression(xprefix + i, 3, mode.isLogarithmic());
        }
        if (i % (label.length() / b + 1) == 0) {
          c.drawLine(ix, yaxisPos - this.tickLength, ix, yaxisPos + this.tickLength, gridPaint);
          c.drawText(label, ix - this.textBounds.right * label.length() / 2.0f, xaxisLabels,
            gridPaint);
        } else {
          c.drawLine(ix, yaxisPos - (this.tickLength / 2.0f), ix, yaxisPos + (this.tickLength / 2.0f),
            gridPaint);
        }
        lbl = lbl.add(this.stepX);
        i++;
      }

      // Draw circles, starting with the first one that reaches the visible area
      long xlimit = width;
      // Rings that lie wholly off screen are skipped. For example, an origin at x=-250 with sx=100
      // gives rings=2, so the first radius drawn is 300. The vertical offset is taken into account
      // the same way.
      int rings = (int) (Math.max(Math.max(left, xstart - xlimit), 0L) / sx);
      long below = ystart - height;
      float radius = (float) ((Math.max(rings,
          (int) (Math.max(Math.max(below, 0 - ystart), 0L) / sx)) + 1) * sx);
      double right = xlimit - xstart;
      double top = ystart - 0;
      double bottom = below;
      double hypotTopRight = Math.hypot(right, top);
      double hypotBottomRight = Math.hypot(right, bottom);
      double hypotTopLeft = Math.hypot(leftDistance, top);
      double hypotBottomLeft = Math.hypot(leftDistance, bottom);
      // rh is the distance from the origin to the farthest screen corner, so rings stop once they
      // would miss the whole view.
      float rh = (float) Math.max(Math.max(hypotTopRight, hypotBottomRight),
          Math.max(hypotTopLeft, hypotBottomLeft));
      escapePaint.setPathEffect(new DashPathEffect(this.dashIntervals, 0.0f));
      for (; rh > radius; radius = (float) (radius + sx)) {
        c.drawCircle(xstart, ystart, radius, escapePaint);
      }

      if (this.axisLocked) {
        drawAngleMark(c, 0, 0, width, height, xstart, ystart);
      }
    }
  }

  /**
   * Return the current step value.
   */
  private BigDecimal getAdjustedXStep() {
    return halfStep(this.stepX, this.settings.chooseXMode(this.polarMode));
  }

  static void setRotationAngle(Graph2DView view, int rotationAngle) {
    view.rotationAngle = rotationAngle;
  }

    /*
     * Draws the 2D graph's rotation angle mark, special points in polar form, and cartesian markers
     * for roots, vertical discontinuities and other special points.
     */
    // Draws the two dashed rays of the rotation angle from the origin to the view bounds and labels the angle in degrees.
    private void drawAngleMark(Canvas canvas, int x0, int y0, int x1, int y1, long compass, long targetAngleDegrees)
    {
        // compass and targetAngleDegrees are the origin's pixel x and y, and x0, y0, x1, y1 are
        // the view bounds. A negative product gets one 360 added, so -90 becomes 270. The branches
        // below assume the result lies in [0, 360).
        final long rot = (long) Graph2DView.this.rotationAngle * this.settings.tickCount;
        final long angleDegrees = rot < 0 ? 360 + rot : rot;
        final double angleRadians = angleDegrees * Math.PI / 180;
        final String angleText = angleDegrees + "\u00b0";
        float cosine = (float) Math.cos(angleRadians);
        float sine = (float) Math.sin(angleRadians);
        // Math.cos(Math.PI / 2) is about 6e-17 rather than 0, so the quadrant angles are pinned to
        // exact values.
        if (angleDegrees == 90)
        {
            cosine = 0;
            sine = 1;
        }
        else if (angleDegrees == 180)
        {
            cosine = -1;
            sine = 0;
        }
        else if (angleDegrees == 270)
        {
            cosine = 0;
            sine = -1;
        }

        final float measureText = this.linePaint.measureText(angleText);
        final float fontSpacing = this.linePaint.getFontSpacing();
        float sideX;
        float sideY;
        float baseX;
        float baseY;
        float labelX;
        float labelY;
        boolean shouldDraw = true;

        // Branch order matters because each test only sees angles the earlier ones rejected. So "<
        // 180" handles 91 to 179, and the final else handles 181 to 269. In the slanted branches,
        // sine / cosine is the slope. Screen y grows downward, so a rising ray subtracts it from
        // the origin's y.
        if (angleDegrees == 0)
        {
            sideX = x1;
            sideY = targetAngleDegrees;
            baseX = x0;
            labelX = sideX - measureText;
            labelY = sideY;
            baseY = labelY;
            if (compass >= x1)
            {
                shouldDraw = false;
            }
        }
        else if (angleDegrees < 90)
        {
            final float originY = targetAngleDegrees;
            sideY = originY - (x1 - compass) * sine / cosine;
            final float top = y0;
            // The ray leaves through the right edge when it is still below the top there.
            // Otherwise it is cut at the top edge, with x solved from the slope.
            if (sideY > top)
            {
                sideX = x1;
                labelX = sideX - measureText;
                labelY = top + fontSpacing + 2;
                // The label's bottom sits one font line plus 2 px below the top. When the ray ends
                // higher than that, the label slides left along the ray by the extra height times
                // cosine / sine, so it stays beside the ray.
                if (!(sideY < labelY))
                {
                    labelY = sideY;
                }
                else
                {
                    labelX = labelX - 2 - (fontSpacing - (sideY - top) + 2) * cosine / sine;
                    // A label that would end left of the origin is not drawn, but the rays still
                    // are.
                    if (labelX + measureText < compass)
                    {
                        shouldDraw = false;
                    }
                }
            }
            else
            {
                final float originX = compass;
                sideX = (targetAngleDegrees - y0) * cosine / sine + originX;
                labelX = sideX - measureText - 2 - fontSpacing * cosine / sine;
                labelY = fontSpacing + top + 2;
                sideY = top;
                if (labelX + measureText < originX)
                {
                    shouldDraw = false;
                }
            }

            // The base ray runs the opposite way, to the left edge. It is cut at the bottom edge
            // if it would pass below it.
            baseY = originY - (x0 - compass) * sine / cosine;
            final float bottom = y1;
            if (baseY < bottom)
            {
                baseX = x0;
            }
            else
            {
                baseX = (targetAngleDegrees - y1) * cosine / sine + compass;
                baseY = bottom;
            }

            // With the origin at or past the right edge, only the label is suppressed; both rays
            // are still drawn.
            if (compass >= x1)
            {
                shouldDraw = false;
            }
        }
        else if (angleDegrees > 270)
        {
            final float originY = targetAngleDegrees;
            // Here sine is negative, so the ray descends on screen toward the right edge.
            sideY = originY - (x1 - compass) * sine / cosine;
            final float bottom = y1;
            if (sideY < bottom)
            {
                sideX = x1;
                labelX = sideX - measureText;
                // This adds measureText * sine / cosine, which is negative here. So labelY is the
                // ray's y at labelX, and the label's lower left corner sits on the ray.
                labelY = measureText / cosine * sine + sideY;
                if (labelX < compass)
                {
                    shouldDraw = false;
                }
            }
            else
            {
                final float originX = compass;
                sideX = (targetAngleDegrees - y1) * cosine / sine + originX;
                labelX = sideX + 2;
                final float right = x1;
                if (labelX + measureText > right)
                {
                    labelX = right - measureText;
                    // When pushed back inside the right edge, the label is raised by the distance
                    // it moved times the slope. This keeps its corner on the ray.
                    labelY = bottom + (measureText - (right - sideX) + 2) / cosine * sine;
                }
                else
                {
                    labelY = bottom;
                }
                sideY = bottom;
                if (labelX < originX)
                {
                    shouldDraw = false;
                }
            }

            // The base ray points up-left and is cut at the top edge when it would leave above it.
            final float edgeY = originY - (x0 - compass) * sine / cosine;
            baseY = y0;
            if (edgeY > baseY)
            {
                baseX = x0;
                baseY = edgeY;
            }
            else
            {
                baseX = (targetAngleDegrees - y0) * cosine / sine + compass;
            }

            if (compass >= x1)
            {
                shouldDraw = false;
            }
        }
        else if (angleDegrees == 90)
        {
            baseX = compass;
            sideY = y0;
            baseY = y1;
            labelX = baseX - measureText - 2;
            labelY = fontSpacing + sideY + 2;
            // The label is hidden when its bottom would fall below the origin.
            if (labelY > targetAngleDegrees)
            {
                shouldDraw = false;
            }
            sideX = baseX;
        }
        else if (angleDegrees == 270)
        {
            baseX = compass;
            sideY = y1;
            labelX = baseX + 2;
            baseY = y0;
            labelY = sideY;
            if (sideY < targetAngleDegrees)
            {
                shouldDraw = false;
            }
            sideX = baseX;
        }
        else if (angleDegrees == 180)
        {
            sideX = x0;
            sideY = targetAngleDegrees;
            baseX = x1;
            labelY = fontSpacing + sideY + 2;
            labelX = sideX;
            baseY = sideY;
            if (sideX > compass)
            {
                shouldDraw = false;
            }
        }
        else if (angleDegrees < 180)
        {
            final float originY = targetAngleDegrees;
            sideY = originY - (x0 - compass) * sine / cosine;
            final float top = y0;
            if (sideY > top)
            {
                // The ray rises leftward and is cut at the left edge. The label starts there and
                // is lowered by its width times the slope, so it ends beside the ray.
                labelY = sideY + fontSpacing + 2 - measureText / cosine * sine;
                sideX = x0;
                labelX = sideX;
                if (labelY - fontSpacing > originY)
                {
                    shouldDraw = false;
                }
            }
            else
            {
                sideX = (targetAngleDegrees - y0) * cosine / sine + compass;
                labelX = sideX - measureText - 2;
                labelY = top + fontSpacing + 2;
                final float left = x0;
                if (labelX < left)
                {
                    labelY -= (measureText - (sideX - left) + 2) / cosine * sine;
                    labelX = left;
                }
                sideY = top;
                if (labelY - fontSpacing > originY)
                {
                    shouldDraw = false;
                }
            }

            baseY = originY - (x1 - compass) * sine / cosine;
            final float bottom = y1;
            if (baseY < bottom)
            {
                baseX = x1;
            }
            else
            {
                baseX = (targetAngleDegrees - y1) * cosine / sine + compass;
                baseY = bottom;
            }

            if (labelX > compass)
            {
                shouldDraw = false;
            }
        }

        else
        {
            final float originY = targetAngleDegrees;
            sideY = originY - (x0 - compass) * sine / cosine;
            final float bottom = y1;
            if (sideY < bottom)
            {
                sideX = x0;
                // For 181 to 269 the ray goes down-left, and the label hangs one font line below
                // its end. If that overruns the bottom, the label is shifted along the ray to sit
                // on the bottom edge.
                labelY = sideY + fontSpacing + 2;
                if (labelY > bottom)
                {
                    labelY = bottom;
                    labelX = (fontSpacing - (bottom - sideY)) * cosine / sine + sideX;
                }
                else
                {
                    labelX = sideX;
                }
            }
            else
            {
                sideX = compass - (y1 - targetAngleDegrees) * cosine / sine;
                labelX = fontSpacing * cosine / sine + sideX;
                sideY = bottom;
                labelY = sideY;
            }

            baseY = originY - (x1 - compass) * sine / cosine;
            final float top = y0;
            if (baseY > top)
            {
                baseX = x1;
            }
            else
            {
                baseX = (targetAngleDegrees - y0) * cosine / sine + compass;
                baseY = top;
            }

            if (labelX > compass)
            {
                shouldDraw = false;
            }
        }

        // gridPaint is shared. During a gesture it is switched to the primary colour, then set
        // back to textColor after the rays, so its resting colour must be textColor.
        if (this.gestureMode != 0)
        {
            this.gridPaint.setColor(this.colorScheme.primaryColor);
        }
        // Both paths start at the origin, so phase 0 makes both rays' dashes begin there.
        final DashPathEffect pathEffect = new DashPathEffect(Graph2DView.this.axisDash, 0);
        this.gridPaint.setPathEffect(pathEffect);
        final Path path = new Path();
        path.moveTo(compass, targetAngleDegrees);
        path.lineTo(sideX, sideY);
        canvas.drawPath(path, this.gridPaint);
        path.rewind();
        path.moveTo(compass, targetAngleDegrees);
        path.lineTo(baseX, baseY);
        canvas.drawPath(path, this.gridPaint);
        if (this.gestureMode != 0)
        {
            this.gridPaint.setColor(this.colorScheme.textColor);
        }
        if (shouldDraw)
        {
            this.linePaint.setColor(this.colorAt(0));
            final float textX = labelX;
            // labelY is the bottom of the text box. Lifting the baseline by the descent plus 2 px
            // keeps descenders above it, where the optional underline is drawn.
            final float textY = labelY - Graph2DView.this.linePaint.descent() - 2;
            canvas.drawText(angleText, textX, textY, this.linePaint);
            if (this.autoScale2)
            {
                canvas.drawLine(textX, labelY, textX + measureText, labelY, this.linePaint);
            }
        }
    }

    private BigDecimal computeStepY()
    {
        return this.halfStep(this.stepY, this.settings.chooseYMode(this.polarMode));
    }

    static void setOffsetX(final Graph2DView graph2DView, final long offsetUnits)
    {
        graph2DView.offsetUnits = offsetUnits;
    }

    /**
     * Polar special points: valueX is the angle in radians and valueY the radius. n and n2 are the
     * origin's pixel position, and n3 and n4 multiply into pixels.
     */
    private void drawPoints(final Canvas canvas, final LegendLayer.LegendItem legendItem, final long n, final long n2, final double n3, final double n4)
    {
        final float n5 = this.getWidth();
        final boolean times180DivPi = this.settings.getXModeAlt().isDegrees();
        final boolean xLogarithmic = this.settings.isXLogarithmic(this.polarMode);
        final boolean yLogarithmic = this.settings.isYLogarithmic(this.polarMode);
        final Set<String> set = new HashSet<String>();
        for (final Page2D page2D : legendItem.decimal)
        {
            if (!page2D.computed)
            {
                continue;
            }
            for (final Path2D path2D : page2D)
            {
                final List<Point2D> special = path2D.getSpecial();
                if (special == null)
                {
                    continue;
                }
                for (final Point2D point2D : special)
                {
                    final boolean root = point2D.pointType == PointType.Root;
                    // Roots pass here only when both axes are logarithmic, and they are skipped
                    // again before anything is drawn.
                    if (root && (!xLogarithmic || !yLogarithmic))
                    {
                        continue;
                    }
                    final double valueX = point2D.valueX;
                    final double valueY = point2D.valueY;
                    final double cos = Math.cos(valueX);
                    final double sin = Math.sin(valueX);
                    double n6;
                    // Both axes take the log of the radius. A zero radius gives -Infinity and a
                    // negative one gives NaN. NaN fails both comparisons below, so the width check
                    // does not drop it.
                    if (xLogarithmic)
                    {
                        n6 = Math.log(valueY);
                    }
                    else
                    {
                        n6 = valueY;
                    }
                    double n7;
                    if (yLogarithmic)
                    {
                        n7 = Math.log(valueY);
                    }
                    else
                    {
                        n7 = valueY;
                    }
                    final float n8 = (float)(n6 * cos * n3 + n);
                    final float n9 = (float)(n7 * sin * n4 + n2);
                    // Only x is checked against the view width.
                    if (n8 < 0.0f || n8 > n5)
                    {
                        continue;
                    }
                    // Points that round to the same pixel are drawn once per call, e.g. x 10.4 and
                    // 9.6 share key 10. The key is claimed before the type check, so a skipped
                    // discontinuity or root still blocks a later point on that pixel.
                    if (!set.add(Math.round(n8) + ":" + Math.round(n9)))
                    {
                        continue;
                    }
                    // The angle is converted to degrees, so Math.PI / 2 gives 90.
                    String string = Constants.formatNumber(valueX * 180.0 / 3.141592653589793, 1);
                    if (point2D.pointType == PointType.DiscontinuityV || root)
                    {
                        continue;
                    }
                    // At radius 0 the label is the angle alone; otherwise it reads (radius,
                    // angle).
                    if (valueY != 0.0)
                    {
                        string = "(" + this.formatAngle(valueY, times180DivPi, 5) + ", " + string + ")";
                    }
                    // The outer dot at 1.2x is drawn in linePaint, then the 0.6x inner dot in
                    // innerPaint on top. With pointRadius 5 that gives radii 6 and 3. Keep this
                    // order so the inner dot covers the outer one.
                    if (point2D.pointType == PointType.DiscontinuityS)
                    {
                        canvas.drawCircle(n8, n9, this.pointRadius * 1.2f, this.linePaint);
                        canvas.drawCircle(n8, n9, this.pointRadius * 0.6f, this.innerPaint);
                    }
                    else
                    {
                        canvas.drawCircle(n8, n9, this.pointRadius, this.linePaint);
                    }
                    canvas.drawText(string, n8 + 4.0f, n9 - 4.0f, this.linePaint);
                }
            }
        }
    }

    /**
     * Returns the entry after an exact match, or 0 when the value is absent or is the last entry.
     * So 45 gives 90, 360 gives 0, and 7 gives 0.
     */
    private int coarserAngleStep(final int n)
    {
        final int binarySearch = Arrays.binarySearch(Graph2DView.niceSteps, n);
        if (binarySearch >= Graph2DView.niceSteps.length - 1 || binarySearch < 0)
        {
            return 0;
        }
        return Graph2DView.niceSteps[binarySearch + 1];
    }

    /**
     * Writes lastTouchTime, not an offset.
     */
    static void setOffsetY(final Graph2DView graph2DView, final long lastTouchTime)
    {
        graph2DView.lastTouchTime = lastTouchTime;
    }

    /**
     * Cartesian special points: n and n2 are the origin's pixel x and y, and n3 and n4 multiply
     * into pixels.
     */
    private void drawXTicks(final Canvas canvas, final LegendLayer.LegendItem legendItem, final long n, final long n2, final double n3, final double n4)
    {
        final int height = this.getHeight();
        final float n5 = this.getWidth();
        final ScaleMode chooseXMode = this.settings.chooseXMode(this.polarMode);
        final ScaleMode chooseYMode = this.settings.chooseYMode(this.polarMode);
        final boolean times180DivPi = chooseXMode.isDegrees();
        final boolean times180DivPi2 = chooseYMode.isDegrees();
        final boolean logarithmic = chooseXMode.isLogarithmic();
        final boolean logarithmic2 = chooseYMode.isLogarithmic();
        // The phase is tied to the origin's y. This gives dashes on every vertical line the same
        // alignment relative to the horizontal axis, not the top edge.
        final DashPathEffect dashPathEffect = new DashPathEffect(this.dashIntervals2, -n2 - this.dashWidth / 2.0f);
        final Path path = new Path();
        for (final Page2D page2D : legendItem.decimal)
        {
            if (!page2D.computed)
            {
                continue;
            }
            for (final Path2D path2D : page2D)
            {
                final List<Point2D> special = path2D.getSpecial();
                if (special == null)
                {
                    continue;
                }
                for (final Point2D point2D : special)
                {
                    final boolean root = point2D.pointType == PointType.Root;
                    // Roots are kept only on a logarithmic Y axis, where they get a dashed
                    // vertical line and no label.
                    if (root && !logarithmic2)
                    {
                        continue;
                    }
                    final double valueX = point2D.valueX;
                    final double valueY = point2D.valueY;
                    double n6;
                    if (logarithmic)
                    {
                        n6 = Math.log(valueX);
                    }
                    else
                    {
                        n6 = valueX;
                    }
                    double n7;
                    if (logarithmic2)
                    {
                        n7 = Math.log(valueY);
                    }
                    else
                    {
                        n7 = valueY;
                    }
                    final float n8 = (float)(n6 * n3 + n);
                    final float n9 = (float)(n7 * n4 + n2);
                    if (n8 < 0.0f || n8 > n5)
                    {
                        continue;
                    }
                    String string = this.formatAngle(valueX, times180DivPi, 5);
                    // A vertical discontinuity gets a full-height dashed line, with its dot and
                    // label on the horizontal axis at n2. None of this is drawn on a logarithmic Y
                    // axis.
                    if (point2D.pointType == PointType.DiscontinuityV)
                    {
                        if (logarithmic2)
                        {
                            continue;
                        }
                        path.rewind();
                        path.moveTo(n8, 0.0f);
                        path.lineTo(n8, height);
                        // linePaint is shared. The dashed stroke is set only for the line, then
                        // reset to no effect and FILL, which the dots and text drawn afterwards
                        // rely on.
                        this.linePaint.setPathEffect(dashPathEffect);
                        this.linePaint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(path, this.linePaint);
                        this.linePaint.setPathEffect(null);
                        this.linePaint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(n8, n2, this.pointRadius, this.linePaint);
                        canvas.drawText(string, n8 + 4.0f, n2 - 4, this.linePaint);
                    }
                    else if (root)
                    {
                        path.rewind();
                        path.moveTo(n8, 0.0f);
                        path.lineTo(n8, height);
                        this.linePaint.setPathEffect(dashPathEffect);
                        this.linePaint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(path, this.linePaint);
                        this.linePaint.setPathEffect(null);
                        this.linePaint.setStyle(Paint.Style.FILL);
                    }
                    else
                    {
                        if (valueY != 0.0)
                        {
                            string = "(" + string + ", " + this.formatAngle(valueY, times180DivPi2, 5) + ")";
                        }
                        if (point2D.pointType == PointType.DiscontinuityS)
                        {
                            canvas.drawCircle(n8, n9, this.pointRadius * 1.2f, this.linePaint);
                            canvas.drawCircle(n8, n9, this.pointRadius * 0.6f, this.innerPaint);
                        }
                        else
                        {
                            canvas.drawCircle(n8, n9, this.pointRadius, this.linePaint);
                        }
                        canvas.drawText(string, n8 + 4.0f, n9 - 4.0f, this.linePaint);
                    }
                }
            }
        }
    }

    /**
     * Returns the next coarser step, or null when there is none. Degree and radian modes take the
     * niceSteps entry after intValue, which truncates, so 2.5 reads as 2 and yields 3. Other modes
     * follow a 1, 2, 5 pattern on the unscaled value's leading digit.
     */
    private BigDecimal niceStepFor(final BigDecimal bigDecimal, final ScaleMode scaleMode)
    {
        if (scaleMode.isFixed())
        {
            return null;
        }
        if (scaleMode.isDegrees() || scaleMode.isRadians())
        {
            final int coarserAngleStep = this.coarserAngleStep(bigDecimal.intValue());
            if (coarserAngleStep > 0)
            {
                return BigDecimal.valueOf(coarserAngleStep);
            }
            return null;
        }
        else
        {
            int i;
            // Reduces the value to its leading digit. A zero or negative unscaled value is left as
            // is and yields null.
            for (i = bigDecimal.unscaledValue().intValue(); i >= 10; i /= 10)
            {
            }
            if (i != 1 && i != 5)
            {
                if (i == 2)
                {
                    // BigDecimal.valueOf(2.5) has scale 1, so each 2-to-5 step adds one scale
                    // digit: 1, 2, 5.0, 10.0, 20.0, 50.00.
                    return bigDecimal.multiply(BigDecimal.valueOf(2.5));
                }
                return null;
            }
            else
            {
                // This test reads the scale, not the magnitude. 1E+2 has scale -2 and yields null,
                // while 100 written with scale 0 yields 200.
                if (i == 1 && scaleMode.isLogarithmic() && bigDecimal.scale() <= -2)
                {
                    return null;
                }
                return bigDecimal.multiply(BigDecimal.valueOf(2L));
            }
        }
    }

    static void setGrid(final Graph2DView graph2DView, final Graph2DInterceptor axisTool)
    {
        graph2DView.axisTool = axisTool;
    }

    /**
     * Mirrors drawXTicks with the axes exchanged. valueX maps to the vertical pixel and valueY to
     * the horizontal, markers become horizontal lines, and only y is checked against the height.
     */
    private void drawYTicks(final Canvas canvas, final LegendLayer.LegendItem legendItem, final long n, final long n2, final double n3, final double n4)
    {
        final int width = this.getWidth();
        final float n5 = this.getHeight();
        final ScaleMode chooseXMode = this.settings.chooseXMode(this.polarMode);
        final ScaleMode chooseYMode = this.settings.chooseYMode(this.polarMode);
        final boolean times180DivPi = chooseXMode.isDegrees();
        final boolean times180DivPi2 = chooseYMode.isDegrees();
        final boolean logarithmic = chooseXMode.isLogarithmic();
        final boolean logarithmic2 = chooseYMode.isLogarithmic();
        // The phase is tied to the origin's x, so dashes on every horizontal line line up with the
        // vertical axis.
        final DashPathEffect dashPathEffect = new DashPathEffect(this.dashIntervals2, -n - this.dashWidth / 2.0f);
        final Path path = new Path();
        for (final Page2D page2D : legendItem.decimal)
        {
            if (!page2D.computed)
            {
                continue;
            }
            for (final Path2D path2D : page2D)
            {
                final List<Point2D> special = path2D.getSpecial();
                if (special == null)
                {
                    continue;
                }
                for (final Point2D point2D : special)
                {
                    final boolean root = point2D.pointType == PointType.Root;
                    // Roots are kept only when the X mode is logarithmic.
                    if (root && !logarithmic)
                    {
                        continue;
                    }
                    final double valueX = point2D.valueX;
                    final double valueY = point2D.valueY;
                    double n6;
                    if (logarithmic)
                    {
                        n6 = Math.log(valueY);
                    }
                    else
                    {
                        n6 = valueY;
                    }
                    double n7;
                    if (logarithmic2)
                    {
                        n7 = Math.log(valueX);
                    }
                    else
                    {
                        n7 = valueX;
                    }
                    final float n8 = (float)(n6 * n3 + n);
                    final float n9 = (float)(n7 * n4 + n2);
                    if (n9 < 0.0f || n9 > n5)
                    {
                        continue;
                    }
                    String string = this.formatAngle(valueX, times180DivPi2, 5);
                    if (point2D.pointType == PointType.DiscontinuityV)
                    {
                        if (logarithmic)
                        {
                            continue;
                        }
                        path.rewind();
                        path.moveTo(0.0f, n9);
                        path.lineTo(width, n9);
                        this.linePaint.setPathEffect(dashPathEffect);
                        this.linePaint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(path, this.linePaint);
                        this.linePaint.setPathEffect(null);
                        this.linePaint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(n, n9, this.pointRadius, this.linePaint);
                        canvas.drawText(string, 4 + n, n9 - 4.0f, this.linePaint);
                    }
                    else if (root)
                    {
                        path.rewind();
                        path.moveTo(0.0f, n9);
                        path.lineTo(width, n9);
                        this.linePaint.setPathEffect(dashPathEffect);
                        this.linePaint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(path, this.linePaint);
                        this.linePaint.setPathEffect(null);
                        this.linePaint.setStyle(Paint.Style.FILL);
                    }
                    else
                    {
                        if (valueY != 0.0)
                        {
                            string = "(" + this.formatAngle(valueY, times180DivPi, 5) + ", " + string + ")";
                        }
                        if (point2D.pointType == PointType.DiscontinuityS)
                        {
                            canvas.drawCircle(n8, n9, this.pointRadius * 1.2f, this.linePaint);
                            canvas.drawCircle(n8, n9, this.pointRadius * 0.6f, this.innerPaint);
                        }
                        else
                        {
                            canvas.drawCircle(n8, n9, this.pointRadius, this.linePaint);
                        }
                        canvas.drawText(string, n8 + 4.0f, n9 - 4.0f, this.linePaint);
                    }
                }
            }
        }
    }

    private BigDecimal computeStepX()
    {
        return this.niceStepFor(this.stepX, this.settings.chooseXMode(this.polarMode));
    }

    static void setPolar(final Graph2DView graph2DView, final boolean polarMode)
    {
        graph2DView.polarMode = polarMode;
    }

    /*
     * Draws the 2D graph layers, their paths and fills, then point markers with value or slope labels
     * along the axes, with the highlighted layer drawn on top.
     */
    private void drawAllSeries(Canvas canvas, Rect viewport, long left, long top, double scaleRx, double scaleRy,
                               SortedMap xValues, SortedMap yValues, SortedMap polarValues,
                               SparseArray xSlopes, SparseArray ySlopes, int layerCount, int index,
                               LegendLayer.LegendItem item) {
        Graph2DTask.Form2D type = item.icon.type;
        boolean parametric = type == Graph2DTask.Form2D.X_fT || type == Graph2DTask.Form2D.Y_fT;
        Page2DSet pages = item.decimal;
        // End phase of each path, handed on to the path with the same index on the next page
        SparseArray<Float> carriedPhases = new SparseArray<>();
        for (Page2D page : (Iterable<Page2D>) pages) {
            List paths = page.getPaths();
            if (page.computed && paths != null && paths.size() != 0) {
                GraphRange range;
                // Parametric pages with exactly two paths are drawn together as one pair over the
                // task's step count; any other shape falls through to per-path drawing.
                if (parametric && paths.size() == 2 && (range = item.icon.range) != null) {
                    long steps = range.steps;
                    drawParametricPair(canvas, viewport, left, top, scaleRx, scaleRy, xValues, yValues, index,
                            (Path2D) paths.get(0), (Path2D) paths.get(1), steps);
                } else {
                    List fillRanges = new ArrayList<>();
                    for (int i = 0; i < paths.size(); i++) {
                        Path2D path = (Path2D) paths.get(i);
                        // -1 marks a start phase that is not yet set. A phase carried from the
                        // same path index on the page before wins; otherwise the previous page's
                        // start phase is used, with 0 replaced by labelSize.
                        if (path.startPhase == -1.0F) {
                            Float carried = carriedPhases.get(i);
                            if (carried != null) {
                                path.startPhase = carried;
                            } else if (page != pages.startPage) {
                                Page2D previous = page.prev;
                                if (previous != null && previous.computed) {
                                    List previousPaths = previous.getPaths();
                                    if (previousPaths != null && i < previousPaths.size()) {
                                        float previousPhase = ((Path2D) previousPaths.get(i)).startPhase;
                                        float phase = previousPhase;
                                        if (previousPhase != -1.0F) {
                                            if (previousPhase == 0.0F) {
                                                phase = labelSize;
                                            }
                                            // This is stored negative, so unless drawing sets a
                                            // non-negative end phase, nothing is carried from this
                                            // path to the next page.
                                            path.endPhase = -phase;
                                        }
                                    }
                                }
                            }
                        }
                        Page2D next = page.next;
                        if (next != null) {
                            List nextPaths = next.getPaths();
                            if (nextPaths != null && nextPaths.size() > i) {
                                Path2D nextPath = (Path2D) nextPaths.get(i);
                                if (nextPath != null) {
                                    path.endPhase = nextPath.startPhase;
                                }
                            }
                        }
                        // Each path of each layer gets its own color slot: with 3 layers, path 2
                        // of layer 1 uses 1 + 3 * 2 = 7.
                        int colorIndex = index + layerCount * i;
                        if (type == Graph2DTask.Form2D.Y_fX) {
                            drawFunctionOfX(canvas, viewport, left, top, scaleRx, scaleRy, xValues, yValues, xSlopes,
                                    colorIndex, path, page, fillRanges);
                            // The whole page strip is filled only after its last path, and only
                            // when drawing recorded no narrower fill ranges.
                            if (path.shaded && fillRanges.size() == 0 && i == paths.size() - 1) {
                                // Page bounds are in graph units; multiplying by scaleX and adding
                                // left gives pixels. Start 2, scaleX 50 and left 100 give x = 200.
                                float start = page.startOffset() * scaleX;
                                float origin = left;
                                float end = page.endOffset() * scaleX + origin;
                                canvas.drawRect(start + origin, viewport.top, end, viewport.bottom, fillPaint);
                            }
                            drawFunctionOfXDecorations(canvas, item, left, top, scaleRx, scaleRy);
                        } else if (type == Graph2DTask.Form2D.X_fY) {
                            drawFunctionOfY(canvas, viewport, left, top, scaleRx, scaleRy, xValues, yValues, ySlopes,
                                    colorIndex, path, page, fillRanges);
                            if (path.shaded && fillRanges.size() == 0 && i == paths.size() - 1) {
                                // These are negated because screen y grows downward, which is also
                                // why end is the rectangle's top and start its bottom.
                                float start = -page.startOffset() * scaleY;
                                float origin = top;
                                float end = -page.endOffset() * scaleY + origin;
                                canvas.drawRect(viewport.left, end, viewport.right, start + origin, fillPaint);
                            }
                            drawFunctionOfYDecorations(canvas, item, left, top, scaleRx, scaleRy);
                        } else if (type == Graph2DTask.Form2D.R_fA) {
                            drawPolarPath(canvas, viewport, left, top, scaleRx, scaleRy, polarValues, colorIndex, path,
                                    item.icon.range.steps);
                            drawPolarDecorations(canvas, item, left, top, scaleRx, scaleRy);
                        } else if (type == Graph2DTask.Form2D.P_xy) {
                            drawParametricPath(canvas, viewport, left, top, scaleRx, scaleRy, xValues, colorIndex, path);
                        }
                        float endPhase = path.endPhase;
                        if (endPhase >= 0.0F) {
                            carriedPhases.put(i, endPhase);
                        } else {
                            carriedPhases.delete(i);
                        }
                    }
                }
            }
        }
    }

    private BigDecimal yStepLabel() {
        return niceStepFor(stepY, settings.chooseYMode(polarMode));
    }

    static void setModelOf(Graph2DView graph2DView, LegendLayer graphView) {
        graph2DView.model = graphView;
    }

    private void drawLayers(Canvas canvas, long left, long top, LegendLayer graphView) {
        if (graphView != null && graphView.items.size() != 0) {
            int width = getWidth();
            int height = getHeight();
            Rect viewport = new Rect(0, 0, width, height);
            double majorStepXD = getMajorStepXD();
            double majorStepYD = getMajorStepYD();
            // This is pixels per graph unit: scaleX 20, a major step of 1 and maxLabels 5 give
            // 100. The y factor is negative because screen y grows downward.
            double scaleRx = scaleX / majorStepXD * maxLabels;
            double scaleRy = -scaleY / majorStepYD * maxLabels;
            if (settings.isXLogarithmic(polarMode)) {
                // On a logarithmic axis the factor is per natural-log unit, so one step spans
                // scaleX * maxLabels pixels. With stepX 10 and the numbers above this is 100 / ln
                // 10, about 43.4.
                scaleRx = scaleX * maxLabels / Math.log(stepX.doubleValue());
            }
            if (settings.isYLogarithmic(polarMode)) {
                scaleRy = -scaleY * maxLabels / Math.log(stepY.doubleValue());
            }
            TreeMap xValues = new TreeMap<>();
            TreeMap yValues = new TreeMap<>();
            SparseArray xSlopes = new SparseArray<>();
            SparseArray ySlopes = new SparseArray<>();
            TreeMap polarValues = new TreeMap<>();
            linePaint.setStrokeWidth(thickLineWidth);
            List items = graphView.items;
            int layerCount = items.size();
            for (int i = 0; i < layerCount; i++) {
                // The active layer is left out of both passes here and drawn alone afterwards.
                if (i != this.activePointer) {
                    LegendLayer.LegendItem item = (LegendLayer.LegendItem) items.get(i);
                    if (item != null && item.decimal != null) {
                        int color = colorAt(i);
                        linePaint.setColor(color);
                        fillPaint.setColor(color);
                        // Alpha is set after setColor because setColor replaces alpha with the
                        // color's own. 48 of 255 is about 19% opacity.
                        fillPaint.setAlpha(48);
                        drawAllSeries(canvas, viewport, left, top, scaleRx, scaleRy, xValues, yValues, polarValues,
                                xSlopes, ySlopes, layerCount, i, item);
                    }
                }
            }
            for (int i = 0; i < items.size(); i++) {
                LegendLayer.LegendItem item = (LegendLayer.LegendItem) items.get(i);
                if (item != null && item.decimal != null && i != this.activePointer) {
                    int color = colorAt(i);
                    linePaint.setColor(color);
                    fillPaint.setColor(color);
                    fillPaint.setAlpha(48);
                    drawSeries(canvas, item, left, top, scaleRx, scaleRy, viewport);
                }
            }
            // The highlighted layer is drawn last, on top of the others
            int activePointer = this.activePointer;
            if (activePointer >= 0 && activePointer < items.size()) {
                LegendLayer.LegendItem item = (LegendLayer.LegendItem) items.get(this.activePointer);
                if (item != null && item.decimal != null) {
                    int color = colorAt(this.activePointer);
                    linePaint.setColor(color);
                    fillPaint.setColor(color);
                    linePaint.setStrokeWidth(density);
                    // 96 of 255 is about 38%, twice the fill strength of the other layers.
                    fillPaint.setAlpha(96);
                    drawAllSeries(canvas, viewport, left, top, scaleRx, scaleRy, xValues, yValues, polarValues,
                            xSlopes, ySlopes, layerCount, this.activePointer, item);
                    drawSeries(canvas, item, left, top, scaleRx, scaleRy, viewport);
                }
            }
            // These label passes read the value maps that were handed to every draw call above, so
            // they must come after all layers.
            if (draggingY) {
                drawTopAxisLabels(canvas, left, top, scaleRx, scaleRy, xValues, xSlopes, layerCount);
            }
            if (axesDirty) {
                drawRightAxisLabels(canvas, left, top, scaleRx, scaleRy, yValues, ySlopes, layerCount);
            }
            if (axisLocked) {
                drawScatterPoints(canvas, left, top, scaleRx, scaleRy, polarValues, layerCount);
            }
        }
    }

    private double parseNumber(String input) {
        double result;

        // Commas and the Arabic decimal separator are both read as a decimal point, so "3,5" gives
        // 3.5, while "1,234.5" becomes "1.234.5" and yields NaN.
        if (input.indexOf(',') != -1) {
            input = input.replace(',', '.');
        }
        if (input.indexOf('٫') != -1) {
            input = input.replace('٫', '.');
        }
        // Unparseable text gives NaN rather than an exception.
        try {
            result = Double.parseDouble(input);
        } catch (NumberFormatException nfe) {
            result = Double.NaN;
        }
        return result;
    }

    static void setCachedValues(Graph2DView graph2DView, SparseArray sparseArray) {
        graph2DView.cachedValues = sparseArray;
    }

    private void drawScatterPoints(Canvas canvas, long left, long top, double scaleRx, double scaleRy,
                                   SortedMap values, int layerCount) {
        // The angle in degrees is rotationAngle times tickCount, then converted to radians: 15 and
        // 2 give 30°, about 0.524.
        int rotation = rotationAngle * settings.tickCount;
        double angle = rotation * Math.PI / 180.0;
        double cosAngle = Math.cos(angle);
        double sinAngle = Math.sin(angle);
        boolean degrees = settings.getXModeAlt().isDegrees();
        boolean logX = settings.isXLogarithmic(polarMode);
        boolean logY = settings.isYLogarithmic(polarMode);
        float ascent = linePaint.ascent();
        // Each key is a radius, placed along the ray at the rotation angle.
        for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
            double radius = (Double) entry.getKey();
            double xValue = logX ? Math.log(radius) : radius;
            double yValue = logY ? Math.log(radius) : radius;
            float pivotX = (float) (xValue * cosAngle * scaleRx + left);
            float pivotY = (float) (yValue * sinAngle * scaleRy + top);
            Pair pair = (Pair) entry.getValue();
            // Colors cycle over the layers: depth 7 with 3 layers uses color 1.
            int depth = (Integer) pair.first;
            linePaint.setColor(colorAt(depth % layerCount));
            String label;
            if (autoScale2) {
                Double slope = (Double) pair.second;
                if (slope != null) {
                    label = Constants.format(slope, 5);
                    double slopeX = slope;
                    double slopeY = slope;
                    double radiusY = radius;
                    if (logX) {
                        // On a log axis the derivative of ln r is r' / r, so the slope is scaled
                        // before the angle is taken.
                        slopeX /= radius;
                    }
                    if (logY) {
                        slopeY /= radius;
                        radiusY = yValue;
                    }
                    // Tangent direction of the polar curve at this point
                    double theta = Math.atan2(slopeY * sinAngle + radiusY * cosAngle,
                            slopeX * cosAngle - xValue * sinAngle);
                    float hx = (float) (arrowSize * Math.cos(theta));
                    // This is negated because screen y grows downward. The first two lines form a
                    // cross along and across the tangent, and the shorter gridPaint lines overdraw
                    // the middle of each.
                    float hy = (float) (-arrowSize * Math.sin(theta));
                    canvas.drawLine(pivotX - hx, pivotY - hy, pivotX + hx, pivotY + hy, linePaint);
                    canvas.drawLine(pivotX + hy / 2.0F, pivotY - hx / 2.0F, pivotX - hy / 2.0F, pivotY + hx / 2.0F, linePaint);
                    canvas.drawLine(pivotX - hx / 3.0F, pivotY - hy / 3.0F, hx / 3.0F + pivotX, pivotY + hy / 3.0F, gridPaint);
                    canvas.drawLine(pivotX + hy / 4.0F, pivotY - hx / 4.0F, pivotX - hy / 4.0F, pivotY + hx / 4.0F, gridPaint);
                } else {
                    label = "";
                }
                canvas.drawCircle(pivotX, pivotY, 2.0F, linePaint);
            } else {
                label = formatAngle(radius, degrees, 5);
                canvas.drawCircle(pivotX, pivotY, pointRadius, linePaint);
            }
            // Subtracting ascent, which is negative, puts the baseline one ascent below the point,
            // plus 3 pixels.
            canvas.drawText(label, pivotX + 2.0F, pivotY - ascent + 3.0F, linePaint);
        }
    }

    private void convertForm(LegendLayer.LegendItem item, Graph2DTask task, String oldVar1y, String oldVar1x, String newVar1y, String newVar1x, boolean forceApply) throws EvalException {
        boolean replacedV = false, replacedV1 = false;
        Variable v = task.var0;
        Variable v1 = task.var1;
        Node newFunc = task.func;

        // The name match ignores case but the change test does not, so changing only the case of a
        // name still rewrites the function. var0 is matched against the y names and var1 against
        // the x names.
        if (v != null && v.getName().equalsIgnoreCase(oldVar1y) && !oldVar1y.equals(newVar1y)) {
            replacedV = true;
        }
        if (v1 != null && v1.getName().equalsIgnoreCase(oldVar1x) && !oldVar1x.equals(newVar1x)) {
            replacedV1 = true;
        }

        // Renaming both variables goes through a temporary name so that they may swap names
        if (replacedV && replacedV1) {
            // For example, swapping x and y without the temporary name would turn every y into x,
            // and then every x, old and new, into y.
            Variable temp0 = new NamedFunction("_temp_", v1.getIndex());
            newFunc = newFunc.substitute(v1, temp0);
            v1 = temp0;
        }
        if (replacedV) {
            newFunc = newFunc.substitute(v, new NamedFunction(newVar1y, v.getIndex()));
        }
        if (replacedV1) {
            newFunc = newFunc.substitute(v1, new NamedFunction(newVar1x, v1.getIndex()));
        }
        // This is a non-short-circuit OR on object identity. The series is rebuilt when a
        // substitution produced a different node, or whenever forceApply is set, and the old
        // series is handed to the new one.
        if (newFunc != task.func | forceApply) {
            item.series = new ExpressionItem(newFunc.format(true), item.depth, item.series);
        }
    }

    static void setExpressionOf(Graph2DView graph2DView, String expression) {
        graph2DView.expression = expression;
    }

    private void drawTopAxisLabels(Canvas canvas, long left, long top, double scaleRx, double scaleRy,
                                   SortedMap values, SparseArray slopes, int layerCount) {
        int bottom = getHeight();
        float originX = offsetUnits * scaleX + left;
        float lastY = -linePaint.ascent();
        float descent = linePaint.descent();
        float bottomLimit = bottom - descent;
        float lineHeight = linePaint.getFontSpacing();
        ScaleMode xScale = settings.chooseXMode(polarMode);
        ScaleMode yScale = settings.chooseYMode(polarMode);
        boolean degrees = xScale.isDegrees();
        boolean degreesY = yScale.isDegrees();
        boolean logX = xScale.isLogarithmic();
        boolean logY = yScale.isLogarithmic();
        String label;
        double cx;

        if (degrees) {
            // In degrees mode the label comes from the scroll offset: stepX 45, offsetUnits 10 and
            // maxLabels 5 give 90°.
            cx = stepX.doubleValue() * offsetUnits / maxLabels;
            // Double.toString makes the BigDecimal take the printed value rather than the exact
            // binary one, which is then rounded to 6 significant digits.
            label = formatDecimal(new BigDecimal(Double.toString(cx), displayMath), 4) + "\u00b0";
        } else {
            cx = getInterceptXD();
            // With no finite intercept, neither the intercept label nor any point labels are
            // drawn.
            if (Double.isInfinite(cx))
                return;
            label = formatDecimal(new BigDecimal(Double.toString(cx), displayMath), 4);
        }

        float labelWidth = linePaint.measureText(label);
        linePaint.setColor(colorAt(0));
        // The intercept label is right-aligned 4 pixels left of the axis line.
        float labelRight = originX - 4.0F;
        canvas.drawText(label, labelRight - labelWidth, lastY, linePaint);

        if (autoScale2) {
            float tickX = labelRight - labelWidth / 2.0F;
            float tickY = lastY + descent;
            canvas.drawLine(tickX - arrowSize / 2.0F, tickY, tickX + arrowSize / 2.0F, tickY, linePaint);
        }

        // Labels are stacked in rows below one another so that they do not overlap
        float lastTextY = lastY - lineHeight;
        Iterator iterator = values.entrySet().iterator();
        float textY = lastY;
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Keys are negated back here, so ascending map order visits values from largest to
            // smallest. With a negative scaleRy that is top to bottom on screen, which lets the
            // loop stop at the first point past the bottom.
            double value = -(Double) entry.getKey();
            int depth = (Integer) entry.getValue();
            float positionY = (float) ((logY ? Math.log(value) : value) * scaleRy + top);
            // Points less than one pixel below the previous drawn point, or inside the intercept
            // label's row, are skipped.
            if (positionY < lastY + 1.0F)
                continue;
            // Once a point is past the bottom edge every later one is lower still, so the loop
            // ends instead of skipping.
            if (positionY >= bottomLimit)
                break;

            float wantedY = positionY - 4.0F;
            float pendingTextY;
            // textY is where this label goes and pendingTextY is where the next one may go. If the
            // point is above the free row, the label takes that row and pushes the next row one
            // line down. Otherwise it goes at the point, but never closer than one line below the
            // previous label.
            if (wantedY < textY) {
                pendingTextY = textY + lineHeight;
            } else {
                float minTextY = lastTextY + lineHeight;
                if (wantedY < minTextY) {
                    pendingTextY = textY;
                    textY = minTextY;
                } else {
                    pendingTextY = textY;
                    textY = wantedY;
                }
            }

            linePaint.setColor(colorAt(depth % layerCount));
            String text;
            if (autoScale2) {
                Double m = (Double) slopes.get(depth);
                if (m != null) {
                    text = Constants.format(m, 5);
                    double ym = m;
                    if (logY) {
                        // The chain rule for log axes converts the slope into each axis's scaled
                        // units before the angle is taken with both pixel scales.
                        ym = ym / value;
                    }
                    if (logX) {
                        ym = ym * cx;
                    }
                    double theta = Math.atan2(ym / scaleRx, 1.0 / -scaleRy);
                    float hx = (float) (arrowSize * Math.cos(theta));
                    float hy = (float) (-arrowSize * Math.sin(theta));
                    canvas.drawLine(originX - hx, positionY - hy, originX + hx, positionY + hy, linePaint);
                    canvas.drawLine(originX + hy / 2.0F, positionY - hx / 2.0F, originX - hy / 2.0F, positionY + hx / 2.0F, linePaint);
                    canvas.drawLine(originX - hx / 3.0F, positionY - hy / 3.0F, hx / 3.0F + originX, positionY + hy / 3.0F, gridPaint);
                    canvas.drawLine(originX + hy / 4.0F, positionY - hx / 4.0F, originX - hy / 4.0F, positionY + hx / 4.0F, gridPaint);
                } else {
                    text = "";
                }
                canvas.drawCircle(originX, positionY, 2.0F, linePaint);
            } else {
                text = formatAngle(value, degreesY, 5);
                canvas.drawCircle(originX, positionY, pointRadius, linePaint);
            }

            canvas.drawText(text, originX + 4.0F, textY, linePaint);
            lastY = positionY;
            lastTextY = textY;
            textY = pendingTextY;
        }
    }

    private void updateStepSizes() {

        ScaleMode localScaleMode1, localScaleMode2;

        if (polarMode) {
            localScaleMode1 = settings.getXModeAlt();
            // Polar mode uses one mode for both axes and returns early; otherwise x and y follow
            // their own modes. Any other mode keeps the previous step.
            switch (localScaleMode1) {
                case standard:
                case fixed:
                    stepY = stepX = BigDecimal.ONE;
                    return;
                case logarithmic:
                    // A logarithmic step is one decade.
                    stepY = stepX = BigDecimal.TEN;
                    return;
                case degrees:
                case radians:
                    stepX = BigDecimal.valueOf(45L);
                    stepY = BigDecimal.valueOf(45L);
                    return;
                default:
                    break;
            }
        } else {
            localScaleMode1 = settings.getXMode();
            switch (localScaleMode1) {
                case standard:
                case fixed:
                    stepX = BigDecimal.ONE;
                    break;
                case logarithmic:
                    stepX = BigDecimal.TEN;
                    break;
                case degrees:
                case radians:
                    stepX = BigDecimal.valueOf(45L);
                    break;
                default:
                    break;
            }
            localScaleMode2 = settings.getYMode();
            switch (localScaleMode2) {
                case standard:
                case fixed:
                    stepY = BigDecimal.ONE;
                    return;
                case logarithmic:
                    stepY = BigDecimal.TEN;
                    return;
                case degrees:
                case radians:
                    stepY = BigDecimal.valueOf(45L);
                    return;
                default:
                    break;
            }
        }
    }

    static void setActivePointer(Graph2DView graph2DView, int activePointer) {
        graph2DView.activePointer = activePointer;
    }

    private void drawRightAxisLabels(Canvas canvas, long centerX, long centerY, double scaleRx, double scaleRy,
                                     SortedMap graphValues, SparseArray slopes, int categoryCount) {
        float startY = centerY + lastTouchTime * scaleY;
        float lineHeight = linePaint.descent();
        float yPos = linePaint.ascent();
        float rightMajorLimit = getWidth();
        ScaleMode xScale = settings.chooseXMode(polarMode);
        ScaleMode yScale = settings.chooseYMode(polarMode);
        boolean degrees = xScale.isDegrees();
        boolean degreesY = yScale.isDegrees();
        boolean logX = xScale.isLogarithmic();
        boolean logY = yScale.isLogarithmic();

        String label;
        double cy;
        if (degreesY) {
            // For example, stepY 45, lastTouchTime -10 and maxLabels 5 give 90°.
            cy = stepY.doubleValue() * -lastTouchTime / maxLabels;
            label = formatDecimal(new BigDecimal(Double.toString(cy), displayMath), 4) + "\u00b0";
        } else {
            cy = getInterceptYD();
            if (Double.isInfinite(cy))
                return;
            label = formatDecimal(new BigDecimal(Double.toString(cy), displayMath), 4);
        }

        float labelWidth = linePaint.measureText(label);
        linePaint.setColor(colorAt(0));
        // The intercept label is right-aligned to the view edge, just above the axis.
        canvas.drawText(label, rightMajorLimit - labelWidth, startY - lineHeight - 2.0F, linePaint);

        if (autoScale2) {
            canvas.drawLine(rightMajorLimit - labelWidth / 2.0F - arrowSize / 2.0F, startY,
                    arrowSize / 2.0F + (-labelWidth / 2.0F + rightMajorLimit), startY, linePaint);
        }

        float rightMinorLimit = 0.0F;
        float nextLabelX = 0.0F;
        for (Map.Entry entry : (Set<Map.Entry>) graphValues.entrySet()) {
            double value = (Double) entry.getKey();
            int depth = (Integer) entry.getValue();
            float lineX = (float) ((logX ? Math.log(value) : value) * scaleRx + centerX);
            // Points less than one pixel right of the previous one are skipped. Keys ascend, so
            // the first point past the right edge ends the loop.
            if (lineX < 1.0F + rightMinorLimit)
                continue;
            if (lineX >= rightMajorLimit)
                break;

            linePaint.setColor(colorAt(depth % categoryCount));
            String label2;
            if (autoScale2) {
                Double m = (Double) slopes.get(depth);
                label2 = "";
                if (m != null) {
                    // The reciprocal slope is shown, and nothing when the slope is 0: a slope of 4
                    // shows as 0.25.
                    if (m.doubleValue() != 0.0)
                        label2 = Constants.format(1.0 / m, 5);
                    double ym = m;
                    if (logY) ym = ym * cy;
                    if (logX) ym = ym / value;
                    double theta = Math.atan2(ym / -scaleRy, 1.0 / scaleRx);
                    float hx = (float) (arrowSize * Math.cos(theta));
                    float hy = (float) (-arrowSize * Math.sin(theta));
                    // This is the same marker as on the other axis, turned a quarter turn by
                    // swapping hx and hy.
                    canvas.drawLine(lineX + hy, startY + hx, lineX - hy, startY - hx, linePaint);
                    canvas.drawLine(lineX + hx / 2.0F, startY - hy / 2.0F, lineX - hx / 2.0F, startY + hy / 2.0F, linePaint);
                    canvas.drawLine(lineX + hy / 3.0F, startY + hx / 3.0F, lineX - hy / 3.0F, startY - hx / 3.0F, gridPaint);
                    canvas.drawLine(lineX + hx / 4.0F, startY - hy / 4.0F, lineX - hx / 4.0F, startY + hy / 4.0F, gridPaint);
                }
                canvas.drawCircle(lineX, startY, 2.0F, linePaint);
            } else {
                label2 = formatAngle(value, degrees, 5);
                canvas.drawCircle(lineX, startY, pointRadius, linePaint);
            }

            // Shift the label right so it does not overlap the previous one, keeping it inside the view
            float pointLabelWidth = linePaint.measureText(label2);
            float labelX;
            // A label never starts left of 0. It starts 3 pixels after the previous label when
            // they would overlap, and is pulled left to end at the right edge where there is room.
            if (lineX < 0.0F)
                labelX = 0.0F;
            else if (lineX < nextLabelX)
                labelX = nextLabelX + 3.0F;
            else if (lineX + pointLabelWidth > rightMajorLimit)
                labelX = Math.max(nextLabelX + 3.0F, rightMajorLimit - pointLabelWidth);
            else
                labelX = lineX;

            canvas.drawText(label2, labelX + 2.0F, startY - yPos + 3.0F, linePaint);

            // nextLabelX is this label's right end; rightMinorLimit is the point itself, used for
            // the one-pixel skip.
            nextLabelX = labelX + pointLabelWidth;
            rightMinorLimit = lineX;
        }
    }

	/**
	 * Captures the origin's pixel position before rescaling, then solves getZeroX/getZeroY
	 * backwards so the origin stays on the same pixel. With centerX 500, zeroX 300 and scaleX 50,
	 * offsetX becomes 4.
	 */
	private void resetScale() {
		final long zeroX = this.getZeroX();
		final long zeroY = this.getZeroY();
		this.stepY = this.stepX = BigDecimal.ONE;
		this.panX = 1.0F;
		this.panY = 1.0F;
		this.recomputeLayout();
		this.offsetX = (this.centerX - zeroX) / this.scaleX;
		this.offsetY = (this.centerY - zeroY) / this.scaleY;
		// Each button stays enabled while at least one axis can still zoom that way.
		this.zoomButtons.setZoomInEnabled(this.isXPrecise() || this.isYPrecise());
		this.zoomButtons.setZoomOutEnabled(this.isXWithinLimit() || this.isYWithinLimit());
	}

	static void setPointsDirty(final Graph2DView view, final boolean pointsDirty) {
		view.autoScale2 = pointsDirty;
	}

	/**
	 * Polar discontinuities: valueX is an angle in radians and valueY is the radius. Any log
	 * scaling is applied to the radius separately for each axis before projecting with cos and
	 * sin.
	 */
	private void drawPolarDecorations(final Canvas canvas, final LegendLayer.LegendItem item, final long zeroX, final long zeroY, final double unitX, final double unitY) {
		final float width = this.getWidth();
		final boolean logX = this.settings.isXLogarithmic(this.polarMode);
		final boolean logY = this.settings.isYLogarithmic(this.polarMode);

		final Iterator pages = item.decimal.iterator();

		while (pages.hasNext()) {
			final Page2D page = (Page2D) pages.next();
			if (page.computed) {
				final Iterator paths = page.iterator();

				while (paths.hasNext()) {
					final List special = ((Path2D) paths.next()).getSpecial();
					if (special != null) {
						final Iterator points = special.iterator();

						while (points.hasNext()) {
							final Point2D point = (Point2D) points.next();
							if (point.pointType == PointType.DiscontinuityS) {
								final double angle = point.valueX;
								final double radius = point.valueY;
								final double cos = Math.cos(angle);
								final double sin = Math.sin(angle);
								final double radiusX;
								final double radiusY;
								if (logX) {
									radiusX = Math.log(radius);
								} else {
									radiusX = radius;
								}

								if (logY) {
									radiusY = Math.log(radius);
								} else {
									radiusY = radius;
								}

								final float x = (float) (zeroX + radiusX * cos * unitX);
								final float y = (float) (radiusY * sin * unitY + zeroY);
								// Only the horizontal extent is culled. A NaN x fails both
								// comparisons and is therefore still drawn.
								if (!(x < 0.0F) && !(x > width)) {
									// The inner circle is drawn over the outer one to leave a
									// ring, so the order of these two calls matters.
									canvas.drawCircle(x, y, this.pointRadius * 1.2F, this.linePaint);
									canvas.drawCircle(x, y, this.pointRadius * 0.6F, this.innerPaint);
								}
							}
						}
					}
				}
			}
		}
	}

	private void recomputeLayout() {
		this.updateStepSizes();
		this.updateUnitScale();
		this.updateScale(1.0F, 1.0F);
	}

	static void setAxesDirty(final Graph2DView view, final boolean axesDirty) {
		view.axesDirty = axesDirty;
	}

	/**
	 * A DiscontinuityS point is drawn as a ring, and a Perpendicular point as a vertical line
	 * across the full height.
	 */
	private void drawFunctionOfXDecorations(final Canvas canvas, final LegendLayer.LegendItem item, final long zeroX, final long zeroY, final double unitX, final double unitY) {
		final int height = this.getHeight();
		final float width = this.getWidth();
		final boolean logX = this.settings.isXLogarithmic(this.polarMode);
		final boolean logY = this.settings.isYLogarithmic(this.polarMode);
		final Iterator pages = item.decimal.iterator();

		while (pages.hasNext()) {
			final Page2D page = (Page2D) pages.next();
			if (page.computed) {
				final Iterator paths = page.iterator();

				while (paths.hasNext()) {
					final List special = ((Path2D) paths.next()).getSpecial();
					if (special != null) {
						final Iterator points = special.iterator();

						while (points.hasNext()) {
							final Point2D point = (Point2D) points.next();
							if (point.pointType == PointType.DiscontinuityS || point.pointType == PointType.Perpendicular) {
								final double valueX = point.valueX;
								final double valueY = point.valueY;
								final double scaledX;
								if (logX) {
									scaledX = Math.log(valueX);
								} else {
									scaledX = valueX;
								}

								final float x = (float) (scaledX * unitX + zeroX);

								final double scaledY;
								if (logY) {
									scaledY = Math.log(valueY);
								} else {
									scaledY = valueY;
								}

								final float y = (float) (scaledY * unitY + zeroY);
								if (!(x < 0.0F) && !(x > width)) {
									if (point.pointType == PointType.DiscontinuityS) {
										canvas.drawCircle(x, y, this.pointRadius * 1.2F, this.linePaint);
										canvas.drawCircle(x, y, this.pointRadius * 0.6F, this.innerPaint);
									} else {
										canvas.drawLine(x, 0.0F, x, height, this.linePaint);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private double getInterceptXD() {
		final double majorStepXD = this.getMajorStepXD();
		// This linear intercept is returned only when the axis is not logarithmic. On a log axis
		// the offset becomes an exponent instead: with a step of 10, offsetUnits 10 and maxLabels
		// 5, the result is 100 rather than 20.
		final double intercept = this.offsetUnits * majorStepXD / this.maxLabels;
		if (this.settings.isXLogarithmic(this.polarMode)) {
			return Math.pow(majorStepXD, (double) this.offsetUnits / this.maxLabels);
		}

		return intercept;
	}

	private double getInterceptYD() {
		final double majorStepYD = this.getMajorStepYD();
		// Same as the X intercept, but driven by lastTouchTime with the sign negated.
		final double intercept = -this.lastTouchTime * majorStepYD / this.maxLabels;
		if (this.settings.isYLogarithmic(this.polarMode)) {
			return Math.pow(majorStepYD, (double) -this.lastTouchTime / this.maxLabels);
		}

		return intercept;
	}

	/**
	 * Degree and radian modes both hold stepX in degrees and convert it to radians, so 45 gives
	 * about 0.785. A non-positive step, or the default case, falls back to the raw stepX. A NaN
	 * step is not caught by the test and passes through.
	 */
	private double getMajorStepXD() {
		final ScaleMode mode = this.settings.chooseXMode(this.polarMode);
		double step;
		switch (mode) {
		case standard:
		case logarithmic:
			step = this.stepX.doubleValue();
			break;
		case degrees:
		case radians:
			step = this.stepX.doubleValue() * 3.141592653589793D / 180.0D;
			break;
		case fixed:
			step = this.evaluateToDouble(this.settings.chooseXScale(this.polarMode));
			break;
		default:
			step = 0.0D;
			break;
		}

		return step <= 0.0D ? this.stepX.doubleValue() : step;
	}

	private double getMajorStepYD() {
		final ScaleMode mode = this.settings.chooseYMode(this.polarMode);
		double step;
		switch (mode) {
		case standard:
		case logarithmic:
			step = this.stepY.doubleValue();
			break;
		case degrees:
		case radians:
			step = this.stepY.doubleValue() * 3.141592653589793D / 180.0D;
			break;
		case fixed:
			step = this.evaluateToDouble(this.settings.chooseYScale(this.polarMode));
			break;
		default:
			step = 0.0D;
			break;
		}

		return step <= 0.0D ? this.stepY.doubleValue() : step;
	}

	/**
	 * Pixel column of value zero, rounded to a whole pixel.
	 */
	private long getZeroX() {
		return Math.round(this.centerX - this.offsetX * this.scaleX);
	}

	private long getZeroY() {
		return Math.round(this.centerY - this.offsetY * this.scaleY);
	}

	static void setLabelsDirty(final Graph2DView view, final boolean labelsDirty) {
		view.labelsDirty = labelsDirty;
	}

	/**
	 * The coordinates are swapped here: valueY is placed on the horizontal axis and valueX on the
	 * vertical axis. Each is log-scaled by the axis it lands on, and only the vertical extent is
	 * culled.
	 */
	private void drawFunctionOfYDecorations(final Canvas canvas, final LegendLayer.LegendItem item, final long zeroX, final long zeroY, final double unitX, final double unitY) {
		final int width = this.getWidth();
		final float height = this.getHeight();
		final boolean logX = this.settings.isXLogarithmic(this.polarMode);
		final boolean logY = this.settings.isYLogarithmic(this.polarMode);
		final Iterator pages = item.decimal.iterator();

		while (pages.hasNext()) {
			final Page2D page = (Page2D) pages.next();
			if (page.computed) {
				final Iterator paths = page.iterator();

				while (paths.hasNext()) {
					final List special = ((Path2D) paths.next()).getSpecial();
					if (special != null) {
						final Iterator points = special.iterator();

						while (points.hasNext()) {
							final Point2D point = (Point2D) points.next();
							if (point.pointType == PointType.DiscontinuityS || point.pointType == PointType.Perpendicular) {
								final double valueX = point.valueX;
								final double valueY = point.valueY;
								final double scaledX;
								if (logX) {
									scaledX = Math.log(valueY);
								} else {
									scaledX = valueY;
								}

								final float x = (float) (scaledX * unitX + zeroX);
								final double scaledY;
								if (logY) {
									scaledY = Math.log(valueX);
								} else {
									scaledY = valueX;
								}

								final float y = (float) (scaledY * unitY + zeroY);
								if (!(y < 0.0F) && !(y > height)) {
									if (point.pointType == PointType.DiscontinuityS) {
										canvas.drawCircle(x, y, this.pointRadius * 1.2F, this.linePaint);
										canvas.drawCircle(x, y, this.pointRadius * 0.6F, this.innerPaint);
									} else {
										canvas.drawLine(0.0F, y, width, y, this.linePaint);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	static void setTracesDirty(final Graph2DView view, final boolean tracesDirty) {
		view.tracesDirty = tracesDirty;
	}

	/**
	 * Points with a NaN or infinite radius are skipped. Points that round to an already used pixel
	 * are labelled once.
	 */
	private void drawPointLabels(final Canvas canvas, final LegendLayer.LegendItem item, final long zeroX, final long zeroY, final double unitX, final double unitY) {
		final float width = this.getWidth();
		final boolean degrees = this.settings.getXModeAlt() == ScaleMode.degrees;
		final boolean logX = this.settings.isXLogarithmic(this.polarMode);
		final boolean logY = this.settings.isYLogarithmic(this.polarMode);
		// positions already labelled, so that each is drawn only once
		final Set drawn = new HashSet<>();
		final Iterator pages = item.decimal.iterator();

		while (pages.hasNext()) {
			final Iterator segments = ((Page2D) pages.next()).segments().iterator();

			while (segments.hasNext()) {
				final Segment segment = (Segment) segments.next();
				if (segment != null && !segment.hidden) {
					final Iterator points = segment.points.iterator();

					while (points.hasNext()) {
						final Point2D point = (Point2D) points.next();
						final double angle = point.valueX;
						final double radius = point.valueY;
						if (!Double.isNaN(radius) && !Double.isInfinite(radius)) {
							final double cos = Math.cos(angle);
							final double sin = Math.sin(angle);
							final double radiusX;
							final double radiusY;
							if (logX) {
								radiusX = Math.log(radius);
							} else {
								radiusX = radius;
							}

							if (logY) {
								radiusY = Math.log(radius);
							} else {
								radiusY = radius;
							}

							final float x = (float) (radiusX * cos * unitX + zeroX);
							final float y = (float) (radiusY * sin * unitY + zeroY);
							if (!(x < 0.0F) && !(x > width) && drawn.add(Math.round(x) + ":" + Math.round(y))) {
								// The angle is converted from radians to degrees, so pi/2 becomes
								// 90. The degrees flag affects only the radius text.
								String label = Constants.format(180.0D * angle / 3.141592653589793D, 1);
								if (radius != 0.0D) {
									label = "(" + this.formatAngle(radius, degrees, 5) + ", " + label + ")";
								}

								canvas.drawCircle(x, y, this.pointRadius, this.linePaint);
								canvas.drawText(label, x + 4.0F, y - 4.0F, this.linePaint);
							}
						}
					}
				}
			}
		}
	}

	static void setHighlightIndex(final Graph2DView view, final int highlightIndex) {
		view.highlightIndex = highlightIndex;
	}

	/**
	 * When selectedOnly is set, only the segment whose key equals item.depth is drawn, and no
	 * point labels are drawn at all.
	 */
	private void drawPlotMarks(final Canvas canvas, final LegendLayer.LegendItem item, final long zeroX, final long zeroY, final double unitX, final double unitY, final boolean selectedOnly) {
		final int height = this.getHeight();
		final float width = this.getWidth();
		final ScaleMode modeX = this.settings.chooseXMode(this.polarMode);
		final ScaleMode modeY = this.settings.chooseYMode(this.polarMode);
		final boolean degreesX = modeX.isDegrees();
		final boolean degreesY = modeY.isDegrees();
		final boolean logX = modeX.isLogarithmic();
		final boolean logY = modeY.isLogarithmic();
		PathEffect effect = null;
		Path path = null;
		final Iterator pages = item.decimal.iterator();

		while (pages.hasNext()) {
			final Page2D page = (Page2D) pages.next();
			final Iterator entries = page.segmentEntries().iterator();
			while (entries.hasNext()) {
				final Map.Entry entry = (Map.Entry) entries.next();
				final Segment segment = (Segment) entry.getValue();
				if (segment != null && !segment.hidden) {
					final boolean current = ((Integer) entry.getKey()).equals(item.depth);
					if (!selectedOnly || current) {
						// Filled spans begin at the page's start offset, converted to pixels,
						// rather than at the origin.
						final float startOffset = page.startOffset() * this.scaleX;
						final float originX = zeroX;
						final List points = segment.points;
						float previousX = startOffset + originX;

						for (int i = 0; i < points.size(); ++i) {
							final Point2D point = (Point2D) points.get(i);
							final double valueX = point.valueX;
							final double valueY = point.valueY;
							final double scaledX;
							if (logX) {
								scaledX = Math.log(valueX);
							} else {
								scaledX = valueX;
							}

							final float x = (float) (scaledX * unitX + zeroX);
							if (current) {
								if (segment.closed) {
									this.linePaint.setPathEffect(null);
									canvas.drawLine(x, 0.0F, x, height, this.linePaint);
								} else {
									if (effect == null) {
										// The dash phase depends on zeroY, so the dash pattern
										// follows vertical panning. The effect and path are
										// created once per call and reused.
										effect = this.dashEffect(LineStyle.Dash, -zeroY - this.dashWidth / 2.0F);
										path = new Path();
									}

									path.rewind();
									path.moveTo(x, 0.0F);
									path.lineTo(x, height);
									this.linePaint.setPathEffect(effect);
									this.linePaint.setStyle(Paint.Style.STROKE);
									canvas.drawPath(path, this.linePaint);
									// Restores linePaint to a plain fill so the circles and text
									// drawn later are not dashed or stroked.
									this.linePaint.setPathEffect(null);
									this.linePaint.setStyle(Paint.Style.FILL);
								}

								// Points at or left of column 0 neither fill nor advance
								// previousX. Each true joint fills the span from the previous
								// point to this one.
								if (x > 0.0F) {
									if ((Boolean) segment.joints.get(i)) {
										canvas.drawRect(previousX, 0.0F, x, height, this.fillPaint);
									}

									previousX = x;
								}
							}

							if (!selectedOnly && !Double.isNaN(valueY) && !Double.isInfinite(valueY) && !(x < 0.0F) && !(x > width)) {
								final double scaledY;
								if (logY) {
									scaledY = Math.log(valueY);
								} else {
									scaledY = valueY;
								}

								final float y = (float) (scaledY * unitY + zeroY);
								String label = this.formatAngle(valueX, degreesX, 5);
								// A zero y is shown as the x value alone instead of as a pair.
								if (valueY != 0.0D) {
									label = "(" + label + ", " + this.formatAngle(valueY, degreesY, 5) + ")";
								}

								canvas.drawCircle(x, y, this.pointRadius, this.linePaint);
								canvas.drawText(label, x + 4.0F, y - 4.0F, this.linePaint);
							}
						}

						// joints may hold one entry more than points. That extra entry fills from
						// the last point to the page end.
						if (current && segment.joints.size() > points.size()) {
							final float endX = page.endOffset() * this.scaleX + originX;
							if ((Boolean) segment.joints.get(points.size())) {
								canvas.drawRect(previousX, 0.0F, endX, height, this.fillPaint);
							}
						}
					}
				}
			}
		}
	}

	private void autoScaleAxes(final String minXText, final String maxXText, final String minYText, final String maxYText) {
		double minX = this.parseNumber(minXText);
		final double maxX = this.parseNumber(maxXText);
		final double minY = this.parseNumber(minYText);
		final double maxY = this.parseNumber(maxYText);
		// values per grid unit needed to show the requested range
		double valueStepX = (maxX - minX) / this.getWidth() * this.gridSpacingX;
		double valueStepY = (maxY - minY) / (this.getHeight() - this.bottomLine) * this.gridSpacingY;
		boolean recenterX = true;
		boolean recenterY;
		boolean fixedX;
		boolean logX;
		boolean fixedY;
		boolean logY;
		double majorStepXD;
		double majorStepYD;
		if (this.polarMode) {
			final ScaleMode mode = this.settings.getXModeAlt();
			final boolean angular = mode.isDegrees() || mode.isRadians();
			fixedX = mode.isFixed();
			logX = mode.isLogarithmic();
			if (angular) {
				// 57.2957... is 180/pi, converting the radian step to degrees before matching it
				// against niceSteps.
				final double stepDegrees = valueStepX * 57.29577951308232D;
				// one degree in radians
				double angleStep = 0.017453292519943295D;
				int index;
				// Steps outside 1..360 degrees are pinned to the first or last nice step, and the
				// view is then recentred on the requested range instead of starting at its
				// minimum.
				if (stepDegrees <= 1.0D) {
					recenterY = true;
					index = 0;
				} else if (stepDegrees >= 360.0D) {
					index = niceSteps.length - 1;
					recenterY = true;
					angleStep = 6.283185307179586D;
				} else {
					int position = Arrays.binarySearch(niceSteps, (int) Math.round(stepDegrees));
					if (position < 0) {
						// index of the nearest smaller step
						position = -(position + 2);
					}

					angleStep = valueStepX;
					recenterY = false;
					if (position == -1) {
						index = 0;
					} else if (position >= niceSteps.length - 1) {
						index = niceSteps.length - 1;
					} else {
						final int next = position + 1;
						// Picks the nice step nearer on a ratio scale. For 20 degrees the search
						// gives position 4 (10). Since 20/10 = 2 is greater than 30/20 = 1.5, 30
						// is chosen. An exact hit like 45 keeps itself, because 45/45 = 1 is not
						// greater than 90/45 = 2.
						index = stepDegrees / niceSteps[position] > niceSteps[next] / stepDegrees ? next : position;
					}

					recenterX = false;
				}

				this.stepX = this.stepY = BigDecimal.valueOf(niceSteps[index]);
				valueStepX = angleStep;
			} else if (!fixedX && !logX) {
				// Linear steps are held within [0.0008, 1400]. When either bound applies, the
				// requested range cannot fill the view exactly, so both axes are recentred on its
				// midpoint.
				if (valueStepX > 1400.0D) {
					valueStepX = 1400.0D;
					recenterY = true;
				} else if (!(valueStepX < 0.0008D)) {
					recenterY = false;
					recenterX = false;
				} else {
					valueStepX = 0.0008D;
					recenterY = true;
				}

				this.stepX = this.stepY = this.niceStepValue(valueStepX);
			} else {
				recenterY = false;
				recenterX = false;
			}

			this.normalizeAngleStep();
			majorStepXD = this.getMajorStepXD();
			// In polar mode the Y axis copies every X setting, so both axes share one step and one
			// scale.
			logY = logX;
			fixedY = fixedX;
			majorStepYD = majorStepXD;
			valueStepY = valueStepX;
		} else {
			final ScaleMode modeX = this.settings.getXMode();
			final ScaleMode modeY = this.settings.getYMode();
			final boolean angularX = modeX.isDegrees() || modeX.isRadians();
			final boolean angularY = modeY.isDegrees() || modeY.isRadians();
			fixedX = modeX.isFixed();
			fixedY = modeY.isFixed();
			logX = modeX.isLogarithmic();
			logY = modeY.isLogarithmic();
			final boolean clampedX;
			if (angularX) {
				final double stepDegrees = valueStepX * 57.29577951308232D;
				int index;
				if (stepDegrees <= 1.0D) {
					valueStepX = 0.017453292519943295D;
					clampedX = true;
					index = 0;
				} else if (stepDegrees >= 360.0D) {
					index = niceSteps.length - 1;
					clampedX = true;
					valueStepX = 6.283185307179586D;
				} else {
					int position = Arrays.binarySearch(niceSteps, (int) Math.round(stepDegrees));
					if (position < 0) {
						position = -(position + 2);
					}

					if (position == -1) {
						index = 0;
					} else if (position >= niceSteps.length - 1) {
						index = niceSteps.length - 1;
					} else {
						index = position + 1;
						if (!(stepDegrees / niceSteps[position] > niceSteps[index] / stepDegrees)) {
							index = position;
						}
					}

					clampedX = false;
				}

				this.stepX = BigDecimal.valueOf(niceSteps[index]);
			} else if (!fixedX && !logX) {
				if (valueStepX > 1400.0D) {
					valueStepX = 1400.0D;
					clampedX = true;
				} else if (!(valueStepX < 0.0008D)) {
					clampedX = false;
				} else {
					valueStepX = 0.0008D;
					clampedX = true;
				}

				this.stepX = this.niceStepValue(valueStepX);
			} else {
				clampedX = false;
			}

			// Starts true and is cleared only where the step stays within its bounds.
			boolean clampedY = true;
			if (angularY) {
				final double stepDegrees = valueStepY * 57.29577951308232D;
				int index;
				if (stepDegrees <= 1.0D) {
					valueStepY = 0.017453292519943295D;
					index = 0;
				} else if (stepDegrees >= 360.0D) {
					index = niceSteps.length - 1;
					valueStepY = 6.283185307179586D;
				} else {
					int position = Arrays.binarySearch(niceSteps, (int) Math.round(stepDegrees));
					if (position < 0) {
						position = -(position + 2);
					}

					if (position == -1) {
						index = 0;
					} else if (position >= niceSteps.length - 1) {
						index = niceSteps.length - 1;
					} else {
						final int next = position + 1;
						index = stepDegrees / niceSteps[position] > niceSteps[next] / stepDegrees ? next : position;
					}

					clampedY = false;
				}

				this.stepY = BigDecimal.valueOf(niceSteps[index]);
				recenterY = clampedY;
			} else if (fixedY || logY) {
				recenterY = false;
			} else {
				if (valueStepY > 1400.0D) {
					valueStepY = 1400.0D;
				} else if (valueStepY < 0.0008D) {
					valueStepY = 0.0008D;
				} else {
					clampedY = false;
				}

				this.stepY = this.niceStepValue(valueStepY);
				recenterY = clampedY;
			}

			majorStepXD = this.getMajorStepXD();
			majorStepYD = this.getMajorStepYD();
			recenterX = clampedX;
		}

		if (recenterX) {
			// Shifts minX so the midpoint of the range sits at the centre. The visible span in
			// values is width * valueStepX / gridSpacingX.
			minX = (maxX + minX) / 2.0D - this.getWidth() * valueStepX / this.gridSpacingX / 2.0D;
		}

		final double bottom = recenterY ? (maxY + minY) / 2.0D - (this.getHeight() - this.bottomLine) * valueStepY / this.gridSpacingY / 2.0D : minY;
		Log.i("Graph2DView", "autoStepX=" + this.stepX + " autoStepY=" + this.stepY);
		// The scale factor is the major step divided by the value step needed. Fixed and
		// logarithmic axes always get 1.
		this.updateScale(!fixedX && !logX ? (float) (majorStepXD / valueStepX) : 1.0F, !fixedY && !logY ? (float) (majorStepYD / valueStepY) : 1.0F);
		final int majorPixels = this.maxLabels;
		// With this offset, zeroX works out to -minX * maxLabels * scaleX / majorStepXD, so the
		// value minX lands on pixel column 0. Here maxLabels is used as the pixel length of one
		// major step.
		this.offsetX = minX * majorPixels / majorStepXD + this.centerX / this.scaleX;
		// Mirrors the X formula with the signs flipped, so zeroY works out to 2 * centerY + bottom
		// * maxLabels * scaleY / majorStepYD.
		this.offsetY = -bottom * majorPixels / majorStepYD - this.centerY / this.scaleY;
		// Zoom buttons are only ever disabled here, never enabled.
		if (!this.isXPrecise() || !this.isYPrecise()) {
			this.zoomButtons.setZoomInEnabled(false);
		}

		if (!this.isXWithinLimit() || !this.isYWithinLimit()) {
			this.zoomButtons.setZoomOutEnabled(false);
		}

		// A full rescale makes the axes, labels and points current again.
		this.axesDirty = false;
		this.labelsDirty = false;
		this.pointsDirty = false;
	}

	static void setSelectionIndex(final Graph2DView view, final int selectionIndex) {
		view.selectionIndex = selectionIndex;
	}

    /*
     * Draws the series lines, tangent labels, polar curve segments and point markers of a 2D graph
     * onto a Canvas. Shared Paint state is reset after each use.
     */
    private void drawSeriesLines(Canvas canvas, LegendLayer.LegendItem item, long originX, long originY, double stepX, double stepY, boolean thickLines)
    {
        int width = getWidth();
        float height = getHeight();
        ScaleMode xMode = settings.chooseXMode(polarMode), yMode = settings.chooseYMode(polarMode);
        boolean xRadians = xMode.isDegrees(), yRadians = yMode.isDegrees();
        boolean xLogarithmic = xMode.isLogarithmic(), yLogarithmic = yMode.isLogarithmic();
        PathEffect dashEffect = null;
        Path naturalPath = null;

        for (Page2D page : (Iterable<Page2D>) item.decimal) {
            for (Map.Entry entry : (Collection<Map.Entry>) page.segmentEntries()) {
                Segment segment = (Segment) entry.getValue();
                if (segment != null && !segment.hidden) {
                    // Only the segment whose map key equals item.depth draws horizontal boundary
                    // lines and the fills between joints.
                    boolean npdepth = ((Integer) entry.getKey()).equals(item.depth);
                    // With thickLines set, only the matching depth is drawn and point labels are
                    // skipped.
                    if (!thickLines || npdepth) {
                        float originYf = originY;
                        // The first fill band starts at the page's start offset, converted to
                        // screen y.
                        float prevJoinY = -page.startOffset() * scaleY + originYf;
                        List points = segment.points;
                        for (int j = 0; j < points.size(); j++) {
                            Point2D point = (Point2D) points.get(j);
                            // valueX is the level on the y axis, valueY the position on the x axis
                            double yValue = point.valueX, xValue = point.valueY;

                            float y = (float)((yLogarithmic ? Math.log(yValue) : yValue) * stepY + originY);
                            if (npdepth) {
                                // Closed boundary: solid line, otherwise dashed
                                if (segment.closed) {
                                    linePaint.setPathEffect(null);
                                    canvas.drawLine(0, y, width, y, linePaint);
                                } else {
                                    // The dash effect is built once per call. Its phase is
                                    // -originX - dashWidth / 2, which anchors the dashes to the x
                                    // origin rather than to the view edge.
                                    if (dashEffect == null) {
                                        dashEffect = dashEffect(LineStyle.Dash, -originX - dashWidth / 2.0F);
                                        naturalPath = new Path();
                                    }
                                    naturalPath.rewind();
                                    naturalPath.moveTo(0, y);
                                    naturalPath.lineTo(width, y);
                                    linePaint.setPathEffect(dashEffect);
                                    linePaint.setStyle(Paint.Style.STROKE);
                                    canvas.drawPath(naturalPath, linePaint);
                                    // Paint state is restored so later draws with linePaint are
                                    // solid fills.
                                    linePaint.setPathEffect(null);
                                    linePaint.setStyle(Paint.Style.FILL);
                                }

                                // Rows below the view neither fill nor move the band start.
                                if (y < height) {                                                          //Check the views height
                                    // joints holds one flag per point. An extra trailing flag
                                    // closes the last band at the page's end offset.
                                    if ((Boolean) segment.joints.get(j)) {
                                        canvas.drawRect(0, y, width, prevJoinY, fillPaint);
                                    }

                                    prevJoinY = y;
                                }
                            }

                            // Points with a NaN or infinite x, or a y outside the view, get no
                            // marker or label.
                            if (!thickLines && !Double.isNaN(xValue) && !Double.isInfinite(xValue) && !(y < 0) && !(y > height)) {
                                float x = (float)((xLogarithmic ? Math.log(xValue) : xValue) * stepX + originX);
                                String label = formatAngle(yValue, yRadians, 5);
                                // When x is zero only the level is shown, not the pair.
                                if (xValue != 0) {
                                    label = "(" + formatAngle(xValue, xRadians, 5) + ", " + label + ")";
                                }
                                canvas.drawCircle(x, y, pointRadius, linePaint);
                                canvas.drawText(label, x + 4, y - 4, linePaint);
                            }
                        }

                        if (npdepth && segment.joints.size() > points.size()) {
                            float endY = -page.endOffset() * scaleY + originYf;

                            if ((Boolean) segment.joints.get(points.size())) {
                                canvas.drawRect(0, endY, width, prevJoinY, fillPaint);
                            }
                        }
                    }
                }
            }
        }

        linePaint.setPathEffect(null);
    }

    private void drawTangentLabels(Canvas canvas, Rect gridBounds, LegendLayer.LegendItem item, long originX, long originY, double stepX, double stepY)
    {
        float width = getWidth();
        ScaleMode xMode = settings.chooseXMode(polarMode), yMode = settings.chooseYMode(polarMode);
        boolean xLogarithmic = xMode.isLogarithmic(), yLogarithmic = yMode.isLogarithmic();
        float sx = originX;
        // Graph x values at the left and right view edges: (pixel - originX) / stepX.
        double x0 = (0.0F - sx) / stepX, x1 = (width - sx) / stepX;

        for (Page2D page : (Iterable<Page2D>) item.decimal) {
            if (!page.computed) {
                continue;
            }
            for (Path2D curve : (Iterable<Path2D>) page) {
                List specials = curve.getSpecial();
                if (specials != null && specials.size() != 0) {
                    float descent = linePaint.descent(), ascent = linePaint.ascent();
                    Point2D first = curve.point;
                    if (first.next == null) {
                        double px = first.valueX, py = first.valueY;

                        float fx = (float)((xLogarithmic ? Math.log(px) : px) * stepX + originX);
                        float fy = (float)((yLogarithmic ? Math.log(py) : py) * stepY + originY);
                        // Skipped when the point and the origin are both beyond the same side of
                        // the view.
                        if (fx < 0 && sx < 0 || fx > width && sx > width) {
                            continue;
                        }
                        if (Double.isNaN(py) || Double.isInfinite(py)) {        // Skip discontinuities
                            continue;
                        }

                        Point2D slope = (Point2D) specials.get(0);            // Draw slope and tangent
                        double length = slope.valueX;
                        double slopeAngle = slope.valueY;
                        double links;
                        float sy = originY;
                        linePaint.setPathEffect(new DashPathEffect(dashIntervals2, 0));
                        canvas.drawLine(sx, sy, fx, fy, linePaint);
                        // The arc radius is capped at three dash widths and at the distance to the
                        // point, so the arc never passes the point.
                        float radius = (float)Math.min(dashWidth * 3, Math.hypot(fx - sx, fy - sy));
                        RectF circ = new RectF(sx - radius, sy - radius, sx + radius, sy + radius);
                        // Canvas angles are in degrees and run clockwise with y down, so a
                        // positive slope is drawn from -angle.
                        float angle = (float)(180.0 * slopeAngle / Math.PI);                                    //We use degrees for the following
                        linePaint.setStyle(Paint.Style.STROKE);
                        if (angle > 0) {
                            canvas.drawArc(circ, -angle, angle, false, linePaint);
                        } else {
                            canvas.drawArc(circ, 0, -angle, false, linePaint);
                        }
                        linePaint.setStyle(Paint.Style.FILL);
                        linePaint.setPathEffect(null);

                        String label = "(" + formatAngle(px, false, 5) + ", " + formatAngle(py, false, 5) + ")";
                        if (angle >= 0) {
                            canvas.drawText(label, fx + (angle > 90 ? -descent - linePaint.measureText(label) : descent), fy - descent, linePaint);
                        } else {
                            canvas.drawText(label, fx + (angle < -90 ? -descent - linePaint.measureText(label) : descent), fy - ascent, linePaint);
                        }

                        Path slopePath;
                        String lengthLabel = formatAngle(length, false, 5), angleLabel = formatAngle(slopeAngle, true, 5);
                        // Beyond ±90 degrees the path runs from the point back to the origin and
                        // the text is right-aligned, which keeps the length label upright.
                        if (angle <= 90 && angle > -90) {
                            slopePath = new Path();
                            slopePath.moveTo(sx, sy);
                            slopePath.lineTo(fx, fy);
                            canvas.drawTextOnPath(lengthLabel, slopePath, descent, angle >= 0 ? -descent : -ascent, linePaint);
                        } else {
                            slopePath = new Path();
                            slopePath.moveTo(fx, fy);
                            slopePath.lineTo(sx, sy);
                            linePaint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawTextOnPath(lengthLabel, slopePath, -descent, angle >= 0 ? -ascent : -descent, linePaint);
                            // Left alignment is restored because other drawText calls rely on it.
                            linePaint.setTextAlign(Paint.Align.LEFT);
                        }

                        if (angle >= 30 || -30 < angle && angle < 0) {
                            // The angle label moves right until the slope line has risen one text
                            // height above it: height / tan(angle). It never sits closer than the
                            // arc radius.
                            links = angle < 0 ? descent : Math.max(radius + descent, (descent - ascent) / Math.tan(slopeAngle));
                            canvas.drawText(angleLabel, (float)links + sx, sy - descent, linePaint);
                        } else {
                            links = angle >= 0 ? descent : Math.max(radius + descent, (descent - ascent) / Math.tan(-slopeAngle));
                            canvas.drawText(angleLabel, (float)links + sx, sy - ascent, linePaint);
                        }
                    } else {
                        for (Iterator it = specials.iterator(); it.hasNext(); ) {
                            Point2D p2d = (Point2D)it.next();
                            double x = p2d.valueX, y = p2d.valueY;
                            float fx, fy;
                            // An infinite y marks a vertical line at x. Otherwise y is the slope
                            // and x the intercept, as the label shows.
                            if (Double.isInfinite(y)) {
                                // Vertical line
                                fx = (float)(x * stepX + originX);
                                canvas.drawLine(fx, gridBounds.bottom, fx, gridBounds.top, linePaint);
                                String label = formatAngle(x, false, 5);
                                canvas.drawText(label, fx - linePaint.measureText(label) - descent, -ascent, linePaint);
                            } else {
                                double oy = originY;
                                // Line value at the left and right view edges, converted to
                                // pixels.
                                float leftY = (float)((x0 * y + x) * stepY + oy);
                                float rightY = (float)((x + x1 * y) * stepY + oy);
                                canvas.drawLine(0, leftY, width, rightY, linePaint);
                                String label = formatAngle(y, false, 5) + "x" + (x == 0 ? "" : (x < 0 ? " - " : " + ") + formatAngle(Math.abs(x), false, 5));
                                float off2 = linePaint.measureText(label);
                                // Near-horizontal lines put the label at the right edge.
                                if (Math.abs(y) <= 0.001) {
                                    fx = width - off2;
                                    fy = rightY - descent;
                                } else if (rightY < leftY) {
                                    // Place the label where the line leaves the top edge
                                    int top = gridBounds.top;
                                    // Converts one text height below the top edge into graph
                                    // units, divides by the slope to get the x distance, and
                                    // scales back to pixels.
                                    float off = (float)((top - rightY - ascent + descent) / -stepY * stepX / y);
                                    if (rightY > top) {
                                        fx = width - off2 - Math.max(off, 0);
                                        fy = Math.max(-ascent, rightY - descent);
                                    } else {
                                        fx = width - off2 - off;
                                        fy = -ascent;
                                    }
                                } else {
                                    int top = gridBounds.top;
                                    // Mirror of the case above for lines that rise toward the left
                                    // edge, using -y.
                                    float off = (float)((top - leftY - ascent + descent) / -stepY * stepX / -y);
                                    if (leftY > top) {
                                        fx = 0 + Math.max(off, 0);
                                        fy = Math.max(-ascent, leftY - descent);
                                    } else {
                                        fx = 0 + off;
                                        fy = -ascent;
                                    }
                                }
                                canvas.drawText(label, fx, fy, linePaint);
                            }
                        }
                    }
                }
            }
        }
    }

    private void drawPolarPath(Canvas canvas, Rect gridBounds, long originX, long originY, double stepX, double stepY, SortedMap markers, int index, Path2D curve, long offset)
    {
        Point2D previous = curve.point;
        if (previous != null) {

            boolean xLogarithmic = settings.isXLogarithmic(polarMode);
            boolean yLogarithmic = settings.isYLogarithmic(polarMode);
            int top = gridBounds.top;
            int bottom = gridBounds.bottom;
            int right = gridBounds.right;

            double valueX = previous.valueX;
            double valueY = previous.valueY;
            // Largest distance from the origin to any grid edge, scaled by 1.4 (more than the
            // square root of 2) and divided by the smaller pixel step. A radius this large always
            // lands outside the grid, whatever the angle. stepY is negative because screen y grows
            // downward, hence -stepY.
            double maxParameter = Math.max(Math.max(right - originX, originX - gridBounds.left), Math.max(originY - top, bottom - originY))
                    * 1.4 / Math.min(stepX, -stepY);
            // Integer division runs first, so the period is in tenths of a degree per tick step;
            // with tickCount 8 it is 360 / 8 * 10 = 450. tickCount must be nonzero or this throws
            // ArithmeticException.
            int period = 360 / settings.tickCount * 10;
            // Converts an angle in radians to the same tenth-unit scale, so Math.round(valueX *
            // factor) can be compared with shift as an integer.
            double factor = period / 2.0F / Math.PI;
            // A single added period brings shift into [0, period) only while rotationAngle * 10
            // lies in [-period, period).
            long shift = rotationAngle * 10L;
            if (shift < 0) {
                shift += (long)period;
            }

            if (!Double.isNaN(valueY)) {
                long phase = Math.round(valueX * factor);

                // A lone point is drawn as a dot
                if (previous.next == null) {
                    // In this routine valueX is the angle in radians and valueY the radius. A log
                    // scale is applied to the radius on both axes.
                    double px = xLogarithmic ? Math.log(valueY) : valueY;
                    double py = yLogarithmic ? Math.log(valueY) : valueY;

                    float fx = (float)(px * Math.cos(valueX) * stepX + originX);
                    float fy = (float)(py * Math.sin(valueX) * stepY + originY);
                    // A lone point is drawn only below the grid's top edge.
                    if (fy > top) {
                        canvas.drawPoint(fx, fy, linePaint);
                    }
                }

                long divisor = period;
                // Java's % keeps the sign of the dividend, so a negative phase gives a negative
                // remainder that must be lifted by one period before comparing with shift.
                long offset2 = phase % divisor;
                if (axisLocked && shift == (offset2 < 0 ? offset2 + divisor : offset2)) {
                    if (autoScale2) {
                        if (!Double.isNaN(previous.slope)) {
                            markers.put(valueY, Pair.create(index, previous.slope));
                        } else {
                            markers.put(valueY, Pair.create(index, null));
                        }
                    } else {
                        markers.put(valueY, Pair.create(index, null));
                    }
                }
            }

            PathEffect lineEffect = dashEffect(curve.lineStyle, 0);
            boolean shaded = curve.shadeType != null;
            // Dashed or shaded curves are collected into Paths so each run gets one dash phase.
            // Plain curves are drawn segment by segment.
            boolean lineMode = (lineEffect != null || shaded);
            // -1 marks an unset start phase.
            if (curve.startPhase == -1) {
                curve.startPhase = 0;
            }
            float phaseShift = curve.startPhase;

            List<Path> paths = null;
            List<Float> phases = null;
            if (lineMode) {
                paths = new ArrayList<Path>();
                phases = new ArrayList<Float>();
            }

            boolean reversed = curve.reversed;
            SparseDoubleMap spline = previous.spline;
            Iterator it = spline != null ? spline.iterator() : null;
            boolean newPath = true;
            Path path = null;

            while (true) {
                boolean interpolated;
                Point2D current;
                // The spline points after a stored point are consumed first. Only when they run
                // out does the walk move to previous.next. It stops at the first point whose
                // position is past offset.
                if (it == null || !it.hasNext()) {
                    current = previous.next;
                    if (current == null || current.position > offset) {
                        break;
                    }

                    spline = current.spline;
                    it = spline != null ? spline.iterator() : null;
                    previous = current;
                    interpolated = false;
                } else {
                    current = (Point2D)it.next();
                    interpolated = true;
                }

                double valueX2 = current.valueX;
                double valueY2 = current.valueY;

                boolean drawn;
                if (Double.isNaN(valueY2)) {
                    if (reversed) {
                        double px = xLogarithmic ? Math.log(valueY) : valueY;
                        double py = yLogarithmic ? Math.log(valueY) : valueY;

                        float fx = (float)(px * Math.cos(valueX) * stepX + originX);
                        float fy = (float)(py * Math.sin(valueX) * stepY + originY);
                        if (fx < right) {
                            canvas.drawCircle(fx, fy, pointRadius, linePaint);
                        }

                        reversed = false;
                    }
                    drawn = false;
                } else {
                    double px = xLogarithmic ? Math.log(valueY2) : valueY2;
                    double py = yLogarithmic ? Math.log(valueY2) : valueY2;

                    float fx = (float)(px * Math.cos(valueX2) * stepX + originX);
                    float fy = (float)(py * Math.sin(valueX2) * stepY + originY);

                    long phase = Math.round(valueX2 * factor);
                    long divisor = period;
                    long offset2 = phase % divisor;
                    // Only stored points can add markers. Spline points in between are
                    // interpolated and never do.
                    if (axisLocked && !interpolated) {
                        if (offset2 < 0) {
                            offset2 += divisor;
                        }

                        if (shift == offset2) {
                            if (autoScale2) {
                                Pair data;
                                if (!Double.isNaN(current.slope)) {
                                    data = Pair.create(index, current.slope);
                                } else {
                                    data = Pair.create(index, null);
                                }

                                // Markers are keyed by radius and put() replaces an existing key,
                                // so a second hit at the same radius is nudged by 0.001 * stepX to
                                // keep both. A third hit at that radius would overwrite the nudged
                                // one.
                                if (markers.containsKey(valueY2)) {
                                    markers.put(valueY2 - 0.001 * stepX, data);
                                } else {
                                    markers.put(valueY2, data);
                                }
                            } else {
                                markers.put(valueY2, Pair.create(index, null));
                            }
                        }
                    }
                    if (!Double.isNaN(valueX) && !Double.isNaN(valueY)) {
                        double ox = xLogarithmic ? Math.log(valueY) : valueY;
                        double oy = yLogarithmic ? Math.log(valueY) : valueY;
                        float fx2 = (float)(ox * Math.cos(valueX) * stepX + originX);
                        float fy2 = (float)(oy * Math.sin(valueX) * stepY + originY);
                        // Infinite radius: project the point far outside the visible area
                        if (Double.isInfinite(valueY2)) {
                            int sign = (int)Math.signum(valueY);
                            double cx = Math.cos(valueX) * maxParameter * stepX;
                            fy = (float)(Math.sin(valueX) * maxParameter * stepY * sign + originY);
                            fx = (float)(cx * sign + originX);
                        } else if (Double.isInfinite(valueY)) {
                            int sign = (int)Math.signum(valueY2);
                            double cx = Math.cos(valueX2) * maxParameter * stepX;
                            fy2 = (float)(Math.sin(valueX2) * maxParameter * stepY * sign + originY);
                            // The dash phase restarts from the projected far point. A new Path is
                            // forced so the dash pattern stays continuous on screen.
                            phaseShift = -Math.abs(fy - fy2);
                            fx2 = (float)(cx * sign + originX);
                            newPath = true;
                        }

                        float dx = fx - fx2, dy = fy - fy2;
                        float length = (float)Math.hypot(dx, dy);

                        boolean inside;
                        // If the previous point maps to an infinite y, the segment cannot be
                        // clipped and is skipped.
                        if (!Float.isInfinite(fy2)) {
                            // Clip the current point to the grid
                            int bottomEdge = gridBounds.bottom;
                            if (fy > bottomEdge) {
                                if (!(fy2 < bottomEdge)) {
                                    inside = false;
                                } else {
                                    // Both ends lie on opposite sides of the bottom edge here, so
                                    // dy is nonzero. The line is intersected with the edge by
                                    // similar triangles.
                                    fx = fx2 + dx / dy * (bottomEdge - fy2);
                                    fy = bottomEdge;
                                    inside = true;
                                }
                            } else {
                                int topEdge = gridBounds.top;
                                if (fy < topEdge) {
                                    if (!(fy2 > topEdge)) {
                                        inside = false;
                                    } else {
                                        fx = fx2 + (topEdge - fy2) * (dx / dy);
                                        fy = topEdge;
                                        inside = true;
                                    }
                                } else {
                                    inside = true;
                                }
                            }

                            // Clip the previous point to the grid
                            if (fy2 > bottomEdge) {
                                if (fy < bottomEdge) {
                                    fx2 = fx + (bottomEdge - fy) * ((fx2 - fx) / (fy2 - fy));
                                    fy2 = bottomEdge;
                                    float clipped = (float)Math.hypot(fx - fx2, fy - fy2);
                                    // The part cut off the start still counts toward the dash
                                    // phase. Without this, dashes would shift whenever a segment
                                    // enters the grid.
                                    phaseShift = phaseShift + length - clipped;
                                    newPath = true;
                                    length = clipped;
                                } else {
                                    inside = false;
                                }
                            } else {
                                int topEdge = gridBounds.top;
                                if (fy2 < topEdge) {
                                    if (fy > topEdge) {
                                        fx2 = fx + (fx2 - fx) / (fy2 - fy) * (topEdge - fy);
                                        fy2 = topEdge;
                                        float clipped = (float)Math.hypot(fx - fx2, fy - fy2);
                                        phaseShift = phaseShift + length - clipped;
                                        newPath = true;
                                        length = clipped;
                                    } else {
                                        inside = false;
                                    }
                                }
                            }
                        } else {
                            inside = false;
                        }

                        if (inside) {
                            if (lineMode) {
                                if (newPath) {
                                    path = new Path();
                                    path.moveTo(fx2, fy2);
                                    paths.add(path);
                                    phases.add(Float.valueOf(phaseShift));
                                }
                                path.lineTo(fx, fy);
                            } else {
                                canvas.drawLine(fx2, fy2, fx, fy, linePaint);
                            }
                            drawn = true;
                        } else {
                            drawn = false;
                        }

                        // The phase always advances by the full segment length, drawn or not, so
                        // dashes line up across gaps.
                        phaseShift += length;
                        reversed = false;
                    } else {
                        drawn = false;
                        reversed = true;
                    }
                }

                // Any undrawn step ends the current Path, and the next visible segment starts a
                // new one with its own phase.
                newPath = !drawn;
                valueX = valueX2;
                valueY = valueY2;
            }

            // Left true when the walk ended on a point whose neighbour had no value.
            curve.hidden = reversed;

            if (lineMode) {
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setAntiAlias(true);
                for (int i = 0; i < paths.size(); i++) {
                    Path segmentPath = paths.get(i);
                    float ps = phases.get(i);

                    // A negative endPhase shifts the last Path's dash phase back by the total
                    // length. If there is only one Path, the result is stored as the new
                    // startPhase.
                    if (curve.endPhase < 0 && i == paths.size() - 1) {
                        ps -= phaseShift + curve.endPhase;
                        if (i == 0) {
                            curve.startPhase = ps;
                        }
                    }

                    lineEffect = dashEffect(curve.lineStyle, ps);
                    linePaint.setPathEffect(lineEffect);
                    canvas.drawPath(segmentPath, linePaint);

                    if (shaded) {
                        lineEffect = arrowEffect(curve.shadeType, ps, -dashSpacing);
                        fillPaint.setPathEffect(lineEffect);
                        fillPaint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(segmentPath, fillPaint);
                        fillPaint.setPathEffect(null);
                        fillPaint.setStyle(Paint.Style.FILL);
                    }

                }

                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setPathEffect(null);
            }

            // The end phase is recorded only when the last step was drawn and no negative endPhase
            // was requested.
            if (!newPath && curve.endPhase >= 0) {
                curve.endPhase = phaseShift;
            }
        }
    }

    private void drawParametricPath(Canvas canvas, Rect gridBounds, long originX, long originY, double stepX, double stepY, SortedMap markers, int i, Path2D curve)
    {
        int left = gridBounds.left, right = gridBounds.right;
        boolean xLogarithmic = settings.isXLogarithmic(polarMode), yLogarithmic = settings.isYLogarithmic(polarMode);
        // Screen x of offsetUnits in tenths of a pixel. Markers match only when a point's x rounds
        // to the same tenth.
        long xt0 = Math.round((offsetUnits * scaleX + originX) * 10.0F);

        for (Point2D current = curve.point; current != null; current = current.next) {
            double px = current.valueX, py = current.valueY;
            if (!Double.isNaN(py)) {
                if (xLogarithmic) {
                    px = Math.log(px);
                }

                float fx = (float)(px * stepX + originX);
                float fy = (float)((yLogarithmic ? Math.log(py) : py) * stepY + originY);
                if (!(fx < left) && !(fx > right) && !(fy > gridBounds.bottom) && !(fy < gridBounds.top)) {
                    canvas.drawCircle(fx, fy, pointRadius, linePaint);
                }

                if (draggingY && xt0 == Math.round(fx * 10.0F)) {
                    // The key is negated so the sorted map orders markers from the highest y down.
                    markers.put(-py, i);
                }
            }
        }
    }

    /**
     * Turns an angle into a multiple of π using integer division that truncates. With tickCount 2,
     * 90 gives "π" and 45 gives "0".
     */
    private String formatAngle(int angle) {
        int temp = angle * settings.tickCount / 180;
        // Special cases
        if (temp == 0) return "0";
        if (temp == 1) return PI;
        if (temp == -1) return "-" + PI;
        return temp + PI;
    }

    private static void checkBounds(LegendLayer.LegendItem data, long[] sortedAsc, long[] sortedCoord) {
        if (sortedCoord[0] >= sortedCoord[1]) {
            CommonApplication.getLogger().logError("Graph2DView", "Invalid bounds: "
                    + Arrays.toString(sortedCoord) + " / "
                    + Arrays.toString(sortedAsc) + " / " + data.depth, null);
        }
    }

    /**
     * Draws a parametric series whose screen x comes from px and screen y from py, mapping each
     * value as value*scale + origin, with Math.log applied first on log axes.
     */
    private void drawParametricPair(Canvas canvas, Rect bounds, long originX, long originY, double xScale, double yScale,
                            SortedMap<Double, Object> axisX, SortedMap<Double, Object> axisY, int funIdx, Path2D px, Path2D py, long cursor) {
        Point2D pointX = px.point;
        Point2D pointY = py.point;
        if (pointX == null || pointY == null) return;
        if (draggingY) {
            Segment xSeg = px.segmentAt(getInterceptXD());
            if (xSeg != null) {
                for(Point2D pt2 : (List<Point2D>) xSeg.points) {
                    if (pt2.position > cursor) {
                        break;
                    }
                    // Negated keys make the ascending map list these values from largest to
                    // smallest.
                    axisX.put(-pt2.valueX, funIdx);
                }
            }
        }

        if (axesDirty) {
            Segment ySeg = py.segmentAt(getInterceptYD());
            if (ySeg != null) {
                for(Point2D pt2 : (List<Point2D>) ySeg.points) {
                    if (pt2.position > cursor) {
                        break;
                    }
                    axisY.put(pt2.valueX, funIdx);
                }
            }
        }

        boolean lx = settings.isXLogarithmic(polarMode);
        boolean ly = settings.isYLogarithmic(polarMode);

        double x = pointX.valueY;
        double y = pointY.valueY;
        int width = bounds.right;

        // A series with one point has no segments and is drawn as a dot. Points at or past the
        // right edge are skipped.
        if (pointX.next == null && !Double.isNaN(x) && !Double.isNaN(y)) {
            // Only a single point
            float xc = (float)((lx ? Math.log(x) : x) * xScale + originX);
            float yc = (float)((ly ? Math.log(y) : y) * yScale + originY);
            if (xc < width) {
                canvas.drawPoint(xc, yc, linePaint);
            }
        }

        int height = getHeight();
        pointX = pointX.next;
        pointY = pointY.next;
        // The two series are paired by index, and the loop ends when either one runs out.
        while (pointX != null && pointY != null) {
            // Drawing stops at the first point past cursor, so the series can be shown only in
            // part.
            if (pointX.position > cursor) break;
            double x1 = pointX.valueY;
            double y1 = pointY.valueY;
            if (!Double.isNaN(x1) && !Double.isNaN(y1)) {
                float x1c = (float)((lx ? Math.log(x1) : x1) * xScale + originX);
                float y1c = (float)((ly ? Math.log(y1) : y1) * yScale + originY);
                if (!Double.isNaN(x) && !Double.isNaN(y)) {
                    float x0c = (float)((lx ? Math.log(x) : x) * xScale + originX);
                    float y0c = (float)((ly ? Math.log(y) : y) * yScale + originY);

                    // Log of zero or an overflow gives an infinite y. The infinite end is clamped
                    // to the top (0) or the bottom (height), and x is copied from the other end so
                    // the piece is vertical.
                    if (Float.isInfinite(y1c)) {
                        if (y1c == Float.NEGATIVE_INFINITY) {
                            x1c = x0c;
                            y1c = 0;
                        } else {
                            y1c = height;
                            x1c = x0c;
                        }
                    } else if (Float.isInfinite(y0c)) {
                        if (y0c == Float.NEGATIVE_INFINITY) {
                            x0c = x1c;
                            y0c = 0;
                        } else {
                            y0c = height;
                            x0c = x1c;
                        }
                    }
                    // y0c is still infinite only when both ends were infinite, and that segment is
                    // skipped.
                    if (!Float.isInfinite(y0c)) {
                        canvas.drawLine(x0c, y0c, x1c, y1c, linePaint);
                    }
                }
            }

            // The previous point advances even when it is NaN, so no line is drawn out of a NaN
            // point.
            x = x1;
            y = y1;
            pointX = pointX.next;
            pointY = pointY.next;
        }
    }

    /**
     * Draws one function path with optional dashes and shading, and records the value and slope at
     * the trace position in axisX and slopeX.
     */
    private void drawFunctionOfX(Canvas canvas, Rect bounds, long originX, long originY, double xScale, double yScale,
                                SortedMap<Double, Object> axisX, SortedMap<Double, Object> axisY, SparseArray slopeX, int funIdx, Path2D pathY, Page2D page, List<Path> shadeY) {
        Point2D pointY = pathY.point;
        if (pointY == null ) return;
        boolean lx = settings.isXLogarithmic(polarMode);
        boolean ly = settings.isYLogarithmic(polarMode);

        if (axesDirty) {
            Segment ySeg = pathY.segmentAt(getInterceptYD());
            if (ySeg != null) {
                for(Point2D pt2 : (List<Point2D>) ySeg.points) {
                    axisY.put(pt2.valueX, funIdx);
                }
            }
        }

        int min = bounds.left;
        int max = bounds.right;

        double wx = pointY.valueX;
        double wy = pointY.valueY;
        // Screen x of the trace position in tenths of a pixel. A raw point feeds axisX only when
        // its own x rounds to the same tenth. For example, 120.34 px gives 1203, so a point at
        // 120.31 matches but one at 120.36 (1204) does not.
        long cutoff = Math.round((offsetUnits * scaleX + originX) * 10);

        if (pointY.next != null) {
            PathEffect pe = dashEffect(pathY.lineStyle, 0);
            Direction shadeType = pathY.shadeType;
            boolean hasShade = shadeType != null;
            boolean hasPath = (pe != null || hasShade);
            boolean up = shadeType == Direction.Up;

            // -1 marks an unset phase and is treated as 0. stripeSize then adds up segment lengths
            // in pixels, so (0,0) to (3,4) adds 5.
            if (pathY.startPhase == -1) pathY.startPhase = 0;
            float stripeSize = pathY.startPhase;

            List<Path> shapes = null;
            List<Float> stripesPhases = null;
            if (hasPath) {
                shapes = new ArrayList<Path>();
                stripesPhases = new ArrayList<Float>();
            }

            boolean reversed = pathY.reversed;
            SparseDoubleMap spline = pointY.spline;
            Iterator it = null;
            if (spline != null) it = spline.iterator();

            // shape collects the outline used for shading, stripe the current dashed piece
            Path shape = null;
            Path stripe = null;
            RectF bbox = null;
            float lastx = 0, lasty = 0;
            boolean newStripe = true;
            Point2D q, p = pointY;
            while(true) {
                boolean fromSpline;
                // Each raw point is visited first, then the spline points that follow it. Only raw
                // points (fromSpline false) can feed axisX.
                if (it != null && it.hasNext()) {
                    q = (Point2D) it.next();
                    fromSpline = true;
                } else {
                    q = p.next;
                    if (q == null) break;
                    SparseDoubleMap spline2 = q.spline;
                    if (spline2 != null) {
                        it = spline2.iterator();
                    } else {
                        it = null;
                    }
                    p = q;
                    fromSpline = false;
                }

                double wx1 = q.valueX;
                double wy1 = q.valueY;
                boolean ok;
                // A NaN value breaks the curve. reversed is set when a point follows a gap, so a
                // gap on both sides means the previous point is isolated and is drawn as a dot.
                if (Double.isNaN(wy1)) {
                    if (reversed) {
                        // previous point was isolated
                        float x = (float)((lx ? Math.log(wx) : wx) * xScale + originX);
                        float y = (float)((ly ? Math.log(wy) : wy) * yScale + originY);

                        if (x < max) {
                            canvas.drawCircle(x, y, pointRadius, linePaint);
                        }
                        reversed = false;
                    }
                    wy = wy1;
                    ok = false;
                } else {
                    float sx = (float)((lx ? Math.log(wx1) : wx1) * xScale + originX);
                    float sy = (float)((ly ? Math.log(wy1) : wy1) * yScale + originY);

                    if (draggingY && !fromSpline && cutoff == Math.round(sx * 10)) {
                        if (autoScale2) {
                            if (!Double.isNaN(q.slope)) {
                                slopeX.put(funIdx, q.slope);
                            }
                            Double key = -wy1;
                            // If a value is already present, the entry is nudged by yScale*0.001
                            // so both functions keep an entry. A third equal value overwrites the
                            // nudged one.
                            if (axisX.containsKey(key))
                                axisX.put(key + yScale * 0.001,funIdx);
                            else
                                axisX.put(key,funIdx);
                        } else {
                            axisX.put(-wy1, funIdx);
                        }
                    }

                    if (!Double.isNaN(wy)) {
                        float tx = (float)((lx ? Math.log(wx) : wx) * xScale + originX);
                        float ty = (float)((ly ? Math.log(wy) : wy) * yScale + originY);

                        if (Float.isInfinite(sy)) {
                            sy = sy == Float.NEGATIVE_INFINITY ? bounds.top : bounds.bottom;
                            sx = tx;
                        } else if (Float.isInfinite(ty)) {
                            ty = ty == Float.NEGATIVE_INFINITY ? bounds.top : bounds.bottom;
                            stripeSize = -Math.abs(sy - ty);
                            tx = sx;
                            newStripe = true;
                        }

                        float dx = sx - tx;
                        float dy = sy - ty;
                        wy = wy1;
                        float stripeStep = (float)Math.hypot(dx, dy);
                        // The segment is dropped if it ends at or left of the left edge, or starts
                        // at or right of the right edge.
                        if (!Float.isInfinite(ty) && (!(sx <= min) && !(tx >= max))) {
                            int bottom = bounds.bottom;
                            if (sy > bottom) {
                                if (ty < bottom) {
                                    sy = bottom;
                                    // Moves s along the segment onto the bottom edge. For example,
                                    // t=(0,100), s=(10,300), bottom=200: dx/dy=0.05, so s becomes
                                    // (5,200).
                                    sx = tx + dx / dy * (bottom - ty);
                                    ok = true;
                                } else {
                                    ok = false;
                                }
                            } else {
                                int top = bounds.top;
                                if (!(sy < top)) {
                                    ok = true;
                                } else if (ty > top) {
                                    sx = tx + dx / dy * (top - ty);
                                    sy = top;
                                    ok = true;
                                } else {
                                    ok = false;
                                }
                            }

                            // Clips the start point t to the visible band. The trimmed length is
                            // taken back out of stripeSize so dashes stay aligned with the
                            // unclipped curve, and a new stripe starts because t moved.
                            if (ty > bottom) {
                                if (sy < bottom) {
                                    tx = (tx - sx) / (ty - sy) * (bottom - sy) + sx;
                                    ty = bottom;
                                    float newStripeStep = (float)Math.hypot(sx - tx, sy - ty);
                                    stripeSize = stripeSize + stripeStep - newStripeStep;
                                    stripeStep = newStripeStep;
                                    newStripe = true;
                                } else {
                                    ok = false;
                                }
                            } else {
                                int top = bounds.top;
                                if (ty < top) {
                                    if (sy > top) {
                                        tx = sx + (tx - sx) / (ty - sy) * (top - sy);
                                        ty = top;
                                        float newStripeStep = (float)Math.hypot(sx - tx, sy - ty);
                                        stripeSize = stripeSize + stripeStep - newStripeStep;
                                        stripeStep = newStripeStep;
                                        newStripe = true;
                                    } else {
                                        ok = false;
                                    }
                                }
                            }

                        } else {
                            ok = false;
                        }

                        if (ok) {
                            if (hasPath) {
                                if (newStripe) {
                                    stripe = new Path();
                                    stripe.moveTo(tx, ty);
                                    shapes.add(stripe);
                                    stripesPhases.add(stripeSize);
                                    if (shape == null) {
                                        float x;
                                        // For a shaded path, the fill starts at the page's start
                                        // offset instead of the first visible point.
                                        if (pathY.shaded) {
                                            x = page.startOffset() * scaleX + originX;
                                        } else {
                                            x = tx;
                                        }
                                        // bbox is not a real box. left/top hold the first outline
                                        // point and right/bottom the latest one, which the closing
                                        // edges of the outline are built from.
                                        bbox = new RectF(x, ty, 0, 0);
                                        shape = new Path();
                                        if (pathY.closedPath) {
                                            shape.moveTo(tx, ty);
                                        } else {
                                            if (up) {
                                                shape.moveTo(x, bounds.top);
                                            } else {
                                                shape.moveTo(x, bounds.bottom);
                                            }
                                            if (pathY.shaded) {
                                                shape.lineTo(x, ty);
                                            }
                                            shape.lineTo(tx, ty);
                                        }
                                    } else {
                                        shape.lineTo(tx, ty);
                                    }
                                }

                                stripe.lineTo(sx, sy);
                                shape.lineTo(sx, sy);
                                bbox.right = lastx = sx;
                                bbox.bottom = lasty = sy;
                            } else {
                                canvas.drawLine(tx, ty, sx, sy, linePaint);
                            }
                        } else if (hasShade) {// not ok
                            if (shape == null) {
                                float x;
                                if (ty > bounds.bottom) {
                                    ty = bounds.bottom;
                                } else {
                                    if (ty < bounds.top) ty = bounds.top;
                                }

                                if (pathY.shaded) {
                                    x = pathY.point.position * scaleX + originX;
                                } else {
                                    x = tx;
                                }
                                bbox = new RectF(x, ty, 0, 0);
                                shape = new Path();
                                if (pathY.closedPath) {
                                    shape.moveTo(tx, ty);
                                    lastx = tx;
                                    lasty = ty;
                                } else {
                                    if (up) {
                                        shape.moveTo(x, bounds.top);
                                    } else {
                                        shape.moveTo(x, bounds.bottom);
                                    }
                                    if (pathY.shaded) {
                                        shape.lineTo(x, ty);
                                    }
                                    shape.lineTo(tx, ty);
                                }
                            }

                            if (sy > bounds.bottom) {
                                sy = bounds.bottom;
                            } else {
                                if (sy < bounds.top) sy = bounds.top;
                            }
                            shape.lineTo(sx, sy);
                            bbox.right = sx;
                            bbox.bottom = sy;
                        }
                        reversed = false;
                        stripeSize += stripeStep;
                    } else {
                        wy = wy1;
                        ok = false;
                        reversed = true;
                    }
                }
                // Any segment that is not drawn ends the current stripe, so the next visible
                // segment starts with moveTo instead of joining across the gap.
                newStripe = !ok;
                wx = wx1;
            }

            // Records whether the last point came right after a gap and so has no line drawn to
            // it.
            pathY.hidden = reversed;

            if (hasPath) {
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setAntiAlias(true);

                for (int i = 0; i < shapes.size(); i++) {
                    Path stripePath = shapes.get(i);
                    float phase = stripesPhases.get(i);
                    if (pathY.endPhase < 0 && i == shapes.size() - 1) {
                        phase -= pathY.endPhase + stripeSize;
                        if (i == 0) pathY.startPhase = phase;
                    }
                    pe = dashEffect(pathY.lineStyle, phase);
                    linePaint.setPathEffect(pe);
                    canvas.drawPath(stripePath, linePaint);
                }

                if (hasShade && shape != null) {
                    float right = bbox.right;
                    if (pathY.shaded) {
                        right = page.endOffset() * scaleX + originX;
                        shape.lineTo(right, bbox.bottom);
                    }
                    if (pathY.closedPath) {
                        // A closed outline is filled only when exactly one earlier outline exists,
                        // and the fill covers the area between the two. The outline is still added
                        // to shadeY either way.
                        if (shadeY.size() != 0) {
                            if (shadeY.size() == 1) {
                                Path other = shadeY.get(0);
                                RectF box = new RectF();
                                other.computeBounds(box, true);
                                shape.lineTo(lastx, lasty);
                                shape.lineTo(bbox.left, bbox.top);
                                shape.lineTo(box.left, box.top);
                                shape.addPath(other);
                                shape.lineTo(bbox.right, bbox.bottom);
                                shape.lineTo(lastx, lasty);
                                shape.lineTo(bbox.left, bbox.top);
                                shape.lineTo(box.left, box.top);
                                canvas.drawPath(shape, fillPaint);
                            }
                        }
                    } else {
                        if (up) {
                            shape.lineTo(right, bounds.top);
                        } else {
                            shape.lineTo(right, bounds.bottom);
                        }
                        shape.close();
                        canvas.drawPath(shape, fillPaint);
                    }
                    shadeY.add(shape);
                }

                // Restores the shared paint so later lines and dots are drawn solid and filled.
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setPathEffect(null);
            }
            // The total length is kept only when the curve ended on a visible segment.
            if (!newStripe && pathY.endPhase >= 0) {
                pathY.endPhase = stripeSize;
            }

            return;
        }

        // A path with one point is drawn as a dot unless its value is NaN.
        if (Double.isNaN(wy)) return;
        float x = (float)((lx ? Math.log(wx) : wx) * xScale + originX);
        float y = (float)((ly ? Math.log(wy) : wy) * yScale + originY);

        if (x < max) {
            canvas.drawCircle(x, y, pointRadius, linePaint);
        }
        if (draggingY && cutoff == Math.round(x * 10)) {
            if (autoScale2) {
                if (!Double.isNaN(pointY.slope)) {
                    slopeX.put(funIdx, pointY.slope);
                }
                Double key = -wy;
                if (axisX.containsKey(key))
                    axisX.put(key + yScale * 0.001,funIdx);
                else
                    axisX.put(key,funIdx);
            } else {
                axisX.put(-wy, funIdx);
            }
        }
    }

    /**
     * Draws one Path2D. Intercepts with the trace row go into yValues keyed by value with
     * lineIndex, and slopes go into slopes. Each shade is appended to fillRegions, which is shared
     * across calls so that closed paths can pair with the previous region.
     */
    private void drawFunctionOfY(Canvas canvas, Rect bounds, long xOrigin, long yOrigin, double scaleX, double scaleY,
            SortedMap<Double, Integer> xValues, SortedMap<Double, Integer> yValues, SparseArray<Double> slopes,
            int lineIndex, Path2D path, Page2D window, List<Path> fillRegions) {
        Point2D point = path.point;
        if (point != null) {
            boolean logX = this.settings.isXLogarithmic(this.polarMode);
            boolean logY = this.settings.isYLogarithmic(this.polarMode);
            if (this.draggingY) {
                Segment segment = path.segmentAt(this.getInterceptXD());
                if (segment != null) {
                    for (Point2D p : (List<Point2D>) segment.points) {
                        // Keys are negated, so the sorted map lists these points from the highest
                        // value down. Equal values keep only the last lineIndex.
                        xValues.put(-p.valueX, lineIndex);
                    }
                }
            }
            int top = bounds.top;
            int bottom = bounds.bottom;
            double prevY = point.valueX;
            double prevX = point.valueY;
            float touchOffset = this.lastTouchTime * this.scaleY;
            float originY = yOrigin;
            // Pixel row of the trace line, compared at a tenth of a pixel
            long prevYPixels = Math.round((touchOffset + originY) * 10.0F);
            // A lone point with no successor is drawn only when it lies below the top edge.
            if (point.next == null && !Double.isNaN(prevX)) {
                // A single point: draw it as a dot
                float dotX = (float) ((logX ? Math.log(prevX) : prevX) * scaleX + xOrigin);
                float dotY = (float) ((logY ? Math.log(prevY) : prevY) * scaleY + yOrigin);
                if (dotY > top) {
                    canvas.drawCircle(dotX, dotY, this.pointRadius, this.linePaint);
                }
                // Both sides are rounded at ten times their pixel value, so a point counts as an
                // intercept only when it lies within about a tenth of a pixel of the trace row.
                // For example, 120.04 and 120.02 both give 1200 and match, while 120.06 gives 1201
                // and does not.
                if (this.axesDirty && prevYPixels == Math.round(dotY * 10.0F)) {
                    if (this.autoScale2) {
                        if (!Double.isNaN(point.slope)) {
                            slopes.put(lineIndex, point.slope);
                        }
                        // A second line crossing the trace at the same value would overwrite the
                        // first entry in the sorted map, so the key is nudged down by a thousandth
                        // of scaleX to keep both. With scaleX 50 the key moves by 0.05. Without
                        // autoScale2 the later lineIndex replaces the earlier one.
                        if (yValues.containsKey(prevX)) {
                            yValues.put(prevX - scaleX * 0.001, lineIndex);
                        } else {
                            yValues.put(prevX, lineIndex);
                        }
                    } else {
                        yValues.put(prevX, lineIndex);
                    }
                }
            }
            PathEffect effect = this.dashEffect(path.lineStyle, 0.0F);
            Direction shadeType = path.shadeType;
            boolean hasShade = shadeType != null;
            // Dashed or shaded curves are collected into Paths so the dash phase and fill stay
            // continuous. Plain solid curves are drawn segment by segment with drawLine instead.
            boolean draw = effect != null || hasShade;
            boolean upShade = shadeType == Direction.Up;
            // -1 marks a phase that has not been set yet.
            if (path.startPhase == -1.0F) {
                path.startPhase = 0.0F;
            }
            float phase = path.startPhase;
            List<Path> pathList;
            List<Float> startTimes;
            if (draw) {
                pathList = new ArrayList<>();
                startTimes = new ArrayList<>();
            } else {
                pathList = null;
                startTimes = null;
            }
            boolean wasHidden = path.hidden;
            SparseDoubleMap head = point.spline;
            Iterator coefficients = head != null ? head.iterator() : null;
            float lastX = 0.0F;
            float lastY = 0.0F;
            RectF toVisit = null;
            boolean isNewPath = true;
            Path currentPath = null;
            Path shade = null;
            while (true) {
                Point2D next;
                boolean fromSpline;
                // Spline points between two samples are consumed before moving on to the next
                // sample.
                if (coefficients != null && coefficients.hasNext()) {
                    next = (Point2D) coefficients.next();
                    fromSpline = true;
                } else {
                    next = point.next;
                    if (next == null) {
                        path.hidden = wasHidden;
                        if (draw) {
                            this.linePaint.setStyle(Paint.Style.STROKE);
                            this.linePaint.setAntiAlias(true);
                            for (int k = 0; k < pathList.size(); k++) {
                                Path part = pathList.get(k);
                                float start = startTimes.get(k);
                                // Only the last subpath is shifted back by the stored end phase,
                                // and the start phase is kept when it is also the first subpath.
                                if (path.endPhase < 0.0F && k == pathList.size() - 1) {
                                    start -= path.endPhase + phase;
                                    if (k == 0) {
                                        path.startPhase = start;
                                    }
                                }
                                PathEffect partEffect = this.dashEffect(path.lineStyle, start);
                                this.linePaint.setPathEffect(partEffect);
                                canvas.drawPath(part, this.linePaint);
                            }
                            if (hasShade && shade != null) {
                                float shadeBottom = toVisit.bottom;
                                if (path.shaded) {
                                    shadeBottom = -window.endOffset() * this.scaleY + originY;
                                    shade.lineTo(toVisit.right, shadeBottom);
                                }
                                if (path.closedPath) {
                                    // Fill the area between this curve and the one filled region before it
                                    if (fillRegions.size() != 0 && fillRegions.size() == 1) {
                                        Path topLine = fillRegions.get(0);
                                        RectF bottomLine = new RectF();
                                        topLine.computeBounds(bottomLine, true);
                                        float temp = bottomLine.top;
                                        bottomLine.top = bottomLine.bottom;
                                        bottomLine.bottom = temp;
                                        shade.lineTo(lastX, lastY);
                                        shade.lineTo(toVisit.left, toVisit.top);
                                        shade.lineTo(bottomLine.left, bottomLine.top);
                                        shade.addPath(topLine);
                                        shade.lineTo(toVisit.right, toVisit.bottom);
                                        shade.lineTo(lastX, lastY);
                                        shade.lineTo(toVisit.left, toVisit.top);
                                        shade.lineTo(bottomLine.left, bottomLine.top);
                                        canvas.drawPath(shade, this.fillPaint);
                                    }
                                } else {
                                    if (upShade) {
                                        shade.lineTo(bounds.right, shadeBottom);
                                    } else {
                                        shade.lineTo(bounds.left, shadeBottom);
                                    }
                                    shade.close();
                                    canvas.drawPath(shade, this.fillPaint);
                                }
                                // The shade is recorded even when it was not filled, so a later
                                // closed path can pair with it.
                                fillRegions.add(shade);
                            }
                            this.linePaint.setStyle(Paint.Style.FILL);
                            this.linePaint.setPathEffect(null);
                        }
                        // The end phase is stored only if the curve ended inside a drawn subpath
                        // and no negative end phase was requested.
                        if (!isNewPath && path.endPhase >= 0.0F) {
                            path.endPhase = phase;
                        }
                        return;
                    }
                    SparseDoubleMap nextSpline = next.spline;
                    coefficients = nextSpline != null ? nextSpline.iterator() : null;
                    point = next;
                    fromSpline = false;
                }
                double newXV = next.valueX;
                double newYV = next.valueY;
                boolean inside;
                if (Double.isNaN(newYV)) {
                    if (wasHidden) {
                        // The previous point stands alone: draw it as a dot
                        float dotX = (float) ((logX ? Math.log(prevX) : prevX) * scaleX + xOrigin);
                        if (logY) {
                            prevY = Math.log(prevY);
                        }
                        float dotY = (float) (prevY * scaleY + yOrigin);
                        if (dotY > top) {
                            canvas.drawCircle(dotX, dotY, this.pointRadius, this.linePaint);
                        }
                        inside = false;
                        wasHidden = false;
                    } else {
                        inside = false;
                    }
                } else {
                    double xV = logX ? Math.log(newYV) : newYV;
                    double xBase = xOrigin;
                    float newX = (float) (xV * scaleX + xBase);
                    double yV = logY ? Math.log(newXV) : newXV;
                    double yBase = yOrigin;
                    float newY = (float) (yV * scaleY + yBase);
                    // Only sampled points are checked, never spline points in between, so one
                    // crossing is recorded at most once per sample.
                    if (this.axesDirty && !fromSpline && prevYPixels == Math.round(newY * 10.0F)) {
                        if (this.autoScale2) {
                            if (!Double.isNaN(next.slope)) {
                                slopes.put(lineIndex, next.slope);
                            }
                            // Same nudge as for the single dot: equal values from different lines
                            // keep separate keys.
                            if (yValues.containsKey(newYV)) {
                                yValues.put(newYV - scaleX * 0.001, lineIndex);
                            } else {
                                yValues.put(newYV, lineIndex);
                            }
                        } else {
                            yValues.put(newYV, lineIndex);
                        }
                    }
                    if (!Double.isNaN(prevX) && !Double.isNaN(prevY)) {
                        if (logX) {
                            prevX = Math.log(prevX);
                        }
                        float nextX = (float) (prevX * scaleX + xBase);
                        if (logY) {
                            prevY = Math.log(prevY);
                        }
                        float nextY = (float) (prevY * scaleY + yBase);
                        // A new point at infinite x becomes a horizontal run to the edge at the
                        // previous height.
                        if (Float.isInfinite(newX)) {
                            newX = newX == Float.NEGATIVE_INFINITY ? bounds.left : bounds.right;
                            newY = nextY;
                        } else if (Float.isInfinite(nextX)) {
                            nextX = nextX == Float.NEGATIVE_INFINITY ? bounds.left : bounds.right;
                            // A start at infinite x is pinned to the edge, and the phase is set
                            // back by the width of that run, so the dash pattern is measured from
                            // the real point.
                            phase = -Math.abs(newX - nextX);
                            nextY = newY;
                            isNewPath = true;
                        }
                        float dX = newX - nextX;
                        float dY = newY - nextY;
                        float dT = (float) Math.hypot(dX, dY);
                        // A segment is dropped when its new point is at or below the bottom edge
                        // or its previous point is at or above the top edge. Only the left and
                        // right edges are clipped.
                        if (!Float.isInfinite(nextX) && (!(newY >= bottom) && !(nextY <= top))) {
                            // Clip the segment to the left and right edges
                            int right = bounds.right;
                            if (newX > right) {
                                if (!(nextX < right)) {
                                    inside = false;
                                } else {
                                    // Linear interpolation to the right edge. From (90, 10) to
                                    // (110, 30) with right 100, the slope is 1, giving the end
                                    // point (100, 20).
                                    newY = nextY + dY / dX * (right - nextX);
                                    newX = right;
                                    inside = true;
                                }
                            } else {
                                int left = bounds.left;
                                if (newX < left) {
                                    if (!(nextX > left)) {
                                        inside = false;
                                    } else {
                                        newX = left;
                                        newY = nextY + dY / dX * (left - nextX);
                                        inside = true;
                                    }
                                } else {
                                    inside = true;
                                }
                            }
                            if (nextX > right) {
                                if (!(newX < right)) {
                                    inside = false;
                                } else {
                                    // Clipping the start of the segment moves the dash phase on by
                                    // the clipped-off length, so dashes stay aligned with the
                                    // unclipped curve. For example, with dT 20 and 10 px left
                                    // after clipping, phase gains 10 here and 10 more at the end
                                    // of the step, the same 20 as without clipping.
                                    nextY = (nextY - newY) / (nextX - newX) * (right - newX) + newY;
                                    nextX = right;
                                    float clipped = (float) Math.hypot(newX - nextX, newY - nextY);
                                    phase = phase + dT - clipped;
                                    dT = clipped;
                                    isNewPath = true;
                                }
                            } else {
                                int left = bounds.left;
                                if (nextX < left) {
                                    if (!(newX > left)) {
                                        inside = false;
                                    } else {
                                        nextY = (nextY - newY) / (nextX - newX) * (left - newX) + newY;
                                        nextX = left;
                                        float clipped = (float) Math.hypot(newX - nextX, newY - nextY);
                                        phase = phase + dT - clipped;
                                        dT = clipped;
                                        isNewPath = true;
                                    }
                                }
                            }
                        } else {
                            inside = false;
                        }
                        if (inside) {
                            if (draw) {
                                if (isNewPath) {
                                    currentPath = new Path();
                                    currentPath.moveTo(nextX, nextY);
                                    pathList.add(currentPath);
                                    startTimes.add(Float.valueOf(phase));
                                    // The shade opens once at the first visible point. An open
                                    // shade starts from the right edge for Up and from the left
                                    // edge otherwise, so the region closes against that side.
                                    if (shade == null) {
                                        float startShade;
                                        if (path.shaded) {
                                            startShade = -window.startOffset() * this.scaleY + originY;
                                        } else {
                                            startShade = nextY;
                                        }
                                        // Used as a point holder, not a rectangle: left and top
                                        // keep the start of the shade, right and bottom keep the
                                        // latest point.
                                        toVisit = new RectF(nextX, startShade, 0.0F, 0.0F);
                                        shade = new Path();
                                        if (path.closedPath) {
                                            shade.moveTo(nextX, nextY);
                                        } else {
                                            if (upShade) {
                                                shade.moveTo(bounds.right, startShade);
                                            } else {
                                                shade.moveTo(bounds.left, startShade);
                                            }
                                            if (path.shaded) {
                                                shade.lineTo(nextX, startShade);
                                            }
                                            shade.lineTo(nextX, nextY);
                                        }
                                    } else {
                                        shade.lineTo(nextX, nextY);
                                    }
                                }
                                currentPath.lineTo(newX, newY);
                                shade.lineTo(newX, newY);
                                toVisit.right = newX;
                                toVisit.bottom = newY;
                                lastX = newX;
                                lastY = newY;
                            } else {
                                canvas.drawLine(nextX, nextY, newX, newY, this.linePaint);
                            }
                        } else if (hasShade) {
                            // Off-screen parts still bound the shaded area, clamped to the edges
                            if (shade == null) {
                                int right = bounds.right;
                                if (!(nextX > right)) {
                                    right = bounds.left;
                                    if (nextX < right) {
                                        nextX = right;
                                    }
                                } else {
                                    nextX = right;
                                }
                                float startShade;
                                if (path.shaded) {
                                    startShade = -path.point.position * this.scaleY + originY;
                                } else {
                                    startShade = nextY;
                                }
                                toVisit = new RectF(nextX, startShade, 0.0F, 0.0F);
                                shade = new Path();
                                if (path.closedPath) {
                                    shade.moveTo(nextX, nextY);
                                    lastX = nextX;
                                    lastY = nextY;
                                } else {
                                    if (upShade) {
                                        shade.moveTo(bounds.right, startShade);
                                    } else {
                                        shade.moveTo(bounds.left, startShade);
                                    }
                                    if (path.shaded) {
                                        shade.lineTo(nextX, startShade);
                                    }
                                    shade.lineTo(nextX, nextY);
                                }
                            }
                            int left = bounds.left;
                            if (!(newX < left)) {
                                left = bounds.right;
                                if (newX > left) {
                                    newX = left;
                                }
                            } else {
                                newX = left;
                            }
                            shade.lineTo(newX, newY);
                            toVisit.right = newX;
                            toVisit.bottom = newY;
                        }
                        // The phase grows by the drawn length of every step, visible or not, so
                        // dashes keep their spacing across gaps.
                        phase += dT;
                        wasHidden = false;
                    } else {
                        inside = false;
                        // A segment from a NaN point is skipped, and the new point is marked as
                        // possibly isolated, so it gets a dot if a NaN follows.
                        wasHidden = true;
                    }
                }
                // The next visible segment starts a new subpath whenever this one was not drawn.
                isNewPath = !inside;
                // prevY takes valueX and prevX takes valueY, the same pairing as at the start of
                // the curve.
                prevY = newXV;
                prevX = newYV;
            }
        }
    }

    /**
     * Marks and labels root points using values evaluated from each task's first branch. Windows
     * that are not computed are skipped.
     */
    private void drawPointLabels2(Canvas canvas, LegendLayer.LegendItem item, long cx, long cy, double scaleX, double scaleY) {
        float maxX = this.getWidth();
        ScaleMode modeX = this.settings.chooseXMode(this.polarMode);
        ScaleMode modeY = this.settings.chooseYMode(this.polarMode);
        boolean degreesX = modeX.isDegrees();
        boolean degreesY = modeY.isDegrees();
        boolean logX = modeX.isLogarithmic();
        boolean logY = modeY.isLogarithmic();
        EvalContext dcontext = new EvalContext();
        for (Page2D window : (Iterable<Page2D>) item.decimal) {
            if (!window.computed) {
                continue;
            }
            int pathIndex = 0;
            for (Path2D callable : (Iterable<Path2D>) window) {
                List special = callable.getSpecial();
                if (special != null) {
                    Graph2DTask task = item.icon;
                    // For the first labelled path, labels come from the task's child. Later paths
                    // use the item's task directly.
                    if (pathIndex == 0) {
                        if (task != null) {
                            task = task.child;
                        } else {
                            task = null;
                        }
                    }
                    if (task != null) {
                        List branches = task.branches;
                        if (branches != null && branches.size() != 0) {
                            GraphBranch branch = (GraphBranch) task.branches.get(0);
                            for (Point2D pt : (List<Point2D>) special) {
                                if (pt.pointType != PointType.Root) {
                                    continue;
                                }
                                double value = pt.valueX;
                                // One context is reused, and each root overwrites the variable
                                // before the branch slope is evaluated.
                                dcontext.setVariable(task.var1, new DoubleValue(value));
                                double xV = 0.0;
                                double yV;
                                // The first path is labelled on the x = 0 column, later ones on
                                // the y = 0 row. On a logarithmic axis that zero would map to
                                // negative infinity, so those labels are skipped.
                                if (pathIndex == 0) {
                                    yV = this.evaluateAt(branch.getSlope(), dcontext);
                                    if (Double.isNaN(yV) || logX) {
                                        continue;
                                    }
                                } else {
                                    xV = this.evaluateAt(branch.getSlope(), dcontext);
                                    if (Double.isNaN(xV) || logY) {
                                        continue;
                                    }
                                    yV = 0.0;
                                }
                                float a = (float) ((logX ? Math.log(xV) : xV) * scaleX + cx);
                                float b = (float) ((logY ? Math.log(yV) : yV) * scaleY + cy);
                                // Only the horizontal position is checked against the view.
                                if (!(a < 0.0F) && !(a > maxX)) {
                                    String text = pathIndex == 0 ? this.formatAngle(yV, degreesY, 5)
                                            : this.formatAngle(xV, degreesX, 5);
                                    canvas.drawCircle(a, b, this.pointRadius, this.linePaint);
                                    canvas.drawText(text, a + 4.0F, b - 4.0F, this.linePaint);
                                }
                            }
                            pathIndex++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a two-finger pinch: it scales the pan factors and switches the axis step when a
     * factor leaves the range 0.7 to 2.
     */
    private void handleZoom(MotionEvent event) {
        boolean redraw = false;
        float x0 = event.getX(0);
        float x1 = event.getX(1);
        float y0 = event.getY(0);
        float y1 = event.getY(1);
        float dist = (float) Math.hypot(x1 - x0, y1 - y0);
        // The ratio compares this event with the previous one, since pinchDistance is updated
        // below. Going from 200 to 220 px gives 1.1. Two pointers must be down.
        float zoom = dist / this.pinchDistance;
        float panX;
        // Each pan factor follows the pinch only while its flag is set.
        if (this.animating2) {
            panX = this.panX * zoom;
        } else {
            panX = this.panX;
        }
        float panY;
        if (this.moved) {
            panY = this.panY * zoom;
        } else {
            panY = this.panY;
        }
        BigDecimal stepY = null;
        if (zoom > 1.0F) {
            BigDecimal stepX;
            boolean changed;
            // Past a factor of 2 the axis moves to a finer step and the pan factor is divided by
            // the step ratio. With panX 2.2 and the step going from 10 to 5, panX becomes 1.1.
            // Without a finer step the factor is held at 2.
            if (panX > 2.0F) {
                stepX = this.getAdjustedXStep();
                if (this.isXPrecise() && stepX != null) {
                    panX /= (float) (this.stepX.doubleValue() / stepX.doubleValue());
                    changed = true;
                } else {
                    changed = false;
                    panX = 2.0F;
                    stepX = null;
                }
            } else {
                changed = false;
                stepX = null;
            }
            if (panY > 2.0F) {
                BigDecimal newStepY = this.computeStepY();
                if (this.isYPrecise() && newStepY != null) {
                    panY /= (float) (this.stepY.doubleValue() / newStepY.doubleValue());
                    changed = true;
                    stepY = newStepY;
                } else {
                    panY = 2.0F;
                }
            }
            // A step change goes through zoomIn or zoomOut. Otherwise only the scale is updated
            // and the view is redrawn.
            if (changed) {
                this.updateScale(panX, panY);
                this.zoomIn(stepX, stepY, false);
            } else {
                redraw = true;
            }
        } else if (zoom < 1.0F) {
            BigDecimal stepX;
            boolean changed;
            // Below 0.7 a coarser step is taken. With panX 0.6 and the step going from 1 to 2,
            // panX becomes 1.2. Without one the factor is held at 0.7.
            if (panX < 0.7F) {
                stepX = this.computeStepX();
                if (this.isXWithinLimit() && stepX != null) {
                    double current = this.stepX.doubleValue();
                    panX *= (float) (stepX.doubleValue() / current);
                    changed = true;
                } else {
                    changed = false;
                    panX = 0.7F;
                    stepX = null;
                }
            } else {
                changed = false;
                stepX = null;
            }
            if (panY < 0.7F) {
                BigDecimal newStepY = this.yStepLabel();
                if (this.isYWithinLimit() && newStepY != null) {
                    double current = this.stepY.doubleValue();
                    panY *= (float) (newStepY.doubleValue() / current);
                    changed = true;
                    stepY = newStepY;
                } else {
                    panY = 0.7F;
                }
            }
            if (changed) {
                this.updateScale(panX, panY);
                this.zoomOut(stepX, stepY, false);
            } else {
                redraw = true;
            }
        } else {
            redraw = true;
        }
        // Stored so the next move event measures its zoom from this one.
        this.pinchDistance = dist;
        if (redraw) {
            this.updateScale(panX, panY);
            this.refreshItemBounds(this.model);
            this.requestDraw();
        }
    }

    private void drawXAxisLabels(Canvas canvas, LegendLayer.LegendItem item, long cx, long cy, double scaleX) {
        // Labels sit on the y = 0 row, which has no position on a logarithmic Y scale.
        if (!this.settings.isYLogarithmic(this.polarMode)) {
            float maxX = this.getWidth();
            ScaleMode modeX = this.settings.chooseXMode(this.polarMode);
            boolean degreesX = modeX.isDegrees();
            boolean logX = modeX.isLogarithmic();
            // Right end of the last drawn label, so that labels do not overlap
            float prevX = 0.0F;
            for (Page2D window : (Iterable<Page2D>) item.decimal) {
                if (!window.computed) {
                    continue;
                }
                for (Path2D callable : (Iterable<Path2D>) window) {
                    List special = callable.getSpecial();
                    if (special == null) {
                        continue;
                    }
                    for (Point2D pt : (List<Point2D>) special) {
                        if (pt.pointType == PointType.Root) {
                            double xV = pt.valueX;
                            float a = (float) ((logX ? Math.log(xV) : xV) * scaleX + cx);
                            if (!(a < 0.0F) && !(a > maxX)) {
                                String text = this.formatAngle(xV, degreesX, 5);
                                canvas.drawCircle(a, cy, this.pointRadius, this.linePaint);
                                float textSize = this.linePaint.measureText(text);
                                // Every root gets a dot, but text is drawn only if it starts at or
                                // after the end of the previous label. With a at 100 and a 40 px
                                // wide text, the next label needs a of at least 140.
                                if (!(a < prevX)) {
                                    canvas.drawText(text, 4.0F + a, cy - 4L, this.linePaint);
                                    prevX = a + textSize;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void drawYAxisLabels(Canvas canvas, LegendLayer.LegendItem item, long cx, long cy, double scaleY) {
        // Labels sit on the x = 0 column, which has no position on a logarithmic X scale.
        if (!this.settings.isXLogarithmic(this.polarMode)) {
            float maxY = this.getHeight();
            float fs = this.linePaint.getFontSpacing();
            // Baseline of the last drawn label, so that labels do not overlap
            float prevY = maxY + fs;
            ScaleMode modeY = this.settings.chooseYMode(this.polarMode);
            boolean degreesY = modeY.isDegrees();
            boolean logY = modeY.isLogarithmic();
            for (Page2D window : (Iterable<Page2D>) item.decimal) {
                if (!window.computed) {
                    continue;
                }
                for (Path2D callable : (Iterable<Path2D>) window) {
                    List special = callable.getSpecial();
                    if (special == null) {
                        continue;
                    }
                    for (Point2D pt : (List<Point2D>) special) {
                        if (pt.pointType == PointType.Root) {
                            double yV = pt.valueX;
                            float a = (float) ((logY ? Math.log(yV) : yV) * scaleY + cy);
                            if (!(a < 0.0F) && !(a > maxY)) {
                                float textY = a - 4.0F;
                                canvas.drawCircle(cx, a, this.pointRadius, this.linePaint);
                                // A label is drawn only at least one font spacing above the
                                // previous baseline. With a spacing of 20 after a baseline of 300,
                                // the next one needs 280 or less. The starting value lets the
                                // first label through anywhere on screen.
                                if (!(textY > prevY - fs)) {
                                    canvas.drawText(this.formatAngle(yV, degreesY, 5), cx + 4L, textY, this.linePaint);
                                    prevY = textY;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When the item is collapsed, only hidden Y_fX and X_fY tasks draw anything, and always in
     * their hidden variant. When expanded, the animated setting draws the non-hidden variant and
     * returns early, so the hidden-task pass below it is skipped.
     */
    private void drawSeries(@NonNull Canvas canvas, @NonNull LegendLayer.LegendItem item, long zeroX, long zeroY, double majorStepXD, double majorStepYD, @NonNull Rect rect) {
        Graph2DTask task = item.icon;
        Graph2DTask.Form2D type = task.type;
        if (!item.expandedFlag) {
            if (task.hidden) {
                if (type == Graph2DTask.Form2D.Y_fX) {
                    drawPlotMarks(canvas, item, zeroX, zeroY, majorStepXD, majorStepYD, true);
                } else if (type == Graph2DTask.Form2D.X_fY) {
                    drawSeriesLines(canvas, item, zeroX, zeroY, majorStepXD, majorStepYD, true);
                }
            }
        } else {
            if (type == Graph2DTask.Form2D.Y_fX) {
                if (settings.getAutoRange()) {
                    drawXAxisLabels(canvas, item, zeroX, zeroY, majorStepXD);
                }
                if (settings.getShowTicks()) {
                    drawXTicks(canvas, item, zeroX, zeroY, majorStepXD, majorStepYD);
                }
                if (settings.getAnimated()) {
                    drawPlotMarks(canvas, item, zeroX, zeroY, majorStepXD, majorStepYD, false);
                    return;
                }
                if (item.icon.hidden) {
                    drawPlotMarks(canvas, item, zeroX, zeroY, majorStepXD, majorStepYD, true);
                }
            } else if (type == Graph2DTask.Form2D.X_fY) {
                if (settings.getAutoRange()) {
                    drawYAxisLabels(canvas, item, zeroX, zeroY, majorStepYD);
                }
                if (settings.getShowTicks()) {
                    drawYTicks(canvas, item, zeroX, zeroY, majorStepXD, majorStepYD);
                }
                if (settings.getAnimated()) {
                    drawSeriesLines(canvas, item, zeroX, zeroY, majorStepXD, majorStepYD, false);
                    return;
                }
                if (item.icon.hidden) {
                    drawSeriesLines(canvas, item, zeroX, zeroY, majorStepXD, majorStepYD, true);
                }
            } else if (type == Graph2DTask.Form2D.R_fA) {
                if (settings.getShowTicks()) {
                    drawPoints(canvas, item, zeroX, zeroY, majorStepXD, majorStepYD);
                }
                if (settings.getAnimated()) {
                    drawPointLabels(canvas, item, zeroX, zeroY, majorStepXD, majorStepYD);
                }
            } else if (type == Graph2DTask.Form2D.X_fT || type == Graph2DTask.Form2D.Y_fT) {
                if (settings.getAutoRange()) {
                    drawPointLabels2(canvas, item, zeroX, zeroY, majorStepXD, majorStepYD);
                }
            } else if (type == Graph2DTask.Form2D.P_xy) {
                drawTangentLabels(canvas, rect, item, zeroX, zeroY, majorStepXD, majorStepYD);
            }
        }
    }

    // Picks the variable the task is plotted against and applies it to the expression item.
    private GraphVariable resolveAxis(@NonNull ExpressionItem exprItem, @NonNull LegendLayer.LegendItem item, GraphVariable axis, @NonNull Graph2DTask task) {
        boolean validType;
        if (axis == GraphVariable.T) {
            if (task.var1 == null) {
                task.var1 = new NamedFunction("t", null);
            }
            validType = false;
        } else if (axis != GraphVariable.P && (task.isSimple() || axis == null)) {
            Set vars = task.vars;
            validType = true;
            boolean hasVariables = vars != null && vars.size() > 0;
            boolean isRelation = task.func instanceof RelationalOp;
            if (!hasVariables && isRelation) {
                hasVariables = true;
            }
            switch (task.type) {
                case Y_fX:
                    if (axis != GraphVariable.XY) {
                        if (!hasVariables && axis != null) {
                            validType = false;
                        }
                        if (validType) {
                            // A derived relation is plotted over both coordinates (XY) instead of
                            // a single one.
                            if (task.derived && isRelation) {
                                axis = GraphVariable.XY;
                            } else {
                                axis = GraphVariable.X;
                            }
                        }
                    } else {
                        validType = false;
                    }
                    if (task.var1 == null) {
                        task.var1 = new NamedFunction("x", null);
                    }
                    break;
                case X_fY:
                    if (axis != GraphVariable.XY) {
                        if (!hasVariables && axis != null) {
                            validType = false;
                        }
                        if (validType) {
                            if (task.derived && isRelation) {
                                axis = GraphVariable.XY;
                            } else {
                                axis = GraphVariable.Y;
                            }
                        }
                    } else {
                        validType = false;
                    }
                    if (task.var1 == null) {
                        task.var1 = new NamedFunction("y", null);
                    }
                    break;
                case R_fA:
                    if (!hasVariables && axis != null) {
                        validType = false;
                    }
                    if (validType) {
                        axis = GraphVariable.A;
                    }
                    if (task.var1 == null) {
                        task.var1 = new NamedFunction("\u03b8", null);
                    }
                    break;
                case X_fT:
                    if (axis != null) {
                        validType = false;
                    }
                    if (validType) {
                        axis = GraphVariable.T;
                    }
                    if (task.var1 == null) {
                        task.var1 = new NamedFunction("t", null);
                    }
                    break;
                case Y_fT:
                    if (axis != null) {
                        validType = false;
                    }
                    if (validType) {
                        // A Y_fT task is rewritten in place into an X_fT task with dependent
                        // variable "x". The caller's task object itself changes type, not just the
                        // returned axis.
                        task.type = Graph2DTask.Form2D.X_fT;
                        task.var0 = new NamedFunction("x", null);
                        axis = GraphVariable.T;
                    }
                    if (task.var1 == null) {
                        task.var1 = new NamedFunction("t", null);
                    }
                    break;
                case P_xy:
                    // P_xy is invalid only when the input text is empty and an axis was already
                    // chosen.
                    if (task.input.length() <= 0 && axis != null) {
                        validType = false;
                    }
                    if (validType) {
                        axis = GraphVariable.P;
                    }
                    break;
                default:
                    validType = false;
                    break;
            }
        } else {
            validType = false;
        }
        // With a null axis the expression item is left untouched and the legend item stays
        // visible.
        if (axis != null) {
            if (validType) {
                // Only a form picked in the legend is kept in the row: an untyped row's form is
                // found again in each text typed into it.
                if (exprItem.getType() != null) exprItem.setType(axis.name());
            } else {
                setExpressionType(task, axis);
            }
            item.visible = false;
        }
        return axis;
    }

    private void startFling(int vx, int vy) {
        flingOriginX = offsetX;
        flingOriginY = offsetY;
        final int minX = Integer.MIN_VALUE + 1, maxX = Integer.MAX_VALUE;
        final int minY = Integer.MIN_VALUE + 1, maxY = Integer.MAX_VALUE;
        // The scroller always starts at 0,0 and its position is applied relative to the offsets
        // saved above. The limits span almost the whole int range, so in practice the fling is not
        // clamped.
        scroller.fling(0, 0,
                vx, vy,
                minX, maxX, minY, maxY,
                0, 0);
        scheduleRedrawOnUi();
    }

    @NonNull
    private String formatExpression(@NonNull String input, int maxLength, boolean preferFraction) {
        String result;
        LruCache<Object, String> cache = cacheX;
        String value = cache.get(input);
        if (value == null) {
            Node expr = mathRenderer.parseExpression(input);
            if (expr instanceof Fraction) {
                if (preferFraction) {
                    result = NumberUtils.reduceRational((Fraction) expr).format(true);
                } else {
                    result = expr.format(true);
                }
            } else if (expr instanceof BigIntValue) {
                BigIntValue bigIntValue = (BigIntValue) expr;
                // Integers are rounded to 6 significant digits before formatting.
                result = formatDecimal(new BigDecimal(bigIntValue.getValue(), displayMath), maxLength);
            } else if (expr instanceof Decimal) {
                result = formatDecimal(((Decimal) expr).getValue(), maxLength);
            } else if (expr instanceof RealValue) {
                if (expr instanceof MeasuredQuantity) {
                    result = expr.format(true);
                } else {
                    double number = NumberUtils.toDouble((RealValue) expr);
                    String formatted;
                    if (Double.isFinite(number)) {
                        // Double.toString gives the shortest decimal form, which is then rounded
                        // to 6 significant digits before formatting.
                        formatted = formatDecimal(new BigDecimal(Double.toString(number), displayMath), maxLength);
                    } else if (Double.isNaN(number)) {
                        formatted = "NaN";
                    } else if (number < 0.0) {
                        formatted = "-Inf";
                    } else {
                        formatted = "Inf";
                    }
                    result = formatted;
                }
            } else {
                // An unparsable input yields an empty label, which is cached like any other
                // result.
                result = expr != null ? expr.format(true) : "";
            }
            cache.put(input, result);
        } else {
            result = value;
        }
        return result;
    }

    @NonNull
    private String formatDecimal(@NonNull BigDecimal bd, int precision) {
        String text;
        LruCache<Object, String> cache = cacheY;
        String value = cache.get(bd);
        if (value == null) {
            int scale = bd.scale();
            // Small fractions whose scale exceeds the precision use significant digits. For
            // example, 0.0001234567 has scale 10; with precision 6 it is printed with 7
            // significant digits.
            if (scale > precision) {
                text = Constants.formatSignificant(bd.doubleValue(), precision + 1);
            } else if (scale >= -3 && bd.precision() < precision + 1) {
                text = Constants.formatPlain(bd.toPlainString());
            } else {
                double value2 = bd.doubleValue();
                if (Double.isInfinite(value2)) {
                    // A value too large for a double cannot go through formatSignificant. It is
                    // rounded instead to max(1, 6 - 5) = 1 significant digit and printed in
                    // BigDecimal notation, e.g. 1E+400.
                    int mantissaDigits = Math.max(1, displayMath.getPrecision() - 5);
                    bd = bd.round(new MathContext(mantissaDigits));
                    text = bd.toString();
                } else {
                    text = Constants.formatSignificant(value2, precision + 1);
                }
            }
            cache.put(bd, text);
        } else {
            text = value;
        }
        return text;
    }

    @NonNull
    private String formatAngle(double angle, boolean degreeMode, int xPrecision) {
        String label;
        if (Double.isNaN(angle)) {
            label = "-";
        } else if (degreeMode) {
            // Radians are converted to degrees, e.g. π/2 becomes 90 followed by a degree sign. NaN
            // becomes "-".
            label = Constants.formatFixed(angle / Math.PI * 180.0, xPrecision) + "\u00b0";
        } else {
            label = Constants.formatFixed(angle, xPrecision);
        }
        return label;
    }

    /**
     * Returns the sampling range of the task: its own step count, or the matching pair from the defaults.
     */
    @NonNull
    public long[] computeBounds(Graph2DTask task, @NonNull long[] defaults) {
        // The defaults are read in pairs: [0],[1] for functions of x or of t in Y_fT; [2],[3] for
        // functions of y or X_fT; [4],[5] for polar. P_xy always gets {0, 1}. Any other type gets
        // {0, 0}.
        long min = 0L, max;
        GraphRange range = task.range;
        // Assigning max inside the condition reads range.steps only when range is non-null. A task
        // with its own positive step count always gets {0, steps}.
        if (range == null || (max = range.steps) <= 0L) {
            switch (task.type) {
                case X_fY:
                case X_fT:
                    min = defaults[2];
                    max = defaults[3];
                    break;
                case Y_fX:
                case Y_fT:
                    min = defaults[0];
                    max = defaults[1];
                    break;
                case R_fA:
                    min = defaults[4];
                    max = defaults[5];
                    break;
                case P_xy:
                    max = 1L;
                    break;
                default:
                    max = 0L;
                    break;
            }
        }
        return new long[] {min, max};
    }

    /**
     * @param task     the task
     * @param defaults the min/max defaults
     * @return the number of points to plot for the task
     */
    public int computeTickCount(Graph2DTask task, @NonNull long[] defaults) {
        int count = 50;
        switch (task.type) {
            case X_fY:
                // Half the span plus one, but never below 10. For example, defaults[2] = -100 and
                // defaults[3] = 100 give 201 / 2 = 100.
                count = Math.max((int) ((defaults[3] - defaults[2] + 1L) / 2L), 10);
                break;
            case Y_fX:
                count = Math.max((int) ((defaults[1] - defaults[0] + 1L) / 2L), 10);
                break;
            case R_fA:
                count = 36;
                break;
            case X_fT:
            case Y_fT:
                GraphRange range = task.range;
                if (range != null) {
                    int max = 50;
                    // Half of steps + 1, capped at 50. A parametric task without a range keeps the
                    // initial 50.
                    count = Math.min((int) ((range.steps + 1L) / 2L), max);
                }
                break;
        }
        return count;
    }

    @Override
    protected void drawGraph(@NonNull Canvas canvas) {
        final long zeroX = getZeroX();
        final long zeroY = getZeroY();
        final LegendLayer model = this.model;
        final int backgroundColor = colorScheme.backgroundColor;
        // The background is drawn first and the grid before the items, so series are painted on
        // top of the grid.
        canvas.drawColor(backgroundColor);
        drawGrid(canvas, zeroX, zeroY);
        drawLayers(canvas, zeroX, zeroY, model);
    }

    @Override
    public void computeScroll() {
        boolean active = false;
        if (scroller.computeScrollOffset()) {
            int currentX = scroller.getCurrX();
            int currentY = scroller.getCurrY();
            // Scroller pixels are converted to graph units by dividing by the scale. For example,
            // currX = 100 at scaleX = 50 moves the view 2 units from the fling origin.
            offsetX = flingOriginX - currentX / scaleX;
            offsetY = flingOriginY - currentY / scaleY;
            refreshItemBounds(model);
            active = true;
        }
        // Both the fling and the legend animation must be advanced every frame. Redrawing
        // continues while either is still running.
        active |= animator.computeScroll2();
        if (active) {
            scheduleRedrawOnUi();
        }
    }

    @Override
    public synchronized void setDataSeries(@NonNull ExpressionList expressionList, @Nullable String formula) {
        // Each call takes a new generation number; reset() also increments it.
        int generation = ++gridIndex;
        // The items are copied so the prepare task does not depend on later changes to the
        // caller's list.
        List<ExpressionItem> items = new ArrayList<>(expressionList.getItems());
        activePointer = expressionList.getSelectedIndex();
        expression = formula;
        PrepareGraphTask task = new PrepareGraphTask(items, generation, activePointer);
        try {
            evaluationCache.execute(task);
        } catch (RuntimeException re) {
            task.error = new ErrorInfo(items.toString(), re);
            task.onPostExecute(null);
        }
    }

    protected void resetView() {
        offsetX = 0.0;
        offsetY = 0.0;
        resetScale();
        rebuildSeries(model);
        requestDraw();
    }

    public us.evveno.android.graph.GraphSettings getSettings() {
        return settings;
    }

    @Override
    public Paint getTextPaint() {
        return axisPaint;
    }

    public synchronized void rebuildSeries(@Nullable LegendLayer model) {
        if (model == null) {
            return;
        }
        List<LegendLayer.LegendItem> items = model.items;
        long[] fullRange = computeBounds(5, 5);
        int count = items.size();
        for (int i = 0; i < count; i++) {
            LegendLayer.LegendItem item = items.get(i);
            Graph2DLoader detail = item.detail;
            // The previous loader is shut down before it is replaced, so at most one loader per
            // item stays active.
            if (detail != null) {
                detail.shutdown();
            }
            Graph2DLoader loader = createLoader(item.icon, item, fullRange);
            item.detail = loader;
            // The loader is also stored under the item's depth, replacing any earlier entry at
            // that depth.
            cachedValues.put(item.depth, loader);
            long[] bounds = computeBounds(item.icon, fullRange);
            checkBounds(item, fullRange, bounds);
            item.decimal = loader.loadRange(bounds[0], bounds[1]);
        }
    }

    protected void showProgress() {
        if (progressBar != null) {
            post(() -> progressBar.setVisibility(View.VISIBLE));
        }
    }

    @Override
    public void reset() {
        ++gridIndex;

        clearLoaders();
        errorInfo = null;

        offsetX = 0.0;
        offsetY = 0.0;
        polarMode = false;
        axisLocked = false;
        activePointer = 0;
        expression = null;

        animator.resetScroll();

        resetScale();

        // View visibility and redraw are posted so they run on the UI thread, even if reset() is
        // called from another thread.
        post(() -> {
            View progress = progressBar;
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
            View error = errorView;
            if (error != null) {
                error.setVisibility(View.GONE);
            }
            requestDraw();
        });
    }

    void showDomainDialog() {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.set_domain_menu);
        builder.setCancelable(true);
        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final View group = inflater.inflate(R.layout.set_domain, null);
        final CheckBox checkBoxMove = group.findViewById(R.id.domainLockMove);
        checkBoxMove.setChecked(settings.isMoveLocked());
        final CheckBox checkBoxZoom = group.findViewById(R.id.domainLockZoom);
        checkBoxZoom.setChecked(settings.isZoomLocked());
        final long[] bounds = computeBounds(0, 0);
        boolean xFixed;
        boolean degreesX;
        boolean degreesY;
        boolean logScaleY;
        double majorStepX = getMajorStepXD();
        double majorStepY = getMajorStepYD();
        boolean logScaleX;
        boolean yFixed;
        // In polar mode both axes follow the alternate X mode, and the Y bounds can never be
        // edited.
        if (polarMode) {
            ScaleMode scaleMode = settings.getXModeAlt();
            logScaleY = logScaleX = scaleMode.isLogarithmic();
            xFixed = !settings.isXAdjustable(polarMode) || logScaleX;
            degreesY = degreesX = scaleMode.isDegrees();
            if (degreesX) {
                // The steps are held in radians. They are shown in degrees, and the entered bounds
                // are converted back below.
                majorStepX = majorStepX * (180.0 / Math.PI);
                majorStepY = majorStepY * (180.0 / Math.PI);
            }
            yFixed = true;
        } else {
            ScaleMode scaleMode = settings.getXMode();
            logScaleX = scaleMode.isLogarithmic();
            xFixed = !settings.isXAdjustable(polarMode) || logScaleX;
            degreesX = scaleMode.isDegrees();
            if (degreesX) {
                majorStepX = majorStepX * (180.0 / Math.PI);
            }
            scaleMode = settings.getYMode();
            logScaleY = scaleMode.isLogarithmic();
            yFixed = !settings.isYAdjustable(polarMode) || logScaleY;
            degreesY = scaleMode.isDegrees();
            if (degreesY) {
                majorStepY = majorStepY * (180.0 / Math.PI);
            }
        }
        final EditText editMinX = group.findViewById(R.id.domainMinX);
        // A bound is majorStep * bound / maxLabels, or majorStep raised to bound / maxLabels on a
        // log scale. For example, step 2, bound -10 and maxLabels 5 give -4. On a log scale, step
        // 10 and bound 10 give 100.
        double v = logScaleX ? Math.pow(majorStepX, (double) bounds[0] / (double) maxLabels) : majorStepX * (double) bounds[0] / (double) maxLabels;
        final String minXText = Constants.formatFixed(v, 6);
        editMinX.setText(minXText);
        // On a log scale the minimum field is disabled. The maximum field is disabled only when
        // the axis is fixed.
        if (logScaleX) {
            editMinX.setEnabled(false);
        }
        final EditText editMaxX = group.findViewById(R.id.domainMaxX);
        v = logScaleX ? Math.pow(majorStepX, (double) bounds[1] / (double) maxLabels) : majorStepX * (double) bounds[1] / (double) maxLabels;
        final String maxXText = Constants.formatFixed(v, 6);
        editMaxX.setText(maxXText);
        if (xFixed) {
            editMaxX.setEnabled(false);
        }
        final EditText editMinY = group.findViewById(R.id.domainMinY);
        v = logScaleY ? Math.pow(majorStepY, (double) bounds[2] / (double) maxLabels) : majorStepY * (double) bounds[2] / (double) maxLabels;
        final String minYText = Constants.formatFixed(v, 6);
        editMinY.setText(minYText);
        if (logScaleY) {
            editMinY.setEnabled(false);
        }
        final EditText editMaxY = group.findViewById(R.id.domainMaxY);
        v = logScaleY ? Math.pow(majorStepY, (double) bounds[3] / (double) maxLabels) : majorStepY * (double) bounds[3] / (double) maxLabels;
        final String maxYText = Constants.formatFixed(v, 6);
        editMaxY.setText(maxYText);
        if (yFixed) {
            editMaxY.setEnabled(false);
        }
        builder.setNegativeButton(R.string.cancel_button, null);
        boolean finalDegreesX = degreesX;
        boolean finalDegreesY = degreesY;
        builder.setPositiveButton(R.string.ok_button, (dialog, which) -> {
            final SharedPreferences preferences = settings.getPreferences();
            final SharedPreferences.Editor editor = preferences.edit();
            // The bounds are stored only when the move-lock box is checked. The view is still
            // rescaled to the entered values either way.
            final boolean sync = checkBoxMove.isChecked();
            if (settings.isMoveLocked() != sync) {
                settings.setMoveLocked(sync);
                editor.putBoolean("graphLockMove", sync);
            }
            final boolean locked = checkBoxZoom.isChecked();
            if (settings.isZoomLocked() != locked) {
                settings.setZoomLocked(locked);
                editor.putBoolean("graphLockZoom", locked);
            }
            // X axis min
            String minX = editMinX.getText().toString();
            if (finalDegreesX) {
                minX = Double.toString(parseNumber(minX) * Math.PI / 180.0);
            }
            if (sync && !minX.equals(settings.getXMin())) {
                settings.setXMin(minX);
                editor.putString("graphMinX", minX);
            }
            String maxX = editMaxX.getText().toString();
            if (finalDegreesX) {
                maxX = Double.toString(parseNumber(maxX) * Math.PI / 180.0);
            }
            if (sync && !maxX.equals(settings.getXMax())) {
                settings.setXMax(maxX);
                editor.putString("graphMaxX", maxX);
            }
            // Y axis min
            String minY = editMinY.getText().toString();
            if (finalDegreesY) {
                minY = Double.toString(parseNumber(minY) * Math.PI / 180.0);
            }
            if (sync && !minY.equals(settings.getYMin())) {
                settings.setYMin(minY);
                editor.putString("graphMinY", minY);
            }
            String maxY = editMaxY.getText().toString();
            if (finalDegreesY) {
                maxY = Double.toString(parseNumber(maxY) * Math.PI / 180.0);
            }

            if (sync && !maxY.equals(settings.getYMax())) {
                settings.setYMax(maxY);
                editor.putString("graphMaxY", maxY);
            }
            // apply() writes the preferences asynchronously. The in-memory settings are already
            // updated above.
            editor.apply();
            autoScaleAxes(minX, maxX, minY, maxY);
            rebuildSeries(model);
            requestDraw();
        });
        builder.setView(group);
        final AlertDialog alert = builder.create();
        alert.show();
        // AlertDialog creates its buttons only in show(), so the OK button is fetched afterwards.
        Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        RangeInputWatcher watcherX = xFixed ? null : new RangeInputWatcher(editMinX, editMaxX);
        RangeInputWatcher watcherY = yFixed ? null : new RangeInputWatcher(editMinY, editMaxY);
        // OK is enabled only when every watcher that exists reports valid input. A fixed axis has
        // no watcher and is not checked.
        final ValidityListener listener = valid -> {
            if (valid) {
                if ((watcherX != null && !watcherX.isValid()) ||
                        (watcherY != null && !watcherY.isValid())) {
                    return;
                }
                ok.setEnabled(true);
            } else {
                ok.setEnabled(false);
            }
        };
        if (!xFixed) {
            watcherX.setListener(listener);
        }
        if (!yFixed) {
            watcherY.setListener(listener);
        }
    }

    /*
     * A 2D graph view that reads and writes its axis state through preferences, lists roots, critical
     * points and intersections per legend item, and reloads each item's points when the visible area
     * changes.
     */
    @Override
    public void applySettings(PreferencesWrapper pref) {
        super.applySettings(pref);
        settings.setAutoRange(pref.getBoolean("showRoots", true));
        settings.setShowTicks(pref.getBoolean("showCriticals", true));
        settings.setAnimated(pref.getBoolean("showIntersections", false));
        settings.setIndependentZoom(pref.getBoolean("graphXYIndependentZoom", false));
        settings.setXScaleMode(ScaleMode.valueOf(pref.getString("graphXScaleType", "standard")));
        settings.setXScale(pref.getString("graphXScale", "1"));
        settings.setYScaleMode(ScaleMode.valueOf(pref.getString("graphYScaleType", "standard")));
        settings.setYScale(pref.getString("graphYScale", "1"));
        settings.setRScaleMode(ScaleMode.valueOf(pref.getString("graphRScaleType", "standard")));
        settings.setRScale(pref.getString("graphRScale", "1"));
        settings.setTStart(pref.getString("graphTStart", "0"));
        settings.setTEnd(pref.getString("graphTEnd", "10"));
        settings.setTStep(pref.getString("graphTStep", "0.1"));
        String thetaStartString = pref.getString("graphThetaStart", "0");
        String thetaEndString = pref.getString("graphThetaEnd", "360");
        // The theta range is kept as a number of angle steps
        int angleStep = settings.tickCount;
        int end = 360 / angleStep;
        int start = 0;

        // If a stored value doesn't parse as an integer, start stays 0 and end stays at the full
        // turn.
        try {
            start = Integer.parseInt(thetaStartString) / angleStep;
        } catch (Exception e) {
        }

        try {
            end = Integer.parseInt(thetaEndString) / angleStep;
        } catch (Exception e) {
        }

        // A reversed pair is swapped, so thetaStart never exceeds thetaEnd.
        if (start > end) {
            int temp = end;
            end = start;
            start = temp;
        }

        settings.thetaStart = start;
        settings.thetaEnd = end;

        // If a stored step, position or offset doesn't parse, the field keeps whatever value it
        // had before this call.
        try {
            String strX = pref.getString("graphStepX", "1");
            stepX = new BigDecimal(strX);
        } catch (RuntimeException exc) {
        }
        try {
            String strY = pref.getString("graphStepY", "1");
            stepY = new BigDecimal(strY);
        } catch (RuntimeException exc) {
        }
        try {
            offsetX = Double.parseDouble(pref.getString("graphPositionX", "0"));
        } catch (RuntimeException exc) {
        }
        try {
            offsetY = Double.parseDouble(pref.getString("graphPositionY", "0"));
        } catch (RuntimeException exc) {
        }
        panX = pref.getFloat("graphZoomX", 1f);
        panY = pref.getFloat("graphZoomY", 1f);

        polarMode = pref.getBoolean("graphIsPolar", false);
        ScaleMode xLastMode;
        ScaleMode yLastMode;

        xLastMode = ScaleMode.valueOf(pref.getString("graphLastXScaleType", "standard"));
        yLastMode = ScaleMode.valueOf(pref.getString("graphLastYScaleType", "standard"));

        // The saved zoom is reapplied only if the scale modes it was saved under (see
        // savePreferences) equal the current ones. Otherwise it would be read in the wrong units,
        // so the scale is reset instead.
        if (xLastMode == settings.chooseXMode(polarMode) &&
            yLastMode == settings.chooseYMode(polarMode)) {
            updateUnitScale();
            updateScale(panX, panY);
        } else {
            resetScale();
        }

        settings.setMoveLocked(pref.getBoolean("graphLockMove", false));
        settings.setZoomLocked(pref.getBoolean("graphLockZoom", false));
        settings.setXMin(pref.getString("graphMinX", null));
        settings.setXMax(pref.getString("graphMaxX", null));
        settings.setYMin(pref.getString("graphMinY", null));
        settings.setYMax(pref.getString("graphMaxY", null));

        // This runs after the zoom above has been restored, so in auto-scale mode an explicit axis
        // range wins over the saved zoom.
        if (autoScale && settings.isRangeSet()) {
            autoScaleAxes(settings.getXMin(), settings.getXMax(),
                settings.getYMin(), settings.getYMax());
        }

        settings.setPreferences(pref);
        applyThemePreferences(pref.getBase());
    }

    void showPointsList() {
        Context context = getContext();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setTitle(R.string.special_points_menu);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.ok_button, null);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        View dialogContent = inflater.inflate(R.layout.graph_info, null);
        ViewGroup scrollContent = dialogContent.findViewById(R.id.infoLayout);
        LegendLayer model = this.model;

        // With no legend items, this returns before any dialog is shown.
        if (model == null || model.items.size() == 0) {
            return;
        }

        // itemBounds is read as [x0, x1, y0, y1] and multiplied by unitX or unitY below to get
        // graph coordinates.
        long[] itemBounds = computeBounds(5, 5);
        double unitX = getMajorStepXD() / maxLabels;
        double unitY = getMajorStepYD() / maxLabels;
        List items = model.items;
        int itemsCount = items.size();
        int verticalPadding = model.getVerticalPadding();
        int horizontalPadding = model.getHorizontalPadding();

        for (int i = 0; i < itemsCount; i++) {
            LegendLayer.LegendItem entry = (LegendLayer.LegendItem) items.get(i);
            Page2DSet points = entry.decimal;
            TextBlock block = entry.primaryElement;
            Graph2DTask item = entry.icon;

            // Items that have no rendered formula, no computed points or empty input get no
            // section.
            if (block == null || points == null || item == null ||
                TextUtils.isEmpty(item.input)) {
                continue;
            }

            RectF blockBounds = block.getBounds();
            // The bitmap is the formula's size plus padding. Half the padding goes on each side.
            // Example: a 100x40 block with 20x10 padding gives a 120x50 bitmap, with the block
            // drawn from (10, 5).
            Bitmap bitmap = Bitmap.createBitmap(
                (int)blockBounds.width() + horizontalPadding,
                (int)blockBounds.height() + verticalPadding, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(colorScheme.backgroundColor);
            canvas.translate(-blockBounds.left + horizontalPadding / 2f,
                -blockBounds.top + verticalPadding / 2f);

            // Focus is cleared only while drawing, so the snapshot never shows a focus state, and
            // it is restored afterwards.
            boolean originalFocus = block.isFocused();

            block.setFocused(false);
            block.draw(canvas);
            block.setFocused(originalFocus);

            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bitmap);
            scrollContent.addView(imageView);

            Graph2DTask.Form2D form = item.type;
            boolean paramMode = form == Graph2DTask.Form2D.X_fT ||
                form == Graph2DTask.Form2D.Y_fT;
            double rangeMin,
                rangeMax;
            // Y=f(x) is searched over the visible x span and X=f(y) over the visible y span. Polar
            // and parametric forms are searched without bounds, because their parameter doesn't
            // map to a screen axis.
            if (form == Graph2DTask.Form2D.Y_fX) {
                rangeMin = itemBounds[0] * unitX;
                rangeMax = itemBounds[1] * unitX;
            } else if (form == Graph2DTask.Form2D.R_fA ||
                paramMode) {
                rangeMax = Double.POSITIVE_INFINITY;
                rangeMin = Double.NEGATIVE_INFINITY;
            } else {
                rangeMin = itemBounds[2] * unitY;
                rangeMax = itemBounds[3] * unitY;
            }

            ScaleMode xMode = settings.chooseXMode(polarMode);
            ScaleMode yMode = settings.chooseYMode(polarMode);
            boolean degreesX = xMode == ScaleMode.degrees;
            boolean degreesY = yMode == ScaleMode.degrees;
            // This uses the x-axis mode, the same as degreesX.
            boolean plotDegrees = xMode == ScaleMode.degrees;

            Set roots = points.rootsInRange(rangeMin, rangeMax);
            Set allExtrae = points.extremaInRange(rangeMin, rangeMax);
            Set intersections = points.pointsInRange(rangeMin, rangeMax);

            // When intersections exist, an empty roots or criticals table is hidden rather than
            // showing a "none" text.
            boolean hasIntersections = intersections.size() > 0;
            ViewGroup viewContent = (ViewGroup)inflater.inflate(
                R.layout.graph_info_table, scrollContent, false);
            TextView rootView = viewContent.findViewById(R.id.rootsContent);

            if (roots.size() > 0) {
                if (paramMode) {
                    StringBuilder contentTime = new StringBuilder();
                    StringBuilder contentTimeX = new StringBuilder();
                    StringBuilder contentTimeY = new StringBuilder();
                    // Each column starts with its header line, so every data row, including the
                    // first, is preceded by a newline.
                    contentTime.append("t");
                    contentTimeX.append("x");
                    contentTimeY.append("y");
                    // Roots found on path 0 are shown as zeros of x(t): x is printed as 0.0 and y
                    // is evaluated at that t. All other roots are shown as zeros of y(t).
                    Set pathSet = points.rootsOnPath(rangeMin, rangeMax, 0);
                    Graph2DTask pickItem = entry.icon;
                    Expression xExpr = new AlgebraMarker();
                    Expression yExpr = new AlgebraMarker();
                    Variable xVar;
                    Variable yVar;
                    if (pickItem != null) {
                        xVar = pickItem.var1;
                        if (pickItem.branches != null &&
                            pickItem.branches.size() > 0) {
                            xExpr = ((GraphBranch) pickItem.branches.get(0)).getExpr();
                        }

                        Graph2DTask child = pickItem.child;
                        if (child != null) {
                            yVar = child.var1;
                            if (child.branches != null &&
                                child.branches.size() > 0) {
                                yExpr = ((GraphBranch) child.branches.get(0)).getExpr();
                            }
                        } else {
                            yVar = null;
                        }
                    } else {
                        yVar = null;
                        xVar = null;
                    }

                    EvalContext evalContext = new EvalContext();
                    Point2D lastRoot = null;

                    for (Point2D root : (Set<Point2D>) roots) {
                        // This compares references with the previous root only, so just an
                        // immediately repeated object is skipped.
                        if (lastRoot == root) {
                            continue;
                        }

                        if (contentTime.length() > 0) {
                            contentTime.append("\n");
                            contentTimeX.append("\n");
                            contentTimeY.append("\n");
                        }

                        contentTime.append(
                            Constants.formatSignificant(root.valueX, 6));
                        if (pathSet.contains(root)) {
                            evalContext.bind(yVar, new DoubleValue(root.valueX));
                            double value = evaluateAt(yExpr, evalContext);
                            if (!Double.isNaN(value)) {
                                contentTimeY.append(
                                    formatAngle(value, degreesY, 6));
                            } else {
                                contentTimeY.append("-");
                            }

                            contentTimeX.append("0.0");
                        } else {
                            evalContext.bind(xVar, new DoubleValue(root.valueX));
                            double value = evaluateAt(xExpr, evalContext);
                            if (!Double.isNaN(value)) {
                                contentTimeX.append(
                                    formatAngle(value, degreesX, 6));
                            } else {
                                contentTimeX.append("-");
                            }

                            contentTimeY.append("0.0");
                        }
                        lastRoot = root;
                    }

                    TextView tColumn = (TextView)viewContent.findViewById(R.id.rootsTColumn);
                    TextView xColumn = (TextView)viewContent.findViewById(R.id.rootsXColumn);
                    TextView yColumn = (TextView)viewContent.findViewById(R.id.rootsYColumn);
                    tColumn.setText(contentTime);
                    xColumn.setText(contentTimeX);
                    yColumn.setText(contentTimeY);
                    // In parametric mode the t/x/y table replaces the single roots column.
                    viewContent.findViewById(R.id.rootsLayout).setVisibility(
                        View.GONE);
                    viewContent.findViewById(R.id.rootsTLayout).setVisibility(
                        View.VISIBLE);
                } else {
                    StringBuilder contentRoot = new StringBuilder();
                    Graph2DTask.Form2D headerType = item.type;
                    if (headerType == Graph2DTask.Form2D.Y_fX) {
                        contentRoot.append("x");
                    } else if (headerType == Graph2DTask.Form2D.X_fY) {
                        contentRoot.append("y");
                    } else if (headerType == Graph2DTask.Form2D.R_fA) {
                        contentRoot.append("\u03b8");
                    }

                    Point2D rootFrom = null;

                    for (Point2D root : (Set<Point2D>) roots) {
                        if (rootFrom == root) {
                            continue;
                        }

                        if (contentRoot.length() > 0) {
                            contentRoot.append("\n");
                        }

                        Graph2DTask.Form2D rootType = item.type;
                        // Polar roots are printed in degrees with 2 decimals, then a slash, then
                        // radians. For example, π/2 shows as 90.00 followed by its radian value.
                        if (rootType == Graph2DTask.Form2D.R_fA) {
                            contentRoot.append(
                                Constants.formatFixed(
                                    180.0 * root.valueX / 3.141592653589793,
                                    2));
                            contentRoot.append("/");
                            contentRoot.append(
                                Constants.formatSignificant(root.valueX, 6));
                        } else if (rootType == Graph2DTask.Form2D.Y_fX) {
                            contentRoot.append(
                                formatAngle(root.valueX, degreesX, 6));
                        } else {
                            contentRoot.append(
                                formatAngle(root.valueX, degreesY, 6));
                        }

                        rootFrom = root;
                    }

                    rootView.setText(contentRoot);
                }
            } else if (hasIntersections) {
                viewContent.findViewById(R.id.rootsLayout).setVisibility(
                    View.GONE);
            } else {
                rootView.setText("No roots");
            }

            TextView extraeXView = (TextView)viewContent.findViewById(R.id.criticalsXColumn);
            TextView extraeYView = (TextView)viewContent.findViewById(R.id.criticalsYColumn);

            if (allExtrae.size() > 0) {
                if (paramMode) {
                    StringBuilder contentTime = new StringBuilder();
                    StringBuilder contentTimeX = new StringBuilder();
                    StringBuilder contentTimeY = new StringBuilder();
                    StringBuilder contentTimeType = new StringBuilder();
                    contentTime.append("t");
                    contentTimeX.append("x");
                    contentTimeY.append("y");
                    contentTimeType.append("type");
                    Set takenTimeExtrae = points.extremaOnPath(rangeMin, rangeMax, 0);
                    // The negative-infinity start lets the first extremum through. After that,
                    // consecutive extrema with the same t are shown once.
                    double lastValue = Double.NEGATIVE_INFINITY;

                    for (Point2D extrae : (Set<Point2D>) allExtrae) {
                        double value = extrae.valueX;
                        if (lastValue == value) {
                            continue;
                        }

                        if (contentTime.length() > 0) {
                            contentTime.append("\n");
                            contentTimeX.append("\n");
                            contentTimeY.append("\n");
                            contentTimeType.append("\n");
                        }

                        contentTime.append(
                            Constants.formatSignificant(value, 6));
                        // Extrema on path 0 belong to x(t), so their value goes in the x column.
                        // The others belong to y(t).
                        if (takenTimeExtrae.contains(extrae)) {
                            contentTimeX.append(
                                formatAngle(extrae.valueY, degreesX, 6));
                            contentTimeY.append("-");
                        } else {
                            contentTimeX.append("-");
                            contentTimeY.append(
                                formatAngle(extrae.valueY, degreesY, 6));
                        }

                        // Type names are cut to four characters to keep the column narrow; for
                        // example, "minimum" would show as "mini".
                        String extraePoint = extrae.pointType.toString();
                        if (extraePoint.length() > 4) {
                            extraePoint = extraePoint.substring(0, 4);
                        }

                        contentTimeType.append(extraePoint);
                        lastValue = value;
                    }

                    TextView textTime = (TextView)viewContent.findViewById(R.id.criticalsTTColumn);
                    TextView textextra = (TextView)viewContent.findViewById(R.id.criticalsTXColumn);
                    TextView textextra2 = (TextView)viewContent.findViewById(R.id.criticalsTYColumn);
                    TextView typextra = (TextView)viewContent.findViewById(R.id.criticalsTTypeColumn);
                    textTime.setText(contentTime);
                    textextra.setText(contentTimeX);
                    textextra2.setText(contentTimeY);
                    typextra.setText(contentTimeType);
                    typextra.setHorizontallyScrolling(true);
                    viewContent.findViewById(R.id.criticalsLayout).setVisibility(
                        View.GONE);
                    viewContent.findViewById(R.id.criticalsTLayout).setVisibility(
                        View.VISIBLE);
                } else {
                    StringBuilder contentExtraeX = new StringBuilder();
                    StringBuilder contentExtraeY = new StringBuilder();
                    StringBuilder contentExtraeType = new StringBuilder();
                    Graph2DTask.Form2D headerType = item.type;
                    if (headerType == Graph2DTask.Form2D.Y_fX) {
                        contentExtraeX.append("x");
                        contentExtraeY.append("y");
                    } else if (headerType == Graph2DTask.Form2D.R_fA) {
                        contentExtraeX.append("\u03b8");
                        contentExtraeY.append("r");
                    } else if (headerType == Graph2DTask.Form2D.X_fY) {
                        contentExtraeX.append("y");
                        contentExtraeY.append("x");
                    }

                    contentExtraeType.append("type");
                    // Rows are de-duplicated by their formatted text, so extrema that differ only
                    // beyond 6 significant digits appear once.
                    Set takenExtrae = new HashSet<>();

                    for (Point2D extrae : (Set<Point2D>) allExtrae) {
                        double maxSample = extrae.valueX;
                        double maxY = extrae.valueY;
                        Graph2DTask.Form2D extraeType = item.type;
                        String maxXString,
                            maxYString;

                        if (extraeType == Graph2DTask.Form2D.R_fA) {
                            maxXString =
                                Constants.formatFixed(
                                    180.0 * maxSample / 3.141592653589793,
                                    2) +
                                    "/" +
                                    Constants.formatSignificant(maxSample, 6);

                            maxYString =
                                formatAngle(maxY, plotDegrees, 6);
                        } else if (extraeType == Graph2DTask.Form2D.Y_fX) {
                            maxXString =
                                formatAngle(maxSample, degreesX, 6);

                            maxYString =
                                formatAngle(maxY, degreesY, 6);
                        } else {
                            maxXString =
                                formatAngle(maxSample, degreesY, 6);

                            maxYString =
                                formatAngle(maxY, degreesX, 6);
                        }

                        if (takenExtrae.contains(maxXString + ":" + maxYString)) {
                            continue;
                        }

                        if (contentExtraeX.length() > 0) {
                            contentExtraeX.append("\n");
                            contentExtraeY.append("\n");
                            contentExtraeType.append("\n");
                        }

                        contentExtraeX.append(maxXString);
                        contentExtraeY.append(maxYString);
                        String extraePoint = extrae.pointType.toString();
                        if (extraePoint.length() > 4) {
                            extraePoint = extraePoint.substring(0, 4);
                        }

                        contentExtraeType.append(extraePoint);
                        takenExtrae.add(maxXString + ":" + maxYString);
                    }

                    extraeXView.setText(contentExtraeX);
                    extraeYView.setText(contentExtraeY);
                    TextView typeColumn = (TextView)viewContent.findViewById(R.id.criticalsTypeColumn);
                    typeColumn.setText(contentExtraeType);
                    typeColumn.setHorizontallyScrolling(true);
                }
            } else if (hasIntersections) {
                viewContent.findViewById(R.id.criticalsLayout).setVisibility(
                    View.GONE);
            } else {
                extraeYView.setText("No criticals");
            }

            // In parametric mode the intersections table is always hidden, even when intersections
            // exist.
            if (!hasIntersections || paramMode) {
                viewContent.findViewById(R.id.intersectionsLayout).setVisibility(
                    View.GONE);
            } else {
                TextView intersectXView = (TextView)viewContent.findViewById(R.id.intersectionsXColumn);
                TextView intersectYView = (TextView)viewContent.findViewById(R.id.intersectionsYColumn);
                StringBuilder contentIntersectX = new StringBuilder();
                StringBuilder contentIntersectY = new StringBuilder();
                Graph2DTask.Form2D headerType = item.type;
                if (headerType == Graph2DTask.Form2D.Y_fX) {
                    contentIntersectX.append("x");
                    contentIntersectY.append("y");
                } else if (headerType == Graph2DTask.Form2D.R_fA) {
                    contentIntersectX.append("\u03b8");
                    contentIntersectY.append("r");
                } else if (headerType == Graph2DTask.Form2D.X_fY) {
                    contentIntersectX.append("y");
                    contentIntersectY.append("x");
                }

                // Consecutive intersections with the same sample value are listed once.
                double lastValue = Double.NEGATIVE_INFINITY;

                for (Point2D invoked : (Set<Point2D>) intersections) {
                    double maxSample = invoked.valueX;
                    if (lastValue == maxSample) {
                        continue;
                    }

                    if (contentIntersectX.length() > 0) {
                        contentIntersectX.append("\n");
                        contentIntersectY.append("\n");
                    }

                    Graph2DTask.Form2D itemType = item.type;
                    if (itemType == Graph2DTask.Form2D.R_fA) {
                        contentIntersectX.append(
                            Constants.formatFixed(
                                180.0 * maxSample / 3.141592653589793,
                                2));
                        contentIntersectX.append("/");
                        contentIntersectX.append(
                            Constants.formatSignificant(maxSample, 6));
                        contentIntersectY.append(
                            formatAngle(invoked.valueY,
                                plotDegrees, 6));
                    } else if (itemType == Graph2DTask.Form2D.X_fY) {
                        contentIntersectX.append(
                            formatAngle(maxSample, degreesY, 6));
                        contentIntersectY.append(
                            formatAngle(invoked.valueY,
                                degreesX, 6));
                    } else {
                        contentIntersectX.append(
                            formatAngle(maxSample, degreesX, 6));
                        contentIntersectY.append(
                            formatAngle(invoked.valueY,
                                degreesY, 6));
                    }

                    lastValue = maxSample;
                }

                intersectXView.setText(contentIntersectX);
                intersectYView.setText(contentIntersectY);
            }

            scrollContent.addView(viewContent);
        }

        dialogBuilder.setView(dialogContent);
        dialogBuilder.create().show();
    }

    @Override
    public void loadPreferences(SharedPreferences pref) {
        SharedPreferences.Editor edit = pref.edit();
        // Positions are stored as strings because SharedPreferences has no double type, and a
        // float would lose precision.
        edit.putString("graphStepX", stepX.toString());
        edit.putString("graphStepY", stepY.toString());
        edit.putString("graphPositionX", Double.toString(offsetX));
        edit.putString("graphPositionY", Double.toString(offsetY));
        edit.putFloat("graphZoomX", panX);
        edit.putFloat("graphZoomY", panY);
        edit.putBoolean("graphIsPolar", polarMode);
        // These modes let applySettings tell whether the stored zoom still matches the current
        // scale.
        edit.putString("graphLastXScaleType",
            settings.chooseXMode(polarMode).toString());
        edit.putString("graphLastYScaleType",
            settings.chooseYMode(polarMode).toString());
        edit.apply();
    }

    protected void clearLoaders() {
        // Every loader is shut down before the array is cleared, so none keeps running
        // unreferenced.
        for (int i = 0; i < cachedValues.size(); i++) {
            Graph2DLoader obj = (Graph2DLoader)cachedValues.valueAt(i);
            obj.shutdown();
        }

        cachedValues.clear();

        if (axisTool != null) {
            axisTool.shutdown();
            // Nulling the tool makes a second call skip it.
            axisTool = null;
        }
    }

    @Override
    public synchronized void update(int pointer, String content) {
        activePointer = pointer;
        expression = content;

        // The legend label changes size with the content, so it is invalidated and realigned
        // before the redraw.
        if (model != null) {
            model.setLabel(content);
            animator.invalidateLegend();
            animator.alignLegend(model);
        }

        requestDraw();
    }

    @Override
    public void setRange(int yOffset, int height) {
        // The zoom controls are padded so they sit above the bottom area.
        zoomButtons.getZoomControls()
                   .setPadding(0, 0, 0, yOffset + height);
        bottomLineHeight = height;

        // Bounds and points are recomputed only when the offset actually moves. The height above
        // is stored on every call.
        if (yOffset - bottomLine != 0) {
            bottomLine = yOffset;
            // centerY is the middle of the area above the offset. Example: view height 1000 and
            // yOffset 200 give 400.
            centerY = (getHeight() - yOffset) / 2;
            refreshItemBounds(model);
            requestDraw();
        }
    }

    public void refreshItemBounds(LegendLayer model) {
        if (model != null) {
            List items = model.items;
            long[] itemBounds = computeBounds(5, 5);
            int itemsCount = items.size();

            // For each item, the task bounds come from the view bounds, are checked against the
            // entry, and only then are points loaded for that range. Items without a loader are
            // skipped.
            for (int i = 0; i < itemsCount; i++) {
                long[] sampleBounds;
                LegendLayer.LegendItem entry = (LegendLayer.LegendItem)
                    items.get(i);
                Graph2DLoader sampleData = entry.detail;
                if (sampleData == null) {
                    continue;
                }

                sampleBounds = computeBounds(entry.icon, itemBounds);
                checkBounds(entry, itemBounds, sampleBounds);
                entry.decimal = sampleData.loadRange(sampleBounds[0],
                    sampleBounds[1]);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        clearLoaders();

        zoomButtons.setVisible(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // position legend
        final View parent = (ViewGroup) getParent();
        // The legend is looked up through the parent on every layout pass.
        animator.setLegend((LegendView) parent.findViewById(R.id.legend));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Any other state type goes straight to the superclass, and no graph fields change.
        if (!(state instanceof GraphSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final GraphSavedState savedState = (GraphSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // restore state
        stepX = savedState.stepX;
        stepY = savedState.stepY;
        offsetX = savedState.offsetX;
        offsetY = savedState.offsetY;
        draggingY = savedState.draggingY;
        axesDirty = savedState.axesDirty;
        axisLocked = savedState.axisLocked;
        offsetUnits = savedState.offsetUnits;
        lastTouchTime = savedState.lastTouchTime;
        rotationAngle = savedState.rotationAngle;
        optionEnabled = savedState.optionEnabled;
        activePointer = savedState.activePointer;
        expression = savedState.expression;
        panX = savedState.panX;
        panY = savedState.panY;
        animator.restoreSelectionEnabled(savedState.selectionEnabled);
        // Scale values are derived from the pan factors, so they are recomputed after restoring
        // rather than saved.
        updateScale(panX, panY);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final GraphSavedState savedState = new GraphSavedState(superState);

        // save state
        savedState.stepX = stepX;
        savedState.stepY = stepY;
        savedState.offsetX = offsetX;
        savedState.offsetY = offsetY;
        savedState.draggingY = draggingY;
        savedState.axesDirty = axesDirty;
        savedState.axisLocked = axisLocked;
        savedState.offsetUnits = offsetUnits;
        savedState.lastTouchTime = lastTouchTime;
        savedState.rotationAngle = rotationAngle;
        savedState.optionEnabled = optionEnabled;
        savedState.activePointer = activePointer;
        savedState.expression = expression;
        savedState.panX = panX;
        savedState.panY = panY;
        savedState.legendState = animator.getState();
        savedState.selectionEnabled = animator.isSelectionEnabled();
        return savedState;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2;
        centerY = (h - bottomLine) / 2;
        autoScale = true;

        // A fixed range refits the axes to the configured bounds before the series are rebuilt.
        // Otherwise only the layers are rebuilt for the new size.
        if (settings != null && settings.isMoveLocked()) {
            autoScaleAxes(settings.getXMin(), settings.getXMax(), settings.getYMin(), settings.getYMax());
            rebuildSeries(model);
        } else {
            rebuildSeries(model);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int x = (int) event.getX(), y = (int) event.getY();

        // detect gestures
        if (gestureDetector.onTouchEvent(event))
            return true;

        boolean consumed = false;
        // The tracker is obtained lazily and recycled on up or cancel, so each gesture starts with
        // a new one.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                consumed = true;
                highlightIndex = x;
                precision = y;

                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }

                // These locals shadow the view-center fields. They hold the screen position of the
                // model origin, which is the point marker offsets are measured from.
                final long centerX = getZeroX();
                final long centerY = getZeroY();
                if (draggingY) {
                    // offsetUnits is in model units. Example: scaleX 40 and offsetUnits 3 put the
                    // marker 120 px right of the origin.
                    float screenX = centerX + (offsetUnits * scaleX);
                    if (Math.abs(screenX - x) <= tickLength) {
                        cursorVisible = true;
                        dragStartX = Math.round(screenX - centerX);
                        requestDraw();
                    }
                }

                // The y marker is only grabbed when the x marker was not, so a touch near both
                // drags a single marker.
                if (axesDirty && !cursorVisible) {
                    float screenY = centerY + ((float) lastTouchTime * scaleY);
                    if (Math.abs(screenY - y) <= tickLength) {
                        dragging = true;
                        downEventTime = Math.round(screenY - centerY);
                        requestDraw();
                    }
                }

                if (axisLocked) {
                    gestureMode = sideOfAxis(x, y);
                    if (gestureMode != 0) {
                        dragStartX = Math.round(x - centerX);
                        downEventTime = Math.round(y - centerY);
                        requestDraw();
                    }
                }

                // In polar mode only the positive half of the horizontal axis starts a rotation
                // drag, which always begins at angle 0.
                if (polarMode) {
                    if (Math.abs(centerY - y) <= tickLength) {
                        final long dx = x - centerX;
                        if (dx > 0) {
                            axisLocked = true;
                            rotationAngle = 0;
                            gestureMode = 1;
                            dragStartX = Math.round(dx);
                            downEventTime = Math.round(y - centerY);
                            requestDraw();
                            break;
                        }
                    }
                } else {
                    // A touch on the vertical axis creates a new x marker at 0 and grabs it
                    // immediately.
                    if (Math.abs(centerX - x) <= tickLength) {
                        draggingY = true;
                        offsetUnits = 0L;
                        cursorVisible = true;
                        dragStartX = 0L;
                        requestDraw();
                        break;
                    }

                    if (!cursorVisible) {
                        if (Math.abs(centerY - y) <= tickLength) {
                            axesDirty = true;
                            lastTouchTime = 0L;
                            dragging = true;
                            downEventTime = 0L;
                            requestDraw();
                            break;
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // update selection
                int dx = highlightIndex - x, dy = precision - y;
                // animating2 or moved means a pinch zoom is running; single-finger selection and
                // panning are skipped until all pointers lift.
                if (!animating2 && !moved) {
                    if (cursorVisible) {
                        // Converts the pixel drag back to whole model units, so the marker moves
                        // in integer steps. Example: dragStartX 120, scaleX 40 and a 40 px drag to
                        // the right give dx -40 and (120 + 40) / 40 = 4.
                        long newOffset = Math.round((dragStartX - dx) / scaleX);
                        if (newOffset != offsetUnits) {
                            draggingY = true;
                            offsetUnits = newOffset;
                            if (axisTool != null) {
                                double interceptX = getInterceptXD();
                                axisTool.scanX(interceptX);
                            }
                            requestDraw();
                        }
                    } else if (dragging) {
                        long newOffset = Math.round((downEventTime - dy) / scaleY);
                        if (newOffset != lastTouchTime) {
                            axesDirty = true;
                            lastTouchTime = newOffset;
                            if (axisTool != null) {
                                double interceptY = getInterceptYD();
                                axisTool.scanY(interceptY);
                            }
                            requestDraw();
                        }
                    } else if (gestureMode != 0) {
                        long newOffset1 = Math.round((dragStartX - dx) / scaleX);
                        long newOffset2 = Math.round((downEventTime - dy) / scaleY);
                        // gestureMode -1 means the touch started on the opposite side of the axis,
                        // so both offsets are mirrored before the angle is computed.
                        if (gestureMode == -1) {
                            newOffset1 = -newOffset1;
                            newOffset2 = -newOffset2;
                        }
                        // Screen y grows downward, so the vertical offset is negated before atan2;
                        // the angle is then counted in units of settings.tickCount. Example: a
                        // point 45 degrees above the axis with angleStep 5 gives 9.
                        int angle = (int) Math.round(Math.atan2(-newOffset2, newOffset1) / Math.PI * 180 / settings.tickCount);
                        if (angle != rotationAngle) {
                            axisLocked = true;
                            rotationAngle = angle;
                            requestDraw();
                        }
                    } else if (event.getPointerCount() == 1 && !settings.isMoveLocked()) {
                        // movement below the touch slop is ignored until scrolling starts
                        if (dx != 0 && !scrollingX) {
                            // Each axis ignores movement until it exceeds the touch slop. The slop
                            // is then removed from the delta and from the stored reference point,
                            // so the graph does not jump by the slop distance. Example: slop 16
                            // and dx 20 leave a 4 px scroll.
                            if (Math.abs(dx) < extraHeight) {
                                dx = 0;
                            } else {
                                scrollingX = true;
                                float slop = Math.signum(dx) * extraHeight;
                                dx = (int) (dx - slop);
                                highlightIndex -= slop;
                            }
                        }
                        if (dy != 0 && !axesVisible) {
                            if (Math.abs(dy) < extraHeight) {
                                dy = 0;
                            } else {
                                axesVisible = true;
                                float slop = Math.signum(dy) * extraHeight;
                                dy = (int) (dy - slop);
                                precision -= slop;
                            }
                        }
                        if ((axesVisible && dy != 0) || (scrollingX && dx != 0)) {
                            if (dx != 0) // scroll in x
                                offsetX += dx / scaleX;
                            if (dy != 0) // scroll in y
                                offsetY += dy / scaleY;
                            // The reference point only moves by the delta actually applied, so
                            // movement along an axis that has not started scrolling keeps
                            // accumulating toward its slop.
                            highlightIndex -= dx;
                            precision -= dy;
                            rebuildSeries(model);
                            requestDraw();
                        }
                    }
                } else {
                    if (event.getPointerCount() == 2) {
                        // zoom graph
                        handleZoom(event);
                    }
                }
                consumed = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels every marker, rotation and pan drag before a pinch is
                // considered.
                if (cursorVisible) {
                    cursorVisible = false;
                    requestDraw();
                }
                if (dragging) {
                    dragging = false;
                    requestDraw();
                }
                if (gestureMode != 0) {
                    gestureMode = 0;
                    requestDraw();
                }
                if (scrollingX)
                    scrollingX = false;
                if (axesVisible)
                    axesVisible = false;

                // a zoom gesture is already running
                if (animating2 || moved)
                    break;

                // prepare to zoom in or out
                if (settings.canZoom(polarMode)) {
                    float dx1 = event.getX(0), dx2 = event.getX(1);
                    float dy1 = event.getY(0), dy2 = event.getY(1);

                    float distX = dx2 - dx1;
                    float distY = dy2 - dy1;
                    pinchDistance = (float) Math.hypot(distX, distY);
                    // Two pointers at the same spot give no distance to scale against, so no zoom
                    // starts.
                    if (pinchDistance != 0) {
                        if (!polarMode && settings.isAxisZoomEnabled()) {
                            // The angle of the line between the two fingers, folded into 0..90
                            // degrees. At or below 22.5 only x zooms, above 67.5 only y, and in
                            // between both. animating2 and moved record whether x and y may zoom.
                            double angle = Math.atan2(Math.abs(distY), Math.abs(distX)) / Math.PI * 180;
                            if (angle <= SNAP_DIST_DEGREE) {
                                // snap to x-axis
                                animating2 = settings.canZoomX(false);
                                moved = false;
                            } else if (angle < 90 - SNAP_DIST_DEGREE) {
                                // zoom in both directions
                                animating2 = settings.canZoomX(false);
                                moved = settings.canZoomY(false);
                            } else {
                                // snap to y-axis
                                animating2 = false;
                                moved = settings.canZoomY(false);
                            }
                        } else {
                            // zoom both axes
                            animating2 = settings.canZoomX(polarMode);
                            moved = settings.canZoomY(polarMode);
                        }
                        zoomButtons.setVisible(false);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final intercept is reported on release even if the last move already sent
                // it.
                if (cursorVisible) {
                    cursorVisible = false;
                    if (axisTool != null) {
                        double modelX = getInterceptXD();
                        axisTool.scanX(modelX);
                    }
                    requestDraw();
                }
                if (dragging) {
                    dragging = false;
                    if (axisTool != null) {
                        double modelY = getInterceptYD();
                        axisTool.scanY(modelY);
                    }
                    requestDraw();
                }
                if (gestureMode != 0) {
                    gestureMode = 0;
                    requestDraw();
                }

                // The fling is measured in pixels per second, capped at the maximum fling
                // velocity. It starts only if either axis exceeds the minimum fling velocity.
                if (scrollingX || axesVisible) {
                    // pan view
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int mVelocityX = (int) velocityTracker.getXVelocity();
                    int mVelocityY = (int) velocityTracker.getYVelocity();
                    if (Math.abs(mVelocityY) > extraWidth ||
                            Math.abs(mVelocityX) > extraWidth) {
                        startFling(mVelocityX, mVelocityY);
                    }
                    scrollingX = false;
                    axesVisible = false;
                }
                if (animating2)
                    animating2 = false;
                if (moved)
                    moved = false;

                // The tracker is cleared before the end of the method, so this final event is not
                // added to any tracker.
                velocityTracker.recycle();
                velocityTracker = null;

                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (animating2)
                    animating2 = false;
                if (moved)
                    moved = false;
                if (cursorVisible) {
                    cursorVisible = false;
                    requestDraw();
                }
                if (dragging) {
                    dragging = false;
                    requestDraw();
                }
                if (gestureMode != 0) {
                    gestureMode = 0;
                    requestDraw();
                }
                // store current point to continue dragging
                if (event.getPointerCount() == 2) {
                    // With two pointers left before this one lifts, the other index is the one
                    // that stays. Using its position as the new reference keeps the pan from
                    // jumping. Example: actionIndex 0 selects pointer 1.
                    int index = (event.getActionIndex() + 1) % 2;
                    highlightIndex = (int) event.getX(index);
                    precision = (int) event.getY(index);
                }
                break;
        }
        if (velocityTracker != null)
            velocityTracker.addMovement(event);

        return consumed || super.onTouchEvent(event);
    }

    @Override
    public void setSelectionEnabled(boolean selectionEnabled) {
        animator.updateSelection(model, selectionEnabled);
        // The listener is read once, so the null check and the call use the same reference.
        GraphViewListener listener = this.listener;
        if (listener != null) {
            listener.onExpandedChanged(selectionEnabled);
        }
    }

    /**
     * maxX and maxY are the new axis bounds, and each factor is old bound divided by new bound. In
     * polar mode maxX must be non-null, and both axes share that value.
     */
    protected void zoomIn(BigDecimal maxX, BigDecimal maxY, boolean sameRatio) {
        float factorX, factorY;
        if (polarMode) {
            factorX = (float) (stepX.doubleValue() / maxX.doubleValue());
            stepX = stepY = maxX;
            normalizeAngleStep();
            factorY = factorX;
        } else if (maxX != null) {
            if (sameRatio && maxY == null && !settings.isXAdjustable(polarMode))
                return;

            float ratioX = (float) (stepX.doubleValue() / maxX.doubleValue());
            // While panX is below MIN_OFFSET, zooming only enlarges the pan scale and stepX stays
            // unchanged. Example: panX 0.5 and ratio 2 give panX 1.0 with factorX 1.
            if (panX < MIN_OFFSET) {
                float newOffsetX = panX * ratioX;
                updateScale(newOffsetX, panY);
                factorX = 1;
            } else {
                stepX = maxX;
                factorX = ratioX;
            }

            if (maxY != null) {
                factorY = (float) (stepY.doubleValue() / maxY.doubleValue());
                // sameRatio keeps x and y magnified alike. A different y factor is offset through
                // panY, which must stay within MIN_OFFSET..MAX_OFFSET. Example: panY 1, ratioX 2
                // and factorY 2.5 give 0.8, inside the range.
                if (sameRatio && ratioX != factorY) {
                    float newOffsetY = panY * ratioX / factorY;
                    // Below the range, y keeps its bound and only the pan scale follows x.
                    if (newOffsetY < MIN_OFFSET) {
                        newOffsetY = panY * ratioX;
                        maxY = stepY;
                        factorY = 1;
                    } else if (newOffsetY > MAX_OFFSET) {
                        stepY = maxY;
                        BigDecimal stepY = computeStepY();
                        if (stepY != null) {
                            float factor = (float) (stepY.doubleValue() / stepY.doubleValue());
                            factorY = factorY * factor;
                            newOffsetY = newOffsetY / factor;
                            maxY = stepY;
                        }
                    }
                    updateScale(panX, newOffsetY);
                }
                stepY = maxY;
            } else {
                factorY = 1;
            }
        } else if (maxY != null) {
            if (sameRatio && !settings.isYAdjustable(polarMode))
                return;

            factorY = (float) (stepY.doubleValue() / maxY.doubleValue());
            stepY = maxY;
            factorX = 1;
        } else {
            return;
        }
        zoomBy(factorX, factorY);
        // Zoom-in is disabled as soon as either axis reports it is not precise. Zoom-out is always
        // re-enabled after zooming in.
        if (!(isXPrecise() && isYPrecise()))
            zoomButtons.setZoomInEnabled(false);
        zoomButtons.setZoomOutEnabled(true);

        rebuildSeries(model);
        requestDraw();
    }

    /**
     * Mirror of zoomIn, with factors as new bound over old bound. zoomBy therefore receives their
     * reciprocals.
     */
    protected void zoomOut(BigDecimal maxX, BigDecimal maxY, boolean sameRatio) {
        float factorX, factorY;
        if (polarMode) {
            factorX = (float) (maxX.doubleValue() / stepX.doubleValue());
            // stripTrailingZeros keeps the stored bounds at minimal scale. Example: 2.00 is stored
            // as 2.
            stepX = maxX.stripTrailingZeros();
            stepY = stepX;
            normalizeAngleStep();
            factorY = factorX;
        } else if (maxX != null) {
            if (sameRatio && maxY == null && !settings.isXAdjustable(polarMode))
                return;

            float ratioX = (float) (maxX.doubleValue() / stepX.doubleValue());
            if (panX > MAX_OFFSET) {
                float newOffsetX = panX / ratioX;
                updateScale(newOffsetX, panY);
                factorX = 1;
            } else {
                stepX = maxX.stripTrailingZeros();
                factorX = ratioX;
            }

            if (maxY != null) {
                factorY = (float) (maxY.doubleValue() / stepY.doubleValue());
                if (sameRatio && ratioX != factorY) {
                    float newOffsetY = panY / ratioX * factorY;
                    if (newOffsetY > MAX_OFFSET) {
                        newOffsetY = panY / ratioX;
                        maxY = stepY;
                        factorY = 1;
                    } else if (newOffsetY < 0.7) {
                        stepY = maxY;
                        BigDecimal stepY = yStepLabel();
                        if (stepY != null) {
                            float factor = (float) (stepY.doubleValue() / stepY.doubleValue());
                            factorY *= factor;
                            newOffsetY *= factor;
                            maxY = stepY;
                        }
                    }
                    updateScale(panX, newOffsetY);
                }
                stepY = maxY.stripTrailingZeros();
            } else {
                factorY = 1;
            }
        } else if (maxY != null) {
            if (sameRatio && !settings.isYAdjustable(polarMode)) {
                return;
            }

            factorY = (float) (maxY.doubleValue() / stepY.doubleValue());
            stepY = maxY.stripTrailingZeros();
            factorX = 1;
        } else
            return;

        zoomBy(1 / factorX, 1 / factorY);
        // Zoom-out is disabled once either axis reaches its limit. Zoom-in is always re-enabled
        // after zooming out.
        if (!(isXWithinLimit() && isYWithinLimit())) {
            zoomButtons.setZoomOutEnabled(false);
        }
        zoomButtons.setZoomInEnabled(true);

        rebuildSeries(model);
        requestDraw();
    }

    public void setReadOnly(boolean readOnly) {
        // Read-only mode removes the input background from the legend layer.
        animating = readOnly;
        if (model != null) {
            model.setBackground(readOnly ? null : background);
        }
    }

    public Graph2DView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Looper mainLooper = Looper.getMainLooper();
        handler = new Handler(mainLooper) {
            @Override
            public void handleMessage(Message message) {
                // Message 1 only acts while the legend is active. It deactivates and refreshes it.
                if (message.what == 1 && Graph2DView.getGestureHandler(Graph2DView.this).isHighlighted()) {
                    Graph2DView.getGestureHandler(Graph2DView.this).setHighlighted(false);
                    Graph2DView.getGestureHandler(Graph2DView.this).invalidateLegend();
                }
            }
        };
        Resources resources = getResources();
        metrics = new DisplayMetrics();
        // A copy of the metrics is adjusted, so the resources' own metrics are left untouched. All
        // sizes below use this copy.
        metrics.setTo(resources.getDisplayMetrics());
        ScreenUtils.applyConfiguration(metrics, resources.getConfiguration());
        density = TypedValue.applyDimension(1, 1.0F, metrics);
        thickLineWidth = TypedValue.applyDimension(1, 1.5F, metrics);
        applyStyle(GraphStyle.fromAttributeSet(getContext(), attrs));
        stepY = stepX = BigDecimal.ONE;
        panX = 1.0F;
        panY = 1.0F;
        maxLabels = 10;
        gridSpacing = (int) TypedValue.applyDimension(1, 40.0F, metrics);
        gridSpacingX = gridSpacing;
        gridSpacingY = gridSpacing;
        updateScale(panX, panY);
        // 360 / 5 gives 72 angle steps of 5 degrees.
        settings.tickCount = 5;
        settings.gridLines = 0;
        settings.decimalPlaces = 360 / 5;
        arrowSize = TypedValue.applyDimension(1, 6.5F, metrics);
        dashSpacing = TypedValue.applyDimension(1, 6.5F, metrics);
        pointRadius = TypedValue.applyDimension(1, 4.0F, metrics);
        dashWidth = TypedValue.applyDimension(1, 2.5F, metrics);
        labelSize = TypedValue.applyDimension(1, 8.0F, metrics);
        minTickSpacing = TypedValue.applyDimension(1, 12.0F, metrics);
        tickLength = TypedValue.applyDimension(1, 12.0F, metrics);
        cellSize = TypedValue.applyDimension(1, 11.0F, metrics);
        // Each pair of intervals sums to dashSpacing: 20/80, 70/30 and 50/50 splits.
        dashIntervals = new float[]{0.2F * dashSpacing, 0.8F * dashSpacing};
        dashIntervals2 = new float[]{0.7F * dashSpacing, 0.3F * dashSpacing};
        axisDash = new float[]{dashSpacing * 0.5F, dashSpacing * 0.5F};
        textBounds = new Rect();
        // applyStyle above has made the label paint (getTextPaint), so it is set by this point.
        axisPaint.getTextBounds("0", 0, 1, textBounds);
        zoomButtons = new ZoomButtonsController(this);
        zoomButtons.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
            @Override
            public void onZoom(boolean zoomIn) {
                if (zoomIn) {
                    // A step is null for an axis that cannot zoom further. The zoom call is
                    // skipped only when both steps are null.
                    BigDecimal maxX = Graph2DView.getXMinValue(Graph2DView.this);
                    BigDecimal maxY = Graph2DView.getYRange(Graph2DView.this);
                    if (maxX != null || maxY != null) {
                        Graph2DView.this.zoomIn(maxX, maxY, true);
                    }
                } else {
                    BigDecimal maxX = Graph2DView.getXMaxValue(Graph2DView.this);
                    BigDecimal maxY = Graph2DView.getYMaxValue(Graph2DView.this);
                    if (maxX != null || maxY != null) {
                        Graph2DView.this.zoomOut(maxX, maxY, true);
                    }
                }
            }

            @Override
            public void onVisibilityChanged(boolean visible) {}
        });
        ViewGroup.LayoutParams layoutParams = zoomButtons.getZoomControls().getLayoutParams();
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).gravity = 1;
        }
        int color = ContextCompat.getColor(context, R.color.secondary_daynight);
        int[] colors = {color, -8355712};
        int[][] states = {StateSets.ACTIVE, StateSets.INACTIVE};
        ColorStateList list = new ColorStateList(states, colors);
        background = ResourcesCompat.getDrawable(resources, R.drawable.abc_edit_text_material, null);
        DrawableCompat.setTintList(background, list);
        backgroundPadding = new Rect();
        background.getPadding(backgroundPadding);
        // The horizontal padding of the input background is doubled.
        backgroundPadding.left = backgroundPadding.left * 2;
        backgroundPadding.right = backgroundPadding.right * 2;
        addIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_add_small, null);
        DrawableCompat.setTint(addIcon, color);
        animator = new LegendScroller(context);
        evaluationCache = new RequestQueue(20000, true);
        GestureHandler gestureHandler = new GestureHandler();
        gestureDetector = new GestureDetector(context, gestureHandler);
        FormatSettings.OutputFormat type = FormatSettings.OutputFormat.MATHML;
        FormatSettings formatSettings = new FormatSettings(type);
        mathRenderer = new ExpressionEngine(formatSettings);
        axisLabels = resources.getStringArray(R.array.graph2d_types);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // extraWidth is the minimum fling velocity and extraHeight is the touch slop used in
        // onTouchEvent.
        extraWidth = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        extraHeight = configuration.getScaledTouchSlop();
        // a tap this near an axis or marker line hits it
        axisTouchTolerance = cellSize;
        scroller = new OverScroller(context);
        setLayerType(1, null);
        initRenderer();
    }

    class LegendScroller implements ItemListener {

        int scrollY;
        int scrollX;
        int flingStartX;
        int flingStartY;
        boolean highlighted;
        boolean selectionEnabled;
        boolean visible = true;
        boolean dirty;
        OverScroller scroller;
        LegendView legend;

        LegendScroller(Context context) {
            this.scroller = new OverScroller(context);
        }

        /**
         * Checks or unchecks a series and redraws the graph when its state changes.
         *
         * @param item series descriptor
         * @param value true if series should be drawn or false otherwise
         * @return always true
         */
        @Override
        public boolean onItemExpanded(LegendLayer.LegendItem item, boolean value) {
            // Invalidation and a graph update happen only when the state actually changes. True is
            // returned either way.
            if (item.expandedFlag != value) {
                item.expandedFlag = value;
                item.series.setChecked(value);
                invalidateLegend();
                requestDraw();
                return true;
            }
            return true;
        }

        @Override
        public boolean isSelectionAllowed() {
            if (!isHighlighted()) {
                setHighlighted(true);
                invalidateLegend();
            }
            // Re-bases a drag on the current offsets and cancels the pending message 1.
            flingStartX = 0;
            flingStartY = getScrollY();
            getHandler(Graph2DView.this).removeMessages(1);
            return true;
        }

        /**
         * Makes the item's series the active one, or reports its error.
         *
         * @param item series descriptor
         * @param text label of the selected part of the item
         * @return always true
         */
        @Override
        public boolean onItemLabelSet(LegendLayer.LegendItem item, String text) {
            // The "error" label reports the item's text instead of selecting it.
            if ("error".equals(text)) {
                if (listener != null) {
                    listener.onError(item.text);
                }
                return true;
            }

            // Selecting a different item makes it active and rebuilds the series if it switches polar
            // mode. The same item with a new label only updates the label.
            if (item.index != getActivePointer(Graph2DView.this)) {
                setActivePointer(Graph2DView.this, item.index);
                getModel(Graph2DView.this).setSelectedIndex(getActivePointer(Graph2DView.this));
                // "line0" clears the expression to null.
                setExpressionOf(Graph2DView.this, "line0".equals(text) ? null : text);
                getModel(Graph2DView.this).setLabel(getStatusText(Graph2DView.this));
                if (listener != null) {
                    listener.onItemUpdated(getActivePointer(Graph2DView.this), getStatusText(Graph2DView.this));
                }
                invalidateLegend();
                if (isLayerVisible(Graph2DView.this, item)) {
                    rebuildSeries(getModel(Graph2DView.this));
                }
            } else if (text != null && !text.equals(getModel(Graph2DView.this).getLabel())) {
                setExpressionOf(Graph2DView.this, "line0".equals(text) ? null : text);
                getModel(Graph2DView.this).setSelectedIndex(getActivePointer(Graph2DView.this));

                getModel(Graph2DView.this).setLabel(getStatusText(Graph2DView.this));
                if (listener != null) {
                    listener.onItemUpdated(getActivePointer(Graph2DView.this), getStatusText(Graph2DView.this));
                }
                invalidateLegend();
            }

            // dirty is set by any invalidateLegend or updateLegend call, including those above,
            // and forces highlight and a graph update.
            if (dirty) {
                setHighlighted(true);
                invalidateLegend();
                requestDraw();
            }

            // Syncs the horizontal offset with the item's stored level before the next drag
            // starts.
            scrollX = flingStartX = item.getLevel();
            flingStartY = getScrollY();
            getHandler(Graph2DView.this).removeMessages(1);
            return true;
        }

        @Override
        public void onViewportChanged(int dx, int dy) {
            int x = getScrollX();
            int y = getScrollY();

            // Horizontal scroll is clamped to at most 0. It may go negative only when the active
            // item is wider than the view. For example, w = 500 and tw = 300 allows down to -200.
            if (dx < 0) {
                x = Math.min(0, flingStartX - dx);
            } else if (dx > 0) {
                View child = legend.getChildAt(getActivePointer(Graph2DView.this));
                if (child != null) {
                    int w = child.getWidth();
                    int tw = getWidth();
                    if (w > tw) {
                        x = Math.max((-w + tw), flingStartX - dx);
                    }
                }
            }
            if (dy < 0) {
                y = Math.min(0, flingStartY - dy);
            } else if (dy > 0) {
                // Vertical scroll ranges from 0 down to -(height - minHeight), so at least the
                // minimum height stays in view.
                y = Math.max(-(legend.getHeight() - legend.getMinHeight()), flingStartY - dy);
            }

            if (getScrollY() != y) {
                setScrollY(y);
            }
            if (getScrollX() != x) {
                setScrollX(getModel(Graph2DView.this).getSelectedItem(), x);
            }
        }

        /**
         * Invoked when user picks another sub-level of an item.
         *
         * @param item series descriptor
         * @param level sub-level index
         */
        @Override
        public void onItemLevelChanged(LegendLayer.LegendItem item, int level) {
            // level must be a valid index into the label names.
            String type = getLabelNames(Graph2DView.this)[level];
            if (!type.equals(String.valueOf(item.marker))) {
                GraphVariable var = parseCoordinateType(type);
                // The new type is applied only if a matching axis exists and its trace is visible.
                // The cleanup below runs whenever the type differs.
                if (var != null && tryConvert(item, var)) {
                    item.series.setType(type);
                }
                if (item.detail != null) {
                    item.detail.shutdown();
                    getPathCache(Graph2DView.this).remove(item.depth);
                }
                if (getStatusText(Graph2DView.this) != null) {
                    setExpressionOf(Graph2DView.this, null);
                    getModel(Graph2DView.this).setLabel(null);
                    listener.onItemUpdated(getActivePointer(Graph2DView.this), null);
                }
                listener.onSeriesChanged(item.series);
            }
        }

        int getScrollX() {
            return scrollX;
        }

        int getScrollY() {
            return scrollY;
        }

        void setLegend(LegendView legend) {
            this.legend = legend;
            legend.setVisibility(visible ? View.VISIBLE : View.GONE);
            legend.setController(this);
            legend.applyThemeFromColors(getStyle(Graph2DView.this));
        }

        boolean isHighlighted() {
            return highlighted;
        }

        boolean isVisible() {
            return visible;
        }

        /**
         * Request legend relayout.
         */
        void invalidateLegend() {
            dirty = true;
            if (legend != null) {
                legend.refreshItems();
                legend.invalidate();
            }
        }

        /**
         * Hands the model to the legend.
         */
        void updateLegend(LegendLayer model) {
            dirty = true;
            model.setExpanded(isHighlighted());
            if (legend != null) {
                legend.setModel(model);
            }
        }

        /**
         * Scrolls the legend so that the active item is shown.
         */
        protected void alignLegend(LegendLayer model) {
            if (legend == null || model == null) {
                return;
            }
            int y = 0;
            View childAt = legend.getChildAt(getActivePointer(Graph2DView.this));
            if (childAt != null) {
                int x = getScrollX();
                int w = childAt.getWidth();
                // A zero width means the child has not been laid out yet, so it is measured
                // unconstrained to get a usable width.
                if (w == 0) {
                    childAt.measure(0, 0);
                    w = childAt.getMeasuredWidth();
                }
                int tw = getWidth();
                // With x ≤ 0 this keeps the item's right edge inside the view. For example, w =
                // 400, tw = 300 and x = -150 gives x = -100. If w = 200, x becomes 0.
                if (w < tw - x) {
                    x = Math.min(0, -w + getWidth());
                    setScrollX(((LegendItemView) childAt.findViewById(R.id.item)).getItem(), x);
                }
                y = childAt.getTop();
                // Before layout, the item's top is computed as the sum of the measured heights of
                // the items above it.
                if (y == 0 && childAt.getHeight() == 0) {
                    legend.measure(0, 0);
                    for (int i = 0; i < getActivePointer(Graph2DView.this); i++) {
                        y += legend.getChildAt(i).getMeasuredHeight();
                    }
                }
                // Scroll values are non-positive, so -getScrollY() is the pixel offset. An item
                // whose top lies above that offset is scrolled to the top; otherwise the current
                // scroll is kept. With no child, y stays 0 and the legend returns to the top.
                if (y < -getScrollY()) {
                    y = -y;
                } else {
                    y = getScrollY();
                }
            }
            setScrollY(y);
        }

        protected void postInvalidateLegend() {
            if (legend != null) {
                // Posted so the refresh runs on the UI thread.
                post(() -> {
                    legend.refreshItems();
                    legend.invalidate();
                });
            }
        }

        /**
         * Selection on slides the legend in and opens it; off slides it out.
         */
        void updateSelection(LegendLayer model, boolean enabled) {
            selectionEnabled = enabled;
            animateLegend(model, enabled);
        }

        boolean isSelectionEnabled() {
            return selectionEnabled;
        }

        /** Applied to the model when the next one is laid out. */
        void restoreSelectionEnabled(boolean enabled) {
            selectionEnabled = enabled;
        }

        /** The items' expanded flags, by position. */
        SparseBooleanArray getState() {
            SparseBooleanArray state = new SparseBooleanArray();
            if (model != null) {
                for (int i = 0; i < model.items.size(); i++) {
                    state.put(i, ((LegendLayer.LegendItem) model.items.get(i)).expandedFlag);
                }
            }
            return state;
        }

        void resetScroll() {
            setScrollY(0);
        }

        @Override
        public void position() {
            alignLegend(getModel(Graph2DView.this));
        }

        /**
         * Returns true while the scroller is still producing offsets.
         */
        boolean computeScroll2() {
            if (scroller.computeScrollOffset()) {
                setScrollY(scroller.getCurrY());
                // After a hide animation ends fully off screen, the legend is made invisible and
                // the saved offset is restored for the next showing.
                if (scroller.isFinished() && getScrollY() <= -legend.getHeight()) {
                    if (isVisible()) {
                        setVisible(false);
                    }
                    setScrollY(flingStartY);
                }
                return true;
            }
            return false;
        }

        void setHighlighted(boolean highlighted) {
            if (this.highlighted != highlighted) {
                this.highlighted = highlighted;
                getModel(Graph2DView.this).setExpanded(highlighted);
                legend.refreshItems();
                legend.invalidate();
            }
        }

        void setVisible(boolean visible) {
            this.visible = visible;
            if (legend != null) {
                legend.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * The offset is also stored as the item's level, so each item keeps its own horizontal
         * position. Nothing is refreshed when it is unchanged.
         */
        void setScrollX(LegendLayer.LegendItem item, int left) {
            if (scrollX != left) {
                scrollX = left;
                item.setLevel(left);
                if (legend != null) {
                    legend.refreshItems();
                    legend.invalidate();
                }
            }
        }

        /**
         * scrollY is kept as the negative of the legend's own scroll offset.
         */
        void setScrollY(int top) {
            scrollY = top;
            if (legend != null) {
                legend.scrollTo(0, -top);
            }
        }

        void animateLegend(LegendLayer model, boolean visible) {
            if (model != null) {
                // An interrupted animation first restores the saved offset, so the new one does
                // not start from a midway position.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    setScrollY(flingStartY);
                }
                flingStartY = getScrollY();
                if (visible) {
                    setVisible(true);
                    setHighlighted(true);
                    invalidateLegend();
                    alignLegend(model);
                    int legendHeight = legend.getHeight();
                    int startY = getScrollY();
                    // Showing starts fully hidden at -legendHeight and animates back to the saved
                    // offset. For example, height 120 and start -30 begin at -120 and move by 90.
                    setScrollY(-legendHeight);
                    scroller.startScroll(0, -legendHeight, 0, legendHeight + startY);
                    // Message 1 is posted after 4 s. Touches, selections and hiding remove it.
                    getHandler(Graph2DView.this).sendEmptyMessageDelayed(1, 4000L);
                } else {
                    int legendHeight = legend.getHeight();
                    // Hiding animates from the current offset to -legendHeight. computeScroll2
                    // then hides the legend once that point is reached.
                    scroller.startScroll(0, getScrollY(), 0, -legendHeight - getScrollY());
                    getHandler(Graph2DView.this).removeMessages(1);
                }
                requestDraw();
            } else {
                setVisible(visible);
            }
        }
    }

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        boolean wasActive;
        boolean pressShown;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Quick taps can arrive before a show-press event, so the press flag is set here too.
            if (!pressShown) {
                onShowPress(e);
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleTap(e);
            return true;
        }

        void handleTap(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();

            // Taps are checked in order: x-locked axis, then y-locked axis, then point handles.
            // The first match wins. "Near" means within one cell size.
            if (isXLocked(Graph2DView.this)) {
                long zeroX = getZeroXValue(Graph2DView.this);
                // The marker position is the offset in pixels times the scale plus the zero line.
                float valX = getOffsetXPixels(Graph2DView.this) * getScaleX(Graph2DView.this) + zeroX;

                if (Math.abs(zeroX - x) <= getCellSize(Graph2DView.this)) {
                    draggingY = false;
                    setOffsetX(Graph2DView.this, 0L);
                    Graph2DView.this.requestDraw();
                    return;
                } else
                if (Math.abs(valX - x) <= getCellSize(Graph2DView.this)) {
                    setPointsDirty(Graph2DView.this, !isPointDragActive(Graph2DView.this));
                    if (isPointDragActive(Graph2DView.this)) {
                        showPointInfo(getModel(Graph2DView.this));
                    }
                    Graph2DView.this.requestDraw();
                    return;
                }
            }

            if (isYLocked(Graph2DView.this)) {
                long zeroY = zeroYOf(Graph2DView.this);
                float valY = getOffsetYPixels(Graph2DView.this) * getScaleY(Graph2DView.this) + zeroY;

                if (Math.abs(zeroY - y) <= getCellSize(Graph2DView.this)) {
                    setAxesDirty(Graph2DView.this, false);
                    setOffsetY(Graph2DView.this, 0L);
                    Graph2DView.this.requestDraw();
                    return;
                } else
                if (Math.abs(valY - y) <= getCellSize(Graph2DView.this)) {
                    setPointsDirty(Graph2DView.this, !isPointDragActive(Graph2DView.this));
                    if (isPointDragActive(Graph2DView.this)) {
                        showPointInfo(getModel(Graph2DView.this));
                    }
                    Graph2DView.this.requestDraw();
                    return;
                }
            }

            if (isPointHandleEnabled(Graph2DView.this)) {
                long zeroX = getZeroXValue(Graph2DView.this);
                long zeroY = zeroYOf(Graph2DView.this);
                // Applies only to taps on the zero row to the right of the origin.
                if (Math.abs(zeroY - y) <= getCellSize(Graph2DView.this) && x > zeroX) {
                    axisLocked = false;
                    setPointCount(Graph2DView.this, 0);
                    Graph2DView.this.requestDraw();
                    return;
                } else
                if (pointSideOfAxis(Graph2DView.this, x, y) != 0) {
                    setPointsDirty(Graph2DView.this, !isPointDragActive(Graph2DView.this));
                    if (isPointDragActive(Graph2DView.this)) {
                        showPointInfo(getModel(Graph2DView.this));
                    }
                    Graph2DView.this.requestDraw();
                    return;
                }
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {

            setHighlightIndex(Graph2DView.this, (int) e.getX());
            setSelectionIndex(Graph2DView.this, (int) e.getY());
            pressShown = false;

            // A touch collapses a highlighted legend. wasActive records whether it was
            // highlighted.
            if (getGestureHandler(Graph2DView.this).isHighlighted()) {
                wasActive = true;
                getGestureHandler(Graph2DView.this).setHighlighted(false);
                getGestureHandler(Graph2DView.this).invalidateLegend();
                getHandler(Graph2DView.this).removeMessages(1);
            } else {
                wasActive = false;
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            pressShown = true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            resetView();
            return true;
        }
    }

    /**
     * Builds a fresh legend layer and graph model off the UI thread from the current expression
     * list, then installs them on the UI thread. A result is applied only if its index still
     * equals the view's current request id, so a newer request makes older tasks' output stale.
     */
    private final class PrepareGraphTask extends AsyncTask<Void, Void, Void> {

        private final List expressions;
        private final int index;
        private final int count;
        private final LegendLayer graph;
        private final SparseArray items;
        private ErrorInfo error = null;
        private Graph2DInterceptor pendingModel;

        /**
         * Copies the view's path cache into a private map keyed by expression identifier, so
         * loaders built for unchanged expressions can be reused. The map is also edited later
         * without touching the view's cache.
         */
        private PrepareGraphTask(List expressions, int index, int count) {
            this.expressions = expressions;
            this.index = index;
            this.count = count;
            this.graph = new LegendLayer();
            this.items = new SparseArray<>();
            SparseArray data = getPathCache(Graph2DView.this);
            for (int i = 0; i < data.size(); i++) {
                this.items.put(data.keyAt(i), (Graph2DLoader) data.valueAt(i));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Wait until the view is ready
            while (!isAutoScale(Graph2DView.this)) {
                if (isCancelled()) {
                    return null;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                    // Ignore
                }
            }
            // The wait can end because of cancellation as well as readiness, so this is checked
            // again before any work.
            if (isCancelled()) {
                return null;
            }
            try {
                graph.setHighlightDrawable(getZoomIcon(Graph2DView.this));
                graph.setTextPaint(getAxisPaint(Graph2DView.this));
                Style style = new Style();
                style.baseSize = getStyle(Graph2DView.this).legendTextSize;
                style.cramped = false;
                style.compact = true;
                MeasureContext context = new MeasureContext(getMetrics(Graph2DView.this));
                context.setMargin(getBounds(Graph2DView.this));
                CurvePlotter plotter = new CurvePlotter();
                for (int i = 0; i < expressions.size(); i++) {
                    ExpressionItem expr = (ExpressionItem) expressions.get(i);
                    LegendItem item = new LegendItem(graph);
                    int hash = expr.getIdentifier();
                    String input = expr.getText();
                    GraphVariable command = parseCoordinateType(expr.getType());
                    // The parsed task is kept only while the input text is unchanged. The cached
                    // loader is also dropped when its range no longer matches. A null cached start
                    // counts as a match. For X_fT the step must also match. For Y_fX and X_fY a
                    // non-null cached end must also match.
                    Graph2DLoader previous = (Graph2DLoader) items.get(hash);
                    Graph2DTask icon;
                    if (previous != null) {
                        icon = previous.getFunction();
                        if (!icon.input.equals(input)) {
                            icon = null;
                            previous = null;
                        } else if (icon.range != null) {
                            String rangeStart = icon.range.start;
                            if ((rangeStart == null || rangeStart.equals(expr.getRangeStart()))
                                    && (icon.type != Form2D.X_fT || icon.range.step.equals(expr.getRangeStep()))) {
                                if (icon.type == Form2D.Y_fX || icon.type == Form2D.X_fY) {
                                    String rangeEnd = icon.range.end;
                                    if (rangeEnd != null && !rangeEnd.equals(expr.getRangeEnd())) {
                                        previous = null;
                                    }
                                }
                            } else {
                                previous = null;
                            }
                        }
                    } else {
                        icon = null;
                    }
                    // Reparses only when the input changed or nothing was cached. Expressions of
                    // type P go through buildGraphData, which also receives the surviving loader.
                    if (icon == null) {
                        EvalContext funccontext = LibraryManager.openTable();
                        if (command == GraphVariable.P) {
                            icon = buildGraphData(expr, previous, funccontext);
                        } else {
                            icon = plotter.parseFunctionSpec(input, funccontext, command == null ? null : toExpressionType(command));
                        }
                    }

                    GraphVariable marker = resolveAxis(expr, item, command, icon);
                    item.depth = hash;
                    item.icon = icon;
                    item.expandedFlag = expr.getChecked();
                    item.marker = marker;

                    FormulaContainer formulaContainer = new FormulaContainer(Graph2DView.this.dictionary, null);
                    MathMLBuilder current = MathViewModel.wrapCallbacks(formulaContainer);
                    LabelSpec primaryLabel = new LabelSpec(true, current);
                    primaryLabel.writeElement(adjustExpression(icon, marker));

                    FormulaContainer rangeContainer = new FormulaContainer(Graph2DView.this.dictionary, null);
                    MathMLBuilder rangeBuilder = MathViewModel.wrapCallbacks(rangeContainer);
                    LabelSpec rangeLabel = new LabelSpec(true, rangeBuilder);

                    Form2D var4 = icon.type;
                    String defaultRangeValue = "";
                    Graph2DLoader loader = previous;

                    if (var4 != Form2D.X_fT && marker != GraphVariable.T) {
                        if (var4 == Form2D.Y_fT) {
                            // Adding nothing here keeps this y(t) from getting its own legend row
                            // or colour.
                            if (this.graph.items.size() > 0) {
                                List legendItems = this.graph.items;
                                Graph2DTask last = ((LegendItem) legendItems.get(legendItems.size() - 1)).icon;
                                // y(t) already shown together with the preceding x(t)
                                if (last != null && last.type == Form2D.X_fT && last.child != null) {
                                    continue;
                                }
                            }
                            // A y(t) shown on its own row has no x(t) parent.
                            icon.parent = null;
                        } else if (var4 == Form2D.R_fA) {
                            // A null bound is written back to the expression as an empty string.
                            // That empty value is what later marks the bound as a default and
                            // greys it out. An empty bound is replaced by a value from the graph
                            // settings only for plotting and the label.
                            String start = expr.getRangeStart();
                            if (start == null) {
                                expr.setRangeStart(defaultRangeValue);
                                start = defaultRangeValue;
                            }
                            if (TextUtils.isEmpty(start)) {
                                start = labelAt(Graph2DView.this, getSettings2(Graph2DView.this).gridLines);
                            }
                            String end = expr.getRangeEnd();
                            if (end == null) {
                                expr.setRangeEnd(defaultRangeValue);
                            } else {
                                defaultRangeValue = end;
                            }

                            if (TextUtils.isEmpty(defaultRangeValue)) {
                                defaultRangeValue = labelAt(Graph2DView.this, getSettings2(Graph2DView.this).decimalPlaces);
                            }

                            GraphRange range = new GraphRange();
                            range.start = start;
                            range.end = defaultRangeValue;
                            icon.range = range;
                            rangeBuilder.openTag("mrow");
                            rangeBuilder.leaf("mo", ",");
                            rangeBuilder.startTag("mrow");
                            rangeBuilder.attribute("id", "rangeStart");
                            rangeBuilder.attribute("m:pi", "t:e");
                            // Grey marks a bound the user left empty, so the label shows a default
                            // rather than typed input.
                            if (TextUtils.isEmpty(expr.getRangeStart())) {
                                rangeBuilder.attribute("mathcolor", "gray");
                            }
                            rangeBuilder.endStart();
                            loadFunctionInto(start, rangeLabel);
                            rangeBuilder.closeTag("mrow");
                            rangeBuilder.leaf("mo", "\u2264");
                            rangeBuilder.leaf("mi", icon.var1.getName());
                            rangeBuilder.leaf("mo", "\u2264");
                            rangeBuilder.startTag("mrow");
                            rangeBuilder.attribute("id", "rangeEnd");
                            rangeBuilder.attribute("m:pi", "t:e");
                            if (TextUtils.isEmpty(expr.getRangeEnd())) {
                                rangeBuilder.attribute("mathcolor", "gray");
                            }
                            rangeBuilder.endStart();
                            loadFunctionInto(defaultRangeValue, rangeLabel);
                            rangeBuilder.closeTag("mrow");

                            rangeBuilder.closeTag("mrow");

                        } else if ((var4 == Form2D.Y_fX || var4 == Form2D.X_fY) && icon.var1 != null) {
                            // In this branch `end` holds the range start and `start` holds the
                            // range end. Empty bounds are not replaced by defaults here; they go
                            // as they are to setRangeLabelText, whose flag tells the start (true)
                            // from the end (false).
                            String end = expr.getRangeStart();
                            if (end == null) {
                                expr.setRangeStart(defaultRangeValue);
                                end = defaultRangeValue;
                            }

                            String start = expr.getRangeEnd();
                            if (start == null) {
                                expr.setRangeEnd(defaultRangeValue);
                            } else {
                                defaultRangeValue = start;
                            }
                            GraphRange range = new GraphRange();
                            range.start = end;
                            range.end = defaultRangeValue;
                            icon.range = range;
                            rangeBuilder.openTag("mrow");
                            rangeBuilder.leaf("mo", ",");
                            rangeBuilder.startTag("mrow");
                            rangeBuilder.attribute("id", "rangeStart");
                            rangeBuilder.attribute("m:pi", "t:e");
                            if (TextUtils.isEmpty(expr.getRangeStart())) {
                                rangeBuilder.attribute("mathcolor", "gray");
                            }
                            rangeBuilder.endStart();
                            loadFunctionOrDefault(end, true, rangeLabel);
                            rangeBuilder.closeTag("mrow");
                            rangeBuilder.leaf("mo", "\u2264");
                            rangeBuilder.leaf("mi", icon.var1.getName());
                            rangeBuilder.leaf("mo", "\u2264");
                            rangeBuilder.startTag("mrow");
                            rangeBuilder.attribute("id", "rangeEnd");
                            rangeBuilder.attribute("m:pi", "t:e");
                            if (TextUtils.isEmpty(expr.getRangeEnd())) {
                                rangeBuilder.attribute("mathcolor", "gray");
                            }
                            rangeBuilder.endStart();
                            loadFunctionOrDefault(defaultRangeValue, false, rangeLabel);
                            rangeBuilder.closeTag("mrow");

                            rangeBuilder.closeTag("mrow");
                        } else {
                            icon.range = null;
                        }
                    } else {
                        // With marker T the y(t) part comes from the secondary text of the same
                        // expression. It is reparsed only when that text changed. The result is
                        // forced to type Y_fT with a dependent variable named "y", whatever the
                        // parser produced. Setting loader to null forces the series to be rebuilt.
                        if (marker == GraphVariable.T) {
                            if (icon.child == null
                                    || icon.child.input == null
                                    || !icon.child.input.equals(expr.getLine1())) {
                                EvalContext evalContext2 = LibraryManager.openTable();
                                Graph2DTask child = plotter.parseFunctionSpec(expr.getLine1(), evalContext2, Form2D.Y_fT);
                                if (child.type != Form2D.Y_fT) {
                                    child.type = Form2D.Y_fT;
                                }
                                NamedFunction dependent = child.var0;
                                if (dependent == null
                                        || !dependent.getName().toLowerCase(Locale.US).equals("y")) {
                                    child.var0 = new NamedFunction("y", null);
                                }
                                icon.child = child;
                                child.parent = icon;
                                loader = null;
                            }
                        } else {
                            // Otherwise the next expression in the list is tried as the y(t)
                            // partner of this x(t). If it does not parse as Y_fT, any old child is
                            // detached. Either change clears the loader so the series is rebuilt.
                            int theValue = i + 1;

                            if (theValue < this.expressions.size()) {
                                ExpressionItem item2 = (ExpressionItem) this.expressions.get(theValue);
                                Graph2DTask child = icon.child;
                                if (child == null
                                        || !child.input.equals(item2.getText())) {
                                    EvalContext ctxr = LibraryManager.openTable();
                                    child = plotter.parseFunctionSpec(item2.getText(), ctxr, Form2D.Y_fT);
                                    loader = null;
                                }

                                if (child.type == Form2D.Y_fT) {
                                    icon.child = child;
                                    child.parent = icon;
                                } else if (icon.child != null) {
                                    icon.child = null;
                                    loader = null;
                                }
                            } else if (icon.child != null) {
                                icon.child = null;
                                loader = null;
                            }
                        }

                        // A pair with a child shows both formulas in one legend row, split by a
                        // line break, and always carries a start, stop and step range.
                        if (icon.child != null) {
                            current.startTag("mspace");
                            current.attribute("linebreak", "newline");
                            current.finish();
                            primaryLabel.writeElement(adjustExpression(icon.child, marker));

                            String start = expr.getRangeStart();
                            if (start == null) {
                                expr.setRangeStart(defaultRangeValue);
                                start = defaultRangeValue;
                            }

                            if (TextUtils.isEmpty(start)) {
                                start = getSettings2(Graph2DView.this).getDefaultMin();
                            }

                            String stop = expr.getRangeEnd();
                            if (stop == null) {
                                expr.setRangeEnd(defaultRangeValue);
                                stop = defaultRangeValue;
                            }

                            if (TextUtils.isEmpty(stop)) {
                                stop = getSettings2(Graph2DView.this).getDefaultMax();
                            }

                            String step = expr.getRangeStep();
                            if (step == null) {
                                expr.setRangeStep(defaultRangeValue);
                                step = defaultRangeValue;
                            }

                            if (TextUtils.isEmpty(step)) {
                                step = getSettings2(Graph2DView.this).getDefaultStep();
                            }
                            // The step count is computed only when both bounds evaluate to real
                            // numbers. Otherwise steps stays 0 and becomes 1 below.
                            Expr operand1 = getFormatter(Graph2DView.this).evaluateString(start);
                            Expr operand2 = getFormatter(Graph2DView.this).evaluateString(stop);

                            long steps = 0L;

                            if ((operand1 instanceof RealValue)
                                    && (operand2 instanceof RealValue)) {
                                double startX = NumberUtils.toDouble(operand1);
                                double endX = NumberUtils.toDouble(operand2);
                                Expr stepExpr = getFormatter(Graph2DView.this).evaluateString(step);

                                // A step that is not a real number falls back to the major X grid
                                // step divided by the sample count.
                                double stepX = (stepExpr instanceof RealValue) ? NumberUtils.toDouble(stepExpr) :
                                        (getMajorStepX(Graph2DView.this) / getSampleCount(Graph2DView.this));

                                steps = Math.round((endX - startX) / stepX);

                                // Above 2000 steps the step is widened by an integer factor, which
                                // brings the count into the range 1000 to 1499. For example, start
                                // 0, stop 45 and step 0.01 give 4500 steps. The factor is 4, the
                                // count becomes 1125, and the step text becomes "(0.01)*4".
                                if (steps > 2000L) {
                                    long factor = steps / 1000L;
                                    steps /= factor;
                                    step = "(" + step + ")*" + factor;
                                    item.text = new ErrorInfo("Too many steps, precision reduced");
                                }
                            }

                            GraphRange range = new GraphRange();
                            range.start = start;
                            range.end = stop;
                            range.step = step;
                            // At least one step is always stored, even for reversed or non-real
                            // bounds.
                            range.steps = Math.max(steps, 1L);
                            icon.range = range;
                            rangeBuilder.openTag("mrow");
                            rangeBuilder.leaf("mo", ",");
                            rangeBuilder.startTag("mrow");
                            rangeBuilder.attribute("id", "rangeStart");
                            rangeBuilder.attribute("m:pi", "t:e");
                            if (TextUtils.isEmpty(expr.getRangeStart())) {
                                rangeBuilder.attribute("mathcolor", "gray");
                            }
                            rangeBuilder.endStart();
                            loadFunctionInto(start, rangeLabel);
                            rangeBuilder.closeTag("mrow");
                            rangeBuilder.leaf("mo", "\u2264");
                            rangeBuilder.leaf("mi", icon.var1.getName());
                            rangeBuilder.leaf("mo", "\u2264");
                            rangeBuilder.startTag("mrow");
                            rangeBuilder.attribute("id", "rangeEnd");
                            rangeBuilder.attribute("m:pi", "t:e");
                            if (TextUtils.isEmpty(expr.getRangeEnd())) {
                                rangeBuilder.attribute("mathcolor", "gray");
                            }
                            rangeBuilder.endStart();
                            loadFunctionInto(stop, rangeLabel);
                            rangeBuilder.closeTag("mrow");
                            rangeBuilder.leaf("mo", ",");
                            rangeBuilder.leaf("mi", "\u0394" + icon.var1.getName());
                            rangeBuilder.leaf("mo", "=");
                            rangeBuilder.startTag("mrow");
                            rangeBuilder.attribute("id", "rangeStep");
                            rangeBuilder.attribute("m:pi", "t:e");
                            if (TextUtils.isEmpty(expr.getRangeStep())) {
                                rangeBuilder.attribute("mathcolor", "gray");
                            }
                            rangeBuilder.endStart();
                            loadFunctionInto(step, rangeLabel);
                            rangeBuilder.closeTag("mrow");

                            rangeBuilder.closeTag("mrow");
                        }
                    }

                    // The colour depends on the position in the legend, so a skipped y(t) row does
                    // not use up a colour.
                    int color = getStepIndex(Graph2DView.this, graph.items.size());
                    style.mathColor = new MColor(color);
                    RowNode row = formulaContainer.getRootNode();
                    if (row != null) {
                        row.setContext(style);
                        row.layout(context, null);
                    }
                    item.primaryLabel = row;
                    // A secondary label exists only when a range was written for this expression.
                    if (rangeContainer.getNodes().size() > 0) {
                        RowNode row2 = rangeContainer.getRootNode();
                        if (row2 != null) {
                            row2.setContext(style);
                            row2.layout(context, null);
                            item.secondaryLabel = row2;
                        }
                    }
                    // A null loader here means the series must be rebuilt in onPostExecute.
                    item.detail = loader;
                    item.series = expr;
                    item.order = us.evveno.android.R.layout.legend_item_graph2d;
                    item.visibleFlag = false;
                    this.graph.items.add(item);

                }
                // A limit of 0 means no limit. While below the limit, a last expression with empty
                // text is shown as an image instead of a formula. This step reads the last legend
                // item.
                int maxHistorySize = Graph2DView.this.maxHistorySize;
                if (maxHistorySize == 0 || maxHistorySize > expressions.size()) {
                    ImageElement imgNode = new ImageElement(new LayoutAttributes());
                    imgNode.setImage(getBackground(Graph2DView.this));
                    RowNode nodeRow = new RowNode(new FormulaRoot());
                    nodeRow.addChild(imgNode);
                    nodeRow.setContext(style);
                    nodeRow.layout(context, null);
                    int itemCount = graph.items.size();

                    LegendItem item = (LegendItem) graph.items.get(itemCount - 1);

                    if (item.series.getText().length() == 0) {
                        item.primaryLabel = nodeRow;
                        item.secondaryLabel = null;
                        item.enabled = true;
                    }
                }
                graph.setContext(style);
                graph.layout(context, null);
                // The selection is set by position in the legend, not by identifier.
                graph.setSelectedIndex(count);
                graph.setLabel(getStatusText(Graph2DView.this));
                this.pendingModel = new Graph2DInterceptor(graph, new GraphListener(null));
            } catch (Exception e) {
                if (!isCancelled()) {
                    CommonApplication.getInstance().logError("Graph2DView", "UpdateLegendTask", e);
                    error = new ErrorInfo(expressions.toString(), e);
                }
            } catch (StackOverflowError e) {
                CommonApplication.getInstance().logError("Graph2DView", "UpdateLegendTask", e);
                error = new ErrorInfo(expressions.toString(), e);
            } catch (NoSuchMethodError e) {
                CommonApplication.getInstance().logError("Graph2DView", "UpdateLegendTask", e);
                error = new ErrorInfo(expressions.toString(), e);
            }
            return null;
        }

        /**
         * Runs on the UI thread. The lock keeps the request-id check and the model swap atomic
         * with respect to other code synchronized on the view.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!isCancelled()) {
                synchronized (Graph2DView.this) {
                    if (index == getGridIndex(Graph2DView.this)) {
                        errorInfo = error;
                        setModelOf(Graph2DView.this, graph);
                        if (getMode(Graph2DView.this) != null) {
                            // The previous mode is shut down before the new grid model replaces
                            // it.
                            getMode(Graph2DView.this).shutdown();
                        }
                        setGrid(Graph2DView.this, pendingModel);
                        pendingModel = null;

                        LegendItem item = graph.getItem(count);

                        // When the selected item switches polar mode, every series is rebuilt.
                        // Otherwise items with a reusable loader keep it and are removed from the
                        // local map.
                        boolean flag = item != null && isLayerVisible(Graph2DView.this, item);
                        long[] ticks = computeBounds(5, 5);

                        List model = graph.items;

                        SparseArray graphArray = new SparseArray<>();
                        for (int i = 0; i < model.size(); i++) {
                            LegendItem item2 = (LegendItem) model.get(i);
                            if (item2.detail != null && !flag) {
                                items.remove(item2.depth);
                            } else {
                                item2.detail = createLoader(item2.icon, item2, ticks);
                            }

                            // The new map is keyed by expression identifier, so the next task can
                            // find reusable loaders for unchanged expressions.
                            graphArray.put(item2.depth, item2.detail);
                        }
                        setCachedValues(Graph2DView.this, graphArray);
                        markAllDirty();

                        // Ranges are loaded only after the complete series map is installed.
                        for (int i = 0; i < model.size(); i++) {
                            LegendItem item3 = (LegendItem) model.get(i);
                            long[] tickbounds = Graph2DView.this.computeBounds(item3.icon, ticks);
                            fillGridLines(item3, ticks, tickbounds);
                            item3.decimal = item3.detail.loadRange(tickbounds[0], tickbounds[1]);
                        }
                        updateView();
                    } else {
                        cancelPending();
                    }
                }
            } else {
                onCancelled();
            }
        }

        /**
         * Shows a "Timeout" error with an empty series map and polar mode off, but only while this
         * is still the current request. Pending work is cancelled in every case.
         */
        @Override
        protected void onCancelled() {
            synchronized (Graph2DView.this) {
                if (index == getGridIndex(Graph2DView.this)) {
                    errorInfo = new ErrorInfo("Timeout");
                    setModelOf(Graph2DView.this, graph);
                    setCachedValues(Graph2DView.this, new SparseArray<>());
                    setPolar(Graph2DView.this, false);
                    markAllDirty();
                    updateView();
                }
                cancelPending();
            }
        }

        /**
         * An empty or null input gives an AlgebraMarker instead of being passed to the parser.
         */
        Expression parseValue(ExpressionParser parser, String input) throws EvalException {
            if (input == null || input.length() == 0) {
                return new AlgebraMarker(true);
            }
            return (Expression) parser.toOperand(parser.parse(input));
        }


        private void updateView() {
            // errorView is shown only while errorInfo is set.
            if (errorView != null) {
                errorView.setVisibility(errorInfo == null ? View.GONE : View.VISIBLE);
            }
            if (graph != null) {
                // The legend gets the new model before it is aligned, and both happen before the
                // redraw.
                getGestureHandler(Graph2DView.this).updateLegend(graph);
                getGestureHandler(Graph2DView.this).alignLegend(graph);
            }
            Graph2DView.this.requestDraw();
        }

        /**
         * Builds a task whose function is a flat list of (argument, value) pairs: argument t sits
         * at index 2t and its value at 2t + 1. Without a cache, the lists are parsed from the
         * item's strings. With a cache and pending text, only the edited entry is patched. With a
         * cache and no pending text, the cached task is returned as is.
         */
        private Graph2DTask buildGraphData(ExpressionItem item, Graph2DLoader oldCache, EvalContext context) throws EvalException {
            ListResult listResult;
            Graph2DTask task;
            Graph2DLoader gc = null;

            if (oldCache == null) {
                ExpressionParser parser = new ExpressionParser(context);
                String equation = item.getText();
                List args = item.getArgs();
                List values = item.getValues();
                // The parsed argument and value strings are stored on the item and the type is set
                // to "P", so later calls reuse them instead of re-evaluating the equation.
                if (args == null || values == null) {
                    args = new ArrayList<>();
                    values = new ArrayList<>();
                    Node node = parser.parse(equation);
                    if (node instanceof algebra.Expression) {
                        ExpressionSeries pe = new ExpressionSeries((algebra.Expression) node, null);
                        try {
                            pe.prepare(context);
                        }
                        catch (EvalException | RuntimeException ex) {
                            CommonApplication.getLogger().logError("Graph2DView", "prepareTaskP", ex);
                        }
                        int count = pe.size();
                        for (int t = 0; t < count; t++) {
                            Node arg = pe.getArgExpression(t);
                            // Placeholder markers become empty strings, so args and values stay
                            // aligned index for index.
                            args.add(arg instanceof AlgebraMarker ? "" : arg.format(true));
                            Node value = pe.getValueExpression(t);
                            values.add(value instanceof AlgebraMarker ? "" : value.format(true));
                        }
                    }
                    item.setArgs(args);
                    item.setValues(values);
                    item.setType("P");
                }

                List list = new ArrayList<>();
                for (int t = 0; t < args.size(); t++) {
                    list.add(parseValue(parser, (String) args.get(t)));
                    // When there are fewer values than arguments, the missing value is passed as
                    // null.
                    list.add(parseValue(parser, values.size() > t ? (String) values.get(t) : null));
                }
                listResult = new ListResult(list);

                task = new Graph2DTask();
                task.input = item.getText();
                task.func = listResult;
                task.vars = new HashSet<>();
                task.type = Graph2DTask.Form2D.P_xy;
                task.var0 = new NamedFunction("y", null);
                task.var1 = new NamedFunction("x", null);
            } else {
                task = oldCache.getFunction();
                listResult = (ListResult) task.func;
                String pendingText = item.getPendingText();

                if (pendingText != null) {
                    List items = listResult.getItems();
                    ExpressionParser pp = new ExpressionParser(context);
                    if (pendingText.startsWith("arg")) {
                        // The suffix after the three-letter prefix must be a decimal index. A
                        // non-numeric suffix throws NumberFormatException, which is not caught
                        // here.
                        int index = Integer.parseInt(pendingText.substring(3));
                        Expression arg = parseValue(pp, (String) item.getArgs().get(index));
                        // Pads with placeholder markers so index 2 * index exists. For example,
                        // with 3 items and "arg2", indices 3 and 4 are added, then index 4 is set.
                        while (items.size() <= 2 * index) {
                            items.add(new AlgebraMarker(true));
                        }
                        items.set(2 * index, arg);
                        // A newly appended argument gets a placeholder value right after it,
                        // keeping the list at an even length. In the "arg2" example the size goes
                        // from 5 to 6.
                        if (items.size() == 2 * index + 1) {
                            items.add(new AlgebraMarker(true));
                        }
                    } else
                    if (pendingText.startsWith("value")) {
                        int index = Integer.parseInt(pendingText.substring(5));
                        Expression value = parseValue(pp, (String) item.getValues().get(index));
                        // Pads up to the value slot 2 * index + 1. For "value1" on an empty list,
                        // indices 0 to 3 become markers and index 3 is then replaced.
                        while (items.size() <= 2 * index + 1) {
                            items.add(new AlgebraMarker(true));
                        }
                        items.set(2 * index + 1, value);
                    } else {
                        List args = item.getArgs();
                        List values = item.getValues();
                        if (args != null && values != null) {
                            items.clear();
                            for (int t = 0; t < args.size(); t++) {
                                items.add(parseValue(pp, (String) args.get(t)));
                                if (values.size() > t) {
                                    items.add(parseValue(pp, (String) values.get(t)));
                                } else {
                                    items.add(new AlgebraMarker(true));
                                }
                            }
                        }
                    }
                } else {
                    // A non-null gc skips re-evaluation, and the cached branches are kept.
                    gc = oldCache;
                }
            }
            // Re-evaluates the whole pair list whenever it was rebuilt or patched. Evaluation
            // errors are logged, and a branch is still built from the evaluator.
            if (gc == null) {
                ExpressionSeries pe = new ExpressionSeries(listResult, task.var1);
                try {
                    pe.prepare(context);
                }
                catch (EvalException | RuntimeException ex) {
                    CommonApplication.getLogger().logError("Graph2DView", "prepareTaskP", ex);
                }
                task.branches = Collections.singletonList(new GraphBranch(pe, null));
            }
            return task;
        }

        private void cancelPending() {
            // Cleared after shutdown so a second call does nothing.
            if (pendingModel != null) {
                pendingModel.shutdown();
                pendingModel = null;
            }
        }

        /**
         * Shuts down every loader and marks all segments of all their pages hidden.
         */
        private void markAllDirty() {
            for (int t = 0; t < items.size(); t++) {
                Graph2DLoader source = (Graph2DLoader) items.valueAt(t);
                source.shutdown();
                for (Page2D p : (Collection<Page2D>) source.getSource().allPages()) {
                    Iterator iterator = p.segments().iterator();
                    while (iterator.hasNext()) {
                        ((Segment) iterator.next()).hidden = true;
                    }
                }
            }
        }
    }

    /**
     * Each listener serves one legend series; a null series sends errors to the whole view.
     */
    private final class GraphListener implements InterceptListener {
        LegendLayer.LegendItem series;

        GraphListener(LegendLayer.LegendItem series) {
            this.series = series;
        }

        @Override
        public void onPoints(Page2D page) {
            scheduleRedraw();
        }

        @Override
        public void onSpecials(Page2D page) {
            scheduleRedraw();
            // Redraw is scheduled even with no mode; intersection and curve scans run only when a
            // mode is set.
            if (getMode(Graph2DView.this) != null) {
                getMode(Graph2DView.this).scanIntersections(series, page);
                // X_fT series pass both lock checks, so a parametric curve can be scanned against
                // both locked coordinates.
                if (isYLocked(Graph2DView.this) && (series.icon.type == Graph2DTask.Form2D.Y_fX || series.icon.type == Graph2DTask.Form2D.X_fT)) {
                    double y = getInterceptY(Graph2DView.this);
                    getMode(Graph2DView.this).scanCurveY(series, page, y);
                }
                if (isXLocked(Graph2DView.this) && (series.icon.type == Graph2DTask.Form2D.X_fY || series.icon.type == Graph2DTask.Form2D.X_fT)) {
                    double x = getInterceptX(Graph2DView.this);
                    getMode(Graph2DView.this).scanCurveX(series, page, x);
                }
            }
        }

        @Override
        public void onIntersected(Page2D page, Page2D page1) {
            scheduleRedraw();
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            // An error without a series belongs to the whole view
            if (series != null) {
                series.text = errorInfo;
                getGestureHandler(Graph2DView.this).postInvalidateLegend();
            } else {
                Graph2DView.this.errorInfo = errorInfo;
            }

            scheduleRedraw();
        }

        @Override
        public void onBusy() {
            showProgress();
        }

        @Override
        public void onIdle() {
            // post queues the task on the view's UI thread, where visibility changes are allowed.
            post(new HideControlsTask());
        }
    }
}
