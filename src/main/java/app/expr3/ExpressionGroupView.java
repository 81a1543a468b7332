/*
 * Places rows side by side in a bounds that grows to the right, and paints them through an
 * offscreen bitmap. addChild puts each row at the current right edge, widens the bounds, gathers
 * the row's leaves into extras and drops the bitmap. draw rebuilds the bitmap when it is missing
 * or dirty and copies it onto the canvas, or draws the rows straight onto the canvas when no
 * bitmap can be made.
 */
package app.expr3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import app.math.render.LayoutAttributes;
import app.math.render.LayoutBox;
import app.math.render.MeasureContext;
import app.settings.BitmapUtils;

public class ExpressionGroupView extends LayoutBox {
    private Bitmap cache;
    public List items = new ArrayList();
    public List extras = new ArrayList();
    private boolean dirty;

    public ExpressionGroupView(String name) {
        super(new LayoutAttributes());
        label = name;
        bounds = new RectF();
    }

    @Override
    public LayoutAttributes getBox() {
        return null;
    }

    @Override
    public void layout(MeasureContext layout, LayoutBox parent) {

    }

    @Override
    public void collectLeaves(List leaves) {

    }

    /**
     * Each translate is undone right after the child draws, so the canvas leaves the loop with the
     * offset it came in with.
     */
    protected void drawChildren(Canvas canvas) {
        // delegate to children
        for (int i = 0; i < items.size(); i++) {
            LayoutBox child = (LayoutBox) items.get(i);

            canvas.translate(child.getX(), child.getY());

            child.draw(canvas);

            canvas.translate(-child.getX(), -child.getY());
        }
    }

    @Override
    public void draw(Canvas canvas) {
        boolean draw = dirty;

        if (cache == null || cache.isRecycled()) {
            // Sizes round to whole pixels with a floor of 1, so a bounds 0.4 wide still asks for a
            // 1-pixel bitmap.
            cache = BitmapUtils.createBitmapIfAvailable(Math.max(1, Math.round(bounds.width())), Math.max(1, Math.round(bounds.height())), Bitmap.Config.ARGB_8888);
            if (cache != null) {
                // no density scaling
                cache.setDensity(0);
                draw = true;
            } else {
                // Without a bitmap nothing is buffered and dirty stays set, and the rows are drawn
                // straight onto the canvas below.
                draw = false;
            }
        } else if (dirty) {
            cache.eraseColor(0);
        }

        if (draw) {
            Canvas buffer = new Canvas(cache);

            // Moves the bounds' top-left corner to the bitmap's origin. The finished bitmap is
            // drawn back at bounds.left and bounds.top, so rows land where they would without
            // caching.
            buffer.translate(-bounds.left, -bounds.top);

            drawChildren(buffer);

            dirty = false;
        }

        if (cache != null) {
            canvas.drawBitmap(cache, bounds.left, bounds.top, null);
        } else {
            canvas.save();

            drawChildren(canvas);

            canvas.restore();
        }
    }

    public void addChild(LayoutBox row, MeasureContext context) {
        // Here bounds is the row's own rectangle and this.bounds is the group's. With a group
        // right edge of 100 and a row whose left is -10, x becomes 110, so the row's left edge
        // sits at 100.
        RectF bounds = row.getBounds();

        // place right of the current bounds
        row.setX(this.bounds.right - bounds.left);
        row.setY(0);

        row.setParent(this);

        row.collectLeaves(extras);

        // Copied before the offset so the row's own bounds stay in its local coordinates.
        bounds = new RectF(bounds);
        bounds.offset(row.getX(), 0);

        this.bounds.union(bounds);

        items.add(row);

        // The cached bitmap no longer matches the bounds; it is recreated on the next draw.
        if (cache != null) {
            cache.recycle();
            cache = null;
        }
        dirty = true;
    }


    /**
     * Repaints into the existing bitmap on the next draw, whereas addChild also drops the bitmap.
     */
    public void invalidate() {
        dirty = true;
    }
}
