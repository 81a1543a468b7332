/*
 * Keeps a path as a singly linked chain of Point2D starting at point, with an optional spline map
 * for looking up segments by x, plus drawing attributes. Iteration follows each point's next link
 * until null, starting from whatever point holds when iterator is called.
 */
package app.engine;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class Path2D implements Iterable
{
	public Point2D point;
	public SparseDoubleMap spline;
	public LineStyle lineStyle;
	public Direction shadeType;
	public boolean shaded;
	public float startPhase = -1f;
	public float endPhase = 0f;
	public boolean closedPath, reversed, hidden;
	
	private List special;

	@Override
	public Iterator iterator()
	{
		return new Iterator()
		{
			Point2D current = point;

			public Point2D next()
			{
				if (current == null)
				{
					throw new NoSuchElementException();
				}
				else
				{
					Point2D result = current;
					current = current.next;
					return result;
				}
			}

			public boolean hasNext()
			{
				return current != null;
			}

			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Returns null when no spline is set. Otherwise it returns the map's entry for x, cast to
	 * Segment.
	 */
	public Segment segmentAt(double x)
	{
		return spline != null ? (Segment)spline.get(x) : null;
	}

	/**
	 * Reads and writes of special both synchronize on this path.
	 */
	public synchronized List getSpecial() 
	{
		return special;
	}

	public boolean hasSegmentAt(double x)
	{
		return spline != null ? spline.get(x) != null : false;
	}

	public synchronized void setSpecial(List special)
	{
		this.special = special;
	}

	@Override
	public String toString()
	{
		return "Path2D [point=" + point + ", lineStyle=" + lineStyle
				+ ", special=" + special + ", shadeType=" + shadeType
				+ ", startPhase=" + startPhase + ", endPhase=" + endPhase + "]";
	}

}
