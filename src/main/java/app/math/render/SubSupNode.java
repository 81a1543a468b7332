/*
 * Lays out a base with a subscript and a superscript stacked at its right edge and answers caret
 * queries for the trio. setContext gives both scripts the same compact style one script level
 * down. layout measures the base, then each script, reading each script's axis height from the
 * paint its layout has just set, so those reads must follow the layouts. The subscript takes the
 * lower of two candidate positions and the superscript the higher, each pushed further by its gap,
 * before all three bounds are unioned. Caret methods defer to the base class when
 * styleInfo.useDefault is set.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class SubSupNode extends LayoutBox {

	private ScriptGaps element;

	private LayoutBox base, subscript, superscript;

	private float italicCorrection;

	public SubSupNode(final ScriptGaps element) {
		super(element);
		this.element = element;
	}

	@Override
	public ScriptGaps getBox() {
		return element;
	}

	public LayoutBox getBase() {
		return base;
	}

	public LayoutBox getSubscript() {
		return subscript;
	}

	public LayoutBox getSuperscript() {
		return superscript;
	}

	public void setBase(final LayoutBox base) {
		this.base = base;
	}

	public void setSubscript(final LayoutBox subscript) {
		this.subscript = subscript;
	}

	public void setSuperscript(final LayoutBox superscript) {
		this.superscript = superscript;
	}

	@Override
	public void setContext(final Style context) {
		super.setContext(context);
		base.setContext(context);
		final Style dc = context.deriveScript(false, 1);
		dc.compact = true;
		subscript.setContext(dc);
		superscript.setContext(dc);
	}

	@Override
	public void layout(final MeasureContext measureCtx, final LayoutBox parent) {
		super.layout(measureCtx, parent);
		paint = new Paint(measureCtx.getPaint());
		paint.setTextSize(context.baseSize);
		baseShift = measureCtx.getAxisHeight(paint);
		base.layout(measureCtx, this);
		final RectF baseBox = base.getBounds();
		final float baseRight = baseBox.right;
		subscript.layout(measureCtx, this);
		// subscript.paint is read after subscript.layout, which sets it in every shown node.
		float subShift = measureCtx.getAxisHeight(subscript.paint);
		superscript.layout(measureCtx, this);
		float supShift = measureCtx.getAxisHeight(superscript.paint);

		final RectF subBox = new RectF(subscript.getBounds());
		// The lower of two drops wins: baseShift 5, subscript top -7, base bottom 4 and subShift 3
		// give max(12, 1) = 12.
		float ySub = Math.max(baseShift - subBox.top, baseBox.bottom - subShift);
		if (element.subGap != null)
			ySub = Math.max(ySub,
					measureCtx.toPixels(element.subGap, paint));
		// Both scripts share x at the base's right edge, one above the other.
		subscript.x = baseRight;
		subscript.y = ySub;
		subBox.offset(baseRight, ySub);
		final RectF supBox = new RectF(superscript.getBounds());
		// The higher of two lifts wins (smaller y): baseShift 5, superscript bottom 2, base top
		// -12, superscript top -8 and supShift 3 give min(3, -1) = -1.
		float ySup = Math.min(baseShift - supBox.bottom, baseBox.top
				- supBox.top + supShift);
		if (element.superGap != null)
			ySup = Math.min(ySup,
					measureCtx.toPixels(element.superGap, paint));
		superscript.x = baseRight;
		superscript.y = ySup;
		supBox.offset(baseRight, ySup);
		bounds = new RectF(baseBox);
		bounds.union(subBox);
		bounds.union(supBox);
	}

	@Override
	public void collectLeaves(final List target) {
		// Without styleInfo the node contributes no leaves.
		if (styleInfo == null)
			return;
		base.collectLeaves(target);
		target.add(null);
		subscript.collectLeaves(target);
		target.add(null);
		superscript.collectLeaves(target);
		// Null separates base from subscript and subscript from superscript; the node itself
		// closes the list.
		target.add(this);
	}

	@Override
	public void draw(final Canvas cnv) {
		super.draw(cnv);
		cnv.translate(base.x, base.y);
		base.draw(cnv);
		cnv.translate(-base.x, -base.y);
		cnv.translate(subscript.x, subscript.y);
		subscript.draw(cnv);
		cnv.translate(-subscript.x, -subscript.y);
		cnv.translate(superscript.x, superscript.y);
		superscript.draw(cnv);
		cnv.translate(-superscript.x, -superscript.y);
	}

	@Override
	public float getXAt(final int index) {
		if (styleInfo != null && styleInfo.useDefault) {
			return super.getXAt(index);
		} else if (styleInfo != null && (index & 0xFFF) >= styleInfo.startIndex)
			return bounds.right;
		return 0;
	}

	@Override
	public int getCaretIndex(final float x) {
		if (styleInfo != null && styleInfo.useDefault) {
			return super.getCaretIndex(x);
		} else if (styleInfo != null
				&& x > bounds.right - italicCorrection)
			return styleInfo.startIndex | 0xA000000
					| (styleInfo.colorIndex << 12);
		return -1;
	}

	@Override
	public int getLeadingIndex(final float x) {
		if (styleInfo != null && styleInfo.useDefault) {
			// Outside the default mode, leading and trailing queries both return the same value as
			// getCaretIndex.
			return super.getLeadingIndex(x);
		} else
			return getCaretIndex(x);
	}

	@Override
	public int getTrailingIndex(final float x) {
		if (styleInfo != null && styleInfo.useDefault) {
			return super.getTrailingIndex(x);
		} else
			return getCaretIndex(x);
	}

	@Override
	public String toString() {
		return "MSubSup [base=" + base +
				", subscript=" + subscript +
				", superscript=" + superscript + "]";
	}

}
