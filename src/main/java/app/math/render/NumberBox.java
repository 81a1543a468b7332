/*
 * Lays out and draws a run of number text as one box and maps between caret offsets and x
 * positions inside it. setText stores the text and clears cached widths, and layout measures
 * widths and bounds with a fresh paint. draw, getXAt and getCaretIndex then read that text, paint
 * and width cache, so layout must run after setText and before them. split makes a separate box
 * for part of the text.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class NumberBox extends LayoutBox {

	private float[] charWidths;
	private String text;

	MathStyle attributes;

	public NumberBox( MathStyle attributes2) {
		super(attributes2);
		this.attributes = attributes2;
	}

	public MathStyle getBox() {
		return attributes;
	}

	/**
	 * The new box shares the paint and vertical bounds, measures its own width directly, and gets
	 * a fresh label id only when this box has a label.
	 */
	public NumberBox split( int n, int m) {
		NumberBox number = new NumberBox(attributes);
		number.setText(text.substring(n, m));
		number.setContext(context);
		number.paint = paint;
		RectF rectF = new RectF();
		number.bounds = rectF;
		number.bounds.top = bounds.top;
		number.bounds.bottom = bounds.bottom;
		number.bounds.right = paint.measureText(number.text);
		if (label != null) {
			number.label = LayoutBuilder.nextId();
		}
		return number;
	}

	public String getText() {
		return text;
	}

	public void setText( String text) {
		// Hyphens become U+2212 minus signs; clearing charWidths makes the next layout remeasure.
		this.text = text.contains("-") ? text.replace('-', '\u2212') : text;
		this.charWidths = null;
	}

	@Override
	public void layout( MeasureContext measureContext,LayoutBox parent) {
		super.layout(measureContext, parent);
        paint = new Paint(measureContext.getPaint());
        this.paint.setTextSize(this.context.baseSize);
        measureContext.applyFont(attributes.variant, paint);
        int length = text.length();
        // Character widths are measured on the first layout after the text is set and reused after
        // that. The width is their sum: for "12" at 8px each, right = 16.
        if (charWidths == null) {
        	charWidths = new float[length];
            paint.getTextWidths(text, charWidths);
        }
        float f = 0.0f;
        for (int i = 0; i < length; i++) {
            f += charWidths[i];
        }
        bounds = new RectF();
        bounds.top = paint.ascent();
        bounds.bottom = paint.descent();
        bounds.right = f;
        padBounds(measureContext, bounds, context.compact);
		boolean cramped = context.cramped;
	}

	@Override
	public void collectLeaves( List result) {
		if (this.styleInfo != null) {
			result.add(this);
		}
	}

	@Override
	public void draw( Canvas canvas) {
		super.draw(canvas);
		paint.setColor(attributes.mathColor.getArgb());
		canvas.drawText(this.text, 0.0F, 0.0F, this.paint);
	}

	@Override
	public float getXAt( int offset) {
		if (styleInfo != null) {
			// Only the low 12 bits are a character offset, and separators are not counted: with
			// "1,234", separator ',', start 0 and offset 3, passing the comma raises the limit to
			// 4, so the width covers "1,23".
			int offsetLocalStartTwelve = offset & 4095;
			float width = 0f;
			int maxCharsHonouringSeparators = text.length();
			int maxCharsExcludingSeparators = Math.min(offsetLocalStartTwelve - styleInfo.start, maxCharsHonouringSeparators);

			for (int charIndexExcludingSeparators = 0; charIndexExcludingSeparators < maxCharsExcludingSeparators; charIndexExcludingSeparators++) {
				width += charWidths[charIndexExcludingSeparators];
				char ch = this.text.charAt(charIndexExcludingSeparators);
				if (ch == this.styleInfo.separator && maxCharsExcludingSeparators < maxCharsHonouringSeparators) {
					maxCharsExcludingSeparators++;
				}
			}

			return width;
		}
		return Float.MIN_VALUE;
	}

	@Override
	public int getCaretIndex( float pos) {
        if (styleInfo != null) {
            int charCount = this.text.length();
            int i = 0;
            int separatorCount = 0;
            while (i < charCount) {
                float w = charWidths[i];
                // A character is passed only once pos reaches its midpoint: widths 8 and 8 with
                // pos 10 stop at i = 1.
                if (pos < w / 2) {
                    break;
                }
                pos -= w;
                char ch = text.charAt(i);
                if (ch == styleInfo.separator) {
                    separatorCount += 1;
                }
                i += 1;
            }
            // Start and end positions carry the flag constants; separators passed are subtracted
            // so the index counts only non-separator characters.
            if (i == 0) {
                i = 16777216;
            } else if (i == charCount) {
                 i = 33554432 | i;
            }
            return (i + styleInfo.start) - separatorCount;
        }
        return -1;
	}

	@Override
	public String toString() {
		return "MNumber [text=" + text + "]";
	}
}
