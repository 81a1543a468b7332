/*
 * Lays out one run of text as a leaf box, measuring glyph widths once per setText and reusing them
 * for the width, the caret x and hit testing. setText must come before layout, and layout before
 * getXAt or getCaretIndex, because those read the widths.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class TextElement extends LayoutBox {
    protected MathStyle style;
    protected String text;
    protected float[] widths;
    
    public TextElement(MathStyle styleInfo) {
        super(styleInfo);
        this.style = styleInfo;  
    }
    
    @Override
    public MathStyle getBox() {
        return style;
    }
    
	public void setText(String text) {
		this.text = text;
		// Clearing widths makes the next layout measure the new text.
		this.widths = null;
	}
    
    @Override
    public void layout(MeasureContext measureContext, LayoutBox parentBox) {
    	super.layout(measureContext, parentBox);

        paint = new Paint(measureContext.getPaint());
        paint.setTextSize(context.baseSize);
        measureContext.applyFont(style.variant, paint);
        
        int length = text.length();
        // Glyph widths are measured on the first layout after the text is set. Later layouts reuse
        // the array and just re-sum it.
        if (widths == null) {
        	widths = new float[length];
        	paint.getTextWidths(text, widths);
        }
        float width = 0;
        
        for (int i = 0; i < length; i++)
        {
        	width += widths[i];
        }
        
        bounds = new RectF();
        // Height comes from the font's ascent and descent rather than the glyphs, so runs drawn
        // with the same paint share one height.
        bounds.top = paint.ascent();
        bounds.bottom = paint.descent();
        bounds.right = width;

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
        paint.setColor(style.mathColor.getArgb());
        canvas.drawText(text, 0, 0, paint);
    }

	@Override
	public float getXAt(int currentIndex) {
		if (styleInfo != null) {
			// Strip indicator bits
			int i = currentIndex & 0xfff;
			int maxCount = text.length();
			// The caret x sums the widths before it; with widths 8, 6 and 9 and the caret two past
			// startIndex, x is 14.
			int count = Math.min(i - styleInfo.startIndex, maxCount);
			float x = 0;
			
			for (int index = 0; index < count; ++index) 
			{
				x += widths[index];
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
			int maxCount = text.length();
			// Stops before the first glyph whose midpoint x hasn't reached; with widths 8 and 6
			// and x = 10, the first glyph is passed leaving 2, and 2 < 3 stops at index 1. The
			// first and last positions get 0x1000000 or 0x2000000.
			for (i = 0; i < maxCount; ++i) 
			{
				float w = widths[i];
				if (x < w / 2)
					break;
				x -= w;
			}
			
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
		return "MText [text=" + text + "]";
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
