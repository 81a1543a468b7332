/*
 * Renders a fraction: a numerator box above a denominator box, with a horizontal rule at the math
 * axis between them. setNumerator and setDenominator must be called before setContext and layout,
 * because both use the children. setContext gives both children one derived style. layout measures
 * the rule, computes the combined bounds and stores each child's offset in its x and y. draw
 * strokes the rule and paints each child at those offsets, while getXAt and getCaretIndex report
 * only the fraction's outer edges.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

import formula.units.BorderWidth;
import formula.units.MLength;
import formula.units.MLength.LengthUnit;

public class FractionElement extends LayoutBox
{
    /**
     * Shared by every instance and created on the first draw while debug is true.
     */
    protected static Paint debugPaint;
    protected static boolean debug = false;
    private RenderOptions style;
    private LayoutBox numerator;
    private LayoutBox denominator;
    /**
     * Rule stroke width in pixels, set in layout from colorSpec; draw skips the rule when it is 0
     * or less.
     */
    private float lineThickness;
    /**
     * Caret padding in pixels; it stays 0 unless caretPadding is on during layout, and it shortens
     * the rule at both ends.
     */
    private float lineInset;
    
    public FractionElement(RenderOptions styleInfo) {
        super(styleInfo);
        this.style = styleInfo;
    }
    
    @Override
    public RenderOptions getBox() {
        return style;
    }

    public LayoutBox getNumerator()
    {
        return numerator;
    }

    public LayoutBox getDenominator()
    {
        return denominator;
    }
    
    public void setNumerator(LayoutBox box) {
        this.numerator = box;
    }

    public void setDenominator(LayoutBox box) {
        this.denominator = box;
    }

    @Override
    public void setContext(Style context) {
    	super.setContext(context);
        
    	Style steadyStyle;
    	// A cramped context derives the style with fontSize as the offset; otherwise it uses one
    	// more, so fontSize 0 gives 1.
    	if (context.cramped)
    		steadyStyle = context.deriveScript(false, style.fontSize);
    	else
    		steadyStyle = context.deriveScript(false, style.fontSize + 1);
    	
        numerator.setContext(steadyStyle);
        denominator.setContext(steadyStyle);
    }
    
    @Override
    public void layout(MeasureContext measureContext, LayoutBox parentBox)
    {
    	super.layout(measureContext, parentBox);
    	
        BorderWidth rule = style.colorSpec;
        if (rule.thickness != null) {
            // Named widths scale a 1.75dp base by 1.5: Thick is 2.625dp, Medium 1.75dp and Thin
            // about 1.167dp, before conversion to pixels.
            switch (rule.thickness) {
                case Thick: 
                	lineThickness = 1.75f * 1.5f;
                	break;
                case Medium:
                	lineThickness = 1.75f;
                	break;
                case Thin:
                	lineThickness = 1.75f / 1.5f;
                	break;
                default:
                	lineThickness = 1.75f;
            }

            // Convert the dp to screen pixels.
            lineThickness = measureContext.dpToPx(lineThickness);
        }
        else
        {
            MLength thicknessLength = rule.length;
            // A percentage is taken of the 1.75dp base, so 50% gives 0.875dp before conversion.
            if (thicknessLength.getUnit() == LengthUnit.percent) {
                lineThickness = measureContext.dpToPx(thicknessLength.getValue() * 1.75f / 100.0f);
            }
            else {
                lineThickness = measureContext.toPixels(thicknessLength, paint);
            }
        }

        // A copy, so the stroke width and text size set here don't change the paint held by
        // measureContext.
        paint = new Paint(measureContext.getPaint());
        paint.setStrokeWidth(lineThickness);
        paint.setTextSize(context.baseSize);
        // Find out where the math axis is
        baseShift = measureContext.getAxisHeight(paint) - 0.75f;
        
        numerator.layout(measureContext, this);
        RectF numerBounds = numerator.getBounds();
        denominator.layout(measureContext, this);

        RectF denomBounds = denominator.getBounds();

        // The numerator's height goes above 0 and the denominator's below, the width is the wider
        // child, and the box is then shifted to the axis and grown by half the rule. Example:
        // heights 20 and 16, baseShift -5 and thickness 2 give top -26 and bottom 12.
        bounds = new RectF();
        bounds.top = -numerBounds.height();
        bounds.bottom = denomBounds.height();
        bounds.right = Math.max(numerBounds.width(), denomBounds.width());
        bounds.offset(0, baseShift);
        bounds.inset(0, -lineThickness / 2);

        float x;
        float y;
        
        // With Center alignment, bounds 40 wide and a numerator spanning 0 to 30 give x = 20 - 15
        // = 5.
        switch (style.horizontalAlign) {
            case Right:
                x = bounds.right - numerBounds.right;
                break;
            case Left:
                x = bounds.left - numerBounds.left;
                break;
            case Center:
                x = bounds.centerX() - numerBounds.centerX();
                break;
            default:
                x = 0;
                break;
        }

        numerator.x = x;
        // Puts the numerator's bottom edge on the top edge of the rule.
        numerator.y = -numerBounds.bottom + baseShift - lineThickness / 2;
        
        // The denominator's horizontal offset comes from verticalAlign, using the same three
        // cases; the variable y holds that x offset.
        switch (style.verticalAlign) {
            case Right:
                y = bounds.right - denomBounds.right;
                break;
            case Left:
                y = bounds.left - denomBounds.left;
                break;
            case Center:
                y = bounds.centerX() - denomBounds.centerX();
                break;
            default:
                y = 0;
                break;
        }

        denominator.x = y;
        // Puts the denominator's top edge on the bottom edge of the rule.
        denominator.y = -denomBounds.top + baseShift + lineThickness / 2;
        
        // Pad out the bounds rectangle to allow the caret to fit
        if (styleInfo != null && styleInfo.caretPadding) {
        	// Both children shift right by the inset and the right edge grows by twice the inset,
        	// which leaves an equal margin at each end.
        	lineInset = measureContext.dpToPx(3.0f);
        	
        	numerator.x += lineInset;
        	denominator.x += lineInset;

        	bounds.right += 2 * lineInset;
        }
    }

    @Override
    public void collectLeaves(List<LayoutBox> elements) {
    	elements.add(this);
    	
    	numerator.collectLeaves(elements);		// Split numerator and denominator strings with a null
    	elements.add(null);
    	denominator.collectLeaves(elements);
    	elements.add(this);						// Use this as a terminator
    }
    
    @Override
    public void draw(Canvas canvas) {
    	super.draw(canvas);
    	
        if (debug) { 
            if (debugPaint == null) {
                debugPaint = new Paint();
                debugPaint.setStyle(Paint.Style.STROKE);
                debugPaint.setStrokeWidth(0);
                debugPaint.setColor(0xff808000);
            }
            canvas.drawRect(bounds, debugPaint);
        }

        // The rule runs at y = baseShift and stops lineInset short of each end.
        if (lineThickness > 0) {
            paint.setColor(style.mathColor.getArgb());
            canvas.drawLine(
                    bounds.left + lineInset, baseShift, bounds.right - lineInset, baseShift, 
                    paint);
        }
        
        // Each translation is undone after its child draws, so the canvas returns to the caller
        // unchanged.
        canvas.translate(numerator.x, numerator.y);
        numerator.draw(canvas);
        canvas.translate(-numerator.x, -numerator.y);

        canvas.translate(denominator.x, denominator.y);
        denominator.draw(canvas);
        canvas.translate(-denominator.x, -denominator.y);
    }

	@Override
	public float getXAt(int currentIndex) {
		if (styleInfo != null) {
			// Only the low 12 bits are compared. Indices at or before startIndex map to the left
			// edge, indices at or after endIndex map to the right edge, and anything between
			// returns Float.MIN_VALUE.
			int i = currentIndex & 0xfff;
			
			if (i <= styleInfo.startIndex) {
				return bounds.left;
			}
			else if (i >= styleInfo.endIndex) {
				return bounds.right;
			}
		}
		return Float.MIN_VALUE;
	}

	@Override
	public int getCaretIndex(float x) {
		if (styleInfo != null) {
			int i;
			// A tap in the left zone packs startIndex into the low 12 bits, endIndex shifted up 12
			// bits, and 0x5000000; for example, start 3 and end 7 give 0x5007003.
			if (x < lineInset) {
				i = 0x5000000 | styleInfo.startIndex;
				i |= styleInfo.endIndex << 12;
				return i;
			}
			else if (x > bounds.right - lineInset) {
				// The right zone mirrors this, with endIndex low, startIndex shifted and
				// 0xa000000; taps over the interior return -1.
				i = 0xa000000 | styleInfo.endIndex;
				i |= styleInfo.startIndex << 12;
				return i;
			}
			else
			{
				return -1;
			}
		}
		else {
			return -1;
		}
	}

    @Override
    public String toString() {
        return "MFrac [numerator=" + numerator + 
        		", denominator=" + denominator + "]";
    }

	@Override
	public int getLeadingIndex(float x) {
		return getCaretIndex(x);
	}

	@Override
	public int getTrailingIndex(float x) {
		return getCaretIndex(x);
	}

}
