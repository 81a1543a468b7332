/*
 * Shows one laid-out math element, a LayoutBox, as a plain View. The element's bounds give the
 * view's minimum size. The canvas is shifted so the box's top-left corner is drawn at the view's
 * origin, and getTextAt uses the same shift to map points back into the element. Width can be
 * capped by maxWidth, and setElement triggers a new layout when the element changes.
 */
package us.evveno.android.graph;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import us.evveno.android.R;

import app.math.render.LayoutBox;

import app.expr3.TextBlock;

public class MLElementView extends View {

	private LayoutBox element;
	private int maxWidth;

	public MLElementView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MLElementView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MLElementView, defStyle, 0);
		// 0 means no cap on the measured width.
		maxWidth = a.getDimensionPixelSize(0, 0);
		a.recycle();
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Content height plus vertical padding, cut to the spec size under AT_MOST; with no
			// element, View's default minimum is used.
			result = getSuggestedMinimumHeight() + getPaddingTop()
					+ getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Unlike height, width ignores an AT_MOST size and is cut only by maxWidth. For
			// example, 300 px of content plus 8 px padding on each side gives 316, which a
			// maxWidth of 250 reduces to 250.
			result = getSuggestedMinimumWidth() + getPaddingLeft()
					+ getPaddingRight();
			if (maxWidth > 0 && result > maxWidth) {
				result = maxWidth;
			}
		}

		return result;
	}

	/**
	 * Returns the name of the element at the given point, which is given in
	 * the coordinates of the ancestor view.
	 */
	public String getTextAt(float x, float y, View ancestor) {
		if (element != null) {
			View current = this;
			// ancestor must be on the parent chain. The loop subtracts this view's offsets and
			// those of each view between, but not the ancestor's own, so x and y end in this
			// view's coordinates.
			do {
				x -= current.getLeft();
				y -= current.getTop();
				ViewParent parent = current.getParent();
				current = ((View) parent);
			} while (current != ancestor);
			RectF box = element.getBounds();
			// Adding the box's left and top undoes the shift applied in onDraw; element must be a
			// TextBlock for this cast.
			LayoutBox child = ((TextBlock) element).findElementAt(
					x + box.left, y + box.top, null);
			if (child != null) {
				return child.getName();
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#getBaseline()
	 */
	@Override
	public int getBaseline() {
		if (element != null) {
			// Distance from the view's top to the element's baseline; -1 tells layouts the view
			// has no baseline.
			return Math.round(element.getExtraHeight()
					- element.getBounds().top);
		}
		return -1;
	}

	public LayoutBox getElement() {
		return element;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#getSuggestedMinimumHeight()
	 */
	@Override
	protected int getSuggestedMinimumHeight() {
		return element != null ? Math.round(element.getBounds().height())
				: super.getSuggestedMinimumHeight();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#getSuggestedMinimumWidth()
	 */
	@Override
	protected int getSuggestedMinimumWidth() {
		return element != null ? Math.round(element.getBounds().width())
				: super.getSuggestedMinimumWidth();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (element != null) {
			RectF box = element.getBounds();
			// Moves the element's top-left corner to the view's origin; the second translate
			// restores the canvas for whatever is drawn later.
			canvas.translate(-box.left, -box.top);
			element.draw(canvas);
			canvas.translate(box.left, box.top);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w, h;

		//Measure Width
		w = measureWidth(widthMeasureSpec);

		//Measure Height
		h = measureHeight(heightMeasureSpec);

		//MUST CALL THIS
		setMeasuredDimension(w, h);
	}

	public void setElement(LayoutBox element) {
		// Only a new reference triggers a layout; changes made inside the same element are not
		// measured again here.
		if (element != this.element) {
			this.element = element;
			requestLayout();
		}
	}

	/**
	 * @param maxWidth the maxWidth to set
	 */
	public void setMaxWidth(int maxWidth) {
		// The new cap takes effect at the next measure pass, since no layout is requested.
		this.maxWidth = maxWidth;
	}

}
