package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class UnderOverBox extends LayoutBox {

	private LayoutBox base;

	private LayoutBox overscript;

	private UnderOverSpec spec;

	private LayoutBox underscript;

	/** Constructor taking a specification, but still awaiting bindings. */
	public UnderOverBox(UnderOverSpec uos) {
		super(uos);
		spec = uos;
	}

	@Override
	public UnderOverSpec getBox() {
		return spec;
	}

	/**
	 * Returns the base of this combined element
	 * 
	 * @return the base
	 */
	public LayoutBox getBase() {
		return base;
	}

	/**
	 * Returns the overscript of this combined element
	 * 
	 * @return the overscript
	 */
	public LayoutBox getOverscript() {
		return overscript;
	}

	/**
	 * Returns the underscript of this combined element
	 * 
	 * @return the underscript
	 */
	public LayoutBox getUnderscript() {
		return underscript;
	}

	/**
	 * Sets the base of this combined element
	 */
	public void setBase(LayoutBox base) {
		this.base = base;
	}

	/**
	 * Sets the overscript of this combined element
	 */
	public void setOverscript(LayoutBox overscript) {
		this.overscript = overscript;
	}

	/**
	 * Sets the underscript of this combined element
	 */
	public void setUnderscript(LayoutBox underscript) {
		this.underscript = underscript;
	}

	@Override
	public void setContext(Style context) {
		super.setContext(context);
		base.setContext(context);
		// Both scripts get a compact context, which halves their vertical padding. Underscript and
		// overscript must be set even when the spec has none, since they are used unconditionally
		// here and in layout and draw.
		Style sx1 = context.deriveScript(false, !spec.hasUnderscript ? 1 : 0);
		sx1.compact = true;
		underscript.setContext(sx1);
		Style sx2 = context.deriveScript(false, !spec.hasOverscript ? 1 : 0);
		sx2.compact = true;
		overscript.setContext(sx2);
	}

	@Override
	public void layout(MeasureContext ctx, LayoutBox parent) {
		super.layout(ctx, parent);
		paint = new Paint(ctx.getPaint());
		paint.setTextSize(context.baseSize);
		baseShift = ctx.getAxisHeight(paint);
		base.layout(ctx, this);
		// The base is measured first because both scripts are placed against its bounds.
		RectF dl = base.getBounds();
		underscript.layout(ctx, this);
		overscript.layout(ctx, this);

		// Underscript goes below the base, overscript above it; both are
		// aligned horizontally against the base.
		float tx = 0, ty = 0;
		RectF dr = new RectF(underscript.getBounds());
		// The underscript's top sits on the base's bottom: base bottom 5 and underscript top -10
		// give ty = 15.
		ty = dl.bottom - dr.top;
		switch (spec.align) {
		case Center:
			tx = dl.centerX() - dr.centerX();
			break;
		case Left:
			tx = dl.left - dr.left;
			break;
		case Right:
			tx = dl.right - dr.right;
			break;
		// Any other alignment leaves the script at x = 0.
		default:
			tx = 0;
			break;
		}
		underscript.x = tx;
		underscript.y = ty;
		dr.offset(tx, ty);

		RectF ur = new RectF(overscript.getBounds());
		// The overscript's bottom sits on the base's top.
		ty = dl.top - ur.bottom;
		switch (spec.align) {
		case Center:
			tx = dl.centerX() - ur.centerX();
			break;
		case Left:
			tx = dl.left - ur.left;
			break;
		case Right:
			tx = dl.right - ur.right;
			break;
		default:
			tx = 0;
			break;
		}
		overscript.x = tx;
		overscript.y = ty;
		ur.offset(tx, ty);
		this.bounds = new RectF(dl);
		this.bounds.union(dr);
		this.bounds.union(ur);
		padBounds(ctx, this.bounds, context.compact);
	}

	@Override
	public void collectLeaves(List ml) {
		if (styleInfo != null) {
			base.collectLeaves(ml);
			// A null follows each group, so the list separates base, underscript and overscript.
			ml.add(null);
			underscript.collectLeaves(ml);
			ml.add(null);
			overscript.collectLeaves(ml);
			ml.add(null);
		}
	}

	@Override
	public void draw(Canvas ctx) {
		super.draw(ctx);
		ctx.translate(base.x, base.y);
		base.draw(ctx);
		ctx.translate(-base.x, -base.y);

		ctx.translate(underscript.x, underscript.y);
		underscript.draw(ctx);
		ctx.translate(-underscript.x, -underscript.y);

		ctx.translate(overscript.x, overscript.y);
		overscript.draw(ctx);
		ctx.translate(-overscript.x, -overscript.y);
	}

	@Override
	public String toString() {
		return "MUnderOver [base=" + base + ", underscript=" + underscript
				+ ", overscript=" + overscript + "]";
	}

}
