package us.evveno.android.graph;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;
import app.engine.Graph2DTask;
import app.engine.GraphBranch;
import app.engine.Page2D;
import app.engine.Segment;
import engine.Variable;
import app.settings.ErrorInfo;
import algebra.ListResult;
import plot.PlotEvaluator;
import eval.AlgebraMarker;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import config.ExpressionParser;
import expr.Expression;
import expr.NamedFunction;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import us.evveno.android.CommonApplication;

public class Graph2DView extends GraphView {

    /**
     * Precision 0 means unlimited digits, and UNNECESSARY makes any operation that would have to
     * round throw ArithmeticException instead of losing digits.
     */
    private static final MathContext exactMathContext = new MathContext(0, RoundingMode.UNNECESSARY);

    private final GraphSettings settings = new GraphSettings();

    private final GestureDetector gestureDetector;

    private final int gridSpacing;

    class LegendScroller implements ItemListener {

        int scrollY;
        int scrollX;
        int flingStartX;
        int flingStartY;
        boolean highlighted;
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
                updateGraph();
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
            getMessageHandler(Graph2DView.this).removeMessages(1);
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

            // Selecting a different item makes it active and rebuilds its series if visible. The
            // same item with a new label only updates the label.
            if (item.index != getActivePointer(Graph2DView.this)) {
                setActivePointer(Graph2DView.this, item.index);
                getModel(Graph2DView.this).setSelectedIndex(getActivePointer(Graph2DView.this));
                // "line0" clears the expression to null.
                setExpression(Graph2DView.this, "line0".equals(text) ? null : text);
                getModel(Graph2DView.this).setLabel(getExpression(Graph2DView.this));
                if (listener != null) {
                    listener.onItemUpdated(getActivePointer(Graph2DView.this), getExpression(Graph2DView.this));
                }
                invalidateLegend();
                if (isLayerVisible(Graph2DView.this, item)) {
                    rebuildSeries(getModel(Graph2DView.this));
                }
            } else if (text != null && !text.equals(getModel(Graph2DView.this).getSelectedLabel())) {
                setExpression(Graph2DView.this, "line0".equals(text) ? null : text);
                getModel(Graph2DView.this).setSelectedIndex(getActivePointer(Graph2DView.this));

                getModel(Graph2DView.this).setLabel(getExpression(Graph2DView.this));
                if (listener != null) {
                    listener.onItemUpdated(getActivePointer(Graph2DView.this), getExpression(Graph2DView.this));
                }
                invalidateLegend();
            }

            // dirty is set by any invalidateLegend or updateLegend call, including those above,
            // and forces highlight and a graph update.
            if (dirty) {
                setHighlighted(true);
                invalidateLegend();
                updateGraph();
            }

            // Syncs the horizontal offset with the item's stored level before the next drag
            // starts.
            scrollX = flingStartX = item.getLevel();
            flingStartY = getScrollY();
            getMessageHandler(Graph2DView.this).removeMessages(1);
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
            if (!type.equals(item.series.getType())) {
                Variable var = findAxisByName(Graph2DView.this, type);
                // The new type is applied only if a matching axis exists and its trace is visible.
                // The cleanup below runs whenever the type differs.
                if (var != null && isTraceVisible(Graph2DView.this, item, var)) {
                    item.series.setType(type);
                }
                if (item.detail != null) {
                    item.detail.shutdown();
                    getPathCache(Graph2DView.this).remove(item.depth);
                }
                if (getExpression(Graph2DView.this) != null) {
                    setExpression(Graph2DView.this, null);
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
                    setScrollX(((LegendItemView) childAt).getItem(), x);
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
                if (scroller.isFinished() && getScrollY() <= -getModel(Graph2DView.this).getHeight()) {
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
                    getMessageHandler(Graph2DView.this).sendEmptyMessageDelayed(1, 4000L);
                } else {
                    int legendHeight = legend.getHeight();
                    // Hiding animates from the current offset to -legendHeight. computeScroll2
                    // then hides the legend once that point is reached.
                    scroller.startScroll(0, getScrollY(), 0, -legendHeight - getScrollY());
                    getMessageHandler(Graph2DView.this).removeMessages(1);
                }
                refreshGraph();
            } else {
                setVisible(visible);
            }
        }
    }

    private boolean animating2;

    private int centerX;

    private int centerY;

    private boolean draggingY;

    private final LegendScroller animator;

    private BigDecimal stepY;

    private int rotationAngle;

    private boolean axesDirty;

    private int activePointer;

    private BigDecimal minValue;

    private final int extraWidth;

    private boolean legendVisible;

    private float scaleX;

    private LegendLayer model;

    private Graph2DInterceptor axisTool;

    private long lastTouchTime;

    private boolean axisLocked;

    private String expression;

