/*
 * Holds one page of a vertex grid: (sizeX+1) by (sizeY+1) Vertex3D cells stored row by row, with
 * global coordinates taken from the page key times the page size. createCells must run before
 * computeLines, getCell or any iterator, since all of them index into cells. computeLines walks
 * each column and row with the inner iterators, and buildLine packs each line's positions, values,
 * gradients and edge entries into one PlotBuffers. Page3DSet follows the neighbour links when it
 * walks a block of pages.
 */
package app.engine;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class Page3D
{
	public final PageKey key;
	public final int sizeX, sizeY;
	public Vertex3D[] cells;
	public PlotBuffers[] lines;
	public boolean marked, visited;

	/**
	 * Links to neighbouring pages, which Page3DSet follows when it walks a block.
	 */
	Page3D right, below, left, above, aboveRight;

	public Page3D(PageKey key, int sizeX, int sizeY)
	{
		this.key = key;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
	}

	/**
	 * Packs the vertices from iter into parallel arrays. Each vertex takes one slot holding its
	 * scaled position, value and gradients. A vertex whose edge is set (incoming on rows, outgoing
	 * on columns) takes a second slot holding the edge's delta and value. indices maps the n-th
	 * vertex to its slot, and count is the number of slots used. Example: three vertices where
	 * only the middle one has an edge fill slots 0, 1, 2 (edge), 3, giving indices [0, 1, 3] and
	 * count 4.
	 */
	private final PlotBuffers buildLine(Iterator iter, boolean isRow, double dx)
	{
		int xCount = sizeX + 1;
		int yCount = sizeY + 1;
		// spare slots for the extra entries added after vertices that have an edge
		int count = (isRow ? xCount : yCount) * 2;
		// Every vertex may carry an edge, so each vertex has room for a second slot.
		double[] xValues = new double[count];
		double[] yValues = new double[count];
		float[] xBuffer = new float[count];
		float[] yBuffer = new float[count];
		// One entry per vertex, so iter must yield at most sizeX+1 vertices on a row or sizeY+1 on
		// a column.
		int[] indices = new int[isRow ? xCount : yCount];
		Coefficients[] vertices = new Coefficients[count];
		Vertex3D vertex;
		int index = 0;
		int bufferIndex = 0;

		while(iter.hasNext())
		{
			vertex = (Vertex3D)iter.next();
			xValues[bufferIndex] = (isRow ? vertex.x : vertex.y) * dx;
			yValues[bufferIndex] = vertex.value;
			xBuffer[bufferIndex] = (float)vertex.gradientX;
			yBuffer[bufferIndex] = (float)vertex.gradientY;
			// Gives a vertex its filled Coefficients on first use, so the column line and row line
			// through that vertex share the same object.
			if (vertex.owner == null)
			{
				vertex.owner = new Coefficients();
				vertex.owner.filled = true;
			}
			vertices[bufferIndex] = vertex.owner;
			indices[index++] = bufferIndex++;
			Edge3D edge = isRow ? vertex.incoming : vertex.outgoing;
			if (edge != null)
			{
				xValues[bufferIndex] = edge.delta;
				yValues[bufferIndex] = edge.value;
				xBuffer[bufferIndex] = (float)vertex.gradientX;
				yBuffer[bufferIndex] = (float)vertex.gradientY;
				// Edge slots get their own unfilled Coefficients instead of the vertex's owner.
				vertices[bufferIndex++] = new Coefficients();
			}
		}
		PlotBuffers buffers = new PlotBuffers();
		buffers.xValues = xValues;
		buffers.yValues = yValues;
		buffers.xBuffer = xBuffer;
		buffers.yBuffer = yBuffer;
		buffers.indices = indices;
		buffers.vertices = vertices;
		buffers.count = bufferIndex;

		return buffers;
	}

	/**
	 * Fills cells row by row. y starts at getStartY, and for each y, x runs from getStartX to
	 * getEndX inclusive. Each row therefore adds exactly sizeX+1 vertices, and the loop stops
	 * after sizeY+1 rows, once the array is full.
	 */
	public void createCells()
	{
		int xCount = sizeX + 1;
		int yCount = sizeY + 1;
		Vertex3D[] array = new Vertex3D[xCount * yCount];
		int index;
		long y = getStartY();

		for (index = 0; index < array.length; y++)
		{
			for (long x = getStartX(); x <= getEndX(); x++)
			{
				array[index++] = new Vertex3D(x, y);
			}
		}
		cells = array;
	}

	/**
	 * Builds the sizeX+1 column lines, then the sizeY+1 row lines, in one array: column i sits at
	 * index i and row j at sizeX+1+j. Column positions are scaled by dy and row positions by dx.
	 * Example: sizeX 2 and sizeY 1 give five lines, with columns at 0 to 2 and rows at 3 and 4.
	 */
	public void computeLines(double dx, double dy)
	{
		PlotBuffers[] array;
		Iterator iter;
		PlotBuffers buffer;
		int index;
		Vertex3D vertex;

		array = new PlotBuffers[sizeX + 1 + sizeY + 1];
		for (index = 0; index <= sizeX; index++)
		{
			// cells[index] is the first-row vertex of column index; its x, scaled by dx, becomes
			// the line's scale.
			vertex = cells[index];
			iter = columnIterator(index, 0);
			buffer = buildLine(iter, false, dy);
			buffer.scale = vertex.x * dx;
			array[index] = buffer;
		}
		for (index = 0; index <= sizeY; index++)
		{
			// cells[index*(sizeX+1)] is the first vertex of row index.
			vertex = cells[index * (sizeX + 1)];
			iter = rowIterator(0, index);
			buffer = buildLine(iter, true, dx);
			buffer.scale = vertex.y * dy;
			array[sizeX + 1 + index] = buffer;
		}
		lines = array;
	}

	/**
	 * The end is inclusive, so adjacent pages share their border coordinate. Example: sizeX 4 and
	 * pageX 2 give start 8 and end 12, and page 3 starts at 12.
	 */
	public long getEndX()
	{
		return key.pageX * sizeX + sizeX;
	}

	public long getEndY()
	{
		return key.pageY * sizeY + sizeY;
	}

	public long getStartX()
	{
		return key.pageX * sizeX;
	}

	public long getStartY()
	{
		return key.pageY * sizeY;
	}

	/**
	 * index1 is the column and index2 the row within this page. Example: sizeX 3 maps (1, 2) to 1
	 * + 2*4 = 9.
	 */
	public Vertex3D getCell(int index1, int index2)
	{
		return cells[index1 + index2 * (sizeX + 1)];
	}

	public Iterator rowIterator(int index1, int index2)
	{
		return new RowIterator(index1, index2);
	}

	public Iterator rectIterator(int index1, int index2, int width, int height)
	{
		return new RectIterator(index1, index2, width, height);
	}

	public Iterator columnIterator(int index1, int index2)
	{
		return new ColumnIterator(index1, index2);
	}

	@Override
	public String toString()
	{
		return "Page3D [key=" + key + ", sizeX=" + sizeX + ", sizeY=" + sizeY
				+ "]";
	}

	/**
	 * Identifies a page by grid position and surface. equals and hashCode both use all three
	 * fields, so keys work in hash-based collections.
	 */
	public static class PageKey
	{
		final long pageX, pageY;
		public final int surface;

		public PageKey(long pageX, long pageY, int surface)
		{
			this.pageX = pageX;
			this.pageY = pageY;
			this.surface = surface;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof PageKey))
				return false;
			PageKey other = (PageKey) obj;
			if (pageX != other.pageX)
				return false;
			if (pageY != other.pageY)
				return false;
			if (surface != other.surface)
				return false;
			return true;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			// Folds the high and low 32 bits of each long into the int hash.
			result = prime * result + (int) (pageX ^ (pageX >>> 32));
			result = prime * result + (int) (pageY ^ (pageY >>> 32));
			result = prime * result + surface;
			return result;
		}

		@Override
		public String toString()
		{
			return "PageKey [pageX=" + pageX + ", pageY=" + pageY + ", surface="
					+ surface + "]";
		}

	}

	/**
	 * Yields the cells of row index2 from column index1 through column sizeX.
	 */
	private final class RowIterator implements Iterator
	{
		private final int rowOffset;
		private int nextX;

		RowIterator(int index1, int index2)
		{
			nextX = index1;
			rowOffset = index2 * (sizeX + 1);
		}

		@Override
		public Vertex3D next()
		{
			if (nextX > sizeX)
			{
				throw new NoSuchElementException();
			}
			else
			{
				return cells[rowOffset + nextX++];
			}
		}

		@Override
		public boolean hasNext()
		{
			return nextX <= sizeX;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Walks a block width cells wide, row by row, moving rowStart down one row after every width
	 * cells. Example: sizeX 3, start (1, 0), width 2 and height 2 give cursor 9 and yield cells 1,
	 * 2, 5, 6.
	 */
	private final class RectIterator implements Iterator
	{
		private int rowStart;
		private final int cursor;
		private final int rowLength;
		private int count = 0;

		/**
		 * Yields width cells per row starting at (index1, index2); iteration ends once the row
		 * start reaches the cell index of (index1, index2+height).
		 */
		RectIterator(int index1, int index2, int width, int height)
		{
			rowStart = index1 + index2 * (sizeX + 1);
			int cols = index1;
			int rows = index2 + height;
			cursor = cols + rows * (sizeX + 1);
			rowLength = width;
		}

		@Override
		public Vertex3D next()
		{
			if (rowStart < cursor)
			{
				Vertex3D vertex = cells[rowStart + count++];
				if (count >= rowLength)
				{
					count = 0;
					rowStart += sizeX + 1;
				}
				return vertex;
			}
			else
			{
				throw new NoSuchElementException();
			}
		}

		@Override
		public boolean hasNext()
		{
			return rowStart < cursor;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Yields the cells of column index1 from row index2 down through row sizeY, stepping sizeX+1
	 * cells each time.
	 */
	private final class ColumnIterator implements Iterator
	{
		private final int columnOffset;
		private int nextY;

		ColumnIterator(int index1, int index2)
		{
			columnOffset = index1;
			nextY = index2;
		}

		@Override
		public Vertex3D next()
		{
			if (nextY > sizeY)
			{
				throw new NoSuchElementException();
			}
			else
			{
				return cells[columnOffset + (sizeX + 1) * nextY++];
			}
		}

		@Override
		public boolean hasNext()
		{
			return nextY <= sizeY;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

	}

}
