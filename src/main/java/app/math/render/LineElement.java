/*
 * Draws a horizontal rule as one member of an aligned group, spanning a number of columns.
 * applyPass and layoutSized set the column count and a vertical offset for the alignment pass;
 * both read offsetX, which comes from setOffset. layout computes the stroke thickness and the
 * starting bounds, and layoutWithWidths then widens the bounds over the final column widths. draw
 * strokes through the vertical centre of the bounds.
 */
package app.math.render;

import app.math.render.AlignedAttributes.HorizontalAlign;
import app.math.render.AlignedAttributes.Side;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Collections;
import java.util.List;

import formula.units.BorderWidth;
import formula.units.MLength;
import formula.units.MLength.LengthUnit;

public class LineElement extends AbstractGroupLayout
{
    protected MatrixStyle style;
    /**
     * Stroke width in pixels; draw skips the rule when it is 0 or less.
     */
    protected float thickness;
    protected int offsetX;
    protected int offsetY;
    protected int count;
    
    public static final MLength defaultThickness = new MLength(1.5f, LengthUnit.dp);

    public LineElement(MatrixStyle style)
    {
        super(style);
        this.style = style;
    }
    
	@Override
	public void applyPass(HorizontalAlign pass) {
		// With 5 columns and offsetX 2, center gives -2 + 3 = 1, left gives -2 + 5 = 3, and right
		// or decimalpoint give -2.
		count = style.columns;
		if (count == 0)
			offsetY = 0;
		else
			switch (pass) {
			case center:
				offsetY = -offsetX + (count + 1) / 2;
				break;
			case left:
				offsetY = -offsetX + count;
				break;
			case right:
				offsetY = -offsetX;
				break;
			case decimalpoint:
				offsetY = -offsetX;
				break;
			}
	}
	
	@Override
	public void linkNext(ChainedLayout next) {
	}

	@Override
	public int getHeight() {
		return count;
	}

	@Override
	public int getAscent() {
		return offsetY;
	}

	@Override
	public List<Float> getWidths() {
		// The rule adds zero width to each of its columns, so it never widens them.
		return Collections.nCopies(count, 0f);
	}
	
	@Override
	public void layoutWithWidths(List<Float> widths, float spacing,
			Side side) {
		// Adds the column widths, plus spacing between them, minus one pixel, to the right edge;
		// widths 10, 12 and 8 with spacing 4 add 37. bounds is created in layout, so layout must
		// run first.
		float w = 0;
		for (Float cw : widths)
			w += cw;
		
		w += spacing * (count - 1);
		bounds.right += w - 1;
	}

	@Override
	public void setOffset(int x) {
		offsetX = x + style.rows;
	}

	@Override
	public void layoutSized(HorizontalAlign pass, int baseAscent, int total) {
		// With no fixed column count the rule spans the total the group reports; otherwise only
		// the decimalpoint pass recomputes the offset from that total.
		if (style.columns == 0) {
			count = total;
			offsetY = count;
		}
		else {
			if (pass == HorizontalAlign.decimalpoint)
				offsetY = -offsetX + total;
		}
	}
	
    @Override
    public MatrixStyle getBox()
    {
        return style;
    }
    
    @Override
    public void layout(MeasureContext measureContext, LayoutBox parentBox) {
    	super.layout(measureContext, parentBox);
    	
        paint = new Paint(measureContext.getPaint());
        paint.setTextSize(context.baseSize);

        baseShift = measureContext.getAxisHeight(paint);
        BorderWidth rule = style.baseVariant;
        if (rule.thickness != null) {
            // Named widths scale the 1.5dp default: Thick gives 2.25dp and Thin 1dp, while Medium
            // and other values keep 1.5dp.
            thickness = measureContext.toPixels(defaultThickness, paint);
            switch (rule.thickness) {
                case Thick: 
                    thickness *= 1.5f;
                    break;
                case Thin:
                    thickness /= 1.5f;
                    break;
            }
        }
        else
        {
            MLength thicknessLength = rule.length;
            // A percentage scales the default, so 200% gives 3dp.
            if (thicknessLength.getUnit() == LengthUnit.percent)
                thickness = measureContext.toPixels(defaultThickness, paint) * thicknessLength.getValue() / 100;
            else
                thickness = measureContext.toPixels(thicknessLength, paint);
        }
        
        paint.setStrokeWidth(thickness);
        paint.setStyle(Paint.Style.STROKE);
        
        // Bounds start as a strip from 0 down to the thickness, extended left by spacing and right
        // by gap plus one pixel.
        bounds = new RectF();
        bounds.bottom += thickness;
        bounds.left = -measureContext.toPixels(style.spacing, paint);
        bounds.right = measureContext.toPixels(style.gap, paint) + 1;

        padBounds(measureContext, bounds, context.compact);
    }

    @Override
    public void collectLeaves(List<LayoutBox> elements) {
    }
    
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (thickness > 0) {
			float y = bounds.centerY();
			paint.setColor(style.mathColor.getArgb());
			canvas.drawLine(bounds.left, y, bounds.right, y, paint);
		}
	}

    @Override
    public String toString() {
        return "MSLine []";
    }
}
