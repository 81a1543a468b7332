/*
 * Describes a block of linked Page3D pages that begins at startPage, and walks that block through
 * the pages' neighbour links. A walk takes countY pages in each row and visits countX rows, so a
 * full walk returns countX times countY pages, or none when countX is zero. The default iterator
 * goes right along each row, then below from that row's first page. walkFrom first shifts the
 * starting page and may turn the row and column steps around. Each walk dereferences the neighbour
 * link for every step it takes.
 */
package app.engine;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class Page3DSet implements Iterable<Page3D>
{
	private final Page3D startPage, endPage;
	private final int countX, countY;
	public final int countS;
	private final int sizeX, sizeY;

	Page3DSet(Page3D startPage, Page3D endPage, int countX, int countY, int countS, int sizeX, int sizeY)
	{
		this.startPage = startPage;
		this.endPage = endPage;
		this.countX = countX;
		this.countY = countY;
		this.countS = countS;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
	}

	public PageSetIterator walkFrom(int subdiv, boolean up, boolean left)
	{
		return new PageSetIterator(subdiv, up, left);
	}

	@Override
	public Iterator<Page3D> iterator()
	{
		// colIndex counts pages in the current row against countY, and rowIndex counts rows
		// against countX. After the last page, rowIndex passes countX and hasNext turns false.
		// Example: countX 2 and countY 3 yield three pages along the first row, then three along
		// the row below.
		return new Iterator<Page3D>()
		{
			Page3D rowStart = getStartPage(Page3DSet.this);
			Page3D cursor = getStartPage(Page3DSet.this);
			int rowIndex = 1;
			int colIndex = 1;

			@Override
			public Page3D next()
			{
				Page3D result = cursor;

				if (colIndex < getCountY(Page3DSet.this))
				{
					cursor = cursor.right;
					colIndex++;
				}
				else if (rowIndex < getCountX(Page3DSet.this))
				{
					cursor = rowStart.below;
					rowStart = cursor;
					rowIndex++;
					colIndex = 1;
				}
				else if (rowIndex == getCountX(Page3DSet.this))
				{
					cursor = null;
					rowStart = null;
					rowIndex++;
				}
				else
				{
					throw new NoSuchElementException();
				}
				return result;
			}

			@Override
			public boolean hasNext()
			{
				return rowIndex <= getCountX(Page3DSet.this);
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Returns itself as its Iterable, so one instance can drive only one for-each loop.
	 */
	public final class PageSetIterator implements Iterator<Page3D>, Iterable<Page3D>
	{
		int stepCount;
		boolean stepX, stepY;
		int rowIndex = 1;
		int colIndex = 1;
		Page3D rowStart;
		Page3D cursor;

		/**
		 * Moves the start left subdiv times. If up is set, it then moves below countX-1 times to
		 * reach the last row. If left is set, it then moves right countY-1 times to reach that
		 * row's far end.
		 */
		PageSetIterator(int subdiv, boolean up, boolean left)
		{
			stepCount = subdiv;
			stepX = up;
			stepY = left;
			rowStart = getStartPage(Page3DSet.this);
			if (subdiv > 0)
			{
				for (int i = 0; i < subdiv; i++)
				{
					rowStart = rowStart.left;
				}
			}
			if (up)
			{
				for (int i = 1; i < getCountX(Page3DSet.this); i++)
				{
					rowStart = rowStart.below;
				}
			}
			if (left)
			{
				for (int i = 1; i < getCountY(Page3DSet.this); i++)
				{
					rowStart = rowStart.right;
				}
			}
			cursor = rowStart;
		}

		@Override
		public Page3D next()
		{
			Page3D result = cursor;

			if (colIndex < getCountY(Page3DSet.this))
			{
				// With the left flag, steps within a row go to aboveRight instead of right. With
				// up, the walk moves between rows through above instead of below.
				cursor = stepY ? cursor.aboveRight : cursor.right;
				colIndex++;
			}
			else if (rowIndex < getCountX(Page3DSet.this))
			{
				cursor = stepX ? rowStart.above : rowStart.below;
				rowStart = cursor;
				rowIndex++;
				colIndex = 1;
			}
			else if (rowIndex == getCountX(Page3DSet.this))
			{
				cursor = null;
				rowStart = null;
				rowIndex++;
			}
			else
			{
				throw new NoSuchElementException();
			}
			return result;
		}

		@Override
		public boolean hasNext()
		{
			return rowIndex <= getCountX(Page3DSet.this);
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Iterator<Page3D> iterator()
		{
			return this;
		}

	}

	/**
	 * Static accessors through which the iterators read the set's fields.
	 */
	static Page3D getStartPage(Page3DSet instance)
	{
		return instance.startPage;
	}

	static int getCountX(Page3DSet instance)
	{
		return instance.countX;
	}

	static int getCountY(Page3DSet instance)
	{
		return instance.countY;
	}

	@Override
	public String toString()
	{
		return "Page3DSet [startPage=" + startPage + ", endPage=" + endPage
				+ ", countX=" + countX + ", countY=" + countY + ", countS="
				+ countS + ", sizeX=" + sizeX + ", sizeY=" + sizeY + "]";
	}

}
