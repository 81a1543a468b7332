/*
 * Lays out an empty box whose width, height above the baseline and depth below it come from three
 * optional lengths in its spec. These lengths are converted to pixels at the context's base text
 * size, and the result is padded like any other box. For caret hit tests, an empty index range at
 * position 0 maps to the right edge and any other empty range maps to the left edge.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class SpaceBox extends LayoutBox {
	protected static Paint spacePaint;

	protected static boolean hasSpace;

	protected ColorAttributes spec;

	public SpaceBox(ColorAttributes su) {
		super(su);
		spec = su;
	}

	/**
	 * A "space" is always stretchable.
	 */
	@Override
	public boolean isStretchable() {
		return true;
	}

	@Override
	public ColorAttributes getBox() {
		return spec;
	}

	@Override
	public void layout(MeasureContext ctx, LayoutBox box) {
		super.layout(ctx, box);
		// em and ex lengths scale with this text size.
		paint = new Paint(ctx.getPaint());
		paint.setTextSize(context.baseSize);
		bounds = new RectF();
		if (spec.color != null)
			bounds.right = ctx.toPixels(spec.color, paint);
		if (spec.foreground != null)
			bounds.top = -ctx.toPixels(spec.foreground, paint);
		if (spec.background != null)
			bounds.bottom = ctx.toPixels(spec.background, paint);
		// A width with no height gets one pixel of height, as RectF.union ignores empty
		// rectangles.
		if (bounds.right > 0 && bounds.height() == 0)
			bounds.top = -1;
		padBounds(ctx, bounds, context.compact);

	}

	@Override
	public void collectLeaves(List ml) {
		// A null entry stands in for the space in the leaf list.
		if (styleInfo != null)
			ml.add(null);
	}

	@Override
	public void draw(Canvas ctx) {
		super.draw(ctx);
		if (hasSpace && spacePaint == null) {
			spacePaint = new Paint();
			spacePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			spacePaint.setStrokeWidth(1);
			spacePaint.setColor(0xFFFFFF80);
		}
	}

	@Override
	public float getXAt(int index) {
		if (styleInfo != null) {
			if (styleInfo.start == styleInfo.end) {
				// An empty range at position 0 sits after the space.
				if (styleInfo.end == 0)
					return bounds.right;
				return bounds.left;
			}
			int cix = index & 0xFFF;
			if (cix > styleInfo.start)
				return bounds.right;
			else
				return bounds.left;
		}
		return Float.MIN_VALUE;
	}

	@Override
	public int getCaretIndex(float x) {
		if (styleInfo != null) {
			if (styleInfo.start == styleInfo.end) {
				// Matches getXAt: 0x2000000 marks the right edge and 0x1000000 the left edge.
				if (styleInfo.end == 0)
					return styleInfo.end | 0x2000000;
				else
					return styleInfo.end | 0x1000000;
			}
			if (x < bounds.centerX())
				return styleInfo.start | 0x1000000;
			else
				return styleInfo.end | 0x2000000;
		} else {
			return -1;
		}
	}

	@Override
	public String toString() {
		return "MSpace []";
	}
}
