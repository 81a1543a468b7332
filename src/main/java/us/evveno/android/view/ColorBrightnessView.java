/*
 * Seek bar whose track runs from black to the full-value color of the given hue and saturation.
 * Its progress is value times 100, so 0.42 becomes 42.
 */
package us.evveno.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class ColorBrightnessView extends GradientSeekBar {

    public ColorBrightnessView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setHSV(float[] hsv) {
        // The clones leave the caller's array unchanged.
        float[] dark = hsv.clone();
        dark[2] = 0;
        float[] light = hsv.clone();
        light[2] = 1;
        setColors(new int[]{
                Color.HSVToColor(dark),
                Color.HSVToColor(light)
        });
        setProgressDrawable(gradientDrawable);
        setProgress(Math.round(hsv[2] * 100));
    }

}
