package us.evveno.android.graph;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.VelocityTracker;
import android.widget.OverScroller;

import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.ExpressionParser;
import app.engine.Graph2DTask;
import app.engine.Graph2DTask.Form2D;
import app.engine.GraphRange;
import engine.Variable;
import eval.AlgebraMarker;
import eval.EvalContext;
import eval.EvalException;
import eval.Identifier;
import expr.Expression;
import expr.NamedFunction;
import app.expr3.MathViewModel;
import plot.CurvePlotter;
import plot.ExpressionEngine;
import app.math.render.FormulaContainer;
import app.math.render.FormulaRoot;
import app.math.render.ImageElement;
import app.math.render.LayoutAttributes;
import app.math.render.MeasureContext;
import app.math.render.RowNode;
import app.math.render.Style;
import app.settings.ErrorInfo;
import app.text.LabelSpec;
import app.text.MathMLBuilder;
import formula.units.MColor;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

import us.evveno.android.CommonApplication;
import us.evveno.android.graph.LegendLayer.LegendItem;
import us.evveno.android.lib.LibraryManager;

public class Graph2DView extends GraphView {

    /**
     * Precision 0 means unlimited digits, and UNNECESSARY makes any operation that would have to
     * round throw ArithmeticException instead of losing digits.
     */
    private static final MathContext exactMathContext = new MathContext(0, RoundingMode.UNNECESSARY);
    private Paint innerPaint;
    private int precision;
    private float panX;
    private float panY;
    private Paint fillPaint;
    private boolean autoScale;
    private Graph2DInterceptor axisTool;
    private int centerX;
    private boolean dragging;
    private int centerY;
    private VelocityTracker velocityTracker;
    private long dragStartX;
    private long downEventTime;
    private double flingOriginY;
    private boolean legendVisible;
    private boolean cursorVisible;
    private int gestureMode;
    private long lastTouchTime;
    private long offsetUnits;
    private boolean animating;
    private boolean scrolling;
    private final GraphSettings settings = new GraphSettings();
    private SparseArray cachedValues = new SparseArray<>();
    private BigDecimal zoomFactor;
    private float gridSpacingX;
    private float gridSpacingY;
    private final int maxLabels;
    private float scaleX;
    private float scaleY;
    private final float dashSpacing;
    private final float pointRadius;
    private final Drawable addIcon;
    private final ExpressionEngine mathRenderer;
    private final int extraWidth;
    private final int extraHeight;
    private final OverScroller scroller;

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
                    Variable command = findAxisByName(Graph2DView.this, expr.getType());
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
                        if (command == Variable.P) {
                            icon = buildGraphData(expr, previous, funccontext);
                        } else {
                            icon = plotter.parseFunctionSpec(input, funccontext, getAxisType(Graph2DView.this, command));
                        }
                    }

                    Variable marker = updateSeries(Graph2DView.this, expr, item, command, icon);
                    item.depth = hash;
                    item.icon = icon;
                    item.expandedFlag = expr.getChecked();
                    item.marker = marker;

                    FormulaContainer formulaContainer = new FormulaContainer(Graph2DView.this.dictionary, null);
                    MathMLBuilder current = MathViewModel.wrapCallbacks(formulaContainer);
                    LabelSpec primaryLabel = new LabelSpec(true, current);
                    primaryLabel.writeElement(buildPlotter(Graph2DView.this, icon, marker));

                    FormulaContainer rangeContainer = new FormulaContainer(Graph2DView.this.dictionary, null);
                    MathMLBuilder rangeBuilder = MathViewModel.wrapCallbacks(rangeContainer);
                    LabelSpec rangeLabel = new LabelSpec(true, rangeBuilder);

                    Form2D var4 = icon.type;
                    String defaultRangeValue = "";
                    Graph2DLoader loader = previous;

                    if (var4 != Form2D.X_fT && marker != Variable.T) {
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
                                start = labelAt(Graph2DView.this, getGraphSettings(Graph2DView.this).gridLines);
                            }
                            String end = expr.getRangeEnd();
                            if (end == null) {
                                expr.setRangeEnd(defaultRangeValue);
                            } else {
                                defaultRangeValue = end;
                            }

                            if (TextUtils.isEmpty(defaultRangeValue)) {
                                defaultRangeValue = labelAt(Graph2DView.this, getGraphSettings(Graph2DView.this).decimalPlaces);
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
                            setLabelText(Graph2DView.this, start, rangeLabel);
                            rangeBuilder.closeTag("mrow");
                            rangeBuilder.leaf("mo", "\u2264");
                            rangeBuilder.leaf("mi", icon.rangeVar.getName());
                            rangeBuilder.leaf("mo", "\u2264");
                            rangeBuilder.startTag("mrow");
                            rangeBuilder.attribute("id", "rangeEnd");
                            rangeBuilder.attribute("m:pi", "t:e");
                            if (TextUtils.isEmpty(expr.getRangeEnd())) {
                                rangeBuilder.attribute("mathcolor", "gray");
                            }
                            rangeBuilder.endStart();
                            setLabelText(Graph2DView.this, defaultRangeValue, rangeLabel);
                            rangeBuilder.closeTag("mrow");

                            rangeBuilder.closeTag("mrow");

                        } else if ((var4 == Form2D.Y_fX || var4 == Form2D.X_fY) && icon.rangeVar != null) {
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
                            setRangeLabelText(Graph2DView.this, end, true, rangeLabel);
                            rangeBuilder.closeTag("mrow");
                            rangeBuilder.leaf("mo", "\u2264");
                            rangeBuilder.leaf("mi", icon.rangeVar.getName());
                            rangeBuilder.leaf("mo", "\u2264");
                            rangeBuilder.startTag("mrow");
                            rangeBuilder.attribute("id", "rangeEnd");
                            rangeBuilder.attribute("m:pi", "t:e");
                            if (TextUtils.isEmpty(expr.getRangeEnd())) {
                                rangeBuilder.attribute("mathcolor", "gray");
                            }
                            rangeBuilder.endStart();
                            setRangeLabelText(Graph2DView.this, defaultRangeValue, false, rangeLabel);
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
                        if (marker == Variable.T) {
                            if (icon.child == null
                                    || icon.child.input == null
                                    || !icon.child.input.equals(expr.getSecondaryText())) {
                                EvalContext evalContext2 = LibraryManager.openTable();
                                Graph2DTask child = plotter.parseFunctionSpec(expr.getSecondaryText(), evalContext2, Form2D.Y_fT);
                                if (child.type != Form2D.Y_fT) {
                                    child.type = Form2D.Y_fT;
                                }
                                Identifier dependent = child.dependentVar;
                                if (dependent == null
                                        || !dependent.getName().toLowerCase(Locale.US).equals("y")) {
                                    child.dependentVar = new NamedFunction("y", null);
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
                            primaryLabel.writeElement(buildPlotter(Graph2DView.this, icon.child, marker));

                            String start = expr.getRangeStart();
                            if (start == null) {
                                expr.setRangeStart(defaultRangeValue);
                                start = defaultRangeValue;
                            }

                            if (TextUtils.isEmpty(start)) {
                                start = getGraphSettings(Graph2DView.this).getDefaultMin();
                            }

                            String stop = expr.getRangeEnd();
                            if (stop == null) {
                                expr.setRangeEnd(defaultRangeValue);
                                stop = defaultRangeValue;
                            }

                            if (TextUtils.isEmpty(stop)) {
                                stop = getGraphSettings(Graph2DView.this).getDefaultMax();
                            }

                            String step = expr.getRangeStep();
                            if (step == null) {
                                expr.setRangeStep(defaultRangeValue);
                                step = defaultRangeValue;
                            }

                            if (TextUtils.isEmpty(step)) {
                                step = getGraphSettings(Graph2DView.this).getDefaultStep();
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
                            setLabelText(Graph2DView.this, start, rangeLabel);
                            rangeBuilder.closeTag("mrow");
                            rangeBuilder.leaf("mo", "\u2264");
                            rangeBuilder.leaf("mi", icon.rangeVar.getName());
                            rangeBuilder.leaf("mo", "\u2264");
                            rangeBuilder.startTag("mrow");
                            rangeBuilder.attribute("id", "rangeEnd");
                            rangeBuilder.attribute("m:pi", "t:e");
                            if (TextUtils.isEmpty(expr.getRangeEnd())) {
                                rangeBuilder.attribute("mathcolor", "gray");
                            }
                            rangeBuilder.endStart();
                            setLabelText(Graph2DView.this, stop, rangeLabel);
                            rangeBuilder.closeTag("mrow");
                            rangeBuilder.leaf("mo", ",");
                            rangeBuilder.leaf("mi", "\u0394" + icon.rangeVar.getName());
                            rangeBuilder.leaf("mo", "=");
                            rangeBuilder.startTag("mrow");
                            rangeBuilder.attribute("id", "rangeStep");
                            rangeBuilder.attribute("m:pi", "t:e");
                            if (TextUtils.isEmpty(expr.getRangeStep())) {
                                rangeBuilder.attribute("mathcolor", "gray");
                            }
                            rangeBuilder.endStart();
                            setLabelText(Graph2DView.this, step, rangeLabel);
                            rangeBuilder.closeTag("mrow");

                            rangeBuilder.closeTag("mrow");
                        }
                    }

                    // The colour depends on the position in the legend, so a skipped y(t) row does
                    // not use up a colour.
                    int color = getStepIndex(Graph2DView.this, graph.items.size());
                    style.color = new MColor(color);
                    RowNode row = formulaContainer.getRoot();
                    if (row != null) {
                        row.setContext(style);
                        row.layout(context, null);
                    }
                    item.primaryLabel = row;
                    // A secondary label exists only when a range was written for this expression.
                    if (rangeContainer.getNodes().size() > 0) {
                        RowNode row2 = rangeContainer.getRoot();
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
                graph.setStyle(style);
                graph.layout(context, null);
                // The selection is set by position in the legend, not by identifier.
                graph.setSelectedIndex(count);
                graph.setLabel(getStatusText(Graph2DView.this));
                this.pendingModel = new Graph2DInterceptor(graph, new LegendCallback());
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
                    if (index == getRequestId(Graph2DView.this)) {
                        errorInfo = error;
                        setModel(Graph2DView.this, graph);
                        if (getMode(Graph2DView.this) != null) {
                            // The previous mode is shut down before the new grid model replaces
                            // it.
                            getMode(Graph2DView.this).shutdown();
                        }
                        setGrid(Graph2DView.this, pendingModel);
                        pendingModel = null;

                        LegendItem item = graph.getItem(count);

                        // When the selected item is visible, every series is rebuilt. Otherwise
                        // items with a reusable loader keep it and are removed from the local map.
                        boolean flag = item != null && isLayerVisible(Graph2DView.this, item);
                        long[] ticks = ticksFor(Graph2DView.this, 5, 5);

                        List model = graph.items;

                        SparseArray graphArray = new SparseArray<>();
                        for (int i = 0; i < model.size(); i++) {
                            LegendItem item2 = (LegendItem) model.get(i);
                            if (item2.detail != null && !flag) {
                                items.remove(item2.depth);
                            } else {
                                item2.detail = buildSeries(Graph2DView.this, item2.icon, item2, ticks);
                            }

                            // The new map is keyed by expression identifier, so the next task can
                            // find reusable loaders for unchanged expressions.
                            graphArray.put(item2.depth, item2.detail);
                        }
                        setSeriesMap(Graph2DView.this, graphArray);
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
                if (index == getRequestId(Graph2DView.this)) {
                    errorInfo = new ErrorInfo("Timeout");
                    setModel(Graph2DView.this, graph);
                    setSeriesMap(Graph2DView.this, new SparseArray<>());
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
            return parser.toOperand(parser.parse(input));
        }

    }
}
