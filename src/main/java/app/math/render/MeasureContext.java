package app.math.render;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import formula.units.MLength;
import formula.units.Spacing;

/**
 * The measuring context used by layout boxes, holding the default paint, the
 * display metrics and the margins.
 */
public class MeasureContext {

	private Rect margin;

	private DisplayMetrics metrics;

	/**
	 * Boxes copy this paint in layout, so changes here reach only boxes laid out later.
	 */
	private Paint paint = new Paint();

	private Rect outerMargin;

	public MeasureContext(DisplayMetrics dm) {
		paint.setAntiAlias(true);
		this.metrics = dm;
	}

	/** Measures the given spacing in pixels. */
	public float measure(Spacing sp, Paint cp) {
		if (sp.length != null) {
			return toPixels(sp.length, cp);
		}
		// Without a length the em spacing is scaled; if it measures 16 px, loose gives 24 and
		// tight about 10.7.
		float u = toPixels(Spacing.EM_SPACING, cp);
		switch (sp.level) {
		case Loose:
			return u * 1.5f;
		case Tight:
			return u / 1.5f;
		default:
			return u;
		}
	}

	/**
	 * All physical units use xdpi, and ex is taken as half an em. Units not listed return 0.
	 */
	public float toPixels(MLength len, Paint paint) {
		switch (len.getUnit()) {
		case px:
			return len.getValue();
		case dp:
			return len.getValue() * metrics.density;
		case sp:
			return len.getValue() * metrics.scaledDensity;
		case cm:
			return len.getValue() * metrics.xdpi / 2.54f;
		case em:
			return len.getValue() * paint.getTextSize();
		case ex:
			return len.getValue() * paint.getTextSize() / 2.0f;
		case in:
			return len.getValue() * metrics.xdpi;
		case mm:
			return len.getValue() * metrics.xdpi / 25.4f;
		case pc:
			return len.getValue() * metrics.xdpi / 6f;
		case pt:
			return len.getValue() * metrics.xdpi / 72f;
		}
		return 0;
	}

	public Rect getMargin() {
		return margin;
	}

	/**
	 * Returns the default paint. The paint may be manipulated to make it
	 * draw different styles.
	 */
	public Paint getPaint() {
		return paint;
	}

	/**
	 * Returns the outer margin of the context.
	 * 
	 * @return the outer padding
	 */
	public Rect getOuterMargin() {
		return outerMargin;
	}

	/**
	 * Returns the vertical center of the minus sign, used as the math axis.
	 */
	public float getAxisHeight(Paint ctx) {
		Rect tb = new Rect();
		// Measured at the paint's current text size, so set the size before calling.
		ctx.getTextBounds("\u2212", 0, 1, tb);
		return tb.exactCenterY() + 0.5f;
	}

	/**
	 * Converts density-independent pixels to pixels.
	 */
	public float dpToPx(float dp) {
		return dp * metrics.density;
	}

	/**
	 * Sets the margin used to pad fixed boxes.
	 * 
	 * @param pad
	 *            the pixel margin to apply to each padded layout box
	 */
	public void setMargin(Rect pad) {
		margin = pad;
	}

	public void applyFont(MathStyle.MathVariant variant, Paint it) {
		Typeface ft = null;
		boolean toskew = false;
		// cases follow the declaration order of the variants
		switch (variant.ordinal()) {
		case 0:
			ft = Typeface.DEFAULT;
			break;
		case 1:
			ft = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
			break;
		case 2:
			ft = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
			// fake the slant when no italic face is available
			toskew = !ft.isItalic();
			break;
		case 3:
			ft = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
			break;
		case 6:
			ft = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
			break;
		case 9:
			ft = Typeface.SANS_SERIF;
			break;
		case 10:
			ft = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
			break;
		case 11:
			ft = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
			break;
		case 12:
			ft = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
			break;
		case 13:
			ft = Typeface.MONOSPACE;
			break;
		}
		if (ft != null) {
			it.setTypeface(ft);
		}
		// Skew is always written, which clears one left on a reused paint.
		if (toskew)
			it.setTextSkewX(-0.2f);
		else
			it.setTextSkewX(0.0f);
	}

	/**
	 * Sets the outer margin of the context, used to pad marked boxes.
	 */
	public void setOuterMargin(Rect margin) {
		this.outerMargin = margin;
	}

}
