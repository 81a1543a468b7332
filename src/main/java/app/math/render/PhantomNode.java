/*
 * Lays out an enclosed box so it takes up space while drawing nothing of it and contributing no
 * leaves. Style and layout pass straight through to the enclosed box, which is pinned at the
 * origin, so the phantom's bounds are the enclosed bounds plus padding. draw runs only the base
 * class drawing and never draws the enclosed box.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class PhantomNode extends LayoutBox {

	protected LayoutAttributes element;

	protected LayoutBox enclosed;

	public PhantomNode(final LayoutAttributes element) {
		super(element);
		this.element = element;
	}

	@Override
	public boolean isStretchable() {
		// Delegated so a row holding this phantom judges its emptiness by the hidden content.
		return enclosed.isStretchable();
	}

	public LayoutBox getEnclosed() {
		return enclosed;
	}

	public void setEnclosed(final LayoutBox enclosed) {
		this.enclosed = enclosed;
	}

	@Override
	public void setContext(final Style context) {
		super.setContext(context);
		enclosed.setContext(context);
	}

	@Override
	public void layout(final MeasureContext measureCtx, final LayoutBox parent) {
		super.layout(measureCtx, parent);
		paint = new Paint(measureCtx.getPaint());
		enclosed.layout(measureCtx, this);
		// Resetting the offset keeps the phantom's bounds equal to the enclosed bounds, whatever
		// position the enclosed box held before.
		enclosed.x = 0;
		enclosed.y = 0;
		bounds = new RectF(enclosed.getBounds());
		padBounds(measureCtx, bounds, context.compact);
	}

	@Override
	public void collectLeaves(final List target) {
	}

	@Override
	public void draw(final Canvas cnv) {
		super.draw(cnv);
	}

	@Override
	public LayoutAttributes getBox() {
		return element;
	}

	@Override
	public String toString() {
		return "MPhantom [enclosed=" + enclosed + "]";
	}

}
