package us.evveno.android.graph;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import app.engine.Page2D;
import app.engine.Path2D;
import app.engine.Point2D;
import app.engine.PointType;
import app.text.Constants;
import cache.EvaluationCache;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Draws the 2D graph's rotation angle mark, special points in polar form, and cartesian markers
 * for roots, vertical discontinuities and other special points.
 */
public class Graph2DView extends BaseGraphView
{
    /**
     * Must stay sorted ascending, because nearestNiceStep looks entries up with
     * Arrays.binarySearch.
     */
    private static final int[] niceSteps = {1, 2, 3, 5, 10, 15, 30, 45, 90, 180, 360};
    /**
     * Precision 0 means unlimited digits. With UNNECESSARY, any operation that would have to round
     * throws ArithmeticException instead.
     */
    private static final MathContext exactContext = new MathContext(0, RoundingMode.UNNECESSARY);
    private final GraphSettings settings = new GraphSettings();
    private Paint linePaint;
    private Paint innerPaint;
    private Paint gridPaint;
    private int gridIndex;
    private final float dashWidth;
    private final float[] axisDash;
    private BigDecimal stepX;
    private BigDecimal stepY;
    private long offsetUnits;
    private long lastTouchTime;
    private final EvaluationCache evaluationCache;
    private Graph2DInterceptor axisTool;
    private int rotationAngle;
    private boolean polarMode;
    private ColorScheme colorScheme;
    private boolean autoScale;
    private int gestureMode;
    private boolean autoScale2;
    private final float labelPadding;
    private final float tickLength;
    private final float pointRadius;
    private final float[] dashIntervals2;
    private final int defaultColor;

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
        return this.adjustedStepFor(this.stepY, this.settings.chooseYMode(this.polarMode));
    }

    static void setOffsetX(final Graph2DView graph2DView, final long offsetUnits)
    {
        graph2DView.offsetUnits = offsetUnits;
    }

    /**
     * Polar special points: valueX is the angle in radians and valueY the radius. n and n2 are the
     * origin's pixel position, and n3 and n4 multiply into pixels.
     */
    private void drawPoints(final Canvas canvas, final GraphData.LegendItem legendItem, final long n, final long n2, final double n3, final double n4)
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
    private int nearestNiceStep(final int n)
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
    private void drawXTicks(final Canvas canvas, final GraphData.LegendItem legendItem, final long n, final long n2, final double n3, final double n4)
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
            final int nearestNiceStep = this.nearestNiceStep(bigDecimal.intValue());
            if (nearestNiceStep > 0)
            {
                return BigDecimal.valueOf(nearestNiceStep);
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
    private void drawYTicks(final Canvas canvas, final GraphData.LegendItem legendItem, final long n, final long n2, final double n3, final double n4)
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
}
