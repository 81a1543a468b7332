/*
 * Lays out a row of cells left to right and aligns it with other rows by column position.
 * setColumns must run first: it sums the spans into width and finds the decimal position, and
 * setContext, layout and isStretchable all walk columns. setOffset and applyPass then set
 * decimalShift, which getAscent exposes so linkNext can pair this row's spanned cells with another
 * row's cells. layout packs the column bounds and gathers flattened widths, and layoutWithWidths
 * later places the columns using the widths it is given.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RowBox extends AbstractGroupLayout {

	protected static Paint debugPaint;

	/**
	 * Read once from the default locale when the class loads; setColumns also accepts '.'.
	 */
	protected static final char DECIMAL_SEPARATOR = new DecimalFormatSymbols().getDecimalSeparator();

	protected static boolean debugBorders = false;

	protected List columns;

	protected int decimalIndex = -1;

	protected int decimalShift;

	protected List flatCells;

	protected float rowHeight;

	protected AlignedAttributes.Side alignment;

	protected RowSpec spec;

	protected int startX;

	protected int width = 0;

	public RowBox(RowSpec spec) {
		super(spec);
		this.spec = spec;
	}

	@Override
	public boolean isStretchable() {
		// True only when every column is stretchable, so an empty row is stretchable.
		for (Iterator it = columns.iterator(); it.hasNext();) {
			StrikeDecorator mce = (StrikeDecorator) it.next();
			if (!mce.isStretchable())
				return false;
		}
		return true;
	}

	@Override
	public void applyPass(AlignedAttributes.HorizontalAlign align) {
		switch (align) {
		case left:
			// Needs startX from setOffset. With startX 2 and width 3, left gives 1, right -2,
			// center -2 + 4 / 2 = 0.
			decimalShift = -startX + width;
			break;
		case right:
			decimalShift = -startX;
			break;
		case center:
			decimalShift = -startX + (width + 1) / 2;
			break;
		case decimalpoint:
			decimalShift = -startX + width - decimalIndex;
			break;
		}
	}

	@Override
	public void linkNext(ChainedLayout line) {
		if (line != null) {
			List cmls = line.getCells();
			// Match each spanned column with the cell of the given row at
			// the same aligned position.
			int trialColumn = line.getHeight() - line.getAscent();
			// With this row's width 3 and shift 1 against a row of width 4 and shift 2,
			// trialColumn is 2 and cix starts at 0; indices outside that row's cells pass null.
			int cix = -(width - decimalShift - trialColumn);
			for (int i = 0; i < columns.size(); i++) {
				StrikeDecorator mcell = (StrikeDecorator) columns.get(i);
				for (int j = 0; j < mcell.getSpanCount(); j++) {
					MatrixCell match;
					if (cix >= 0 && cix < cmls.size())
						match = (MatrixCell) cmls.get(cix);
					else
						match = null;
					mcell.applyStyle(match, j);
					cix++;
				}
			}
		}
	}

	@Override
	public int getAscent() {
		// Reports decimalShift rather than a height, so linkNext can read it from the other line.
		return decimalShift;
	}

	@Override
	public int getHeight() {
		return width;
	}

	@Override
	public List getWidths() {
		return flatCells;
	}

	/**
	 * Lays out the columns using the given flattened column widths and the
	 * spacing between columns.
	 */
	@Override
	public void layoutWithWidths(List xw, float valign, AlignedAttributes.Side rowAlign) {
		this.rowHeight = valign;
		this.alignment = rowAlign;
		this.bounds = new RectF();
		// xw needs at least as many entries as the spans add up to, or subList throws. Widths [10,
		// 20, 5] with spans [2, 1] and valign 2 place the columns at 0 and 4 + 30 = 34.
		int cix = 0;
		float cumx = 0;
		for (int i = 0; i < columns.size(); i++) {
			StrikeDecorator mcell = (StrikeDecorator) columns.get(i);
			int span = mcell.getSpanCount();
			int nxt = cix + span;
			mcell.layoutWithWidths(xw.subList(cix, nxt), valign, rowAlign);
			RectF bbox = mcell.getBounds();
			mcell.x = cumx;
			mcell.y = 0;
			cumx += span * valign;
			for (; cix < nxt;) {
				cumx += ((Float) xw.get(cix++)).floatValue();
			}
			RectF bx = new RectF(bbox);
			bx.offset(mcell.x, 0);
			bounds.union(bx);
		}
	}

	@Override
	public void setOffset(int column) {
		// applyPass subtracts this start column.
		startX = spec.offset + column;
	}

	@Override
	public void layoutSized(AlignedAttributes.HorizontalAlign align, int span, int leading) {
		// no-op
	}

	@Override
	public RowSpec getBox() {
		return spec;
	}

	public List getColumns() {
		return columns;
	}

	public void setColumns(List columns) {
		this.columns = columns;
		for (Iterator it = columns.iterator(); it.hasNext();) {
			StrikeDecorator mce = (StrikeDecorator) it.next();
			if (mce instanceof NumberElement) {
				String s = ((NumberElement) mce).text.getText();
				int n = s.length();
				for (int i = 0; i < n; i++) {
					char c = s.charAt(i);
					// Only the first separator in the row counts, and a number without one fixes
					// decimalIndex at its end. A first column "3.14" gives 0 + 1 = 1.
					if (decimalIndex == -1) {
						if (DECIMAL_SEPARATOR == c) {
							decimalIndex = width + i;
						} else if ('.' == c) {
							decimalIndex = width + i;
						}
					}
				}
				if (decimalIndex == -1)
					decimalIndex = width + n;
			}
			width += mce.getSpanCount();
		}
		if (decimalIndex == -1)
			decimalIndex = width;
	}

	@Override
	public void setContext(Style context) {
		super.setContext(context);
		for (Iterator it = columns.iterator(); it.hasNext();) {
			StrikeDecorator mce = (StrikeDecorator) it.next();
			mce.setContext(context);
		}
	}

	@Override
	public void layout(MeasureContext ctx, LayoutBox parent) {
		super.layout(ctx, parent);
		paint = new Paint(ctx.getPaint());

		for (Iterator it = columns.iterator(); it.hasNext();) {
			StrikeDecorator mce = (StrikeDecorator) it.next();
			mce.layout(ctx, this);
		}
		this.bounds = new RectF();
		flatCells = new ArrayList();
		for (Iterator it = columns.iterator(); it.hasNext();) {
			StrikeDecorator mce = (StrikeDecorator) it.next();
			RectF bbox = new RectF(mce.getBounds());
			// Packs by the running right edge; the columns' own x is set later by
			// layoutWithWidths.
			bbox.offset(this.bounds.right, 0);
			this.bounds.union(bbox);
			flatCells.addAll(mce.getWidths());
		}
		// setContext must come first, or reading compact throws NullPointerException.
		padBounds(ctx, this.bounds, context.compact);
	}

	@Override
	public void collectLeaves(List ml) {
		for (Iterator it = columns.iterator(); it.hasNext();) {
			StrikeDecorator mce = (StrikeDecorator) it.next();
			mce.collectLeaves(ml);
		}
	}

	@Override
	public void draw(Canvas ctx) {
		super.draw(ctx);
		final boolean border = debugBorders;
		if (border && debugPaint == null) {
			debugPaint = new Paint();
			debugPaint.setStyle(Paint.Style.STROKE);
			debugPaint.setStrokeWidth(1);
			debugPaint.setColor(0xFF80FF80);
		}
		for (int i = 0; i < columns.size(); i++) {
			StrikeDecorator mce = (StrikeDecorator) columns.get(i);
			float bx = mce.x;
			float by = mce.y;
			// Each column draws in its own coordinates, so the offset is undone after each one.
			ctx.translate(bx, by);
			mce.draw(ctx);
			ctx.translate(-bx, -by);
		}
	}

	@Override
	public String toString() {
		return "MSRow [columns=" + columns + "]";
	}

}