    private boolean axesVisible;

    private Paint linePaint;

    private Paint axisPaint;

    private final Drawable addIcon;

    private SparseArray cachedValues = new SparseArray<>();

    private Paint innerPaint;

    private VelocityTracker velocityTracker;

    private Paint gridPaint;

    private final int maxLabels;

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
                    setGridDirty(Graph2DView.this, false);
                    setOffsetX(Graph2DView.this, 0L);
                    Graph2DView.this.updateGraph();
                    return;
                } else
                if (Math.abs(valX - x) <= getCellSize(Graph2DView.this)) {
                    setPointsDirty(Graph2DView.this, !isPointDragActive(Graph2DView.this));
                    if (isPointDragActive(Graph2DView.this)) {
                        showPointInfo(getModel(Graph2DView.this));
                    }
                    Graph2DView.this.updateGraph();
                    return;
                }
            }

            if (isYLocked(Graph2DView.this)) {
                long zeroY = zeroYOf(Graph2DView.this);
                float valY = getOffsetYPixels(Graph2DView.this) * getScaleY(Graph2DView.this) + zeroY;

                if (Math.abs(zeroY - y) <= getCellSize(Graph2DView.this)) {
                    setAxesDirty(Graph2DView.this, false);
                    setOffsetY(Graph2DView.this, 0L);
                    Graph2DView.this.updateGraph();
                    return;
                } else
                if (Math.abs(valY - y) <= getCellSize(Graph2DView.this)) {
                    setPointsDirty(Graph2DView.this, !isPointDragActive(Graph2DView.this));
                    if (isPointDragActive(Graph2DView.this)) {
                        showPointInfo(getModel(Graph2DView.this));
                    }
                    Graph2DView.this.updateGraph();
                    return;
                }
            }

            if (isPointHandleEnabled(Graph2DView.this)) {
                long zeroX = getZeroXValue(Graph2DView.this);
                long zeroY = zeroYOf(Graph2DView.this);
                // Applies only to taps on the zero row to the right of the origin.
                if (Math.abs(zeroY - y) <= getCellSize(Graph2DView.this) && x > zeroX) {
                    setLabelsDirty(Graph2DView.this, false);
                    setPointCount(Graph2DView.this, 0);
                    Graph2DView.this.updateGraph();
                    return;
                } else
                if (pointSideOfAxis(Graph2DView.this, x, y) != 0) {
                    setPointsDirty(Graph2DView.this, !isPointDragActive(Graph2DView.this));
                    if (isPointDragActive(Graph2DView.this)) {
                        showPointInfo(getModel(Graph2DView.this));
                    }
                    Graph2DView.this.updateGraph();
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
            if (getLegendScroller(Graph2DView.this).isHighlighted()) {
                wasActive = true;
                getLegendScroller(Graph2DView.this).setHighlighted(false);
                getLegendScroller(Graph2DView.this).invalidateLegend();
                getMessageHandler(Graph2DView.this).removeMessages(1);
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

    private final class PrepareGraphTask extends AsyncTask {

        private Graph2DInterceptor pendingModel;
        private ErrorInfo error = null;
        private final List expressions;
        private final int count;
        private final int index;
        private final LegendLayer graph;
        private final SparseArray items;

        private void updateView() {
            // errorView is shown only while errorInfo is set.
            if (errorView != null) {
                errorView.setVisibility(errorInfo == null ? View.GONE : View.VISIBLE);
            }
            if (graph != null) {
                // The legend gets the new model before it is aligned, and both happen before the
                // redraw.
                getLegendScroller(Graph2DView.this).updateLegend(graph);
                getLegendScroller(Graph2DView.this).alignLegend(graph);
            }
            Graph2DView.this.updateGraph();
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
                        PlotEvaluator pe = new PlotEvaluator((algebra.Expression) node, null);
                        try {
                            pe.evaluate(context);
                        }
                        catch (EvalException | RuntimeException ex) {
                            CommonApplication.getLogger().logError("Graph2DView", "prepareTaskP", ex);
                        }
                        int count = pe.getCount();
                        for (int t = 0; t < count; t++) {
                            Node arg = pe.getArgument(t);
                            // Placeholder markers become empty strings, so args and values stay
                            // aligned index for index.
                            args.add(arg instanceof AlgebraMarker ? "" : arg.format(true));
                            Node value = pe.getValue(t);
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
                PlotEvaluator pe = new PlotEvaluator(listResult, task.var1);
                try {
                    pe.evaluate(context);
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
                for (Page2D p : (Collection<Page2D>) source.getSource().getPages()) {
                    Iterator iterator = p.getSegments().iterator();
                    while (iterator.hasNext()) {
                        ((Segment) iterator.next()).hidden = true;
                    }
                }
            }
        }
    }

}
