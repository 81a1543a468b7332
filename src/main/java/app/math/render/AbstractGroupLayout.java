/*
 * Abstract contract for group layout boxes: a pass sets height and ascent, a layout step places
 * the box against shared column widths, and linkNext and setOffset chain the boxes and give them
 * offsets in order.
 */
package app.math.render;

import java.util.List;

public abstract class AbstractGroupLayout extends LayoutBox {

	public abstract void applyPass(AlignedAttributes.HorizontalAlign pass);

	public abstract void linkNext(ChainedLayout element);

	public abstract int getHeight();

	public abstract int getAscent();

	public abstract List getWidths();

	public abstract void layoutWithWidths(List<Float> columnWidths, float columnSpacing, AlignedAttributes.Side alignment);

	public abstract void setOffset(int offset);

	public abstract void layoutSized(AlignedAttributes.HorizontalAlign pass, int brushType, int brushSize);

	public AbstractGroupLayout(LayoutAttributes box) {
		super(box);
	}

}
