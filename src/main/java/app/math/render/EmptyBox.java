/*
 * A box with no content: the shared EMPTY instance has empty bounds, draws nothing, adds no leaves
 * and returns the attributes it was built with.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.List;

public class EmptyBox extends LayoutBox {
	public static final EmptyBox EMPTY = new EmptyBox(new LayoutAttributes());

	private LayoutAttributes attributes;

	/**
	 * Private, so EMPTY is the only instance; bounds start as an empty rectangle.
	 */
	private EmptyBox( LayoutAttributes attrs) {
		super(attrs);
		this.attributes = attrs;
		this.bounds = new RectF();
	}

	@Override
	public void layout( MeasureContext measureContext, LayoutBox parent) {
		super.layout(measureContext, parent);
	}

	@Override
	public void collectLeaves( List result) {
	}

	@Override
	public void draw( Canvas canvas) {
	}

	@Override
	public LayoutAttributes getBox() {
		return this.attributes;
	}

	@Override
	public String toString() {
		return "MNone []";
	}
}
