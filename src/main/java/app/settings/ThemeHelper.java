package app.settings;

import android.content.Context;
import android.content.res.Configuration;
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

	/** Whether the configuration asks for the night (dark) theme. */
	public static boolean isNightMode(Configuration config) {
		return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}
}
