/*
 * Circular hue picker: a sweep-gradient ring of hues around a disc filled with the current HSV
 * color, with a thumb drawn on the ring. setHSV stores a copy of the color and places the thumb at
 * the matching angle. Touches that start outside the disc drag the thumb, and each touch turns its
 * angle back into a hue using the same color stops the ring is drawn with. It then recolors the
 * disc and calls the listener. Touches change only the hue; saturation and value stay as setHSV
 * set them.
 */
package us.evveno.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;

import us.evveno.android.R;

/**
 * A hue ring with a draggable thumb around a center circle filled with the
 * current HSV color. Touching the ring changes the hue.
 */
public class ColorWheelView extends View {

    public interface OnColorChangeListener {
        void onColorChanged(float[] hsv);
    }

    private float outerRadius;
    private float innerRadius;
    private float strokeWidth;
    private float centerX;
    private float centerY;
    private Paint ringPaint;
    private Paint centerPaint;
    private Paint outlinePaint;
    private Drawable thumb;
    private OnColorChangeListener colorChangeListener;

    /**
     * Hue stops from red through magenta, blue, cyan, green and yellow back to red, so on screen
     * the hue falls as the angle turns clockwise.
     */
    private int[] colors;
    /**
     * Copy made in setHSV; touches overwrite element 0 in place and pass this same array to the
     * listener.
     */
    private float[] hsv;
    /**
     * Thumb angle in radians from the positive x axis with y pointing down, the same convention
     * atan2 of a touch gives.
     */
    private float hueAngle;
    /**
     * True from a down outside the disc until up or cancel; moves change the hue only while it is
     * set.
     */
    private boolean tracking;

