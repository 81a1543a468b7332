package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import editing.BoxAnnotation;
import editing.BoxMetrics;
import formula.units.MColor;

/** Base class for layout elements. */
public abstract class LayoutBox implements Layoutable {
	/** Vertical distance, in user units, from the box baseline to its center. */
	protected float baseShift;

	/** The bounding box in local coordinates of this layout different for each box */
	protected RectF bounds;
	/** The context of this box. */
	protected Style context;
	/** The extra information bound by the model. */
	protected BoxAnnotation extraInfo;
	/** The assigned label of this element. */
	protected String label;
	/** Parent box. */
	protected LayoutBox parent;
	/** Paint used when drawing. */
	protected Paint paint;
	/** LayoutState of this box. */
	protected VisualState state = VisualState.Normal;
	/** Styling information bound from source model. */
	protected BoxMetrics styleInfo;

	/** Offsets within the parent box. */
	protected float x, y;

	/**
	 * Constructor for a box, extending an idealized specification
	 */
	public LayoutBox(LayoutAttributes attrs) {
		this.label = attrs.name;
		this.styleInfo = attrs.styleInfo;
		this.extraInfo = attrs.extraInfo;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public boolean hasExtra() {
		// Unbound boxes return -1 from this and the other index lookups.
		return extraInfo != null ? extraInfo.marked : false;
	}

	public boolean hasStyle() {
		return styleInfo != null;
	}

	public boolean isFixed() {
		return styleInfo != null ? styleInfo.fixed : false;
	}

	public boolean isHidden() {
		return styleInfo != null ? styleInfo.hidden : false;
	}

	public boolean isStretchable() {
		return false;
	}

	public boolean isStretchy() {
		return styleInfo != null ? styleInfo.stretchy : false;
	}

	@Override
	public void layout(MeasureContext ctx, LayoutBox box) {
		parent = box;
	}

	/**
	 * Utility pads the provided bounds box with the margin of the provided
	 * context.
	 */
	protected void padBounds(MeasureContext ctx, RectF b, boolean compact) {
		// Fixed boxes take the ctx margin and win over marked ones, which take the outer margin.
		// Compact halves top and bottom with integer division, so a top margin of 5 adds 2.
		if (styleInfo != null && styleInfo.fixed) {
			Rect padv = ctx.getMargin();
			if (padv != null) {
				b.left -= padv.left;
				b.right += padv.right;
				if (compact) {
					b.top -= padv.top / 2;
					b.bottom += padv.bottom / 2;
				} else {
					b.top -= padv.top;
					b.bottom += padv.bottom;
				}
			}
		} else if (extraInfo != null && extraInfo.marked) {
			Rect padv = ctx.getOuterMargin();
			if (padv != null) {
				b.left -= padv.left;
				b.right += padv.right;
				if (compact) {
					b.top -= padv.top / 2;
					b.bottom += padv.bottom / 2;
				} else {
					b.top -= padv.top;
					b.bottom += padv.bottom;
				}
			}
		}
	}

	/** Returns the attribute extension used by this element. */
	public abstract LayoutAttributes getBox();

	public abstract void collectLeaves(List<LayoutBox> ml);

	/**
	 * Needs layout to have set paint and bounds, and setContext to have filled mathBackground; a
	 * zero ARGB skips the fill.
	 */
	public void draw(Canvas ctx) {
		MColor mc = getBox().mathBackground;
		if (mc.getArgb() != 0) {
			paint.setColor(mc.getArgb());
			ctx.drawRect(bounds, paint);
		}
	}

	/** Returns any extra vertical space devolved to this subtree. */
	public float getExtraHeight() {
		return 0f;
	}

	/**
	 * Returns the bounding box in local coordinates of this layout different
	 * for each box
	 * 
	 * @return the RectF bound
	 */
	public RectF getBounds() {

		return bounds;
	}

	/**
	 * This will get extra information bound by the model
	 * 
	 * @return the extraInfo
	 */
	public BoxAnnotation getExtraInfo() {
		return extraInfo;
	}

	/**
	 * Returns the label held by the extra information, if any.
	 * 
	 * @return the assigned label
	 */
	public String getLabel() {
		return extraInfo != null ? extraInfo.label : null;
	}

	/**
	 * Returns the x extent of the specified character, where zero is the
	 * leftmost extent of the bounding box, and +ve is to the right. Only the
	 * low 12 bits of the index are used.
	 */
	public float getXAt(int index) {
		if (styleInfo != null) {
			// For an empty span atStart picks the edge; otherwise the low 12 bits (0x2005 reads as
			// 5) are compared with start.
			if (styleInfo.start == styleInfo.end) {
				if (styleInfo.atStart)
					return bounds.left;
				return bounds.right;
			}
			int cix = index & 0xFFF;
			if (cix > styleInfo.start)
				return bounds.right;
			else
				return bounds.left;
		}
		// Float.MIN_VALUE is the smallest positive float, not a negative sentinel.
		return Float.MIN_VALUE;
	}

	public BoxMetrics getStyleInfo() {
		return styleInfo;
	}

	/** Returns the bounding box of this element. */
	public RectF getBoundsRef() {
		return bounds;
	}

	/**
	 * This will get The parent box.
	 * 
	 * @return the parent box
	 */
	public LayoutBox getParent() {
		return parent;
	}

	/**
	 * Returns a currently valid caret position: a position code in the high
	 * bits combined with a char index.
	 */
	public int getCaretIndex(float x) {
		if (styleInfo != null) {
			if (styleInfo.start == styleInfo.end) {
				// For an empty span, frontCode applies only left of center, then backCode, then
				// the 0x3000000 code; each is ORed with end.
				if (styleInfo.frontCode != 0 && x < bounds.centerX()) {
					return styleInfo.end | styleInfo.frontCode;
				} else if (styleInfo.backCode != 0) {
					return styleInfo.end | styleInfo.backCode;
				} else {
					return styleInfo.end | 0x3000000;
				}
			}
			// A normal identifier, finds the closest align boundary to the
			// tap location
			if (x < bounds.centerX())
				return styleInfo.start | 0x1000000;
			else
				return styleInfo.end | 0x2000000;
		} else {
			return -1;
		}
	}

	/**
	 * Returns the state of this element.
	 * 
	 * @return the state
	 */
	public VisualState getState() {
		return state;
	}

	/**
	 * Returns the formatting context of this element.
	 * 
	 * @return the context
	 */
	public Style getContext() {
		return context;
	}

	/**
	 * Returns the bounding box of this instance.
	 */
	public RectF getBoundsCopy() {
		return new RectF(bounds);
	}

	public int getRightIndex() {
		if (styleInfo != null)
			return styleInfo.end;
		return -1;
	}

	public int getLeadingIndex(float x) {
		if (styleInfo == null)
			return -1;
		// A multi-char ordinary refines this in the actual element.
		return styleInfo.end;
	}

	public int getLeftIndex() {
		if (styleInfo != null)
			return styleInfo.start;
		return -1;
	}

	public int getTrailingIndex(float x) {
		if (styleInfo == null)
			return -1;
		return styleInfo.start;
	}

	public String getName() {
		return label;
	}

	/**
	 * Returns the x-coordinate of this layout, summed over all parent boxes.
	 */
	public float getAbsoluteX() {
		// Sums x up the parent chain set by layout or setParent; before that, only this box's own
		// x counts.
		float ax = x;
		LayoutBox ml = parent;
		while (ml != null) {
			ax += ml.x;
			ml = ml.parent;
		}
		return ax;
	}

	/** Returns the y-coordinate of this layout, summed over all parent boxes. */
	public float getAbsoluteY() {
		float ay = y;
		LayoutBox ml = parent;
		while (ml != null) {
			ay += ml.y;
			ml = ml.parent;
		}
		return ay;
	}

	/**
	 * @param parent
	 *            the parent to set
	 */
	public void setParent(LayoutBox parent) {
		this.parent = parent;
	}

	/**
	 * @param state
	 *            the state of the layout box while rendering to set
	 */
	public void setState(VisualState state) {
		this.state = state;
	}

	public void setColor(MColor colorOpt) {
		// Writes into the spec itself, not into this box.
		getBox().mathBackground = colorOpt;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	@Override
	public void setContext(Style context) {
		// Colors are copied only when unset, so once filled, a later context no longer changes the
		// spec's colors.
		this.context = context;
		LayoutAttributes spec = getBox();
		if (spec != null) {
			if (spec.mathColor == null)
				spec.mathColor = context.mathColor;
			if (spec.mathBackground == null)
				spec.mathBackground = context.mathBackground;
		}
	}

	// inner classes

	public enum VisualState {
		Normal, Active, Inactive, Invisible
	}

}
