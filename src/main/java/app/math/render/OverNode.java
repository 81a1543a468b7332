/*
 * Lays out and draws a base with an overscript stacked directly above it. setContext gives the
 * base the incoming style and the overscript a compact derived style, so setContext must run
 * before layout, and both children must be set before either. layout measures both children, lifts
 * the overscript until its bottom meets the base's top, shifts it sideways per the element's
 * alignment, and unions both bounds. draw translates the canvas to each child's stored offset and
 * back, and collectLeaves emits each child's leaves followed by a null separator.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class OverNode extends LayoutBox {

	private AlignBox element;

	private LayoutBox base, overscript;

	public OverNode(final AlignBox element) {
		super(element);
		this.element = element;
	}

	@Override
	public AlignBox getBox() {
		return element;
	}

	public LayoutBox getBase() {
		return base;
	}

	public LayoutBox getOverscript() {
		return overscript;
	}

	public void setBase(final LayoutBox base) {
		this.base = base;
	}

	public void setOverscript(final LayoutBox overscript) {
		this.overscript = overscript;
	}

	@Override
	public void setContext(final Style context) {
		super.setContext(context);
		base.setContext(context);
		// A stretchy element keeps the overscript at the base's size (level delta 0, since
		// scriptScale to the power 0 is 1); otherwise it drops one level, e.g. 16 px to 16 * 0.71
		// = 11.36 px with the default scale.
		int delta = element.stretchy ? 0 : 1;
		final Style dc = context.deriveScript(false, delta);
		dc.compact = true;
		overscript.setContext(dc);
	}

	@Override
	public void layout(final MeasureContext measureCtx, final LayoutBox parent) {
		super.layout(measureCtx, parent);
		paint = new Paint(measureCtx.getPaint());
		paint.setTextSize(context.baseSize);
		baseShift = measureCtx.getAxisHeight(paint);
		base.layout(measureCtx, this);
		overscript.layout(measureCtx, this);

		// The overscript bounds are copied because they are offset below; the child's own RectF
		// must stay in its local coordinates.
		RectF baseBox = base.getBounds(), overBox = new RectF(
				overscript.getBounds());
		// Example: base top -10 and overscript bottom 3 give yOver -13, so the overscript's bottom
		// lands on y -10.
		float yOver = baseBox.top - overBox.bottom, xOver = 0;
		switch (element.alignment) {
		case Center:
			// Centre alignment matches horizontal midpoints, e.g. base centre 20 and overscript
			// centre 6 give xOver 14.
			xOver = baseBox.centerX() - overBox.centerX();
			break;
		case Left:
			xOver = baseBox.left - overBox.left;
			break;
		case Right:
			xOver = baseBox.right - overBox.right;
			break;
		}
		overscript.x = xOver;
		overscript.y = yOver;
		overBox.offset(xOver, yOver);
		bounds = new RectF(baseBox);
		bounds.union(overBox);
		padBounds(measureCtx, bounds, context.compact);
	}

	@Override
	public void collectLeaves(final List target) {
		// A node without styleInfo contributes no leaves at all, not even the separators.
		if (styleInfo == null)
			return;
		base.collectLeaves(target);
		target.add(null);
		overscript.collectLeaves(target);
		target.add(null);
	}

	@Override
	public void draw(final Canvas cnv) {
		super.draw(cnv);
		cnv.translate(base.x, base.y);
		base.draw(cnv);
		cnv.translate(-base.x, -base.y);
		cnv.translate(overscript.x, overscript.y);
		overscript.draw(cnv);
		cnv.translate(-overscript.x, -overscript.y);
	}

	@Override
	public String toString() {
		return "MOver [base=" + base + ", overscript=" + overscript + "]";
	}

}
