package us.evveno.android.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;
import android.view.MotionEvent;

import calc.expr.DoubleValue;

import app.engine.Direction;
import app.engine.Graph2DTask;
import app.engine.GraphBranch;
import app.engine.Page2D;
import app.engine.Path2D;
import app.engine.Point2D;
import app.engine.PointType;
import app.engine.Segment;
import app.engine.SparseDoubleMap;

import eval.EvalContext;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

public class Graph2DView extends GraphView {
    private static final int[] niceSteps = {1, 2, 3, 5, 10, 15, 30, 45, 90, 180, 360};
    /**
     * Precision 0 means unlimited, and UNNECESSARY makes BigDecimal throw ArithmeticException
     * whenever a result would need rounding.
     */
    private static final MathContext exactMathContext = new MathContext(0, RoundingMode.UNNECESSARY);
    private boolean polarMode;
    private float scaleY;
    private Paint linePaint;
    private Paint fillPaint;
    private Graph2DInterceptor axisTool;
    private boolean axesVisible;
    private boolean legendVisible;
    private boolean draggingY;
    private boolean axesDirty;
    private long lastTouchTime;
    private long dragStartX;
    private long downEventTime;
    private boolean autoScale2;
    private boolean animating2;
    private boolean moved;
    private float pinchDistance;
    private LegendLayer model;
    private final GraphSettings settings = new GraphSettings();
    private final Handler handler;
    private BigDecimal stepX;
    private BigDecimal stepY;
    private float panX;
    private float panY;
    private final float pointRadius;
    private final float cellSize;
    private final Rect bounds;
    private final Drawable addIcon;
    private final int extraWidth;

    /**
     * Draws one Path2D. Intercepts with the trace row go into yValues keyed by value with
     * lineIndex, and slopes go into slopes. Each shade is appended to fillRegions, which is shared
     * across calls so that closed paths can pair with the previous region.
     */
    private void drawCurve(Canvas canvas, Rect bounds, long xOrigin, long yOrigin, double scaleX, double scaleY,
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
                        path.endHidden = wasHidden;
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
                                    shadeBottom = -window.getEndLevel() * this.scaleY + originY;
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
                                            startShade = -window.getStartLevel() * this.scaleY + originY;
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
    private void drawPointLabels(Canvas canvas, LegendLayer.LegendItem item, long cx, long cy, double scaleX, double scaleY) {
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
                                dcontext.setValue(task.variable, new DoubleValue(value));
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
                BigDecimal newStepY = this.getAdjustedYStep();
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
            this.setModel(this.model);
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
}
