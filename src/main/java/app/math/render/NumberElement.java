/*
 * Lays out a number string with one glyph per column so that digits can line up across rows.
 * layout measures one digit width and one point width, and getWidths turns them into per-glyph
 * column widths. The caller passes the final widths back through layoutWithWidths, which sets the
 * bounds and keeps the widths for draw and caret mapping. applyStyle, called once per column,
 * collects strike notations that draw paints across each glyph.
 */
package app.math.render;

import app.math.render.AlignedAttributes.HorizontalAlign;
import app.math.render.AlignedAttributes.Side;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class NumberElement extends StrikeDecorator {
    protected NumberBox text;
    protected List strikes2;
    protected List glyphWidths;
    protected int length;
    /**
     * Position of the first '.', or -1 when there is none.
     */
    protected int dotIndex;
    protected float digitWidth;	// For all digits
    protected float dotWidth;	// Width of a period 
    protected float digitSpacing;
    
    public NumberElement(NumberBox number) {
        super(number.attributes);
        this.text = number;
        
        // The strike box does not duplicate the text
        text.styleInfo = null;
        
        length = number.getText().length();
        strikes2 = new ArrayList(length);
        dotIndex = number.getText().indexOf('.');
    }
    
	@Override
	public boolean isStretchable() {
		return false;
	}

	@Override
	public void applyStyle(MatrixCell cell, int pass) {
		if (cell != null) {
			// Each call appends one entry, so entries match glyph positions in call order; a null
			// cell adds null, and no strike is drawn for it.
			strikes2.add(cell.attributes.notations);
		}
		else {
			strikes2.add(null);
		}
	}

	@Override
	public int getSpanCount() {
		return length;
	}

	@Override
	public List<Float> getWidths() {
		// With digit width 10 and point width 4, "3.14" gives 10, 4, 10, 10.
		if (dotIndex == -1)
			return Collections.nCopies(length, digitWidth);
		else {
			List l = new ArrayList(length);
			for (int i = 0; i < length; ++i) {
				if (i == dotIndex)
					l.add(dotWidth);
				else
					l.add(digitWidth);
			}
			
			return l;
		}
	}

	@Override
	public void layoutWithWidths(List<Float> widths, float spacing,
			Side side) {
		glyphWidths = widths;
		digitSpacing = spacing;
		alignment = side;
		// The width is the column widths plus the spacing between them, and it replaces the text's
		// own width in the right edge; columns 12, 4, 10 and 10 with spacing 2 give 42. widths
		// needs at least length entries.
		float w = spacing * (length - 1);
		for (int i = 0; i < length; ++i)
			w += widths.get(i);
		bounds.right = bounds.right - text.getBounds().right + w;
	}

    @Override
    public void setContext(Style context) {
    	super.setContext(context);
        text.setContext(context);
    }
    
    @Override
    public void layout(MeasureContext measureContext, LayoutBox parentBox)
    {
    	super.layout(measureContext, parentBox);
    	
        paint.setStrokeWidth(1);
        baseShift = measureContext.getAxisHeight(paint);

        text.layout(measureContext, this);
        text.x = 0;
        text.y = 0;
        
        float[] boxes = new float[1];
	    // Only "0" is measured, and that width serves for every digit.
	    paint.getTextWidths("0", boxes);
	    digitWidth = boxes[0];
	    if (dotIndex != -1) {
	    	paint.getTextWidths(".", boxes);
	    	dotWidth = boxes[0];
	    }
        
        bounds = new RectF(text.getBounds());
        
		padBounds(measureContext, bounds, context.compact);

    }

    @Override
    public void collectLeaves(List<LayoutBox> elements) {
    	if (styleInfo != null) {
    		elements.add(this);
    	}
    }
    
    @Override
    public void draw(Canvas canvas) {
    	super.draw(canvas);
    	
		if (debugBorders && debugPaint == null) {
			debugPaint = new Paint();
			debugPaint.setStyle(Paint.Style.STROKE);
			debugPaint.setStrokeWidth(1);
			debugPaint.setColor(0xff8080ff);
		}
        
        paint.setColor(attributes.mathColor.getArgb());

        canvas.save();
        
        String s = text.getText();
        RectF textBounds = text.getBounds();
        // Each glyph is offset inside its column according to alignment. After drawing, the canvas
        // moves by spacing plus the column width minus that offset, to reach the next column's
        // start. For column 12, digit 10, spacing 2 and center alignment, the offset is 1, then
        // the canvas moves 13.
        for (int i = 0; i < length; ++i) {
        	String glyph = s.substring(i, i + 1);
        	float w = (Float) glyphWidths.get(i);
        	float ip = digitWidth;
        	
    		float x = 0f;
    		switch (alignment) 
    		{
    		case center:
    			x += (i == dotIndex ? w - dotWidth : w - ip) / 2;
    			break;
    		case right:
    			x += i == dotIndex ? w - dotWidth : w - ip;
    			break;
    		default:
    			break;
    		}

    		canvas.translate(x, 0);
    		canvas.drawText(glyph, 0, 0, paint);
    		
            // Strikes exist only for columns that applyStyle has seen, and each spans the digit
            // width from the glyph's left edge, even for the point.
            if (i < strikes2.size()) {
            	EnumSet<NotationAttributes.Notation> thisStrike = (EnumSet<NotationAttributes.Notation>) strikes2.get(i);
            	
            	if (thisStrike != null)
            	{
            		for (NotationAttributes.Notation type : thisStrike)
            		{
                        switch (type) {
                         case DownDiagonalStrike:
                             canvas.drawLine(0, textBounds.top, ip, textBounds.bottom, paint);
                             break;
                         case HorizontalStrike:
                             canvas.drawLine(0, bounds.centerY(), ip, bounds.centerY(), paint);
                             break;
                         case UpDiagonalStrike:
                             canvas.drawLine(0, textBounds.bottom, ip, textBounds.top, paint);
                             break;
                         case VerticalStrike:
                             canvas.drawLine(ip / 2, textBounds.top, ip / 2, textBounds.bottom, paint);
                             break;
                        }
            		}
            	}
            }
            
    		canvas.translate(digitSpacing + w - x, 0);
        }
                
        canvas.restore();
        
    }

	@Override
	public float getXAt(int currentIndex) {
		if (styleInfo != null) {
			String s = text.getText();
			int maxCount = s.length();
			// count is the caret's position within the number, capped at the length. The loop sums
			// whole columns before the glyph left of the caret, then adds that glyph's right edge
			// within its column.
			int count = Math.min((currentIndex & 0xfff) - styleInfo.startIndex, maxCount);
			int decimalIndex = count - 1;
			boolean isDecimal = decimalIndex == dotIndex;
			int glyphCount = glyphWidths.size();
			float x = 0;
	        for (int i = 0; i < Math.min(decimalIndex, glyphCount); ++i) {
	        	float w = (Float) glyphWidths.get(i);
	        	x += digitSpacing + w;
	        }
	        	
	        if (count > 0 && count <= glyphCount) {
	    		float w = (Float) glyphWidths.get(decimalIndex);
	    		switch (alignment) 
	    		{
	    		case center:
	    			// With center alignment the glyph's right edge sits at (column + glyph) / 2,
	    			// for example (12 + 10) / 2 = 11; caret 0 leaves x at 0.
	    			x += (w + (isDecimal ? dotWidth : digitWidth)) / 2;
	    			break;
	    		case left:
	    			x += (isDecimal ? dotWidth : digitWidth);
	    			break;
	    		case right:
	    			x += w;
	    			break;
	    		}
	        }
	        
			return x;
		}
		else {
			return Float.MIN_VALUE;
		}
	}

	@Override
	public int getCaretIndex(float x) {
		if (styleInfo != null) {
			int i = 0;
			int maxCount = text.getText().length();
			// Walks the columns, each after the first widened by the spacing, and stops at the
			// first whose midpoint x hasn't reached. With columns of 10, spacing 2 and x = 13, the
			// first column is passed leaving 3, and 3 is less than 6, so the index is 1.
			for (i = 0; i < maxCount; ++i) {
        		float w = (Float) glyphWidths.get(i);
        		if (i > 0)
        			w += digitSpacing;
        		if (x < w / 2)
					break;
        		x -= w;
        	}
        	
        	// The first and last positions get 0x1000000 or 0x2000000 before startIndex is added.
        	if (i == 0)
				i |= 0x1000000;
			else if (i == maxCount)
				i |= 0x2000000;
        	
        	return i + styleInfo.startIndex;
		}
		else {
			return -1;
		}
	}

	@Override
	public String toString() {
        return "MSNumber [text=" + text.getText() + "]";
    }

}
