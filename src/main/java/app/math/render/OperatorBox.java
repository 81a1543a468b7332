/*
 * Lays out and draws an operator symbol, choosing a drawer by its text: the arrow is stroked as
 * lines, other text is drawn as a glyph. layout sets paint size, side spacing and bounds through
 * the drawer; stretchTo may then enlarge paint and bounds to a requested height; draw picks a
 * color from the box state and hands off to the drawer. The spacing and shift fields are shared by
 * all three steps.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

public class OperatorBox extends LayoutBox {
	
	/**
	 * Strokes the arrow as three lines, one shaft and two head strokes meeting at its tip, instead
	 * of a font glyph.
	 */
	private class ArrowDrawer extends TextDrawer {
        private float centerY;
        private float headHalfWidth;
        private float headLength;
        private float length;
        private float strokeWidth;

        private ArrowDrawer() {
            super();
        }

        @Override
		void draw( Canvas canvas) {
            canvas.drawLine(leftSpace, centerY, leftSpace + length, centerY, paint);
            canvas.drawLine((leftSpace + length) - headLength, centerY + headHalfWidth, leftSpace + length, centerY, paint);
            canvas.drawLine((leftSpace + length) - headLength, centerY - headHalfWidth, leftSpace + length, centerY, paint);
        }

        @Override
		RectF measure( MeasureContext measureContext) {
            float[] f = new float[1];
            paint.getTextWidths("X", f);
            strokeWidth = context.baseSize / 15.0f;
            // Sizes follow the width of "X": at 10px the shaft is 12, the head 3 long and 2.25 to
            // each side.
            length = 1.2f * f[0];
            headLength = length / 4.0f;
            headHalfWidth = 0.75f * headLength;
            centerY = measureContext.getAxisHeight(paint);
            paint.setStrokeWidth(strokeWidth);
            RectF rectF = new RectF();
            rectF.top = paint.ascent();
            rectF.bottom = paint.descent();
            rectF.right = length;
            return rectF;
        }
    }
	
	public static enum Form { 
		Prefix,
		Infix ,
		Postfix
	};

	private Rect bounds2;

	private float baselineShift;

	private float centerX;

	private TextDrawer drawer;

	private String text2;
	private Form form;
	private float leftSpace;
	private float rightSpace;
	private float topOffset;

	protected TokenAttributes attributes;


	private class TextDrawer {
		private float[] widths;
		private float width;

		void draw( Canvas canvas) {
			canvas.drawText(text2, leftSpace + centerX, baselineShift + topOffset,paint);
		}

		RectF measure( MeasureContext measureContext){
			// Widths and their sum are measured on the first call and reused on later layouts.
			if (widths == null) {
				int length = text2.length();
				widths = new float[length];
				paint.getTextWidths(text2, widths);
				width = 0.0f;
				for (int i= 0; i< length; i++) {
					width += widths[i];
				}
			}
			RectF bounds = new RectF();
			bounds.top = paint.ascent();
			bounds.bottom = paint.descent();
			bounds.right = width;
			return bounds;
		}

	}

	public OperatorBox( TokenAttributes attributes2, String text, Form form) {
		super(attributes2);
		this.attributes = attributes2;
		if (text != null) {
			this.text2 = text.trim();
		} else {
			this.text2 = "";
		}
		this.form = form;
		// Only this exact text, after trimming, gets the line-drawn arrow.
		if ("→".equals(this.text2)) {
			this.drawer = new ArrowDrawer();
		} else {
			this.drawer = new TextDrawer();
		}
		// Falls back to the default color only when no color is set and the styled range is empty,
		// marked empty or suppressed.
		if (styleInfo != null && (styleInfo.start == styleInfo.end || styleInfo.empty || styleInfo.suppressed) && attributes.mathColor == null) {
			attributes.mathColor = Style.DEFAULT_COLOR;
		}
	}

	public String getText() {
		return text2;
	}

	public boolean isStretchy2() {
		return attributes.stretchy;
	}

	/**
	 * Grows the glyph to cover top to bottom; it never shrinks, and does nothing for operators
	 * that are not stretchy or are fixed-size.
	 */
	public void stretchTo( float top, float bottom, float centerline) {
		if (attributes.stretchy && !attributes.fixedSize) {
			if (attributes.centered) {
				// Centered operators become symmetric about the centerline: top -10, bottom 4 and
				// centerline 0 become -10 and 10.
				float d = Math.max(centerline - top, bottom - centerline);
				top = centerline - d;
				bottom = centerline + d;
			}
			float currentHeight = bounds.height();
			float requiredHeight = bottom - top;
			if (currentHeight < requiredHeight) {
				float currentHeight2 = bounds2 != null ? bounds2.height() : currentHeight;
				float scale = requiredHeight / currentHeight2;
				paint.setTextSize(paint.getTextSize() * scale);
				// Horizontal scale narrows as height grows: a scale of 2 gives 0.8/2 + 0.2 = 0.6.
				float scale2 = (0.8f / scale) + 0.2f;
				paint.setTextScaleX(scale2);
				baselineShift *= scale;
				bounds = new RectF();
				if (bounds2 != null) {
					// When ink bounds exist they are remeasured at the new size and the glyph is
					// centered between top and bottom.
					paint.getTextBounds(text2, 0, text2.length(), bounds2);
					bounds.top = top;
					bounds.bottom = bottom;
					bounds.right = bounds2.right;
					centerX = (float) (-bounds2.left / 2);
					baselineShift = (((bottom + top) - bounds2.bottom) - bounds2.top) / 2f;
				} else {
					bounds.top = paint.ascent();
					bounds.bottom = paint.descent();
					bounds.right = paint.measureText(text2);
					// Without ink bounds, font metrics are used and the glyph is shifted down when
					// its ascent reaches above top.
					if (bounds.top < top) {
						topOffset = top - bounds.top;
						bounds.offset(0.0f, topOffset);
					}
				}
			    // bounds was rebuilt above, so the side spacing is added back.
			    bounds.right += leftSpace + rightSpace;
				
			}
		}
	}

	@Override
	public TokenAttributes getBox() {
		return attributes;
	}

	@Override
	public void layout( MeasureContext measureContext, LayoutBox parent) {
		super.layout(measureContext, parent);
		Paint paint = new Paint(measureContext.getPaint());
		this.paint = paint;
		if (attributes.large) {
			paint.setTextSize(context.baseSize * 1.6f);
		} else {
			paint.setTextSize(context.baseSize);
		}
		measureContext.applyFont(attributes.variant, this.paint);
		leftSpace = measureContext.toPixels(attributes.leftSpace, this.paint);
		rightSpace = measureContext.toPixels(attributes.rightSpace, this.paint);
		// Compact mode turns stretching off on the attributes object itself and halves both side
		// spaces.
		if (context.compact) {
			attributes.stretchy = false;
			leftSpace /= 2.0f;
			rightSpace /= 2.0f;
		}
		bounds = drawer.measure(measureContext);
		bounds.right += leftSpace + rightSpace;
		padBounds(measureContext, bounds, context.compact);
		// Centered accents and large operators have their ink center moved onto the math axis; for
		// large ones the axis, measured at 1.6 times size, is divided back.
		if (attributes.centered && (attributes.accent || attributes.large)) {
			bounds2 = new Rect();
			paint.getTextBounds(text2, 0, text2.length(), bounds2);
			float axisHeight = measureContext.getAxisHeight(paint);
			if (attributes.large) {
				axisHeight /= 1.6f;
			}
			baselineShift = axisHeight - bounds2.exactCenterY();
			bounds.offset(0.0f, baselineShift);
		}
	}

	@Override
	public void collectLeaves( List result) {
		if (styleInfo != null) {
			result.add(this);
		}
	}

	@Override
	public void draw( Canvas canvas) {
		super.draw(canvas);
		switch (state) {
		case Active:
			paint.setColor(context.activeColor);
			break;
		case Inactive:
			paint.setColor(context.inactiveColor);
			break;
		case Normal:
			paint.setColor(attributes.mathColor.getArgb());
			break;
		// Invisible boxes return before anything is drawn.
		case Invisible:
			return;
		}
		drawer.draw(canvas);
	}

	@Override
	public String toString() {
		return "MOperator [text=" + text2 + ", form=" + form + "]";
	}

	@Override
	public int getLeadingIndex( float x) {
		return getCaretIndex(x);
	}

	@Override
	public int getTrailingIndex( float x) {
		return getCaretIndex(x);
	}
	

}