    public ColorWheelView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.init(Color.TRANSPARENT);
    }

    /**
     * Linear blend of one channel with rounding, e.g. 255 to 0 at 0.5 gives 255 + round(-127.5) =
     * 128.
     */
    private int interpolate(int start, int end, float ratio) {
        return start + Math.round(ratio * (end - start));
    }

    /**
     * Maps a fraction of the ring, clamped to 0..1, to the HSV of the color blended between the
     * two nearest stops.
     */
    private float[] colorAt(int[] colors, float hueFraction) {
        if (hueFraction < 0) {
            hueFraction = 0;
        } else if (hueFraction > 1) {
            hueFraction = 1;
        }
        float colorScale = hueFraction * (colors.length - 1);
        // Capping the index at length - 2 keeps index + 1 in range at fraction 1, where the blend
        // is then fully the last stop.
        int colorIndex = Math.min((int) colorScale, colors.length - 2);
        // With seven stops, fraction 0.25 gives scale 1.5, index 1 and percent 0.5: magenta and
        // blue blend to (128, 0, 255), a hue of about 270.
        float colorPercent = colorScale - colorIndex;
        int lowColor = colors[colorIndex];
        int highColor = colors[colorIndex + 1];
        int r = interpolate(Color.red(lowColor), Color.red(highColor), colorPercent);
        int g = interpolate(Color.green(lowColor), Color.green(highColor), colorPercent);
        int b = interpolate(Color.blue(lowColor), Color.blue(highColor), colorPercent);
        float[] colorHSV = new float[3];
        Color.RGBToHSV(r, g, b, colorHSV);
        return colorHSV;
    }

    private void updateFromTouch(float x, float y) {
        hueAngle = (float) Math.atan2(y, x);
        float mod = (float) (2 * Math.PI);
        float frac = hueAngle / mod;
        // atan2 returns -pi..pi, so negative fractions are wrapped into 0..1, e.g. -pi/2 gives
        // -0.25 and then 0.75.
        if (frac < 0) {
            frac += 1;
        }
        // Reading the hue from the ring's own stops makes the chosen hue match the color drawn
        // under the finger.
        float hue = colorAt(colors, frac)[0];
        hsv[0] = hue;
        // Only the disc paint changes here; the callers invalidate to redraw.
        centerPaint.setColor(Color.HSVToColor(hsv));
        if (this.colorChangeListener != null) {
            this.colorChangeListener.onColorChanged(hsv);
        }
    }

    /**
     * The constructor passes transparent, so the disc stays invisible until setHSV supplies a
     * color.
     */
    protected void init(int initialColor) {
        this.colors = new int[]{
                Color.RED,
                Color.MAGENTA,
                Color.BLUE,
                Color.CYAN,
                Color.GREEN,
                Color.YELLOW,
                Color.RED
        };

        // Paint for the ring itself
        Shader s = new SweepGradient(0, 0, colors, null);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setShader(s);
        ringPaint.setStyle(Paint.Style.STROKE);
        // This width is replaced by the size-derived strokeWidth on every onDraw.
        ringPaint.setStrokeWidth(32);

        // Paint for the center circle
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(initialColor);
        centerPaint.setStrokeWidth(5);

        // Paint for an outline
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(0xffeeeeee);
        outlinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
        outlinePaint.setStyle(Paint.Style.STROKE);

        // Set up thumb
        Context context = getContext();
        int[] attrs = new int[]{ android.R.attr.thumb };
        // The thumb drawable comes from that style's android:thumb, with the bundled thumb as the
        // fallback.
        TypedArray themeAttrs = context.obtainStyledAttributes(R.style.SETTING_STYLE, attrs);
        thumb = context.getDrawable(themeAttrs.getResourceId(0, R.drawable.i_np_thumb_horizontal));
        thumb.setTint(ContextCompat.getColor(context, R.color.thumbTint));
        int thumbHalfheight = thumb.getIntrinsicHeight() / 2;
        int thumbHalfWidth = thumb.getIntrinsicWidth() / 2;
        // The bounds are centered on the origin, so onDraw can place the thumb just by translating
        // to its point on the ring.
        thumb.setBounds(-thumbHalfWidth, -thumbHalfheight, thumbHalfWidth, thumbHalfheight);
        thumb.setState(getDrawableState());
        // Together with verifyDrawable, this lets the thumb's own invalidations redraw this view.
        thumb.setCallback(this);
        themeAttrs.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Keeps the thumb in step with the pressed and focused states, and redraws only when
        // setState reports a change.
        if (thumb != null && thumb.isStateful()) {
            if (thumb.setState(getDrawableState())) {
                invalidateDrawable(thumb);
            }
        }
    }

    public float[] getHSV() {
        return hsv;
    }

    public OnColorChangeListener getOnColorChangeListener() {
        return colorChangeListener;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (thumb != null) {
            thumb.jumpToCurrentState();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        // Centering the stroke half its width inside the outer radius keeps the whole ring within
        // the view.
        float r = outerRadius - strokeWidth / 2;

        // Draw the ring
        ringPaint.setStrokeWidth(strokeWidth);
        canvas.translate(centerX, centerY);
        canvas.drawCircle(0, 0, r, ringPaint);
        canvas.drawCircle(0, 0, innerRadius, centerPaint);

        // Thumb
        if(thumb != null) {
            // Hue 90 is stored as angle -pi/2 by setHSV, so the thumb sits straight up, where the
            // stops blend green and yellow to about 90.
            float thumbX = (float) (r * Math.cos(hueAngle));
            float thumbY = (float) (r * Math.sin(hueAngle));
            canvas.translate(thumbX, thumbY);
            thumb.draw(canvas);
        }
    }

    /**
     * Makes the view square on its shorter padded side: 400 by 300 with a non-exact width gives
     * 300 by 300 plus padding. If the longer side is exact, the framework's size stands; if the
     * shorter side is unspecified, the longer side is used for both.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int xpad = getPaddingLeft() + getPaddingRight();
        int ypad = getPaddingTop() + getPaddingBottom();

        int w = getMeasuredWidth() - xpad;
        int h = getMeasuredHeight() - ypad;

        int chosenWidth;
        int chosenHeight;

        if (w > h) {
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
                    return;
                chosenWidth = chosenHeight = h;
            } else {
                chosenWidth = chosenHeight = w;
            }
        } else {
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
                    return;
                chosenWidth = chosenHeight = w;
            } else {
                chosenWidth = chosenHeight = h;
            }
        }
        setMeasuredDimension(chosenWidth + xpad, chosenHeight + ypad);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        w -= getPaddingLeft() + getPaddingRight();
        h -= getPaddingTop() + getPaddingBottom();

        // This is the diameter of the largest circle that fits, so 300 gives an outer radius of
        // 150 and an inner disc of 75.
        float radius = Math.min(w, h);

        outerRadius = radius / 2;
        innerRadius = radius / 4;
        centerX = w / 2f + getPaddingLeft();
        centerY = h / 2f + getPaddingTop();
        // The ring stroke is 8 dp at any view size.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
    }

    @Override public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX() - centerX;
        float y = event.getY() - centerY;

        float distFromCenter = (float) Math.hypot(x, y);

        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN:
            if (! isFocused()) {
                requestFocus();
            }
            // Any down outside the disc starts a drag, even one beyond the ring's outer edge;
            // downs on the disc only request focus.
            if (distFromCenter > innerRadius) {
                tracking = true;
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                updateFromTouch(x, y);
                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (tracking) {
                tracking = false;
                setPressed(false);
                // Up and cancel also apply the last position before tracking ends.
                updateFromTouch(x, y);
                invalidate();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (tracking) {
                updateFromTouch(x, y);
                invalidate();
            }
            break;
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setHSV(float[] hsv) {
        // The copy keeps touches from writing into the caller's array; neither a redraw nor the
        // listener is triggered here.
        this.hsv = hsv.clone();
        this.hueAngle = -hsv[0] * (float) Math.PI / 180;
        centerPaint.setColor(Color.HSVToColor(hsv));
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.colorChangeListener = listener;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == thumb || super.verifyDrawable(who);
    }
}
