package us.evveno.android.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import plot.ExpressionEngine;
import app.engine.Graph2DTask;
import app.engine.GraphRange;
import app.engine.Variable;
import eb.TaskExecutor;
import app.settings.ErrorInfo;
import eval.Node;
import eval.RelationalOp;
import measure.MeasuredQuantity;
import expr.NamedFunction;
import us.evveno.android.R;
import calc.expr.BigIntValue;
import calc.expr.Decimal;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import app.text.Constants;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.entries.RangeInputWatcher;
import app.entries.ValidityListener;

public class Graph2DView extends GraphView {

    private static final MathContext exactMathContext = new MathContext(0, RoundingMode.UNNECESSARY);
    private static final int[] niceSteps = new int[] {
            1,  2,  3,  5,
            10, 15, 30, 45, 
            90, 180, 360
    };

    private final DisplayMetrics metrics;

    private BigDecimal baseValue;

    private boolean polarMode;
    private boolean axisLocked;

    private final float density;
    private float pinchDistance;
    private float panX;
    private float panY;
    private double offsetX;
    private double offsetY;
    private boolean moved;
    private int activePointer;
    private String expression;
    private int gridIndex;
    private Graph2DInterceptor axisTool;

    private double flingOriginX;
    private double flingOriginY;

    private boolean animating;

    private int viewWidth;
    private int viewHeight;
    private float scaleX;
    private float scaleY;

    private final int maxLabels;
    private final int gridSpacing;
    private float gridSpacingX;
    private float gridSpacingY;

    private final float cellSize;

    private SparseArray cachedValues = new SparseArray<>();

    private final LegendScroller animator;

    private LegendLayer model;

    private final us.evveno.android.graph.GraphSettings settings = new us.evveno.android.graph.GraphSettings();
    private final OverScroller scroller;

    private final String[] axisLabels;
    private final int extraWidth;
    private final int extraHeight;
    private final int padTop;

    private final Rect textBounds;

    private final Drawable background;
    private final Drawable addIcon;
    private final Rect bounds;

    private Paint annotationPaint;
    private Paint axisPaint;

    private final MathContext roundingContext = new MathContext(6);

    private final TaskExecutor evaluationCache;

    private final ExpressionEngine mathRenderer;

    private final LruCache cacheX = new LruCache<>(200);
    private final LruCache cacheY = new LruCache<>(200);
    private GraphStyle colorScheme;

