package us.evveno.android.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.expr3.TextBlock;

/**
 * One row of the legend: the item's laid-out label, its detail label below when the item shows
 * detail, and its error message, if any, under them.
 */
public class LegendItemView extends View {

	private LegendLayer.LegendItem item;
	private ItemListener controller;
	private final Paint errorPaint = new Paint();

	public LegendItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		errorPaint.setAntiAlias(true);
		errorPaint.setTextSize(context.getResources().getDimension(us.evveno.android.R.dimen.legend_text_size));
		errorPaint.setColor(androidx.core.content.ContextCompat.getColor(context, us.evveno.android.R.color.colorError));
	}

	public LegendLayer.LegendItem getItem() {
		return item;
	}

	public void setItem(LegendLayer.LegendItem item) {
		this.item = item;
		refresh();
	}

	public ItemListener getController() {
		return controller;
	}

	public void setController(ItemListener controller) {
		this.controller = controller;
	}

	/** Measures and draws again, after the item's labels or flags changed. */
	public void refresh() {
		requestLayout();
		invalidate();
	}

	private TextBlock secondary() {
		return item != null && item.hasDetail() ? item.secondaryElement : null;
	}

	private String errorText() {
		return item != null && item.text != null ? item.text.message : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float w = 0;
		float h = 0;
		if (item != null && item.primaryElement != null) {
			RectF b = item.primaryElement.getBounds();
			w = b.width();
			h = b.height();
		}
		TextBlock secondary = secondary();
		if (secondary != null) {
			RectF b = secondary.getBounds();
			w = Math.max(w, b.width());
			h += b.height();
		}
		String error = errorText();
		if (error != null) {
			w = Math.max(w, errorPaint.measureText(error));
			h += errorPaint.getFontSpacing();
		}
		setMeasuredDimension(
				resolveSize(Math.round(w) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(Math.round(h) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (item == null) {
			return;
		}
		float y = getPaddingTop();
		y = drawNode(canvas, item.primaryElement, y);
		y = drawNode(canvas, secondary(), y);
		String error = errorText();
		if (error != null) {
			canvas.drawText(error, getPaddingLeft(), y - errorPaint.ascent(), errorPaint);
		}
	}

	/** Draws the node with its top left at the left padding and y; returns the y below it. */
	private float drawNode(Canvas canvas, TextBlock node, float y) {
		if (node == null) {
			return y;
		}
		RectF box = node.getBounds();
		float dx = getPaddingLeft() - box.left;
		float dy = y - box.top;
		canvas.translate(dx, dy);
		node.draw(canvas);
		canvas.translate(-dx, -dy);
		return y + box.height();
	}
}
