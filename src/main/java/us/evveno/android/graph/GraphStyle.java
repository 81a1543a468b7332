package us.evveno.android.graph;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import us.evveno.android.R;

public class GraphStyle {

	float tableTextSize;
	float legendTextSize;
	int textColor;

	int backgroundColor;
	int primaryColor;
	int secondaryColor;
	int errorColor;
	
	int[] palette;
	/** The background is not the default dark one (a light graph style is in use). */
	private boolean changed;
	
	static GraphStyle fromStyleResource(Context context, int resId) {
		TypedArray ar = context.obtainStyledAttributes(resId, R.styleable.GraphStyle);
		GraphStyle res = readAttributes(context, ar);
		ar.recycle();
		return res;
	}
	
	/**
	 * The numeric indexes are positions in R.styleable.GraphStyle. Every attribute except the
	 * palette has a fallback value.
	 */
	private static GraphStyle readAttributes(Context context, TypedArray ar) {
		GraphStyle res = new GraphStyle();
		res.tableTextSize = ar.getDimension(7, context.getResources().getDimension(R.dimen.table_text_size));
		res.legendTextSize = ar.getDimension(5, context.getResources().getDimension(R.dimen.legend_text_size));
		res.backgroundColor = ar.getColor(2, androidx.core.content.ContextCompat.getColor(context, R.color.background_dark));
		res.primaryColor = ar.getColor(1, 0xff989898);
		res.textColor = ar.getColor(4, 0xff505050);
		res.secondaryColor = ar.getColor(0, androidx.core.content.ContextCompat.getColor(context, R.color.secondary_dark));
		res.errorColor = ar.getColor(3, androidx.core.content.ContextCompat.getColor(context, R.color.colorError));
		// The palette has no fallback: if the attribute is absent the id is 0, which names no
		// resource.
		int paletteId = ar.getResourceId(6, 0);
		TypedArray paletteAr = context.getResources().obtainTypedArray(paletteId);
		int[] paletteColors = new int[paletteAr.length()];
		for (int i = 0; i < paletteColors.length; i++) {
			paletteColors[i] = paletteAr.getColor(i, 0);
		}
		paletteAr.recycle();
		res.palette = paletteColors;
		res.changed = res.backgroundColor != androidx.core.content.ContextCompat.getColor(context, R.color.background_dark);
		return res;
	}
	
	/** Whether the style differs from the default dark one; text over the graph is then drawn dark. */
	public boolean isChanged() {
		return changed;
	}

	static GraphStyle fromAttributeSet(Context context, AttributeSet attrs) {
		// Values come from the attribute set, then the theme's graphStyle attribute, then the
		// GraphStyle style.
		TypedArray ar = context.obtainStyledAttributes(attrs, R.styleable.GraphStyle, R.attr.graphStyle, R.style.GraphStyle);
		GraphStyle res = readAttributes(context, ar);
		ar.recycle();
		return res;
	}
	
}
