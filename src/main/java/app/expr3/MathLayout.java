/*
 * Lays out a vertical stack of TextBlock items, each drawing its formula tree, selection and error
 * from the Expression in its caret field. layout walks the items in order and gives any Expression
 * without a tree a row showing "0". It places each item under the union of all earlier bounds,
 * aligned within the width minus the background padding. The error and trailing drawables widen an
 * item's hit area and are drawn beside it. Their widths come from the setters, which must run
 * before layout to be counted. draw skips items outside the canvas clip, and indexAt maps a touch
 * back to an item index.
 */
package app.expr3;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.math.render.FormulaRoot;
import app.math.render.LayoutAttributes;
import app.math.render.LayoutBox;
import app.math.render.MathStyle;
import app.math.render.MeasureContext;
import app.math.render.NumberBox;
import app.math.render.PhantomNode;
import app.math.render.RowNode;

public class MathLayout extends LayoutBox {
    /**
     * List order is the vertical order, and selectedIndex indexes into it.
     */
    public List<TextBlock> items = new ArrayList<>();

    private Drawable backgroundDrawable;
    private Drawable trailingDrawable;
    private Drawable prefixDrawable;
    private Drawable errorDrawable;
    private Drawable placeholder;
    private Drawable markerDrawable;
    private Drawable extraDrawable;

    private LayoutAttributes.Alignment alignment;

    /**
     * Intrinsic widths taken when setTrailingDrawable or setErrorDrawable receive a drawable; they
     * stay 0 until then and keep their value if a later call passes null.
     */
    private int trailingWidth;
    private int errorWidth;

    /**
     * -1 means no item is focused.
     */
    private int selectedIndex = -1;

    /**
     * Full available width; each item's content width is this minus the background's left and
     * right padding.
     */
    private int width;
    private Rect padding = new Rect();

    public MathLayout(int width) {
        super(new LayoutAttributes());
        this.width = width;
    }

    @Override
    public LayoutAttributes getBox() {
        return null;
    }

    /**
     * Builds a row with one phantom node enclosing the number "0" and lays it out against this
     * box, so an Expression with no tree still gets a measured row.
     */
    protected RowNode createNode(MeasureContext renderer) {
        FormulaRoot mNode = new FormulaRoot();

        PhantomNode phantom = new PhantomNode(new LayoutAttributes());
        NumberBox numberBox = new NumberBox(new MathStyle());
        numberBox.setText("0");
        phantom.setEnclosed(numberBox);

        RowNode layout = new RowNode(mNode);
        layout.addChild(phantom);
        layout.setContext(context);
        layout.layout(renderer, this);

        return layout;
    }

    /**
     * Tests items in order, so the first hit wins. The point is shifted into each item's
     * coordinates. The right edge is extended by errorWidth when the item has an error, or by
     * trailingWidth when it carries a trailing or extra marker, plus the right padding. Example:
     * bounds right 100, trailingWidth 24, padding.right 8, so x offsets below 132 hit. Returns -1
     * when nothing matches.
     */
    public int indexAt(float x, float y) {
        for (int i = 0; i < items.size(); i++) {
            TextBlock element = items.get(i);
            float offset = element.getAbsoluteX();
            float offsetY = element.getAbsoluteY();

            RectF bounds = element.getBounds();
            float rx = x - offset;
            float ry = y - offsetY;

            int clipPadding = 0;
            float width = bounds.right;
            if (element.breakListener != null) {
                clipPadding = errorWidth + padding.right;
            } else if (element.drawSelection || element.wrapped) {
                clipPadding = trailingWidth + padding.right;
            }

            if (rx >= bounds.left && rx < width + clipPadding && ry >= bounds.top
                    && ry < bounds.bottom) {
                return i;
            }
        }
        return -1;
    }

    public float getContentHeight() {
        return bounds.height();
    }

    public float getContentWidth() {
        return bounds.width();
    }

