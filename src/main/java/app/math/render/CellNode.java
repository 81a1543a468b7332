package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * mtd: one table cell. Its alignment comes from its own attributes, or from the row and table
 * through TableRow.linkCellsToAttributes.
 */
public class CellNode extends LayoutBox {

	protected CellAttributes attributes;
	protected LayoutBox element;

	public CellNode(CellAttributes attributes) {
		super(attributes);
		this.attributes = attributes;
	}

	@Override
	public boolean isStretchable() {
		return element.isStretchable();
	}

	public LayoutBox getElement() {
		return element;
	}

	public void setElement(LayoutBox element) {
		this.element = element;
	}

	@Override
	public CellAttributes getBox() {
		return attributes;
	}

	@Override
	public void setContext(Style context) {
		super.setContext(context);
		element.setContext(context);
	}

	@Override
	public void layout(MeasureContext measureCtx, LayoutBox parent) {
		super.layout(measureCtx, parent);
		paint = new Paint(measureCtx.getPaint());
		element.layout(measureCtx, this);
		// The element's left edge sits at 0, so the cell's right edge is its width.
		RectF eb = element.getBounds();
		element.x = -eb.left;
		element.y = 0;
		bounds = new RectF(eb);
		bounds.offset(element.x, 0);
	}

	/**
	 * Places the element inside a column of the given width by the cell's column alignment.
	 */
	void alignIn(float width) {
		TableAttributes.HorizontalAlign align = attributes.columnAligns != null
				? (TableAttributes.HorizontalAlign) attributes.columnAligns.get(0) : null;
		RectF eb = element.getBounds();
		float shift = 0;
		if (align == TableAttributes.HorizontalAlign.center)
			shift = (width - eb.width()) / 2;
		else if (align == TableAttributes.HorizontalAlign.right)
			shift = width - eb.width();
		element.x = -eb.left + shift;
		bounds = new RectF(eb);
		bounds.offset(element.x, 0);
		bounds.left = Math.min(bounds.left, 0);
		bounds.right = Math.max(bounds.right, width);
	}

	@Override
	public void collectLeaves(List target) {
		element.collectLeaves(target);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		canvas.translate(element.x, element.y);
		element.draw(canvas);
		canvas.translate(-element.x, -element.y);
	}

	@Override
	public String toString() {
		return "MTd [element=" + element + "]";
	}
}
