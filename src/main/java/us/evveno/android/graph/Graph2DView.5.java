package us.evveno.android.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.LruCache;
import android.util.Pair;
import android.util.SparseArray;
import android.view.VelocityTracker;
import app.engine.Graph2DTask;
import app.engine.GraphRange;
import app.engine.Page2D;
import app.engine.Page2DSet;
import app.engine.Path2D;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import expr.NamedFunction;
import app.text.Constants;
import ui.ViewSupport;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Draws the 2D graph layers, their paths and fills, then point markers with value or slope labels
 * along the axes, with the highlighted layer drawn on top.
 */
public class Graph2DView extends AbstractGraphView {

    /**
     * Precision 0 means unlimited digits, and with UNNECESSARY any operation that would need
     * rounding throws ArithmeticException.
     */
    private static final MathContext exactMathContext = new MathContext(0, RoundingMode.UNNECESSARY);

    private float scaleX;
    private boolean polarMode;
    private float scaleY;
    private Paint linePaint;
    private Paint fillPaint;
    private Paint gridPaint;
    private GraphController controller;
    private int touchMode;
    private boolean animating2;
    private int activePointer;
    private boolean autoScale2;
    private String expression;
    private VelocityTracker velocityTracker;
    private boolean axesVisible;
    private boolean draggingY;
    private boolean axisLocked;
    private long offsetUnits;
    private long offsetUnitsY;
    private double flingOriginX;
    private int rotationAngle;
    private double flingOriginY;
    private boolean axesDirty;
    private GraphView model;
    private final GraphSettings settings = new GraphSettings();
    /**
     * Six significant digits, rounding half up: 3.14159265 becomes 3.14159.
     */
    private final MathContext displayMath = new MathContext(6);
    private SparseArray cachedValues = new SparseArray<>();
    /**
     * Holds at most 200 entries, evicting the least recently used.
     */
    private final LruCache cacheX = new LruCache<>(200);
    private final Handler handler;
    private final float minTickSpacing;
    private final float density;
    private BigDecimal stepX;
    private BigDecimal stepY;
    private final int maxLabels;
    private final float pointMarkerRadius;
    private final float labelSize;
    private final float arrowSize;
    private final Drawable addIcon;
    private final ViewSupport viewSupport;
    private final String[] axisNames;
    private final int touchSlop;

