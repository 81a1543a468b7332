/*
 * Shows a Drawable as a leaf box at its intrinsic size, sitting on the baseline so it spans from
 * minus its height to 0. setImage must come before layout and draw, because both read the image.
 * collectLeaves adds nothing, so the image never appears in the leaf list.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.List;

public class ImageElement extends LayoutBox {
	protected LayoutAttributes style;
	protected Drawable image;
	
	public ImageElement(LayoutAttributes styleInfo) {
	    super(styleInfo);
	    this.style = styleInfo;
	}

	/* (non-Javadoc)
	 * @see app.math.render.LayoutBox#isStretchable()
	 */
	@Override
	public boolean isStretchable() {
		return false;
	}

	public void setImage(Drawable image)
	{
		this.image = image;
	}
	
	/* (non-Javadoc)
	 * @see app.math.render.LayoutBox#layout(app.math.render.MeasureContext, app.math.render.LayoutBox)
	 */
	@Override
	public void layout(MeasureContext measureContext, LayoutBox parentBox) {
		super.layout(measureContext, parentBox);

        paint = new Paint(measureContext.getPaint());
        // A 24 by 16 image gets bounds (0, -16, 24, 0) before padding.
        bounds = new RectF(0, -image.getIntrinsicHeight(), image.getIntrinsicWidth(), 0)
        ;
		padBounds(measureContext, bounds, context.compact);
	}

	/* (non-Javadoc)
	 * @see app.math.render.LayoutBox#collectLeaves(java.util.List)
	 */
	@Override
	public void collectLeaves(List<LayoutBox> elements) {
	}

	/* (non-Javadoc)
	 * @see app.math.render.LayoutBox#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
        
        // Each draw sizes the drawable to the padded bounds, truncated to whole pixels.
        image.setBounds(
        		(int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
        image.draw(canvas);
	}

	/* (non-Javadoc)
	 * @see app.math.render.LayoutBox#getBox()
	 */
	@Override
	public LayoutAttributes getBox() {
		return style;
	}

}
