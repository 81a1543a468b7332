/*
 * Wraps one enclosed box under a style: it passes its context down, lays the child out at the
 * origin, takes the child's bounds plus padding, and draws and collects leaves through the child.
 * setEnclosed must run before setContext, layout, draw or isStretchable.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class StyleBox extends LayoutBox {

	protected Style style;
	protected LayoutBox enclosed;

	public StyleBox( Style attributes) {
		super(attributes);
		this.style = attributes;
	}

	@Override
	public boolean isStretchable() {
		return enclosed.isStretchable();
	}

	@Override
	public Style getBox() {
		return style;
	}

	public LayoutBox getEnclosed() {
		return enclosed;
	}

	public void setEnclosed(LayoutBox enclosed) {
		this.enclosed = enclosed;
	}

	@Override
	public void setContext(Style context) {
		super.setContext(context);
		this.enclosed.setContext(context);
	}

	@Override
	public void layout( MeasureContext measureContext, LayoutBox parent) {
		super.layout(measureContext, parent);
		paint = new Paint(measureContext.getPaint());
		// The child is placed at 0,0 after its own layout, so the padded bounds start from the
		// child's.
		this.enclosed.layout(measureContext, this);
		this.enclosed.x = 0.0f;
		this.enclosed.y = 0.0f;
		this.bounds = new RectF(this.enclosed.getBounds());
		padBounds(measureContext, bounds, context.compact);
	}

	@Override
	public void collectLeaves( List result) {
		enclosed.collectLeaves(result);
	}

	@Override
	public void draw( Canvas canvas) {
		super.draw(canvas);
		canvas.translate(enclosed.x, enclosed.y);
		enclosed.draw(canvas);
		canvas.translate(-enclosed.x, -enclosed.y);
	}

	@Override
	public String toString() {
		return "MStyle [enclosed=" + enclosed + "]";
	}
}
