/*
 * Seek bar whose track runs from the grey of the given hue and value to its full-saturation color.
 * Its progress is saturation times 100, so 0.5 becomes 50.
 */
package us.evveno.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class ColorSaturationView extends GradientSeekBar {

    public ColorSaturationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setHSV(float[] hsv) {
        // The clones leave the caller's array unchanged.
        float[] grey = hsv.clone();
        grey[1] = 0;
        float[] dark = hsv.clone();
        dark[1] = 1;
        setColors(new int[]{
                Color.HSVToColor(grey),
                Color.HSVToColor(dark)
        });
        setProgressDrawable(gradientDrawable);
        setProgress(Math.round(hsv[1] * 100));
    }
}
