package app.engine;

import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;

/**
 * Ordered by valueX alone via Double.compare. Points with equal x compare as 0 while equals stays
 * identity, and NaN sorts after all values.
 */
public class Point2D implements Comparable
{
	public Point2D next;
	public double valueX, valueY, slope;

	public long position;
	public PointType pointType;
	public PointStyle pointStyle;
	public SparseDoubleMap spline;
	public LineStyle lineStyle;

	/**
	 * Creates a point with the given position.
	 * @param position
	 * The position of the point.
	 */
	public Point2D(long position)
	{
		// Only position is set; the values and slope stay 0.0 and pointType stays null.
		this.position = position;
	}

	public int compareByX(Point2D point)
	{
		return Double.compare(valueX, point.valueX);
	}

	@Override
	public int compareTo(Object obj)
	{
		return compareByX((Point2D) obj);
	}

	@Override
	public String toString()
	{
		return "Point2D [pos=" + position + ", valueX=" + valueX + ", valueY=" + valueY
				+ ", slope=" + slope + ", pointType=" + pointType
				+ ", pointStyle=" + pointStyle + ", lineStyle=" + lineStyle
				+ "]";
	}

	/**
	 * Creates a point from a fixed x value and expressions for the y value and
	 * the slope; values that are not real become NaN.
	 */
	public Point2D(Number position, Expr expr, Expr slopeAxisValue, PointType type)
	{
		// The position argument fills valueX; the position field stays 0.
		valueX = position.doubleValue();
		if (expr instanceof RealValue)
		{
			valueY = NumberUtils.toDouble(expr);
		}
		else
		{
			valueY = Double.NaN;
		}
		if (slopeAxisValue instanceof RealValue)
		{
			slope = NumberUtils.toDouble(slopeAxisValue);
		}
		else
		{
			slope = Double.NaN;
		}
		pointType = type;
	}
	
	/**
	 * Creates a point from expressions for the x value, the y value and the
	 * slope; a y value or slope that is not real becomes NaN.
	 */
	public Point2D(Expr expr1, Expr expr2, Expr expr3, PointType type)
	{
		// expr1 is converted without the RealValue check applied to expr2 and expr3.
		valueX = NumberUtils.toDouble(expr1);
		if (expr2 instanceof RealValue)
		{
			valueY = NumberUtils.toDouble(expr2);
		}
		else
		{
			valueY = Double.NaN;
		}
		if (expr3 instanceof RealValue)
		{
			slope = NumberUtils.toDouble(expr3);
		}
		else
		{
			slope = Double.NaN;
		}
		pointType = type;
	}

	/**
	 * Creates a point from an expression for the x value and a fixed y value.
	 */
	public Point2D(Expr expr, double position)
	{
		// slope stays 0.0, not NaN, and pointType stays null.
		valueX = NumberUtils.toDouble(expr);
		valueY = position;
	}

	public Point2D(double valX, double valY, PointType type)
	{
		valueX = valX;
		valueY = valY;
		slope = Double.NaN;
		pointType = type;
	}

	public Point2D(double valX, double valY, double slope, PointType type)
	{
		valueX = valX;
		valueY = valY;
		this.slope = slope;
		pointType = type;
	}

}