    /**
     * Height of the first item, or 0 when there are none.
     */
    public float getFirstOffset() {
        if (items.size() == 0) {
            return 0;
        }
        return items.get(0).getHeight();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public TextBlock getFocusedItem() {
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            return items.get(selectedIndex);
        }
        return null;
    }

    /**
     * Places one item under bounds.bottom and grows bounds to include it. substitute is true when
     * the item's element list is not the Expression's current cell list, meaning the cells changed
     * since the last layout. Only then is the Expression's saved selection reapplied.
     */
    protected TextBlock layoutItem(MeasureContext renderer, RectF bounds, TextBlock element) {
        Expression caretData = element.caret;
        boolean substitute = element.getElements() != caretData.getCells();

        int contentWidth = width - padding.left - padding.right;
        element.width = contentWidth;
        element.setBackground(backgroundDrawable);
        element.setFocusDrawable(prefixDrawable, false);
        element.setStartHandleDrawable(markerDrawable);
        element.setCursorDrawable(getPlaceholder());
        element.layoutChildren(caretData.getLayout(), renderer);

        element.setElements(caretData.getCells());
        element.layout(renderer, this);

        RectF itemBounds = element.getBounds();

        // x is the alignment offset plus the Expression's stored shift. Example: contentWidth 300,
        // shift 0, item width 100. Right gives 200, Center gives 150 - 50 = 100, and Left gives 0.
        // With no alignment the item is placed as for Left.
        float shiftX = caretData.getShiftX();
        if (alignment != null) {
            switch (alignment) {
                case Right:
                    element.setX(contentWidth + shiftX - itemBounds.width());
                    break;
                case Center:
                    element.setX((contentWidth / 2f) + shiftX - (itemBounds.width() / 2));
                    break;
                case Left:
                    element.setX(shiftX);
                    break;
            }
        } else {
            element.setX(shiftX);
        }
        caretData.setShiftX(shiftX);

        // Setting y to the running bottom minus the item's top puts its top edge exactly at that
        // bottom, so consecutive items touch without overlapping.
        element.setY(bounds.bottom - itemBounds.top);

        element.breakListener = caretData.getError();
        element.setParent(this);

        if (substitute) {
            element.selectElement(null, -1, -1);
            element.setSelection(caretData.getSelStart(), caretData.getSelEnd());
        }

        // While the Expression is still editable, the sizes it stored earlier act as minimums by
        // extending the bottom and right edges; otherwise the measured sizes are saved back into
        // it.
        if (caretData.isEditable()) {
            float w0 = caretData.getWidth();
            if (w0 > itemBounds.height()) {
                itemBounds.bottom += w0 - itemBounds.height();
            }
            float h0 = caretData.getHeight();
            if (h0 > itemBounds.width()) {
                itemBounds.right += h0 - itemBounds.width();
            }
        } else {
            caretData.setWidth(itemBounds.height());
            caretData.setHeight(itemBounds.width());
        }

        // Marker space is added only to this copy, which feeds the union, not to the item's own
        // bounds. An error wins over the trailing marker, and the trailing marker needs a note and
        // empty text. Both flags are reset on every layout.
        RectF rcBounds = new RectF(itemBounds);
        rcBounds.offset(element.getX(), element.getY());
        element.drawSelection = false;
        element.wrapped = false;
        if (errorDrawable != null && element.breakListener != null) {
            rcBounds.right += errorWidth;
        } else if (trailingDrawable != null && caretData.hasNote() && TextUtils.isEmpty(caretData.getText())) {
            element.drawSelection = true;
            rcBounds.right += trailingWidth;
        } else if (extraDrawable != null) {
            element.wrapped = true;
            rcBounds.right += trailingWidth;
        }
        bounds.union(rcBounds);

        return element;
    }

    public void setPrefixDrawable(Drawable startHandleDrawable) {
        prefixDrawable = startHandleDrawable;
    }

