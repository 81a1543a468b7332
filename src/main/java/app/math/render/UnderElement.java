/*
 * Places an underscript below a base box and aligns it horizontally against the base. setBase and
 * setUnderscript must be called before setContext and layout, because both use the children.
 * setContext gives the base the parent style and the underscript a derived compact style. layout
 * positions the underscript and unites both rectangles into the bounds. draw paints each child at
 * its stored offset.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class UnderElement extends LayoutBox
{
    private UnderOverOptions style;
    private LayoutBox base;
    private LayoutBox underscript;

    public UnderElement(UnderOverOptions styleInfo) {
        super(styleInfo);
        this.style = styleInfo;
    }
    
    @Override
    public UnderOverOptions getBox() {
        return style;
    }

    public LayoutBox getBase() {
        return base;
    }

    public LayoutBox getUnderscript() {
        return underscript;
    }
    
    public void setBase(LayoutBox box) {
        this.base = box;
    }

    public void setUnderscript(LayoutBox box) {
        this.underscript = box;
    }
    
    @Override
    public void setContext(Style context) {
    	super.setContext(context);
        base.setContext(context);
        
        // A stacked underscript derives its style with offset 0, otherwise 1; compact is set only
        // on the derived copy.
        Style shrinkStyle = context.deriveScript(false, style.stacked ? 0 : 1);
        shrinkStyle.compact = true;
        underscript.setContext(shrinkStyle);
    }
    
    @Override
    public void layout(MeasureContext measureContext, LayoutBox parentBox)
    {
    	super.layout(measureContext, parentBox);
    	
        paint = new Paint(measureContext.getPaint());
        paint.setTextSize(context.baseSize);
        
        baseShift = measureContext.getAxisHeight(paint);
        
        base.layout(measureContext, this);
        RectF baseBounds = base.getBounds();
        
        underscript.layout(measureContext, this);
        // A copy, so offsetting it below leaves the underscript's own bounds unchanged.
        RectF underBounds = new RectF(underscript.getBounds());

        // Puts the underscript's top edge on the base's bottom edge; a base bottom of 5 and an
        // underscript top of -12 give y = 17.
        float y = baseBounds.bottom - underBounds.top;
        
        float x;
        
        // With Center alignment, a base spanning 0 to 40 and an underscript spanning 0 to 20 give
        // x = 20 - 10 = 10.
        switch (style.align) {
            case Right:
                x = baseBounds.right - underBounds.right;
                break;
            case Left:
                x = baseBounds.left - underBounds.left;
                break;
            case Center:
                x = baseBounds.centerX() - underBounds.centerX();
                break;
            default:
                x = 0;
                break;
        }
        
        underscript.x = x;
        underscript.y = y;
        underBounds.offset(x, y);
        
        bounds = new RectF(baseBounds);
        bounds.union(underBounds);

        // Pad out the bounds rectangle to allow the caret to fit
        padBounds(measureContext, bounds, context.compact);
    }

    @Override
    public void collectLeaves(List<LayoutBox> elements) {

    	// The base and underscript leaves each end with a null, and nothing is added when
    	// styleInfo is null.
    	if (styleInfo != null) {
    		base.collectLeaves(elements);
    		elements.add(null);
    		underscript.collectLeaves(elements);
    		elements.add(null);
    	}
    }
    
    @Override
    public void draw(Canvas canvas) {
    	super.draw(canvas);
        
    	canvas.translate(base.x, base.y);
        base.draw(canvas);
        canvas.translate(-base.x, -base.y);
        
        canvas.translate(underscript.x, underscript.y);
        underscript.draw(canvas);
        canvas.translate(-underscript.x, -underscript.y);
    }

    @Override
    public String toString() {
        return "MUnder [base=" + base + ", underscript=" + underscript + "]";
    }

}