    private void drawAllSeries(Canvas canvas, Rect viewport, long left, long top, double scaleRx, double scaleRy,
                               SortedMap xValues, SortedMap yValues, SortedMap polarValues,
                               SparseArray xSlopes, SparseArray ySlopes, int layerCount, int index,
                               GraphView.LegendItem item) {
        Graph2DTask.Type type = item.task.type;
        boolean parametric = type == Graph2DTask.Type.X_fT || type == Graph2DTask.Type.Y_fT;
        Page2DSet pages = item.pages;
        // End phase of each path, handed on to the path with the same index on the next page
        SparseArray<Float> carriedPhases = new SparseArray<>();
        for (Page2D page : (Iterable<Page2D>) pages) {
            List paths = page.getPaths();
            if (page.visible && paths != null && paths.size() != 0) {
                GraphRange range;
                // Parametric pages with exactly two paths are drawn together as one pair over the
                // task's step count; any other shape falls through to per-path drawing.
                if (parametric && paths.size() == 2 && (range = item.task.range) != null) {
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
                            } else if (page != pages.first) {
                                Page2D previous = page.previous;
                                if (previous != null && previous.visible) {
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
                                    path.nextOffset = nextPath.offset;
                                }
                            }
                        }
                        // Each path of each layer gets its own color slot: with 3 layers, path 2
                        // of layer 1 uses 1 + 3 * 2 = 7.
                        int colorIndex = index + layerCount * i;
                        if (type == Graph2DTask.Type.Y_fX) {
                            drawFunctionOfX(canvas, viewport, left, top, scaleRx, scaleRy, xValues, yValues, xSlopes,
                                    colorIndex, path, page, fillRanges);
                            // The whole page strip is filled only after its last path, and only
                            // when drawing recorded no narrower fill ranges.
                            if (path.filled && fillRanges.size() == 0 && i == paths.size() - 1) {
                                // Page bounds are in graph units; multiplying by scaleX and adding
                                // left gives pixels. Start 2, scaleX 50 and left 100 give x = 200.
                                float start = page.getStart() * scaleX;
                                float origin = left;
                                float end = page.getEnd() * scaleX + origin;
                                canvas.drawRect(start + origin, viewport.top, end, viewport.bottom, fillPaint);
                            }
                            drawFunctionOfXDecorations(canvas, item, left, top, scaleRx, scaleRy);
                        } else if (type == Graph2DTask.Type.X_fY) {
                            drawFunctionOfY(canvas, viewport, left, top, scaleRx, scaleRy, xValues, yValues, ySlopes,
                                    colorIndex, path, page, fillRanges);
                            if (path.filled && fillRanges.size() == 0 && i == paths.size() - 1) {
                                // These are negated because screen y grows downward, which is also
                                // why end is the rectangle's top and start its bottom.
                                float start = -page.getStart() * scaleY;
                                float origin = top;
                                float end = -page.getEnd() * scaleY + origin;
                                canvas.drawRect(viewport.left, end, viewport.right, start + origin, fillPaint);
                            }
                            drawFunctionOfYDecorations(canvas, item, left, top, scaleRx, scaleRy);
                        } else if (type == Graph2DTask.Type.R_fA) {
                            drawPolarPath(canvas, viewport, left, top, scaleRx, scaleRy, polarValues, colorIndex, path,
                                    item.task.range.steps);
                            drawPolarDecorations(canvas, item, left, top, scaleRx, scaleRy);
                        } else if (type == Graph2DTask.Type.P_xy) {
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
        return normalizeForScale(stepY, settings.chooseYMode(polarMode));
    }

    static void setModelOf(Graph2DView graph2DView, GraphView graphView) {
        graph2DView.model = graphView;
    }

    private void drawLayers(Canvas canvas, long left, long top, GraphView graphView) {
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
            linePaint.setStrokeWidth(minTickSpacing);
            List items = graphView.items;
            int layerCount = items.size();
            for (int i = 0; i < layerCount; i++) {
                // The active layer is left out of both passes here and drawn alone afterwards.
                if (i != this.activePointer) {
                    GraphView.LegendItem item = (GraphView.LegendItem) items.get(i);
                    if (item != null && item.pages != null) {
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
                GraphView.LegendItem item = (GraphView.LegendItem) items.get(i);
                if (item != null && item.pages != null && i != this.activePointer) {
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
                GraphView.LegendItem item = (GraphView.LegendItem) items.get(this.activePointer);
                if (item != null && item.pages != null) {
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
            if (axesVisible) {
                drawTopAxisLabels(canvas, left, top, scaleRx, scaleRy, xValues, xSlopes, layerCount);
            }
            if (draggingY) {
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
        boolean degrees = settings.getPolarScaleMode().isDegrees();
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
            if (axesDirty) {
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
                canvas.drawCircle(pivotX, pivotY, pointMarkerRadius, linePaint);
            }
            // Subtracting ascent, which is negative, puts the baseline one ascent below the point,
            // plus 3 pixels.
            canvas.drawText(label, pivotX + 2.0F, pivotY - ascent + 3.0F, linePaint);
        }
    }

    private void rewriteVariables(GraphView.LegendItem item, Graph2DTask task, String oldVar1x, String oldVar1y, String newVar1x, String newVar1y, boolean forceApply) throws EvalException {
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

        if (axesDirty) {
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
            if (axesDirty) {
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
                canvas.drawCircle(originX, positionY, pointMarkerRadius, linePaint);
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
            localScaleMode1 = settings.getPolarScaleMode();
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
        float startY = centerY + offsetUnitsY * scaleY;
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
            // For example, stepY 45, offsetUnitsY -10 and maxLabels 5 give 90°.
            cy = stepY.doubleValue() * -offsetUnitsY / maxLabels;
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

        if (axesDirty) {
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
            if (axesDirty) {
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
                canvas.drawCircle(lineX, startY, pointMarkerRadius, linePaint);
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

}
