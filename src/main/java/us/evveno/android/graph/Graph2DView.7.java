package us.evveno.android.graph;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.OverScroller;
import app.engine.LineStyle;
import app.engine.Page2D;
import app.engine.Path2D;
import app.engine.Point2D;
import app.engine.Segment;
import app.engine.SparseDoubleMap;

import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Draws the series lines, tangent labels, polar curve segments and point markers of a 2D graph
 * onto a Canvas. Shared Paint state is reset after each use.
 */
public class Graph2DView extends GraphView
{
    private final OverScroller scroller;
    private final float pointRadius;
    private final float dashWidth;
    private final float dashSpacing;
    private final float[] dashIntervals2;
    private final Rect textBounds;
    private final int minimumVelocity;
    private final int maximumVelocity;
	private final GraphSettings settings = new GraphSettings();
    private final MathContext precisionContext = new MathContext(6);
    private SparseArray cachedItems = new SparseArray<>();

    private int rotationAngle;
    private long offsetUnits;
	private long lastTouchTime;
    private float scaleX;
    private float scaleY;

	private boolean axisLocked, autoScale2, draggingY, animating2;
	private double flingOriginX, flingOriginY;
    private boolean polarMode;

	/**
	 * Every entry divides 360 evenly.
	 */
	private static final int[] niceSteps = new int[]{1, 2, 3, 5, 10, 15, 30, 45, 90, 180, 360};

    private static final MathContext exactMathContext = new MathContext(0, RoundingMode.UNNECESSARY);
    private Paint linePaint;
    private Paint fillPaint;
    private Paint annotationPaint;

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

    private void drawCurveSegments(Canvas canvas, Rect gridBounds, long originX, long originY, double stepX, double stepY, SortedMap markers, int index, Path2D curve, long offset)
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

    private void drawPointMarkers(Canvas canvas, Rect gridBounds, long originX, long originY, double stepX, double stepY, SortedMap markers, int i, Path2D curve)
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
}