    /**
     * When the item is collapsed, only hidden Y_fX and X_fY tasks draw anything, and always in
     * their hidden variant. When expanded, the animated setting draws the non-hidden variant and
     * returns early, so the hidden-task pass below it is skipped.
     */
    private void drawSeries(@NonNull Canvas canvas, @NonNull LegendLayer.LegendItem item, long zeroX, long zeroY, double majorStepXD, double majorStepYD, @NonNull Rect rect) {
        Graph2DTask task = item.task;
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
                if (item.task.hidden) {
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
                if (item.task.hidden) {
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
    private Variable resolveAxis(@NonNull ExpressionItem exprItem, @NonNull LegendLayer.LegendItem item, Variable axis, @NonNull Graph2DTask task) {
        boolean validType;
        if (axis == Variable.T) {
            if (task.independentVar == null) {
                task.independentVar = new NamedFunction("t", null);
            }
            validType = false;
        } else if (axis != Variable.P && (task.isSimple() || axis == null)) {
            Set vars = task.vars;
            validType = true;
            boolean hasVariables = vars != null && vars.size() > 0;
            boolean isRelation = task.func instanceof RelationalOp;
            if (!hasVariables && isRelation) {
                hasVariables = true;
            }
            switch (task.type) {
                case Y_fX:
                    if (axis != Variable.XY) {
                        if (!hasVariables && axis != null) {
                            validType = false;
                        }
                        if (validType) {
                            // A derived relation is plotted over both coordinates (XY) instead of
                            // a single one.
                            if (task.derived && isRelation) {
                                axis = Variable.XY;
                            } else {
                                axis = Variable.X;
                            }
                        }
                    } else {
                        validType = false;
                    }
                    if (task.independentVar == null) {
                        task.independentVar = new NamedFunction("x", null);
                    }
                    break;
                case X_fY:
                    if (axis != Variable.XY) {
                        if (!hasVariables && axis != null) {
                            validType = false;
                        }
                        if (validType) {
                            if (task.derived && isRelation) {
                                axis = Variable.XY;
                            } else {
                                axis = Variable.Y;
                            }
                        }
                    } else {
                        validType = false;
                    }
                    if (task.independentVar == null) {
                        task.independentVar = new NamedFunction("y", null);
                    }
                    break;
                case R_fA:
                    if (!hasVariables && axis != null) {
                        validType = false;
                    }
                    if (validType) {
                        axis = Variable.A;
                    }
                    if (task.independentVar == null) {
                        task.independentVar = new NamedFunction("\u03b8", null);
                    }
                    break;
                case X_fT:
                    if (axis != null) {
                        validType = false;
                    }
                    if (validType) {
                        axis = Variable.T;
                    }
                    if (task.independentVar == null) {
                        task.independentVar = new NamedFunction("t", null);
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
                        task.dependentVar = new NamedFunction("x", null);
                        axis = Variable.T;
                    }
                    if (task.independentVar == null) {
                        task.independentVar = new NamedFunction("t", null);
                    }
                    break;
                case P_xy:
                    // P_xy is invalid only when the input text is empty and an axis was already
                    // chosen.
                    if (task.input.length() <= 0 && axis != null) {
                        validType = false;
                    }
                    if (validType) {
                        axis = Variable.P;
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
                exprItem.setType(axis.name());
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
                    result = NumberUtils.reduceRational((Fraction) expr).toText(true);
                } else {
                    result = expr.toText(true);
                }
            } else if (expr instanceof BigIntValue) {
                BigIntValue bigIntValue = (BigIntValue) expr;
                // Integers are rounded to 6 significant digits before formatting.
                result = formatDecimal(new BigDecimal(bigIntValue.getValue(), roundingContext), maxLength);
            } else if (expr instanceof Decimal) {
                result = formatDecimal(((Decimal) expr).getValue(), maxLength);
            } else if (expr instanceof RealValue) {
                if (expr instanceof MeasuredQuantity) {
                    result = expr.toText(true);
                } else {
                    double number = NumberUtils.toDouble((RealValue) expr);
                    String formatted;
                    if (Double.isFinite(number)) {
                        // Double.toString gives the shortest decimal form, which is then rounded
                        // to 6 significant digits before formatting.
                        formatted = formatDecimal(new BigDecimal(Double.toString(number), roundingContext), maxLength);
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
                result = expr != null ? expr.toText(true) : "";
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
                    int mantissaDigits = Math.max(1, roundingContext.getPrecision() - 5);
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
        drawItems(canvas, zeroX, zeroY, model);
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
            updateLayout(model);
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
        activePointer = expressionList.getSelection();
        expression = formula;
        PrepareGraphTask task = new PrepareGraphTask(items, generation, activePointer);
        try {
            evaluationCache.execute(task);
        } catch (RuntimeException re) {
            PrepareGraphTask.setResult(task, new ErrorInfo(items.toString(), re));
            task.applyResult(null);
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
        long[] fullRange = computeViewBounds(5, 5);
        int count = items.size();
        for (int i = 0; i < count; i++) {
            LegendLayer.LegendItem item = items.get(i);
            Graph2DLoader detail = item.detail;
            // The previous loader is shut down before it is replaced, so at most one loader per
            // item stays active.
            if (detail != null) {
                detail.shutdown();
            }
            Graph2DLoader loader = createLoader(item.task, item, fullRange);
            item.detail = loader;
            // The loader is also stored under the item's depth, replacing any earlier entry at
            // that depth.
            cachedValues.put(item.depth, loader);
            long[] bounds = computeBounds(item.task, fullRange);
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

        clearState();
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
        final long[] bounds = computeViewBounds(0, 0);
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
                minX = Double.toString(parseBound(minX) * Math.PI / 180.0);
            }
            if (sync && !minX.equals(settings.getXMin())) {
                settings.setXMin(minX);
                editor.putString("graphMinX", minX);
            }
            String maxX = editMaxX.getText().toString();
            if (finalDegreesX) {
                maxX = Double.toString(parseBound(maxX) * Math.PI / 180.0);
            }
            if (sync && !maxX.equals(settings.getXMax())) {
                settings.setXMax(maxX);
                editor.putString("graphMaxX", maxX);
            }
            // Y axis min
            String minY = editMinY.getText().toString();
            if (finalDegreesY) {
                minY = Double.toString(parseBound(minY) * Math.PI / 180.0);
            }
            if (sync && !minY.equals(settings.getYMin())) {
                settings.setYMin(minY);
                editor.putString("graphMinY", minY);
            }
            String maxY = editMaxY.getText().toString();
            if (finalDegreesY) {
                maxY = Double.toString(parseBound(maxY) * Math.PI / 180.0);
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
}
