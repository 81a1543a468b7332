package us.evveno.android.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.VelocityTracker;
import android.widget.ZoomButtonsController;
import app.engine.LineStyle;
import app.engine.Page2D;
import app.engine.Path2D;
import app.engine.Point2D;
import app.engine.PointType;
import app.engine.Segment;
import app.text.Constants;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Graph2DView extends GraphView {

	/*---------------------------------------------------------------------
	 * private members
	 *---------------------------------------------------------------------*/

	// candidate major steps of an angular axis, in degrees
	private static final int[] niceSteps = {1, 2, 3, 5, 10, 15, 30, 45, 90, 180, 360};
	/**
	 * Precision 0 means unlimited digits, and UNNECESSARY throws if a result would need rounding.
	 */
	private static final MathContext exactMathContext = new MathContext(0, RoundingMode.UNNECESSARY);

	// rendering values
	private Paint innerPaint;
	private int centerX;
	private int centerY;
	private float scaleX;
	private boolean polarMode;
	private float scaleY;
	private Paint linePaint;
	private Paint fillPaint;
	private int highlightIndex;
	private int selectionIndex;
	private double offsetX;
	private double offsetY;
	private boolean draggingX;
	private int activePointer;
	private boolean draggingY;
	private String expression;
	private VelocityTracker velocityTracker;
	private boolean axesDirty;
	private boolean labelsDirty;
	private boolean pointsDirty;
	private long offsetUnits;
	private long lastTouchTime;
	private boolean tracesDirty;

	private final GraphSettings settings = new GraphSettings();

	// a cache for graph values
	private SparseArray cachedValues = new SparseArray<>();

	// the major grid step of each axis
	private BigDecimal stepX;
	private BigDecimal stepY;
	private float panX;
	private float panY;
	private final int maxLabels;
	private float gridSpacingX;
	private float gridSpacingY;
	private final float dashWidth;
	private final float pointRadius;
	private final float labelSize;
	private final float cellSize;
	private final float[] dashIntervals;
	private final ZoomButtonsController zoomButtons;
	private final Drawable background;
	private final int touchSlop;
	private final int minimumFlingVelocity;

	/**
	 * Captures the origin's pixel position before rescaling, then solves getZeroX/getZeroY
	 * backwards so the origin stays on the same pixel. With centerX 500, zeroX 300 and scaleX 50,
	 * offsetX becomes 4.
	 */
	private void resetScale() {
		final long zeroX = this.getZeroX();
		final long zeroY = this.getZeroY();
		this.stepY = this.stepX = BigDecimal.ONE;
		this.panX = 1.0F;
		this.panY = 1.0F;
		this.recomputeLayout();
		this.offsetX = (this.centerX - zeroX) / this.scaleX;
		this.offsetY = (this.centerY - zeroY) / this.scaleY;
		// Each button stays enabled while at least one axis can still zoom that way.
		this.zoomButtons.setZoomInEnabled(this.isXPrecise() || this.isYPrecise());
		this.zoomButtons.setZoomOutEnabled(this.isXWithinLimit() || this.isYWithinLimit());
	}

	static void setPointsDirty(final Graph2DView view, final boolean pointsDirty) {
		view.pointsDirty = pointsDirty;
	}

	/**
	 * Polar discontinuities: valueX is an angle in radians and valueY is the radius. Any log
	 * scaling is applied to the radius separately for each axis before projecting with cos and
	 * sin.
	 */
	private void drawDiscontinuityPoints(final Canvas canvas, final LegendLayer.LegendItem item, final long zeroX, final long zeroY, final double unitX, final double unitY) {
		final float width = this.getWidth();
		final boolean logX = this.settings.isXLogarithmic(this.polarMode);
		final boolean logY = this.settings.isYLogarithmic(this.polarMode);

		final Iterator pages = item.series.iterator();

		while (pages.hasNext()) {
			final Page2D page = (Page2D) pages.next();
			if (page.computed) {
				final Iterator paths = page.iterator();

				while (paths.hasNext()) {
					final List special = ((Path2D) paths.next()).getSpecial();
					if (special != null) {
						final Iterator points = special.iterator();

						while (points.hasNext()) {
							final Point2D point = (Point2D) points.next();
							if (point.pointType == PointType.DiscontinuityS) {
								final double angle = point.valueX;
								final double radius = point.valueY;
								final double cos = Math.cos(angle);
								final double sin = Math.sin(angle);
								final double radiusX;
								final double radiusY;
								if (logX) {
									radiusX = Math.log(radius);
								} else {
									radiusX = radius;
								}

								if (logY) {
									radiusY = Math.log(radius);
								} else {
									radiusY = radius;
								}

								final float x = (float) (zeroX + radiusX * cos * unitX);
								final float y = (float) (radiusY * sin * unitY + zeroY);
								// Only the horizontal extent is culled. A NaN x fails both
								// comparisons and is therefore still drawn.
								if (!(x < 0.0F) && !(x > width)) {
									// The inner circle is drawn over the outer one to leave a
									// ring, so the order of these two calls matters.
									canvas.drawCircle(x, y, this.pointRadius * 1.2F, this.linePaint);
									canvas.drawCircle(x, y, this.pointRadius * 0.6F, this.innerPaint);
								}
							}
						}
					}
				}
			}
		}
	}

	private void recomputeLayout() {
		this.loadSettings();
		this.updateUnitScale();
		this.updateScale(1.0F, 1.0F);
	}

	static void setAxesDirty(final Graph2DView view, final boolean axesDirty) {
		view.axesDirty = axesDirty;
	}

	/**
	 * A DiscontinuityS point is drawn as a ring, and a Perpendicular point as a vertical line
	 * across the full height.
	 */
	private void drawVerticalMarks(final Canvas canvas, final LegendLayer.LegendItem item, final long zeroX, final long zeroY, final double unitX, final double unitY) {
		final int height = this.getHeight();
		final float width = this.getWidth();
		final boolean logX = this.settings.isXLogarithmic(this.polarMode);
		final boolean logY = this.settings.isYLogarithmic(this.polarMode);
		final Iterator pages = item.series.iterator();

		while (pages.hasNext()) {
			final Page2D page = (Page2D) pages.next();
			if (page.computed) {
				final Iterator paths = page.iterator();

				while (paths.hasNext()) {
					final List special = ((Path2D) paths.next()).getSpecial();
					if (special != null) {
						final Iterator points = special.iterator();

						while (points.hasNext()) {
							final Point2D point = (Point2D) points.next();
							if (point.pointType == PointType.DiscontinuityS || point.pointType == PointType.Perpendicular) {
								final double valueX = point.valueX;
								final double valueY = point.valueY;
								final double scaledX;
								if (logX) {
									scaledX = Math.log(valueX);
								} else {
									scaledX = valueX;
								}

								final float x = (float) (scaledX * unitX + zeroX);

								final double scaledY;
								if (logY) {
									scaledY = Math.log(valueY);
								} else {
									scaledY = valueY;
								}

								final float y = (float) (scaledY * unitY + zeroY);
								if (!(x < 0.0F) && !(x > width)) {
									if (point.pointType == PointType.DiscontinuityS) {
										canvas.drawCircle(x, y, this.pointRadius * 1.2F, this.linePaint);
										canvas.drawCircle(x, y, this.pointRadius * 0.6F, this.innerPaint);
									} else {
										canvas.drawLine(x, 0.0F, x, height, this.linePaint);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private double getInterceptXD() {
		final double majorStepXD = this.getMajorStepXD();
		// This linear intercept is returned only when the axis is not logarithmic. On a log axis
		// the offset becomes an exponent instead: with a step of 10, offsetUnits 10 and maxLabels
		// 5, the result is 100 rather than 20.
		final double intercept = this.offsetUnits * majorStepXD / this.maxLabels;
		if (this.settings.isXLogarithmic(this.polarMode)) {
			return Math.pow(majorStepXD, (double) this.offsetUnits / this.maxLabels);
		}

		return intercept;
	}

	private double getInterceptYD() {
		final double majorStepYD = this.getMajorStepYD();
		// Same as the X intercept, but driven by lastTouchTime with the sign negated.
		final double intercept = -this.lastTouchTime * majorStepYD / this.maxLabels;
		if (this.settings.isYLogarithmic(this.polarMode)) {
			return Math.pow(majorStepYD, (double) -this.lastTouchTime / this.maxLabels);
		}

		return intercept;
	}

	/**
	 * Degree and radian modes both hold stepX in degrees and convert it to radians, so 45 gives
	 * about 0.785. A non-positive step, or the default case, falls back to the raw stepX. A NaN
	 * step is not caught by the test and passes through.
	 */
	private double getMajorStepXD() {
		final ScaleMode mode = this.settings.chooseXMode(this.polarMode);
		double step;
		switch (mode) {
		case standard:
		case logarithmic:
			step = this.stepX.doubleValue();
			break;
		case degrees:
		case radians:
			step = this.stepX.doubleValue() * 3.141592653589793D / 180.0D;
			break;
		case fixed:
			step = this.evaluateConstant(this.settings.chooseXScale(this.polarMode));
			break;
		default:
			step = 0.0D;
			break;
		}

		return step <= 0.0D ? this.stepX.doubleValue() : step;
	}

	private double getMajorStepYD() {
		final ScaleMode mode = this.settings.chooseYMode(this.polarMode);
		double step;
		switch (mode) {
		case standard:
		case logarithmic:
			step = this.stepY.doubleValue();
			break;
		case degrees:
		case radians:
			step = this.stepY.doubleValue() * 3.141592653589793D / 180.0D;
			break;
		case fixed:
			step = this.evaluateConstant(this.settings.chooseYScale(this.polarMode));
			break;
		default:
			step = 0.0D;
			break;
		}

		return step <= 0.0D ? this.stepY.doubleValue() : step;
	}

	/**
	 * Pixel column of value zero, rounded to a whole pixel.
	 */
	private long getZeroX() {
		return Math.round(this.centerX - this.offsetX * this.scaleX);
	}

	private long getZeroY() {
		return Math.round(this.centerY - this.offsetY * this.scaleY);
	}

	static void setLabelsDirty(final Graph2DView view, final boolean labelsDirty) {
		view.labelsDirty = labelsDirty;
	}

	/**
	 * The coordinates are swapped here: valueY is placed on the horizontal axis and valueX on the
	 * vertical axis. Each is log-scaled by the axis it lands on, and only the vertical extent is
	 * culled.
	 */
	private void drawHorizontalMarks(final Canvas canvas, final LegendLayer.LegendItem item, final long zeroX, final long zeroY, final double unitX, final double unitY) {
		final int width = this.getWidth();
		final float height = this.getHeight();
		final boolean logX = this.settings.isXLogarithmic(this.polarMode);
		final boolean logY = this.settings.isYLogarithmic(this.polarMode);
		final Iterator pages = item.series.iterator();

		while (pages.hasNext()) {
			final Page2D page = (Page2D) pages.next();
			if (page.computed) {
				final Iterator paths = page.iterator();

				while (paths.hasNext()) {
					final List special = ((Path2D) paths.next()).getSpecial();
					if (special != null) {
						final Iterator points = special.iterator();

						while (points.hasNext()) {
							final Point2D point = (Point2D) points.next();
							if (point.pointType == PointType.DiscontinuityS || point.pointType == PointType.Perpendicular) {
								final double valueX = point.valueX;
								final double valueY = point.valueY;
								final double scaledX;
								if (logX) {
									scaledX = Math.log(valueY);
								} else {
									scaledX = valueY;
								}

								final float x = (float) (scaledX * unitX + zeroX);
								final double scaledY;
								if (logY) {
									scaledY = Math.log(valueX);
								} else {
									scaledY = valueX;
								}

								final float y = (float) (scaledY * unitY + zeroY);
								if (!(y < 0.0F) && !(y > height)) {
									if (point.pointType == PointType.DiscontinuityS) {
										canvas.drawCircle(x, y, this.pointRadius * 1.2F, this.linePaint);
										canvas.drawCircle(x, y, this.pointRadius * 0.6F, this.innerPaint);
									} else {
										canvas.drawLine(0.0F, y, width, y, this.linePaint);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	static void setTracesDirty(final Graph2DView view, final boolean tracesDirty) {
		view.tracesDirty = tracesDirty;
	}

	/**
	 * Points with a NaN or infinite radius are skipped. Points that round to an already used pixel
	 * are labelled once.
	 */
	private void drawPointLabels(final Canvas canvas, final LegendLayer.LegendItem item, final long zeroX, final long zeroY, final double unitX, final double unitY) {
		final float width = this.getWidth();
		final boolean degrees = this.settings.getXModeAlt() == ScaleMode.degrees;
		final boolean logX = this.settings.isXLogarithmic(this.polarMode);
		final boolean logY = this.settings.isYLogarithmic(this.polarMode);
		// positions already labelled, so that each is drawn only once
		final Set drawn = new HashSet<>();
		final Iterator pages = item.series.iterator();

		while (pages.hasNext()) {
			final Iterator segments = ((Page2D) pages.next()).segments().iterator();

			while (segments.hasNext()) {
				final Segment segment = (Segment) segments.next();
				if (segment != null && !segment.hidden) {
					final Iterator points = segment.points.iterator();

					while (points.hasNext()) {
						final Point2D point = (Point2D) points.next();
						final double angle = point.valueX;
						final double radius = point.valueY;
						if (!Double.isNaN(radius) && !Double.isInfinite(radius)) {
							final double cos = Math.cos(angle);
							final double sin = Math.sin(angle);
							final double radiusX;
							final double radiusY;
							if (logX) {
								radiusX = Math.log(radius);
							} else {
								radiusX = radius;
							}

							if (logY) {
								radiusY = Math.log(radius);
							} else {
								radiusY = radius;
							}

							final float x = (float) (radiusX * cos * unitX + zeroX);
							final float y = (float) (radiusY * sin * unitY + zeroY);
							if (!(x < 0.0F) && !(x > width) && drawn.add(Math.round(x) + ":" + Math.round(y))) {
								// The angle is converted from radians to degrees, so pi/2 becomes
								// 90. The degrees flag affects only the radius text.
								String label = Constants.format(180.0D * angle / 3.141592653589793D, 1);
								if (radius != 0.0D) {
									label = "(" + this.formatValue(radius, degrees, 5) + ", " + label + ")";
								}

								canvas.drawCircle(x, y, this.pointRadius, this.linePaint);
								canvas.drawText(label, x + 4.0F, y - 4.0F, this.linePaint);
							}
						}
					}
				}
			}
		}
	}

	static void setHighlightIndex(final Graph2DView view, final int highlightIndex) {
		view.highlightIndex = highlightIndex;
	}

	/**
	 * When selectedOnly is set, only the segment whose key equals item.depth is drawn, and no
	 * point labels are drawn at all.
	 */
	private void drawPlotMarks(final Canvas canvas, final LegendLayer.LegendItem item, final long zeroX, final long zeroY, final double unitX, final double unitY, final boolean selectedOnly) {
		final int height = this.getHeight();
		final float width = this.getWidth();
		final ScaleMode modeX = this.settings.chooseXMode(this.polarMode);
		final ScaleMode modeY = this.settings.chooseYMode(this.polarMode);
		final boolean degreesX = modeX.isDegrees();
		final boolean degreesY = modeY.isDegrees();
		final boolean logX = modeX.isLogarithmic();
		final boolean logY = modeY.isLogarithmic();
		PathEffect effect = null;
		Path path = null;
		final Iterator pages = item.series.iterator();

		while (pages.hasNext()) {
			final Page2D page = (Page2D) pages.next();
			final Iterator entries = page.segmentEntries().iterator();
			while (entries.hasNext()) {
				final Map.Entry entry = (Map.Entry) entries.next();
				final Segment segment = (Segment) entry.getValue();
				if (segment != null && !segment.hidden) {
					final boolean current = ((Integer) entry.getKey()).equals(item.depth);
					if (!selectedOnly || current) {
						// Filled spans begin at the page's start offset, converted to pixels,
						// rather than at the origin.
						final float startOffset = page.startOffset() * this.scaleX;
						final float originX = zeroX;
						final List points = segment.points;
						float previousX = startOffset + originX;

						for (int i = 0; i < points.size(); ++i) {
							final Point2D point = (Point2D) points.get(i);
							final double valueX = point.valueX;
							final double valueY = point.valueY;
							final double scaledX;
							if (logX) {
								scaledX = Math.log(valueX);
							} else {
								scaledX = valueX;
							}

							final float x = (float) (scaledX * unitX + zeroX);
							if (current) {
								if (segment.closed) {
									this.linePaint.setPathEffect(null);
									canvas.drawLine(x, 0.0F, x, height, this.linePaint);
								} else {
									if (effect == null) {
										// The dash phase depends on zeroY, so the dash pattern
										// follows vertical panning. The effect and path are
										// created once per call and reused.
										effect = this.dashEffect(LineStyle.Dash, -zeroY - this.dashWidth / 2.0F);
										path = new Path();
									}

									path.rewind();
									path.moveTo(x, 0.0F);
									path.lineTo(x, height);
									this.linePaint.setPathEffect(effect);
									this.linePaint.setStyle(Paint.Style.STROKE);
									canvas.drawPath(path, this.linePaint);
									// Restores linePaint to a plain fill so the circles and text
									// drawn later are not dashed or stroked.
									this.linePaint.setPathEffect(null);
									this.linePaint.setStyle(Paint.Style.FILL);
								}

								// Points at or left of column 0 neither fill nor advance
								// previousX. Each true joint fills the span from the previous
								// point to this one.
								if (x > 0.0F) {
									if ((Boolean) segment.joints.get(i)) {
										canvas.drawRect(previousX, 0.0F, x, height, this.fillPaint);
									}

									previousX = x;
								}
							}

							if (!selectedOnly && !Double.isNaN(valueY) && !Double.isInfinite(valueY) && !(x < 0.0F) && !(x > width)) {
								final double scaledY;
								if (logY) {
									scaledY = Math.log(valueY);
								} else {
									scaledY = valueY;
								}

								final float y = (float) (scaledY * unitY + zeroY);
								String label = this.formatValue(valueX, degreesX, 5);
								// A zero y is shown as the x value alone instead of as a pair.
								if (valueY != 0.0D) {
									label = "(" + label + ", " + this.formatValue(valueY, degreesY, 5) + ")";
								}

								canvas.drawCircle(x, y, this.pointRadius, this.linePaint);
								canvas.drawText(label, x + 4.0F, y - 4.0F, this.linePaint);
							}
						}

						// joints may hold one entry more than points. That extra entry fills from
						// the last point to the page end.
						if (current && segment.joints.size() > points.size()) {
							final float endX = page.endOffset() * this.scaleX + originX;
							if ((Boolean) segment.joints.get(points.size())) {
								canvas.drawRect(previousX, 0.0F, endX, height, this.fillPaint);
							}
						}
					}
				}
			}
		}
	}

	private void autoScaleAxes(final String minXText, final String maxXText, final String minYText, final String maxYText) {
		double minX = this.parseCoordinate(minXText);
		final double maxX = this.parseCoordinate(maxXText);
		final double minY = this.parseCoordinate(minYText);
		final double maxY = this.parseCoordinate(maxYText);
		// values per grid unit needed to show the requested range
		double valueStepX = (maxX - minX) / this.getWidth() * this.gridSpacingX;
		double valueStepY = (maxY - minY) / (this.getHeight() - this.extraHeight) * this.gridSpacingY;
		boolean recenterX = true;
		boolean recenterY;
		boolean fixedX;
		boolean logX;
		boolean fixedY;
		boolean logY;
		double majorStepXD;
		double majorStepYD;
		if (this.polarMode) {
			final ScaleMode mode = this.settings.getXModeAlt();
			final boolean angular = mode.isDegrees() || mode.isRadians();
			fixedX = mode.isFixed();
			logX = mode.isLogarithmic();
			if (angular) {
				// 57.2957... is 180/pi, converting the radian step to degrees before matching it
				// against niceSteps.
				final double stepDegrees = valueStepX * 57.29577951308232D;
				// one degree in radians
				double angleStep = 0.017453292519943295D;
				int index;
				// Steps outside 1..360 degrees are pinned to the first or last nice step, and the
				// view is then recentred on the requested range instead of starting at its
				// minimum.
				if (stepDegrees <= 1.0D) {
					recenterY = true;
					index = 0;
				} else if (stepDegrees >= 360.0D) {
					index = niceSteps.length - 1;
					recenterY = true;
					angleStep = 6.283185307179586D;
				} else {
					int position = Arrays.binarySearch(niceSteps, (int) Math.round(stepDegrees));
					if (position < 0) {
						// index of the nearest smaller step
						position = -(position + 2);
					}

					angleStep = valueStepX;
					recenterY = false;
					if (position == -1) {
						index = 0;
					} else if (position >= niceSteps.length - 1) {
						index = niceSteps.length - 1;
					} else {
						final int next = position + 1;
						// Picks the nice step nearer on a ratio scale. For 20 degrees the search
						// gives position 4 (10). Since 20/10 = 2 is greater than 30/20 = 1.5, 30
						// is chosen. An exact hit like 45 keeps itself, because 45/45 = 1 is not
						// greater than 90/45 = 2.
						index = stepDegrees / niceSteps[position] > niceSteps[next] / stepDegrees ? next : position;
					}

					recenterX = false;
				}

				this.stepX = this.stepY = BigDecimal.valueOf(niceSteps[index]);
				valueStepX = angleStep;
			} else if (!fixedX && !logX) {
				// Linear steps are held within [0.0008, 1400]. When either bound applies, the
				// requested range cannot fill the view exactly, so both axes are recentred on its
				// midpoint.
				if (valueStepX > 1400.0D) {
					valueStepX = 1400.0D;
					recenterY = true;
				} else if (!(valueStepX < 0.0008D)) {
					recenterY = false;
					recenterX = false;
				} else {
					valueStepX = 0.0008D;
					recenterY = true;
				}

				this.stepX = this.stepY = this.roundStep(valueStepX);
			} else {
				recenterY = false;
				recenterX = false;
			}

			this.rescaleSteps();
			majorStepXD = this.getMajorStepXD();
			// In polar mode the Y axis copies every X setting, so both axes share one step and one
			// scale.
			logY = logX;
			fixedY = fixedX;
			majorStepYD = majorStepXD;
			valueStepY = valueStepX;
		} else {
			final ScaleMode modeX = this.settings.getXMode();
			final ScaleMode modeY = this.settings.getYMode();
			final boolean angularX = modeX.isDegrees() || modeX.isRadians();
			final boolean angularY = modeY.isDegrees() || modeY.isRadians();
			fixedX = modeX.isFixed();
			fixedY = modeY.isFixed();
			logX = modeX.isLogarithmic();
			logY = modeY.isLogarithmic();
			final boolean clampedX;
			if (angularX) {
				final double stepDegrees = valueStepX * 57.29577951308232D;
				int index;
				if (stepDegrees <= 1.0D) {
					valueStepX = 0.017453292519943295D;
					clampedX = true;
					index = 0;
				} else if (stepDegrees >= 360.0D) {
					index = niceSteps.length - 1;
					clampedX = true;
					valueStepX = 6.283185307179586D;
				} else {
					int position = Arrays.binarySearch(niceSteps, (int) Math.round(stepDegrees));
					if (position < 0) {
						position = -(position + 2);
					}

					if (position == -1) {
						index = 0;
					} else if (position >= niceSteps.length - 1) {
						index = niceSteps.length - 1;
					} else {
						index = position + 1;
						if (!(stepDegrees / niceSteps[position] > niceSteps[index] / stepDegrees)) {
							index = position;
						}
					}

					clampedX = false;
				}

				this.stepX = BigDecimal.valueOf(niceSteps[index]);
			} else if (!fixedX && !logX) {
				if (valueStepX > 1400.0D) {
					valueStepX = 1400.0D;
					clampedX = true;
				} else if (!(valueStepX < 0.0008D)) {
					clampedX = false;
				} else {
					valueStepX = 0.0008D;
					clampedX = true;
				}

				this.stepX = this.roundStep(valueStepX);
			} else {
				clampedX = false;
			}

			// Starts true and is cleared only where the step stays within its bounds.
			boolean clampedY = true;
			if (angularY) {
				final double stepDegrees = valueStepY * 57.29577951308232D;
				int index;
				if (stepDegrees <= 1.0D) {
					valueStepY = 0.017453292519943295D;
					index = 0;
				} else if (stepDegrees >= 360.0D) {
					index = niceSteps.length - 1;
					valueStepY = 6.283185307179586D;
				} else {
					int position = Arrays.binarySearch(niceSteps, (int) Math.round(stepDegrees));
					if (position < 0) {
						position = -(position + 2);
					}

					if (position == -1) {
						index = 0;
					} else if (position >= niceSteps.length - 1) {
						index = niceSteps.length - 1;
					} else {
						final int next = position + 1;
						index = stepDegrees / niceSteps[position] > niceSteps[next] / stepDegrees ? next : position;
					}

					clampedY = false;
				}

				this.stepY = BigDecimal.valueOf(niceSteps[index]);
				recenterY = clampedY;
			} else if (fixedY || logY) {
				recenterY = false;
			} else {
				if (valueStepY > 1400.0D) {
					valueStepY = 1400.0D;
				} else if (valueStepY < 0.0008D) {
					valueStepY = 0.0008D;
				} else {
					clampedY = false;
				}

				this.stepY = this.roundStep(valueStepY);
				recenterY = clampedY;
			}

			majorStepXD = this.getMajorStepXD();
			majorStepYD = this.getMajorStepYD();
			recenterX = clampedX;
		}

		if (recenterX) {
			// Shifts minX so the midpoint of the range sits at the centre. The visible span in
			// values is width * valueStepX / gridSpacingX.
			minX = (maxX + minX) / 2.0D - this.getWidth() * valueStepX / this.gridSpacingX / 2.0D;
		}

		final double bottom = recenterY ? (maxY + minY) / 2.0D - (this.getHeight() - this.extraHeight) * valueStepY / this.gridSpacingY / 2.0D : minY;
		Log.i("Graph2DView", "autoStepX=" + this.stepX + " autoStepY=" + this.stepY);
		// The scale factor is the major step divided by the value step needed. Fixed and
		// logarithmic axes always get 1.
		this.updateScale(!fixedX && !logX ? (float) (majorStepXD / valueStepX) : 1.0F, !fixedY && !logY ? (float) (majorStepYD / valueStepY) : 1.0F);
		final int majorPixels = this.maxLabels;
		// With this offset, zeroX works out to -minX * maxLabels * scaleX / majorStepXD, so the
		// value minX lands on pixel column 0. Here maxLabels is used as the pixel length of one
		// major step.
		this.offsetX = minX * majorPixels / majorStepXD + this.centerX / this.scaleX;
		// Mirrors the X formula with the signs flipped, so zeroY works out to 2 * centerY + bottom
		// * maxLabels * scaleY / majorStepYD.
		this.offsetY = -bottom * majorPixels / majorStepYD - this.centerY / this.scaleY;
		// Zoom buttons are only ever disabled here, never enabled.
		if (!this.isXPrecise() || !this.isYPrecise()) {
			this.zoomButtons.setZoomInEnabled(false);
		}

		if (!this.isXWithinLimit() || !this.isYWithinLimit()) {
			this.zoomButtons.setZoomOutEnabled(false);
		}

		// A full rescale makes the axes, labels and points current again.
		this.axesDirty = false;
		this.labelsDirty = false;
		this.pointsDirty = false;
	}

	static void setSelectionIndex(final Graph2DView view, final int selectionIndex) {
		view.selectionIndex = selectionIndex;
	}
}
