package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * Leaf box for a run of text.
 */
public class TextLeaf extends LayoutBox {

	/** The specification from which we have been built. */
	private MathStyle source;

	private float[] charWidths;

	private String text;

	/**
	 * When the style is active or highlighted and no color was given, this writes the default
	 * color into the shared MathStyle, so draw always has one to read.
	 */
	public TextLeaf(MathStyle src) {
		super(src);
		this.source = src;
		if (styleInfo != null) {
			if (styleInfo.active || styleInfo.highlighted) {
				if (src.mathColor == null)
					src.mathColor = Style.DEFAULT_COLOR;
			}
		}
	}

	@Override
	public MathStyle getBox() {
		return source;
	}

	public void setText(String text) {
		this.text = text;
		this.charWidths = null;
	}

	@Override
	public void layout(MeasureContext ctx, LayoutBox parent) {
		super.layout(ctx, parent);
		paint = new Paint(ctx.getPaint());
		paint.setTextSize(context.baseSize);
		ctx.applyFont(source.variant, paint);

		// The baseline is at y = 0, the top of the bounding box
		// is the font ascent, and bottom the descent.
		int len = text.length();
		// Widths are measured on the first layout after the text is set and reused afterwards; getXAt and the
		// leading and trailing lookups index into this array.
		if (charWidths == null) {
			charWidths = new float[len];
			paint.getTextWidths(text, charWidths);
		}
		float tw = 0;
		for (int i = 0; i < len; i++)
			tw += charWidths[i];
		bounds = new RectF();
		bounds.top = paint.ascent();
		bounds.bottom = paint.descent();
		bounds.right = tw;
		padBounds(ctx, bounds, context.compact);
	}

	@Override
	public boolean isStretchy() {
		if (super.isStretchy()) {
			if (text.length() > 1)
				return true;
		}
		return false;
	}

	@Override
	public void collectLeaves(List ml) {
		if (styleInfo != null)
			ml.add(this);
	}

	@Override
	public void draw(Canvas ctx) {
		super.draw(ctx);
		paint.setColor(source.mathColor.getArgb());
		ctx.drawText(text, 0, 0, paint);
	}

	/**
	 * Returns the x extent of the specified character, where zero is the
	 * leftmost extent of the bounding box, and +ve is to the right. Only the
	 * low 12 bits of the index are used, counted from the start of this box.
	 */
	@Override
	public float getXAt(int index) {
		if (styleInfo != null) {
			if (styleInfo.start == styleInfo.end) {
				return bounds.right;
			}
			// A normal identifier
			int len = text.length();
			// The index counts from styleInfo.start and is capped at the text length; e.g. index
			// 0x1005 with start 3 gives 2, summing the first two widths.
			int cix = Math.min((index & 0xFFF) - styleInfo.start, len);
			float tw = 0;
			for (int i = 0; i < cix; i++)
				tw += charWidths[i];
			return tw;
		} else {
			return Float.MIN_VALUE;
		}
	}

	@Override
	public int getCaretIndex(float x) {
		// e.g. end 5 and limit 7 give 0x13002005.
		if (styleInfo.limit > styleInfo.end) {
			// The span past the end is packed from bit 12 upwards.
			return 0x10000000 | styleInfo.end
					| (styleInfo.limit - styleInfo.end) << 12 | 0x3000000;
		}
		return super.getCaretIndex(x);
	}

	@Override
	public String toString() {
		return "MIdentifier [text=" + text + "]";
	}

	@Override
	public int getLeadingIndex(float x) {
		// Left of the middle of the first character means start, otherwise end.
		if (text.length() > 1) {
			float wg = charWidths[0];
			if (x < wg / 2)
				return styleInfo.start;
			return styleInfo.end;
		} else {
			return getCaretIndex(x);
		}
	}

	@Override
	public int getTrailingIndex(float x) {
		if (text.length() > 1) {
			int i = text.length();
			float wg = charWidths[i - 1];
			if (x > (bounds.right - wg / 2))
				return styleInfo.end;
			return styleInfo.start;
		} else {
			return getCaretIndex(x);
		}
	}

}
