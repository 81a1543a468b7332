/*
 * Lays out and draws a square-root sign around one base box. setBase must come before setContext,
 * layout, draw or the caret methods, which all use the base. layout sizes the stroke, places the
 * base right of the sign and records whole, sign and base areas; draw strokes the sign, then draws
 * the base at its offset. Caret methods map positions onto the start, mid and end of the styled
 * range.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.List;

public class SqrtBox extends LayoutBox {

	protected float lineWidth = 2.25f;
	protected float baseHeight;
	protected float gap;
	/** How far an mroot index pushes the sign to the right. */
	protected float signOffset;

	protected RectF baseBounds;
	protected RectF signBounds;

	protected LayoutBox base;
	protected LayoutAttributes attributes;

	public SqrtBox( LayoutAttributes attributes2 ) {
		super(attributes2);
		this.attributes = attributes2;
	}

	public LayoutBox getBase() {
		return base;
	}

	public void setBase( LayoutBox base ) {
		this.base = base;
	}

	@Override
	public void setContext(Style context) {
		super.setContext(context);
		base.setContext(context);
	}

	@Override
	public void layout( MeasureContext measureContext, LayoutBox parent) {
		super.layout(measureContext, parent);
		base.layout(measureContext, this);
		RectF baseBox = base.getBounds();
		baseHeight = baseBox.height();
		// The stroke grows with the base: a 40px base adds 0.5 to the 1.5dp part.
		lineWidth = measureContext.dpToPx(1.5f) + baseHeight * 0.0125f;
		gap = lineWidth;

		// The sign takes 0.7 of the base height plus the gap; bounds widen by gap + 0.85h, leaving
		// 0.15h past the base on the right.
		float width = baseHeight * 0.7f + gap;
		base.x = width;
		base.y = 0.0f;

		RectF bounds = new RectF(baseBox);
		this.bounds = bounds;
		bounds.top -= lineWidth * 3.0f;
		bounds.bottom += lineWidth;
		bounds.right += gap + baseHeight * 0.85f;
		padBounds(measureContext, bounds, context.compact);
		baseBounds = new RectF(this.bounds.left, baseBox.top, this.bounds.right, baseBox.bottom);
		signBounds = new RectF(this.bounds.left, this.bounds.top, width, this.bounds.bottom);
		paint = new Paint(measureContext.getPaint());
		paint.setTextSize(context.baseSize);
		paint.setStrokeWidth(this.lineWidth);
		paint.setStrokeJoin(Paint.Join.MITER);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void collectLeaves( List result) {
		if (styleInfo != null) {
			// Null entries mark the positions before and after the base's leaves.
			result.add(null);
			base.collectLeaves(result);
			result.add(null);
		}
	}

	@Override
	public void draw( Canvas canvas) {
		super.draw(canvas);
		paint.setColor(attributes.mathColor.getArgb());
		RectF bounds = base.getBounds();

		Path path = new Path();
		// Draws the hook, the two strokes of the sign, the bar over the base with a short end
		// tick, then moves back near the sign's bottom and retraces the first two strokes.
		path.moveTo(gap, (bounds.bottom - baseHeight * 0.56f) - this.lineWidth / 2);
		path.rLineTo(baseHeight * 0.16f, (- baseHeight) * 0.08f);
		path.rLineTo(baseHeight * 0.3f, baseHeight * 0.6f);
		path.rLineTo(baseHeight * 0.16f, (- baseHeight) * 0.96f);
		path.rLineTo(bounds.right + baseHeight * 0.16f, 0.0f);
		path.rLineTo(0.0f, baseHeight * 0.09f);
		path.rMoveTo(0.0f, (- baseHeight) * 0.09f);
		path.rMoveTo((- bounds.right) - baseHeight * 0.16f, 0.0f);
		path.rMoveTo((- baseHeight) * 0.156f, baseHeight * 0.936f);
		path.rLineTo((- baseHeight) * 0.2912f, (- baseHeight) * 0.5822f);
		path.rLineTo((- baseHeight) * 0.16f, baseHeight * 0.08f);

		canvas.drawPath(path, paint);
		canvas.translate(base.x, base.y);
		base.draw(canvas);
		canvas.translate(-base.x, -base.y);
	}

	@Override
	public LayoutAttributes getBox() {
		return attributes;
	}

	@Override
	public float getXAt( int index) {
		// Offsets use their low 12 bits: at or past end gives the right edge, at or before start
		// the left edge, and up to mid the base's x.
		int or = index & 4095;
		if (or >= styleInfo.end) {
			return bounds.right;
		}
		if (or <= styleInfo.start) {
			return bounds.left;
		}
		if (or <= styleInfo.mid) {
			return base.x;
		}
		return Float.MIN_VALUE;
	}

	@Override
	public RectF getBoundsRef() {
		return signBounds;
	}

	@Override
	public int getCaretIndex( float index) {
		// Hits in the left half of the sign give start with a flag; hits past the base pack start
		// above the low 12 bits with end and a flag.
		if (index < base.x / 2) {
			return 0x1000000 | styleInfo.start;
		}
		if (index > base.x + base.bounds.right) {
			return (styleInfo.start << 12) | (styleInfo.end | 0xa000000);
		}
		return -1;
	}

	@Override
	public String toString() {
		return "MSqrt [base=" + base + "]";
	}

	@Override
	public int getLeadingIndex( float x) {
		if (x < base.x) {

			return styleInfo.mid;

		} else if (x > base.x + base.bounds.right) {
			return styleInfo.start << 12 | (styleInfo.end | 0xa000000);

		}

		return -1;
	}

	@Override
	public int getTrailingIndex( float x) {
		if (x < base.x) {
			return super.getTrailingIndex(x);
		} else if (x > base.x + base.bounds.right) {
			return styleInfo.start << 12 | (styleInfo.end | 0xa000000);
		}

		return -1;
	}

	@Override
	public RectF getBoundsCopy() {
		return baseBounds;
	}

}
