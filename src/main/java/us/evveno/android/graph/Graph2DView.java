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
import engine.Variable;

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

import algebra.ListExpressions;

import plot.ExpressionEngine;

import serial.ElementWriter;

import ui.ViewHelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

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
    private static final MathContext UNNECESSARY_ROUNDING = new MathContext(0, RoundingMode.UNNECESSARY);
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
    private int angleSteps;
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
    private final MathContext exactMathContext = new MathContext(6);
    private SparseArray pathCache = new SparseArray<>();
    /**
     * Holds at most 200 labels per axis and drops the least recently used one first.
     */
    private final LruCache labelCacheX = new LruCache<>(200);
    private final LruCache labelCacheY = new LruCache<>(200);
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
    private final float marginLeft;
    private final float marginRight;
    private final float marginTop;
    private final float marginBottom;
    private final float tickLength;
    private final float labelSize;
    private final float axisTouchTolerance;
    private final float arrowSize;
    private final float[] pointsBuffer;
    private final float[] linesBuffer;
    private final float[] dashBuffer;
    private final Rect textBounds;
    private final ZoomButtonsController zoomButtons;
    private final Drawable overlayDrawable;
    private final Rect overlayBounds;
    private final Drawable edgeDrawable;
    private final LegendScroller animator;
    private final ViewHelper viewHelper;
    private final GestureDetector gestureDetector;
    private final ExpressionEngine mathRenderer;
    private final String[] axisLabels;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final OverScroller scroller;

    public Graph2DView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    static GraphStyle getStyle(Graph2DView view) { return view.colorScheme; }
    static String[] getLabelNames(Graph2DView view) { return view.axisLabels; }

    /**
     * Text that fails to parse, through EvalException or any runtime exception, is written as a
     * Wildcard holding the raw text, so target always receives one element.
     */
    private void loadFunctionInto(String src, ElementWriter target) {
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
    private void loadFunctionOrDefault(String src, boolean lower, ElementWriter target) {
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
        this.axisPaint.setStrokeWidth(this.minTickSpacing);
        this.axisPaint.setAntiAlias(true);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so text sizes follow the user's font scale.
        this.axisPaint.setTextSize(TypedValue.applyDimension(2, 15.0F, this.metrics));

        this.innerPaint = new Paint();
        this.innerPaint.setColor(style.backgroundColor);
        this.innerPaint.setStyle(Paint.Style.FILL);
        this.innerPaint.setAntiAlias(true);

        this.linePaint = new Paint();
        this.linePaint.setColor(style.palette[0]);
        this.linePaint.setStrokeWidth(this.minTickSpacing);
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
        this.gridPaint.setStrokeWidth(this.minTickSpacing);
        this.gridPaint.setStyle(Paint.Style.STROKE);

        this.annotationPaint = new Paint();
        this.annotationPaint.setColor(style.errorColor);
        this.annotationPaint.setStrokeWidth(this.minTickSpacing);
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
        int steps = this.angleSteps;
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
        this.angleSteps = angle / newStep;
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
    private void setExpressionType(Graph2DTask gr, Variable coord) {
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
            gr.dependentVar = dependent;
            if (gr.independentVar == null)
                gr.independentVar = independent;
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
            resetAxes();
            if (this.polarMode) {
                this.draggingY = false;
                this.draggingX = false;
                return true;
            }
            this.axisLocked = false;
            return true;
        }
        return false;
    }

    /**
     * Names that are not constants of Variable give null instead of an exception.
     */
    private Variable parseCoordinateType(String name) {
        if (name != null) {
            try { return Variable.valueOf(name); } catch (RuntimeException ignored) {} return null;
        }
        return null;
    }

    /**
     * Null and any coordinate not listed, X included, map to Y_fX.
     */
    private Graph2DTask.Form2D toExpressionType(Variable coord) {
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
    private Node adjustExpression(Graph2DTask task, Variable coord)
    {
        Node expression = task.expression;
        Variable parametric = Variable.P;
        if (((coord != parametric) && (coord != Variable.XY)) && (!task.implicit)) {
            if (expression instanceof Expression) {
                NamedFunction variable = task.dependentVar;
                if (variable != null) return new Assignment(variable, (Expression) expression);
            }
        }
        else if (task.implicit) {
            if ((expression instanceof Expression)) return new Assignment((Expression) expression, BigIntValue.ZERO);
        }
        else if ((coord == parametric) && ((expression instanceof ListExpressions))) {
            ListExpressions list = (ListExpressions) expression;
            if (list.size() > 4) {
                List items = new ArrayList<>(list.getElements().subList(0, 4));
                items.add(new NamedFunction("…", null));
                return new ListExpressions(items);
            }
        }

        return expression;
    }

    /**
     * Returns 1 or -1 for the two halves of the axis line through the zero point when (x, y) is
     * within axisTouchTolerance of it, and 0 otherwise.
     */
    private int sideOfAxis(float x, float y) {
        // The axis angle in degrees is angleSteps × tickCount, for example 9 × 5 = 45°, converted
        // to radians.
        double angle = this.angleSteps * this.settings.tickCount * 3.141592653589793 / 180.0;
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
                label = this.stepX.divide(new BigDecimal(this.maxLabels), UNNECESSARY_ROUNDING).toPlainString() + "°";
                break;
            case standard:
                label = this.stepX.divide(new BigDecimal(this.maxLabels), UNNECESSARY_ROUNDING).toPlainString();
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
                    label = this.stepY.divide(new BigDecimal(this.maxLabels), UNNECESSARY_ROUNDING).toPlainString() + "°";
                    break;
                case standard:
                    label = this.stepY.divide(new BigDecimal(this.maxLabels), UNNECESSARY_ROUNDING).toPlainString();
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
        return view.computeYMax();
    }

    static GraphSettings getSettings2(Graph2DView view)
    {
        return view.settings;
    }

    static boolean isAxisLocked(Graph2DView view)
    {
        return view.axisLocked;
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
        return view.pathCache;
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
}
