/*
 * Lays out a table of TableRow objects. Rows are measured first, and the shared width of each
 * column is the largest cell right edge in that column. Each row is then laid out against those
 * widths and stacked with a spacing between rows. Last, padding is added and the whole table is
 * shifted vertically by rowAlign. setRows must run before the other methods, since they all
 * iterate rows.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import formula.units.MLength;

public class TableLayout extends LayoutBox {

	protected List rows;
	protected TableAttributes attributes;
	private float horizontalPadding;
	private float verticalPadding;

	protected static Paint debugPaint;
	protected static boolean debugBorders = false;

	public TableLayout(TableAttributes box) {
		super(box);
		this.attributes = box;
	}

	@Override
	public boolean isStretchable() {
		for (Iterator it = rows.iterator(); it.hasNext();) {
			TableRow row = (TableRow)it.next();
			if (!row.isStretchable()) {
				return false;
			}
		}
		return true;
	}	

	protected void linkRowsToAttributes() {
		for (int i=0; i<rows.size(); i++) {
			TableRow row = (TableRow)rows.get(i);
			CellAttributes rowAttrs = row.attributes;
			// Rows inherit the table's column alignments and their own vertical alignment when
			// these are unset; with a RepeatingList, rowAligns.get(i) past the end yields the last
			// entry.
			if (rowAttrs.columnAligns == null) {
				rowAttrs.columnAligns = attributes.columnAligns;
			}
			if (rowAttrs.rowAlign == null) {
				rowAttrs.rowAlign = (TableAttributes.VerticalAlign)attributes.rowAligns.get(i);
			}
			row.linkCellsToAttributes();
		}
	}
	
	@Override
	public TableAttributes getBox() {
		return attributes;
	}

	public List getRows() {
		return rows;
	}

	public void setRows(List rows) {
		this.rows = rows;		
		linkRowsToAttributes();
	}

	@Override
	public void setContext(Style style) {
		super.setContext(style);
		for (Iterator it = rows.iterator(); it.hasNext();) {
			TableRow row = (TableRow)it.next();
			row.setContext(style);
		}
	}

	@Override
	public void layout(MeasureContext context, LayoutBox parent) {
		super.layout(context, parent);

		paint = new Paint(context.getPaint());
		paint.setTextSize(this.context.baseSize);
		// baseShift is the axis height at the table's base size and is used for axis alignment
		// below.
		baseShift = context.getAxisHeight(paint);

		// measure rows
		for (Iterator it = rows.iterator(); it.hasNext();) {
			TableRow row = (TableRow)it.next();
			row.layout(context, this);
		}

		// compute shared column widths
		List columnWidths = new ArrayList();
		List rowSpacings = attributes.rowSpacings;
		float minHorizontalPadding = context.toPixels((MLength)rowSpacings.get(0), paint);
		for (Iterator it = rows.iterator(); it.hasNext();) {
			TableRow	 row = (TableRow)it.next();
			List cells = row.getCells();
			for (int i=0; i<cells.size(); i++) {
				CellNode element = (CellNode)cells.get(i);
				RectF elementBounds = element.getBounds();

				// A cell in a column seen for the first time appends a width; later rows keep the
				// maximum.
				if (columnWidths.size() <= i) {
					columnWidths.add(elementBounds.right);
				}
				else {
					columnWidths.set(i, Math.max(((Float)columnWidths.get(i)).floatValue(), elementBounds.right));
				}
			}
		}
		// xsum is the full row width, made of the column widths plus one padding per gap, e.g.
		// widths 10, 20 and 30 with padding 4 give 60 + 2*4 = 68.
		float xsum = (columnWidths.size()-1)*minHorizontalPadding;
		for (Iterator it = columnWidths.iterator(); it.hasNext();) {
			Float xwidth = (Float)it.next();
			xsum += xwidth.floatValue();
		}
		horizontalPadding = context.toPixels(attributes.columnSpacing, paint);
		verticalPadding = context.toPixels(attributes.rowSpacing, paint);

		// layout and assemble rows
		bounds = new RectF();
		float y = 0;
		for (int i=0; i < rows.size(); i++) {
			float rowSeparationHeight = context.toPixels((MLength)attributes.columnSpacings.get(i), paint);

			TableRow row = (TableRow)rows.get(i);
			row.layoutWithWidths(columnWidths, minHorizontalPadding);
			RectF childBounds = row.getBounds();
			// Each row's rectangle is widened to the full table width so all rows share the same
			// right edge.
			childBounds.right = xsum;
			row.x = 0;
			row.y = y - childBounds.top;

			childBounds = new RectF(childBounds);
			// Each row is appended below the current bounds, and the separation height is added
			// after every row except the last.
			childBounds.offset(0, bounds.bottom-childBounds.top);
			bounds.union(childBounds);

			if (i < rows.size()-1) { 
				bounds.bottom += rowSeparationHeight;
			}
			y = bounds.bottom;			
		}

		// add extra padding around table
		bounds.left -= horizontalPadding;
		bounds.right += horizontalPadding;
		bounds.top -= verticalPadding;
		bounds.bottom += verticalPadding;

		if (attributes.rowAlign.alignment != null) {
			// Rows and bounds are shifted together so the chosen reference lands on y 0: top puts
			// the top edge there, bottom the bottom edge, center and baseline the middle, and axis
			// puts the middle at baseShift.
			float yShift = 0;
			float center = bounds.centerY();			
			switch (attributes.rowAlign.alignment) {
			case top:
				yShift = -bounds.top;
				break;
			case center:
				yShift = -center;
				break;
			case bottom:
				yShift = -bounds.bottom;
				break;
			case axis:
				yShift = baseShift-center;
				break;
			case baseline:
				yShift = -center;
				break;
			}
			for (int i=0; i<rows.size(); i++) {
				TableRow row = (TableRow)rows.get(i);
				row.y += yShift;
			}
			bounds.offset(0,  yShift);
		}
	}

	@Override
	public void collectLeaves(List elements) {
		for (Iterator it = rows.iterator(); it.hasNext();) {
			LayoutBox row = (LayoutBox)it.next();
			row.collectLeaves(elements);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		RectF bounds = getBounds();
		// Debug borders draw the bounds rectangle and a vertical line at x 0.
		if (debugBorders) {
			if (debugPaint == null) {
				debugPaint = new Paint();
				debugPaint.setStyle(Paint.Style.STROKE);
				debugPaint.setStrokeWidth(0);
				debugPaint.setColor(0xffff8080);
			}
			canvas.drawRect(bounds, debugPaint);
		}

		for (Iterator it = rows.iterator(); it.hasNext();) {
			LayoutBox row = (LayoutBox)it.next();
			canvas.translate(row.x, row.y);
			row.draw(canvas);
			canvas.translate(-row.x,  -row.y);
		}

		if (debugBorders) {
			canvas.drawLine(0, bounds.bottom, 0, bounds.top, debugPaint);
		}
	}

	public String toString() {
		return "MTable [rows=" + rows + "]";
	}

}
