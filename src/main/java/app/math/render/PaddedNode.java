package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * mpadded: the enclosed box drawn at the origin, its bounds padded like any other box.
 */
public class PaddedNode extends LayoutBox {

	protected LayoutAttributes element;

	protected LayoutBox enclosed;

	public PaddedNode(final LayoutAttributes element) {
		super(element);
		this.element = element;
	}

	@Override
	public boolean isStretchable() {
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
		enclosed.x = 0;
		enclosed.y = 0;
		bounds = new RectF(enclosed.getBounds());
		padBounds(measureCtx, bounds, context.compact);
	}

	@Override
	public void collectLeaves(final List target) {
		enclosed.collectLeaves(target);
	}

	@Override
	public void draw(final Canvas cnv) {
		super.draw(cnv);
		cnv.translate(enclosed.x, enclosed.y);
		enclosed.draw(cnv);
		cnv.translate(-enclosed.x, -enclosed.y);
	}

	@Override
	public LayoutAttributes getBox() {
		return element;
	}

	@Override
	public String toString() {
		return "MPadded [enclosed=" + enclosed + "]";
	}
}
