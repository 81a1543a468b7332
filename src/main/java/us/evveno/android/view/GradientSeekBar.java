/*
 * Seek bar that can build a left-to-right linear gradient rectangle from given colors, with 4dp
 * rounded corners, wrapped in an inset drawable padded 20dp at the top and bottom.
 */
package us.evveno.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatSeekBar;

class GradientSeekBar extends AppCompatSeekBar {

    protected GradientDrawable gradientDrawable;
    protected InsetDrawable inset;

    public GradientSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GradientSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only builds and stores the drawables in gradientDrawable and inset; nothing in this class
     * installs them on the view.
     */
    protected void setColors(int[] colors) {
        final Resources resources = getResources();
        final float cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, resources.getDisplayMetrics());
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        // Rounded to whole pixels because InsetDrawable takes int insets; at density 2.0 this
        // gives 40px, while the corner radius stays a float.
        int padding = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics()));
        inset = new InsetDrawable(gradientDrawable, 0, padding, 0, padding);
    }

}
