/*
 * Turns Material theme attributes into color ints or ColorStateLists, and mixes colors by alpha.
 * Each lookup goes through MaterialAttributes.resolve and then resolveTypedValueColor, which
 * prefers a referenced color resource over inline data. The blend helpers scale an overlay's alpha
 * and composite it over a base color.
 */
package app.theme2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import com.google.android.material.resources.MaterialAttributes;

import androidx.core.content.ContextCompat;

public abstract class ColorUtils {

    public static int withAlpha(int color, int alpha) {
        // Scales the existing alpha rather than replacing it; for example, alpha 200 with 128
        // gives 200*128/255 = 100 after integer division.
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, Color.alpha(color) * alpha / 255);
    }

    public static int getColorOrDefault(Context context, int resId,
                                        int defaultColor) {
        // A null result means the attribute did not resolve, so the default is used.
        Integer color = resolveThemeColor(context, resId);
        if (color != null) {
            return color;
        }
        return defaultColor;
    }

    public static int getColorByName(Context context, int attrId, String name) {
        // Uses the same path as resolveThemeColor but returns a plain int.
        TypedValue typedValue = MaterialAttributes.resolve(context, attrId);
        return resolveTypedValueColor(context, typedValue);
    }

    public static int getViewColor(View view, int attrId) {
        TypedValue typedValue = MaterialAttributes.resolve(view.getContext(), attrId);
        return resolveTypedValueColor(view.getContext(), typedValue);
    }

    /**
     * Shortcut for {@link #getColorOrDefault(Context, int, int)}
     */
    public static int getViewColorOrDefault(View view, int resId, int defaultColor) {
        return getColorOrDefault(view.getContext(), resId, defaultColor);
    }

    /**
     * Resolves a theme attribute to a color, or null if it cannot be resolved.
     * @param context The context.
     * @param colorAttributeResId The theme attribute to resolve.
     */
    public static Integer resolveThemeColor(
            Context context, int colorAttributeResId) {
        TypedValue typedValue = MaterialAttributes.resolve(context, colorAttributeResId);
        if (typedValue != null) {
            return resolveTypedValueColor(context, typedValue);
        } else {
            return null;
        }
    }

    /**
     * Resolves a {@link ColorStateList} that's attributed with a theme attribute.
     */
    public static ColorStateList resolveColorStateList(Context context, int resId) {
        TypedValue value = MaterialAttributes.resolve(context, resId);
        if (value == null) {
            return null;
        }

        // A resource ID is preferred so a selector resource keeps its states; otherwise non-zero
        // inline data gives a single-color list.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId);
        }

        if (value.data != 0) {
            return ColorStateList.valueOf(value.data);
        }

        // Inline data of 0 gives null, the same as an unresolved attribute.
        return null;
    }

    /**
     * Returns whether the color is non-zero and its luminance is below 0.5.
     */
    public static boolean isDark(int color) {
        // Transparent (0) counts as not dark even though its luminance is 0.
        return color != Color.TRANSPARENT && androidx.core.graphics.ColorUtils.calculateLuminance(color) < 0.5;
    }

    /**
     * Passes the two colors to {@code compositeColors} in reverse order.
     */
    public static int compositeOver(int color, int overlayColor) {
        // compositeColors takes the foreground first, so overlayColor is drawn over color.
        return androidx.core.graphics.ColorUtils.compositeColors(overlayColor, color);
    }

    public static int blendWithAlpha(int baseColor,
                                     int color,
                                     float alpha) {
        // For example, an opaque color with alpha 0.4f becomes round(255*0.4) = 102.
        int overlayColor = androidx.core.graphics.ColorUtils.setAlphaComponent(
                color,
                Math.round(Color.alpha(color) * alpha)
        );
        return compositeOver(baseColor, overlayColor);
    }

    /**
     * Blend two theme attribute colors by alpha.
     */
    public static int blendViewColors(View view, int baseResId, int resId, float alpha) {
        return ColorUtils.blendWithAlpha(
                getViewColor(view, baseResId),
                getViewColor(view, resId),
                alpha
        );
    }

    private static int resolveTypedValueColor(Context context, TypedValue typedValue) {
        // A non-zero resourceId points at a color resource read through ContextCompat; otherwise
        // data already holds the color int.
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColor(context, typedValue.resourceId);
        } else {
            return typedValue.data;
        }
    }

}
