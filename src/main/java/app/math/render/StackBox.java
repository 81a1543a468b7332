/*
 * Lays out rows held in a GroupLayout and places the result vertically by the alignment setting.
 * layout runs the group through its sizing passes, lays it out, spreads rows by the measured
 * widths and spacing, then shifts the bounds and records the group's offset. draw and
 * collectLeaves delegate to the group at that offset.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class StackBox extends LayoutBox {

	protected AlignedAttributes attributes;
	protected float ascent;
	protected List lines;
	protected static boolean debugEnabled;
	protected static Paint debugPaint;
	protected float spacing;

	protected GroupLayout group;

	public StackBox(AlignedAttributes attributes2) {
		super(attributes2);
		attributes = attributes2;
		// The group gets its own attributes, sharing only debug borders and color with this box.
		GroupAttributes ga = new GroupAttributes();
		ga.debugBorders = attributes.debugBorders;
		ga.mathColor = attributes.mathColor;
		this.group = new GroupLayout(ga);
	}

	public boolean isStretchable() {
		return group.isStretchable();
	}

	public AlignedAttributes getBox() {
		return attributes;
	}

	public GroupLayout getGroup() {
		return group;
	}

	@Override
	public void setContext(Style context) {
		super.setContext(context);
		group.setContext(context);
	}

	@Override
	public void layout( MeasureContext measureContext, LayoutBox parent) {
		super.layout(measureContext, parent);
		paint = new Paint(measureContext.getPaint());
		paint.setTextSize(context.baseSize);
		ascent = measureContext.getAxisHeight(paint);
		group.setOffset(0);
		group.applyPass(attributes.alignment);
		int height = group.getHeight();
		int ascent2 = group.getAscent();
		// Sizing is repeated once more when the first sized pass changed the height.
		group.layoutSized(attributes.alignment, height, ascent2);
		if (group.getHeight() != height) {
			group.layoutSized(attributes.alignment, group.getHeight(), ascent2);
			group.getHeight();
		}
		group.linkNext( null);
		group.layout(measureContext, this);
		spacing = measureContext.measure(attributes.variant, paint);
		List lines = group.getWidths();
		this.lines = lines;
		group.layoutWithWidths(lines, spacing, attributes.side);
		RectF bounds = new RectF(group.getBounds());
		this.bounds = bounds;
		float centerY = bounds.centerY();
		// Vertical shift: center and baseline both put the middle at 0, axis puts it at the math
		// axis height, bottom and top put that edge at 0. With top -20 and bottom 10, center gives
		// -15 and 15.
		if (attributes.verticalAlign.alignment != null) {
			switch (attributes.verticalAlign.alignment) {
			case axis: {
				this.bounds.offset(0.0f, ascent - centerY);
			}
				break;
			case center: {
				this.bounds.offset(0.0f, - centerY);
			}
				break;
			case baseline: {
				this.bounds.offset(0.0f, - centerY);
			}
				break;
			case bottom: {
				this.bounds.offset(0.0f, - this.bounds.bottom);
			}
				break;
			case top: {
				this.bounds.offset(0.0f, - this.bounds.top);
			}
				break;
			}
		}
		// Bounds move so left is 0, and the group is offset by the old left so content stays in
		// place.
		this.group.x = -this.bounds.left;
		this.group.y = this.bounds.top;
		this.bounds.offset(- this.bounds.left, 0.0f);
	}

	@Override
	public void collectLeaves( List result) {
		group.collectLeaves(result);
	}

	@Override
	public void draw( Canvas canvas) {
		super.draw(canvas);
		if (debugEnabled && debugPaint == null) {
			debugPaint = new Paint();
			debugPaint.setStyle(Paint.Style.STROKE);
			debugPaint.setStrokeWidth(0.0f);
			debugPaint.setColor(-32640);
		}
		canvas.translate(group.x, group.y);
		group.draw(canvas);
		canvas.translate(-group.x, -group.y);
	}

	@Override
	public String toString() {
		return "MStack [group=" + group + "]";
	}
}
