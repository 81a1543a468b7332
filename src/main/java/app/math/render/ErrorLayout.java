/*
 * Wraps a single child box, placing it at its own origin and taking the child's bounds plus
 * padding as its own bounds. Layout, drawing, stretchability and leaf collection are all forwarded
 * to the child, so setChild must run before setContext, layout or draw.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class ErrorLayout extends LayoutBox {

	protected LayoutBox child;
	protected LayoutAttributes attributes;
	
	public ErrorLayout(LayoutAttributes box) {
		super(box);
		// Mutates the given attributes object: a missing background is replaced by the default
		// one.
		if (box.mathBackground == null) {
			box.mathBackground = Style.DEFAULT_BACKGROUND;
		}
		this.attributes = box;
	}

	@Override
	public boolean isStretchable() {
		return child.isStretchable();
	}
	
	protected void setChild(LayoutBox child) {
		this.child = child;
	}

	public void setContext(Style style) {
		super.setContext(style);
		// The child gets a style derived from this box's own attributes rather than the incoming
		// style itself.
		child.setContext(style.inherit(attributes));
	}

	public void layout(MeasureContext context, LayoutBox parent) {
		super.layout(context, parent);
		
		paint = new Paint(context.getPaint());
		
		child.layout(context, this);
		child.x = 0;
		child.y = 0;
		bounds = new RectF(child.getBounds());
		padBounds(context, bounds, this.context.compact);
	}

	public void collectLeaves(List elements) {
		child.collectLeaves(elements);
	}

	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		canvas.translate(child.x, child.y);
		child.draw(canvas);
		canvas.translate(-child.x, -child.y);
	}

	public LayoutAttributes getBox() {
		return attributes;
	}
	
	public String toString() {
		return "MError [enclosed=" + child + "]";
	}  
	
}
