package us.evveno.android.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.LruCache;
import android.util.SparseArray;

import app.engine.Direction;
import app.engine.Page2D;
import app.engine.Path2D;
import app.engine.Point2D;
import app.engine.Segment;
import app.engine.SparseDoubleMap;

import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

import us.evveno.android.CommonApplication;

public class Graph2DView extends GraphView {

    private boolean hasOverflow;

    /**
     * Precision 0 means unlimited digits, and UNNECESSARY makes any operation that would need
     * rounding throw ArithmeticException.
     */
    private static final MathContext exactMathContext = new MathContext(0, RoundingMode.UNNECESSARY);

    private static final String PI = "\u03C0";

    /**
     * At most 200 entries each, with the least recently used entries evicted first.
     */
    private final LruCache cacheX = new LruCache(200);
    private final LruCache cacheY = new LruCache(200);

    private final float pointRadius;

    private final Graph2DSettings settings = new Graph2DSettings();

    private Paint linePaint;
    private Paint fillPaint;

    private boolean polarMode;
    private boolean yAxisDrag;
    private boolean autoScale2;

    private boolean animating;
    private boolean animating2;
    private boolean cursorVisible;
    private long offsetUnits;
    private int gestureMode;
    private float scaleX;

    private boolean axesDirty;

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
                    + Arrays.toString(sortedAsc) + " / " + data.icon.depth, null);
        }
    }

    /**
     * Draws a parametric series whose screen x comes from px and screen y from py, mapping each
     * value as value*scale + origin, with Math.log applied first on log axes.
     */
    private void drawSeries(Canvas canvas, Rect bounds, long originX, long originY, double xScale, double yScale,
                            SortedMap<Double, Object> axisX, SortedMap<Double, Object> axisY, int funIdx, Path2D px, Path2D py, long cursor) {
        Point2D pointX = px.point;
        Point2D pointY = py.point;
        if (pointX == null || pointY == null) return;
        if (yAxisDrag) {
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
    private void drawPathSeries(Canvas canvas, Rect bounds, long originX, long originY, double xScale, double yScale,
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

                    if (yAxisDrag && !fromSpline && cutoff == Math.round(sx * 10)) {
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
        if (yAxisDrag && cutoff == Math.round(x * 10)) {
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

}
