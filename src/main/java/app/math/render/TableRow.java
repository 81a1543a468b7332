package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * mtr: a row of cells placed in the table's shared columns and aligned vertically by the row
 * alignment.
 */
public class TableRow extends LayoutBox {

	protected CellAttributes attributes;
	protected List cells;

	public TableRow(CellAttributes attributes) {
		super(attributes);
		this.attributes = attributes;
	}

	@Override
	public boolean isStretchable() {
		for (Iterator it = cells.iterator(); it.hasNext();) {
			if (!((LayoutBox) it.next()).isStretchable())
				return false;
		}
		return true;
	}

	public List getCells() {
		return cells;
	}

	public void setCells(List cells) {
		this.cells = cells;
	}

	@Override
	public CellAttributes getBox() {
		return attributes;
	}

	/**
	 * Cell values win; a cell without a column alignment takes the row's entry for its column, and
	 * one without a row alignment takes the row's.
	 */
	void linkCellsToAttributes() {
		for (int i = 0; i < cells.size(); i++) {
			CellAttributes ca = ((CellNode) cells.get(i)).attributes;
			if (ca.columnAligns == null && attributes.columnAligns != null)
				ca.columnAligns = Collections.singletonList(attributes.columnAligns.get(i));
			if (ca.rowAlign == null)
				ca.rowAlign = attributes.rowAlign;
		}
	}

	@Override
	public void setContext(Style context) {
		super.setContext(context);
		for (Iterator it = cells.iterator(); it.hasNext();)
			((LayoutBox) it.next()).setContext(context);
	}

	@Override
	public void layout(MeasureContext measureCtx, LayoutBox parent) {
		super.layout(measureCtx, parent);
		paint = new Paint(measureCtx.getPaint());
		for (Iterator it = cells.iterator(); it.hasNext();)
			((LayoutBox) it.next()).layout(measureCtx, this);
		bounds = new RectF();
		for (Iterator it = cells.iterator(); it.hasNext();)
			bounds.union(((LayoutBox) it.next()).getBounds());
	}

	/**
	 * Puts cell i at the sum of the earlier column widths plus one spacing per earlier column, then
	 * shifts each cell vertically to the row's top, bottom or centre when its row alignment asks.
	 */
	public void layoutWithWidths(List columnWidths, float spacing) {
		float x = 0;
		float top = 0, bottom = 0;
		for (int i = 0; i < cells.size(); i++) {
			CellNode cell = (CellNode) cells.get(i);
			float w = ((Float) columnWidths.get(i)).floatValue();
			cell.alignIn(w);
			cell.x = x;
			cell.y = 0;
			top = Math.min(top, cell.getBounds().top);
			bottom = Math.max(bottom, cell.getBounds().bottom);
			x += w + spacing;
		}
		bounds = new RectF();
		for (int i = 0; i < cells.size(); i++) {
			CellNode cell = (CellNode) cells.get(i);
			RectF cb = cell.getBounds();
			TableAttributes.VerticalAlign va = cell.attributes.rowAlign;
			if (va == TableAttributes.VerticalAlign.top)
				cell.y = top - cb.top;
			else if (va == TableAttributes.VerticalAlign.bottom)
				cell.y = bottom - cb.bottom;
			else if (va == TableAttributes.VerticalAlign.center)
				cell.y = (top + bottom) / 2 - cb.centerY();
			RectF b = new RectF(cb);
			b.offset(cell.x, cell.y);
			bounds.union(b);
		}
	}

	@Override
	public void collectLeaves(List target) {
		for (Iterator it = cells.iterator(); it.hasNext();)
			((LayoutBox) it.next()).collectLeaves(target);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		for (Iterator it = cells.iterator(); it.hasNext();) {
			LayoutBox cell = (LayoutBox) it.next();
			canvas.translate(cell.x, cell.y);
			cell.draw(canvas);
			canvas.translate(-cell.x, -cell.y);
		}
	}

	@Override
	public String toString() {
		return "MTr [cells=" + cells + "]";
	}
}
