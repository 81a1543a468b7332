package us.evveno.android.graph;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class Graph2DView extends GraphView {

  private static final MathContext schrodinger = new MathContext(0, RoundingMode.UNNECESSARY);

  private Paint gridPaint;
  private float scaleX;
  private boolean polarMode;
  private float scaleY;
  private GraphStyle colorScheme;
  private Paint axisPaint;
  private boolean draggingY;
  private boolean axesDirty;
  private boolean axisLocked;
  private long offsetUnits;
  private long lastTouchTime;
  private int rotationAngle;
  private boolean cursorVisible;
  private boolean dragging;

  private final GraphSettings settings = new GraphSettings();

  private final float minTickSpacing;

  private BigDecimal stepX, stepY;
  private float panX, panY;
  private float gridSpacingX, gridSpacingY;

  private final float arrowSize;
  private final float tickLength;

  private final float[] dashIntervals;
  private final float[] axisDash;

  private final Rect textBounds;

  private final String[] axisLabels;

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

    Paint gridPaint = this.gridPaint;
    Paint escapePaint = this.axisPaint;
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
    return adjustStep(this.stepX, this.settings.chooseXMode(this.polarMode));
  }

  static void setRotationAngle(Graph2DView view, int rotationAngle) {
    view.rotationAngle = rotationAngle;
  }
}
