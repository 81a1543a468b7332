package app.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Sizes for the screen class: large and extra-large screens draw the worksheet, graphs and tables
 * bigger; screens up to tablet size use the layout with the navigation drawer.
 */
public abstract class ScreenUtils {

    /**
     * True below 720dp smallest width: the drawer layout (calc_drawer) is used.
     */
    public static boolean isScalingEnabled(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 720;
    }

    private static float getScale(Configuration configuration) {
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return 1.5f;
        } else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return 1.25f;
        }
        return 1f;
    }

    /**
     * Scales the density of a copy of the display metrics for the screen class.
     */
    public static void scaleForScreenLayout(DisplayMetrics metrics, Configuration configuration) {
        float scale = getScale(configuration);
        metrics.density *= scale;
        metrics.scaledDensity *= scale;
        metrics.densityDpi = Math.round(metrics.densityDpi * scale);
    }

    /**
     * As scaleForScreenLayout, with text sizes following the user's font scale.
     */
    public static void applyConfiguration(DisplayMetrics metrics, Configuration configuration) {
        scaleForScreenLayout(metrics, configuration);
        metrics.scaledDensity = metrics.density * configuration.fontScale;
    }
}
