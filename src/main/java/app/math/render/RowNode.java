/*
 * Lays out a horizontal row of child boxes and draws them left to right. setContext hands each
 * child still without a style the row style, cloned only when the row element sets a typeface;
 * layout measures children not yet measured and packs them edge to edge from x 0. If any child is
 * a stretchy operator, a second pass stretches those operators from the first pass's vertical
 * extent and packs again. The empty flag, recomputed on every child change, is true only when
 * every child is stretchable and serves as the row's own stretchability.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tree.ChildContainer;

public class RowNode extends LayoutBox implements ChildContainer {

	/**
	 * Static, so turning it on outlines the bounds of every row and its children, plus lines from
	 * each child's origin.
	 */
	protected static boolean debugDraw;

	protected static Paint debugPaint;

	protected FormulaRoot element;

	protected List children;

	protected Map properties;

	protected boolean empty;

	public RowNode(final FormulaRoot element) {
		super(element);
		this.element = element;
	}

	@Override
	public boolean isStretchable() {
		return empty;
	}

	@Override
	public FormulaRoot getBox() {
		return element;
	}

	public Map getProperties() {
		return properties;
	}

	public void setChildren(final List children) {
		this.children = children;
		updateEmpty();
	}

	/** Appends a child; a row built without children starts a list of its own. */
	public void addChild(final LayoutBox child) {
		// A row built without children gets its list lazily here.
		if (children == null)
			children = new ArrayList();
		children.add(child);
		updateEmpty();
	}

	public void setChild(final LayoutBox child) {
		// Replaces the list with a new single-element list.
		children = new ArrayList(Collections.singletonList(child));
		updateEmpty();
	}

	protected void updateEmpty() {
		// Starts true so a row with no children counts as empty; the first non-stretchable child
		// clears it.
		empty = true;
		for (final Iterator i = children.iterator(); i.hasNext();)
			if (!((LayoutBox) i.next()).isStretchable()) {
				empty = false;
				break;
			}
	}

	@Override
	public List getChildren() {
		return children;
	}

	@Override
	public void setContext(final Style context) {
		super.setContext(context);
		Style dc = context.inherit(element);
		for (final Iterator i = children.iterator(); i.hasNext();) {
			final LayoutBox child = (LayoutBox) i.next();
			// Children already given a style keep it, so the row never overrides an earlier
			// setContext.
			if (child.context == null)
				child.setContext(dc);
		}
	}

	@Override
	public void layout(final MeasureContext measureCtx, final LayoutBox parent) {
		super.layout(measureCtx, parent);
		paint = new Paint(measureCtx.getPaint());
		final Style dc = context;
		paint.setTextSize(dc.baseSize);
		boolean stretchOp = false;
		for (final Iterator i = children.iterator(); i.hasNext();) {
			final LayoutBox child = (LayoutBox) i.next();
			// Children whose bounds are already set are not laid out a second time.
			if (child.getBounds() == null)
				child.layout(measureCtx, this);
			if (child instanceof OperatorBox
					&& ((OperatorBox) child).isStretchy2())
				stretchOp = true;
		}
		layoutChildren(measureCtx, stretchOp);
	}

	protected void layoutChildren(final MeasureContext measureCtx,
			final boolean stretchOp) {
		bounds = new RectF();
		float xSoFar = 0;
		LayoutBox ch;
		for (final Iterator i = children.iterator(); i.hasNext();) {
			ch = (LayoutBox) i.next();
			final RectF chbounds = new RectF(ch.getBounds());
			final float leftDelta = chbounds.left;
			// x moves each child's left edge to xSoFar: after 10 px of row, a child whose bounds
			// start at -2 gets x 12.
			ch.x = xSoFar - leftDelta;
			ch.y = 0;
			// The copied bounds are moved to abut the row's right edge, so the union grows by
			// exactly the child's width.
			chbounds.offset(bounds.right - leftDelta, 0);
			bounds.union(chbounds);
			xSoFar += chbounds.width();
		}
		if (stretchOp) {
			paint.setTextSize(context.baseSize);
			float axisY = measureCtx.getAxisHeight(paint);
			// The stretch limits come from the first pass: top -20 and bottom 6 give minY -19 and
			// maxY 5.7.
			float minY = bounds.top * .95f, maxY = bounds.bottom * .95f;
			// Packing restarts from scratch because stretching can change operator widths and
			// bounds.
			bounds = new RectF();
			xSoFar = 0;
			for (final Iterator i = children.iterator(); i.hasNext();) {
				ch = (LayoutBox) i.next();
				if (ch instanceof OperatorBox) {
					final OperatorBox op = (OperatorBox) ch;
					if (op.isStretchy2())
						op.stretchTo(minY, maxY, axisY);
				}
				final RectF chbounds = new RectF(ch.getBounds());
				final float leftDelta = chbounds.left;
				ch.x = xSoFar - leftDelta;
				ch.y = 0;
				chbounds.offset(bounds.right - leftDelta, 0);
				bounds.union(chbounds);
				xSoFar += chbounds.width();
			}
		}
		padBounds(measureCtx, bounds, context.compact);
	}

	@Override
	public void collectLeaves(final List target) {
		for (final Iterator i = children.iterator(); i.hasNext();)
			((LayoutBox) i.next()).collectLeaves(target);
	}

	@Override
	public void draw(final Canvas cnv) {
		super.draw(cnv);
		RectF bbox = getBounds();
		if (debugDraw)
			if (debugPaint == null) {
				debugPaint = new Paint();
				debugPaint.setStyle(Paint.Style.STROKE);
				debugPaint.setStrokeWidth(0f);
			}
		if (debugDraw) {
			debugPaint.setColor(0xFFFF8080);
			cnv.drawRect(bbox, debugPaint);
		}
		// save and restore guard the canvas transform around the loop in addition to undoing each
		// child's translate.
		cnv.save();
		for (final Iterator i = children.iterator(); i.hasNext();) {
			final LayoutBox child = (LayoutBox) i.next();
			cnv.translate(child.x, child.y);
			if (debugDraw) {
				final RectF childBox = child.getBounds();
				debugPaint.setColor(0xFF80FF80);
				cnv.drawRect(childBox, debugPaint);
				debugPaint.setColor(0xFF8080FF);
				cnv.drawLine(0, 0, 0, childBox.top, debugPaint);
				cnv.drawLine(0, 0, childBox.right, 0, debugPaint);
			}
			child.draw(cnv);
			cnv.translate(-child.x, -child.y);
		}
		cnv.restore();
	}

	@Override
	public String toString() {
		return "MRow [children=" + children + "]";
	}

}
