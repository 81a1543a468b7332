package app.expr3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import us.evveno.android.R;

/**
 * Colours, sizes and art of the formula worksheet, read from a MathStyle style (see GraphStyle for
 * the graph's).
 */
public class MathConfig {

	public int textColor;
	public int backgroundColor;
	public int accentColor;
	public int secondaryColor;
	public int gridColor;
	public float gridSpacing;
	/** Text size of a formula row in pixels. */
	public float baseSize;
	public int depth;
	/** Padding of fixed boxes and of marked boxes (MeasureContext margins). */
	public Rect margin;
	public Rect outerMargin;
	public Drawable backgroundDrawable;
	public Drawable prefixDrawable;
	public Drawable markerDrawable;
	public Drawable placeholder;

	/** Reads one of the MathStyle styles (R.style.MathStyle, MathStyle_Light, MathStyle_Dark). */
	public static MathConfig fromStyleResource(Context context, int resId) {
		TypedArray ar = context.obtainStyledAttributes(resId, R.styleable.MathStyle);
		MathConfig res = readAttributes(ar);
		ar.recycle();
		return res;
	}

	/**
	 * Values come from the attribute set, then the theme's mathStyle attribute, then the MathStyle
	 * style.
	 */
	public static MathConfig fromAttributeSet(Context context, AttributeSet attrs) {
		TypedArray ar = context.obtainStyledAttributes(attrs, R.styleable.MathStyle, R.attr.mathStyle,
				R.style.MathStyle);
		MathConfig res = readAttributes(ar);
		ar.recycle();
		return res;
	}

	private static MathConfig readAttributes(TypedArray ar) {
		MathConfig res = new MathConfig();
		res.textColor = ar.getColor(R.styleable.MathStyle_mathTextColor, 0xff202020);
		res.backgroundColor = ar.getColor(R.styleable.MathStyle_mathBackgroundColor, 0xffffffff);
		res.accentColor = ar.getColor(R.styleable.MathStyle_mathAccentColor, 0xff1e88e5);
		res.secondaryColor = ar.getColor(R.styleable.MathStyle_mathSecondaryColor, 0xff8e24aa);
		res.gridColor = ar.getColor(R.styleable.MathStyle_mathGridColor, 0);
		res.gridSpacing = ar.getDimension(R.styleable.MathStyle_mathGridSpacing, 0);
		res.baseSize = ar.getDimension(R.styleable.MathStyle_mathTextSize, 16);
		res.depth = ar.getInt(R.styleable.MathStyle_mathDepth, 0);
		int m = ar.getDimensionPixelSize(R.styleable.MathStyle_mathMargin, 0);
		res.margin = new Rect(m, m, m, m);
		int om = ar.getDimensionPixelSize(R.styleable.MathStyle_mathOuterMargin, 0);
		res.outerMargin = new Rect(om, om, om, om);
		res.backgroundDrawable = ar.getDrawable(R.styleable.MathStyle_mathBackground);
		res.prefixDrawable = ar.getDrawable(R.styleable.MathStyle_mathPrefix);
		res.markerDrawable = ar.getDrawable(R.styleable.MathStyle_mathMarker);
		res.placeholder = ar.getDrawable(R.styleable.MathStyle_mathPlaceholder);
		return res;
	}
}