    public void setErrorDrawable(Drawable errorDrawable) {
        if (errorDrawable != null) {
            errorDrawable.setBounds(0, 0, errorWidth = errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
        }
        this.errorDrawable = errorDrawable;
    }

    public void setMarkerDrawable(Drawable markerDrawable) {
        this.markerDrawable = markerDrawable;
    }

    /**
     * Moves focus from the old item to the new one; an out-of-range index is stored but focuses
     * nothing.
     */
    public void setSelectedIndex(int index) {
        if (selectedIndex != index) {
            TextBlock old = getFocusedItem();
            if (old != null) {
                old.setFocused(false);
            }
            selectedIndex = index;
            old = getFocusedItem();
            if (old != null) {
                old.setFocused(true);
            }
        }
    }

    @Override
    public void collectLeaves(List array) {
    }

    @Override
    public void layout(MeasureContext renderer, LayoutBox parent) {
        RectF r = new RectF();
        for (int i = 0; i < items.size(); i++) {
            TextBlock element = items.get(i);

            if (element.caret.getLayout() == null) {
                RowNode layout = createNode(renderer);
                element.caret.setLayout(layout);
            }

            element = layoutItem(renderer, r, element);

            if (selectedIndex == i) {
                element.setFocused(true);
            }
        }

        bounds = r;
    }

    /**
     * The padding read here sets the content width and the offset of the side drawables, so this
     * must run before layout.
     */
    public void setBackgroundDrawable(Drawable backgroundDrawable) {
        if (backgroundDrawable != null) {
            backgroundDrawable.getPadding(padding);
        } else {
            padding.setEmpty();
        }

        this.backgroundDrawable = backgroundDrawable;
    }

    public void setPlaceholder(Drawable placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect clip = canvas.getClipBounds();
        float top = clip.top;
        float bottom = clip.bottom;

        canvas.save();

        // draw visible items
        for (Iterator list = items.listIterator(); list.hasNext(); ) {
            TextBlock element = (TextBlock) list.next();
            if (element == null) {
                continue;
            }

            RectF rc = element.getBounds();
            if (element.getY() + rc.bottom < top || element.getY() + rc.top > bottom) {
                continue;
            }

            canvas.translate(element.getX(), element.getY());
            element.draw(canvas);
            if (errorDrawable != null && element.breakListener != null) {
                float x0 = element.getWidth() + padding.right;
                float y0 = padding.top;

                canvas.translate(x0, y0);
                errorDrawable.draw(canvas);
                canvas.translate(-x0, -y0);
            } else if (element.drawSelection && element.focused) {
                float x0 = element.getWidth() + padding.right;
                float y0 = padding.top;

                canvas.translate(x0, y0);
                trailingDrawable.draw(canvas);
                canvas.translate(-x0, -y0);
            } else if (element.wrapped && element.focused) {
                float x0 = element.getWidth() + padding.right;
                float y0 = padding.top;

                canvas.translate(x0, y0);
                extraDrawable.draw(canvas);
                canvas.translate(-x0, -y0);
            }

            canvas.translate(-element.getX(), -element.getY());
        }

        canvas.restore();
    }

    /**
     * Returns the last item's y position (its layout origin), not the bottom of its bounds.
     */
    public float getContentBottom() {
        if (items.size() == 0) {
            return 0;
        }
        return items.get(items.size() - 1).getY();
    }

    public Drawable getPlaceholder() {
        return placeholder;
    }

    public List<TextBlock> getItems() {
        return items;
    }

    public TextBlock getItem(int i) {
        if (i >= 0 && i < items.size()) {
            return items.get(i);
        }
        return null;
    }

    public void setTrailingDrawable(Drawable notificationDrawable) {
        if (notificationDrawable != null) {
            notificationDrawable.setBounds(0, 0, trailingWidth = notificationDrawable.getIntrinsicWidth(), notificationDrawable.getIntrinsicHeight());
        }
        this.trailingDrawable = notificationDrawable;
    }

    public Rect getPadding() {
        return padding;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
