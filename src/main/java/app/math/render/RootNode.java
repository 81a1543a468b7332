/*
 * Adds an index to the square-root box, drawn up and to the left of the base. setContext gives the
 * index a style two script levels down; layout first lets super.layout fill base, bounds and
 * baseHeight, then places the index, shrinking it once if its top would rise above the bounds, and
 * shifts the bounds right when the index is too wide or would start left of zero. collectLeaves
 * lists the index before the base with null separators, and draw adds the index on top of the
 * inherited drawing.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.List;

public class RootNode extends SqrtBox {

	protected LayoutBox index;

	public RootNode(final LayoutAttributes el) {
		super(el);
	}

	public LayoutBox getIndex() {
		return index;
	}

	public void setIndex(final LayoutBox index) {
		this.index = index;
	}

	@Override
	public void setContext(final Style context) {
		super.setContext(context);
		final Style dc2 = context.deriveScript(false, 2);
		index.setContext(dc2);
	}

	@Override
	public void layout(final MeasureContext measureCtx, final LayoutBox parent) {
		super.layout(measureCtx, parent);

		RectF baseBox = base.getBounds();
		index.layout(measureCtx, this);
		RectF indexBox = new RectF(
				index.getBounds());
		// The index bottom sits 0.64 of baseHeight plus lineWidth above the base bottom.
		float indexY = baseBox.bottom - baseHeight * .64f
				- lineWidth - indexBox.bottom;
		// rescale the index so that its top reaches the top of the bounds
		if (indexBox.top + indexY > bounds.top) {
			final Style dc2 = context.deriveScript(false, 2);
			// The room between bounds.top and the index's bottom line, divided by the index
			// height, scales the font: room 8 over height 10 gives 0.8 times the size, after which
			// the index is laid out again and indexY recomputed.
			dc2.baseSize *= (indexY - bounds.top
					+ indexBox.bottom)
					/ indexBox.height();
			index.setContext(dc2);
			index.layout(measureCtx, this);
			indexBox = new RectF(
					index.getBounds());
			indexY = baseBox.bottom - baseHeight * .64f
					- lineWidth - indexBox.bottom;
		}
		float indexX = baseHeight * .16f - indexBox.right / 2f;
		// Example: baseHeight 20 allows width 10.4, so a 14 px index makes signOffset 3.6; a
		// narrower index whose centred x comes out as -2 makes signOffset 2 instead, and either
		// way the index starts at x 0.
		if (indexBox.width() > baseHeight * .52f) {
			signOffset = indexBox.width() - baseHeight * .52f;
			indexX = 0;
			bounds.offset(signOffset, 0);
		} else if (indexX < 0) {
			signOffset = -indexX;
			indexX = 0;
			bounds.offset(signOffset, 0);
		}
		// The base starts 0.70 of baseHeight past whatever offset the index forced.
		base.x = signOffset + baseHeight * .70f;
		index.x = indexX;
		index.y = indexY;
		indexBox.offset(indexX, indexY);
		bounds.union(indexBox);
		padBounds(measureCtx, bounds, context.compact);
		// baseBounds span the full width but only the base's height; signBounds cover the full
		// height left of the base.
		baseBounds = new RectF(
				bounds.left, baseBox.top, bounds.right, baseBox.bottom);
		signBounds = new RectF(
				bounds.left, bounds.top, base.x, bounds.bottom);
	}

	@Override
	public void collectLeaves(final List target) {
		if (styleInfo == null)
			return;
		target.add(null);
		index.collectLeaves(target);
		target.add(null);
		base.collectLeaves(target);
		target.add(null);
	}

	@Override
	public void draw(final Canvas cnv) {
		super.draw(cnv);
		cnv.translate(index.x, index.y);
		index.draw(cnv);
		cnv.translate(-index.x, -index.y);
	}

	@Override
	public String toString() {
		return "MRoot [index=" + index + ", base=" + base + "]";
	}

}
