package app.settings;

import android.content.Context;
import android.util.AttributeSet;

import app.expr3.MathConfig;

/** Loads the worksheet themes (MathStyle styles) for the formula view. */
public class ThemeHelper {

	/** The view's theme: its attributes, then the theme's mathStyle, then R.style.MathStyle. */
	public static MathConfig loadAttributes(Context context, AttributeSet attrs) {
		return MathConfig.fromAttributeSet(context, attrs);
	}

	/** One of the MathStyle styles, by resource id. */
	public static MathConfig loadStyle(Context context, int styleId) {
		return MathConfig.fromStyleResource(context, styleId);
	}
}
