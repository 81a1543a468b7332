/*
 * Wraps an optional single element as a one-column cell and draws strike lines across it.
 * applyStyle takes the strike set from a cell's notations, layout measures the element,
 * layoutWithWidths aligns it inside the column width, and draw renders the element and then the
 * strikes inside the bounds. With no element the box is empty and draw does nothing beyond the
 * base class.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class StrikeDecorator extends LayoutBox {
	protected AlignedAttributes.Side alignment;
	protected LayoutAttributes attributes;
	private LayoutBox element;
	private EnumSet strikes;
	private float availableWidth;
	protected boolean suppressChild;

	protected static Paint debugPaint;
	protected static boolean debugBorders = false;
	
	public StrikeDecorator(LayoutAttributes attributes) {
		super(attributes);
		this.attributes = attributes;
	}

	@Override
	public boolean isStretchable() {
		if (element == null) {
			return true;
		}
		return element.isStretchable();
	}
	
	public void applyStyle(MatrixCell cell, int columnIndex) {
		// A null cell leaves the current strike set unchanged.
		if (cell != null) {
			strikes = cell.attributes.notations;
		}
	}
	
	public int getSpanCount() {
		return 1;
	}

	public List getWidths() {
		// Reports one column whose width is the current bounds width, so layout must already have
		// set bounds.
		return Collections.singletonList(bounds.width());
	}
	
	public LayoutBox getElement() {
		return element;
	}
	
	public void layoutWithWidths(List<Float> widths, float columnSpacing, AlignedAttributes.Side alignment) {
		// Only the first width is used; left alignment, or any side other than center and right,
		// leaves the element at x 0. With 50 available and a child right edge of 30, center shifts
		// the element by 10 and right by 20.
		availableWidth = widths.get(0).floatValue();
		this.alignment = alignment;
		bounds = new RectF();
		
		if (element != null) {
			RectF childBounds = element.getBounds();
			float xshift = 0;
			switch (alignment) {
			case center:
				xshift = (availableWidth - childBounds.right) / 2;
				xshift += 0;
				break;
			case right:
				xshift = availableWidth - childBounds.right;
				xshift += 0;
				break;
			}
			element.x = xshift;
			element.y = 0;
			element.parent = this;
			
			// Bounds are the element's bounds moved by the same shift.
			bounds = new RectF(childBounds);
			bounds.offset(element.x,  0);
		}
	}
	
	public void setElement(LayoutBox element) {
		this.element = element;	
	}
	
	@Override
	public void setContext(Style style) {
		super.setContext(style);
		if (element != null) {
			element.setContext(style);
		}
	}
	
	@Override
	public void layout(MeasureContext context, LayoutBox parent) {
		super.layout(context, parent);
		
		paint = new Paint(context.getPaint());
		paint.setTextSize(this.context.baseSize);
		
		if (element != null) {
			// Stroke width and the axis-height baseShift are set only when there is an element to
			// strike.
			paint.setStrokeWidth(1.0f);
			baseShift = context.getAxisHeight(paint);
			element.layout(context, this);
			bounds = new RectF(element.getBounds());
		} else {
			bounds = new RectF();
		}
		
		padBounds(context, bounds, this.context.compact);
	}

	@Override
	public void collectLeaves(List<LayoutBox> elements) {
		if (element != null) {
			element.collectLeaves(elements);
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		if (element == null) {
			return;
		}
		
		if (debugBorders && debugPaint == null) {
			debugPaint = new Paint();
			debugPaint.setStyle(Paint.Style.STROKE);
			debugPaint.setStrokeWidth(1);
			debugPaint.setColor(0xff8080ff);
		}

		canvas.translate(element.x,  element.y);
		// suppressChild hides the element, but the strike lines are still drawn.
		if (!suppressChild) {
			element.draw(canvas);
		}
		if (strikes != null) {
			// Strike lines use the attributes' math color, which must be non-null here.
			paint.setColor(attributes.mathColor.getArgb());
			Iterator it = strikes.iterator();
			while (it.hasNext()) {
				NotationAttributes.Notation strike = 
					(NotationAttributes.Notation)it.next();
				// Only the four strike notations draw; enclosure notations such as Box or Circle
				// fall through the switch with no effect.
				switch (strike) {
				case UpDiagonalStrike:
					canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.top, paint);
					break;
				case DownDiagonalStrike:
					canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.bottom, paint);
					break;
				case HorizontalStrike:
					canvas.drawLine(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(), paint);
					break;
				case VerticalStrike:
					canvas.drawLine(bounds.centerX(), bounds.top, bounds.centerX(), bounds.bottom, paint);
					break;
				}
			}
		}
		canvas.translate(-element.x,  -element.y);
	}
	
	@Override
	public LayoutAttributes getBox() {
		return attributes;
	}
	
	@Override
	public String toString() {
		return "MSData [element=" + element + "]";
	}

}
