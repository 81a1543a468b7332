/*
 * Fills the view with a grid of one-pixel lines, spaced gridSize pixels apart and offset by half a
 * cell from the top and left edges. The line color and spacing come from the theme's
 * squaresViewStyle attribute or the default style. Failing those, the gridLine color and gridSize
 * dimension resources are used.
 */
package us.evveno.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.settings.ScreenUtils;

import us.evveno.android.R;

public class SquaresView extends View {
    private int gridSize;
    private Paint paint;

    public SquaresView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void drawGrid(Canvas canvas, float w, float h) {
        int baseGridSize = gridSize;
        // Horizontal lines
        for (float y = baseGridSize / 2; y < h; y += baseGridSize) {
            canvas.drawLine(0, y, w, y, paint);
        }
        // Vertical lines
        for (float x = baseGridSize / 2; x < w; x += baseGridSize) {
            canvas.drawLine(x, 0, x, h, paint);
        }
    }

    private void init() {
        Resources r = getResources();
        DisplayMetrics dm = new DisplayMetrics();
        dm.setTo(r.getDisplayMetrics());
        Configuration configuration = r.getConfiguration();
        ScreenUtils.scaleForScreenLayout(
                dm,
                configuration);

        // No attribute set is passed, so values come only from the theme attribute or the default
        // style, never from the layout tag.
        TypedArray a = getContext().obtainStyledAttributes(null, R.styleable.SquaresView, R.attr.squaresViewStyle, R.style.SQUARES_VIEW_STYLE);
        int color = a.getColor(R.styleable.SquaresView_lineColor, ContextCompat.getColor(getContext(), R.color.gridLine));
        // Falls back to R.dimen.gridSize when the style gives no spacing.
        gridSize = a.getDimensionPixelSize(R.styleable.SquaresView_gridSize, r.getDimensionPixelSize(R.dimen.gridSize));
        a.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        // A width of 1 is in pixels, not density units.
        paint.setStrokeWidth(1);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        drawGrid(c, getWidth(), getHeight());
    }
}
