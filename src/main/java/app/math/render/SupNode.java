/*
 * Lays out a base with a superscript at its right edge and answers caret queries for the pair.
 * setContext gives the superscript a compact style one script level down, so it must run before
 * layout. layout measures the base, then the superscript, raising it to the higher of two
 * candidate positions, raised further by the element's gap if that is smaller, and unions both
 * bounds. The caret methods defer to the base class when styleInfo.useDefault is set; otherwise
 * they treat the node as one position at its right edge.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class SupNode extends LayoutBox {

	private SupBox element;

	private LayoutBox base, superscript;

	private float italicCorrection;

	public SupNode(final SupBox element) {
		super(element);
		this.element = element;
	}

	@Override
	public SupBox getBox() {
		return element;
	}

	public LayoutBox getBase() {
		return base;
	}

	public LayoutBox getSuperscript() {
		return superscript;
	}

	public void setBase(final LayoutBox base) {
		this.base = base;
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
		superscript.layout(measureCtx, this);
		// The superscript's axis height is read from the paint its layout has just set, so this
		// must follow superscript.layout.
		float supShift = measureCtx.getAxisHeight(superscript.paint);
		final RectF supBox = new RectF(superscript.getBounds());
		// Example: baseShift 5, superscript bottom 2, base top -12, superscript top -8 and
		// supShift 3 give min(3, -1) = -1.
		float ySup = Math.min(baseShift - supBox.bottom,
				baseBox.top - supBox.top + supShift);
		if (element.gap != null)
			ySup = Math.min(ySup, measureCtx
					.toPixels(element.gap, paint));
		// No horizontal space is added, so the superscript starts exactly at the base's right
		// edge.
		superscript.x = baseRight;
		superscript.y = ySup;
		supBox.offset(baseRight, ySup);
		bounds = new RectF(baseBox);
		bounds.union(supBox);
	}

	@Override
	public void collectLeaves(final List target) {
		// Without styleInfo the node contributes no leaves.
		if (styleInfo == null)
			return;
		base.collectLeaves(target);
		target.add(null);
		superscript.collectLeaves(target);
		// The list ends with this node rather than null, so the node itself follows its
		// superscript's leaves.
		target.add(this);
	}

	@Override
	public void draw(final Canvas cnv) {
		super.draw(cnv);
		cnv.translate(base.x, base.y);
		base.draw(cnv);
		cnv.translate(-base.x, -base.y);
		cnv.translate(superscript.x, superscript.y);
		superscript.draw(cnv);
		cnv.translate(-superscript.x, -superscript.y);
	}

	@Override
	public float getXAt(final int index) {
		if (styleInfo != null) {
			if (styleInfo.useDefault) {
				return super.getXAt(index);
			} else if ((index & 0xFFF) >= styleInfo.startIndex)
				return bounds.right;
		}
		return 0;
	}

	@Override
	public int getCaretIndex(final float x) {
		if (styleInfo != null) {
			if (styleInfo.useDefault) {
				return super.getCaretIndex(x);
			} else if (x > bounds.right - italicCorrection)
				return styleInfo.startIndex | 0xA000000
						| (styleInfo.colorIndex << 12);
		}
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
		return "MSup [base=" + base + ", superscript=" + superscript + "]";
	}

}
