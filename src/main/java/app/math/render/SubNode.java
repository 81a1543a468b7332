/*
 * Lays out a base with a subscript to its right and answers caret queries for the pair. setContext
 * gives the subscript a compact style one script level down, so it must run before layout. layout
 * measures the base, then hangs the subscript from its right edge, lowered by the axis height or
 * by the element's gap, whichever is larger, and unions both bounds. The caret methods defer to
 * the base class when styleInfo.useDefault is set; otherwise they treat the node as one position
 * at its right edge.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class SubNode extends LayoutBox {

	private GappedBox element;

	private LayoutBox base, subscript;

	private float italicCorrection;

	public SubNode(final GappedBox element) {
		super(element);
		this.element = element;
	}

	@Override
	public GappedBox getBox() {
		return element;
	}

	public LayoutBox getBase() {
		return base;
	}

	public LayoutBox getSubscript() {
		return subscript;
	}

	public void setBase(final LayoutBox base) {
		this.base = base;
	}

	public void setSubscript(final LayoutBox subscript) {
		this.subscript = subscript;
	}

	@Override
	public void setContext(final Style context) {
		super.setContext(context);
		base.setContext(context);
		final Style dc = context.deriveScript(false, 1);
		dc.compact = true;
		subscript.setContext(dc);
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
		final RectF subBox = new RectF(subscript.getBounds());
		// The subscript's top lands at y baseShift: baseShift 5 and subscript top -7 give ySub 12.
		float ySub = baseShift - subBox.top;
		if (element.gap != null)
			ySub = Math.max(ySub, measureCtx.toPixels(element.gap, paint));
		// No horizontal space is added, so the subscript starts exactly at the base's right edge.
		subscript.x = baseRight;
		subscript.y = ySub;
		subBox.offset(baseRight, ySub);
		bounds = new RectF(baseBox);
		bounds.union(subBox);
	}

	@Override
	public void collectLeaves(final List target) {
		// Without styleInfo the node contributes no leaves.
		if (styleInfo == null)
			return;
		base.collectLeaves(target);
		target.add(null);
		subscript.collectLeaves(target);
		// The list ends with this node rather than null, so the node itself follows its
		// subscript's leaves.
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
	}

	@Override
	public float getXAt(final int index) {
		if (styleInfo != null && styleInfo.useDefault) {
			// Indices whose low 12 bits reach startIndex map to the right edge; all others, and a
			// missing styleInfo, map to x 0.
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
		return "MSub [base=" + base + ", subscript=" + subscript + "]";
	}

}
