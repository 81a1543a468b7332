/*
 * Stacks child group layouts vertically and aligns them against one shared list of column widths.
 * Call order matters: applyPass or layoutSized sets height and ascent, from which
 * computeColumnOffset derives each child's starting column; layout then measures the children,
 * merges their widths into columnWidths and sets rowGap; layoutWithWidths finally positions each
 * child using those widths.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import formula.units.MLength;

public class GroupLayout extends AbstractGroupLayout {

	protected GroupAttributes attributes;
	protected List children;
	protected AlignedAttributes.HorizontalAlign pass;
	protected int height;
	protected int ascent;
	protected float rowGap;
	protected float columnSpacing;
	protected List columnWidths;
	protected AlignedAttributes.Side alignment;
	
	protected static Paint debugPaint;
	protected static boolean debugBorders = false;
	
	public GroupLayout(GroupAttributes attributes) {
		super(attributes);
		this.attributes = attributes;
	}

	@Override
	public boolean isStretchable() {
		// An empty group counts as stretchable; otherwise every child must be.
		for (Iterator it = children.iterator(); it.hasNext();) {
			AbstractGroupLayout child = (AbstractGroupLayout)it.next();
			if (!child.isStretchable()) {
				return false;
			}
		}
		return true;
	}
	
	public void applyPass(AlignedAttributes.HorizontalAlign pass) {
		this.pass = pass;
		// Ascent is the largest child ascent and height adds the largest child descent, e.g.
		// children (height 10, ascent 7) and (12, 5) give ascent 7, descent max(3, 7) = 7, height
		// 14.
		ascent = height = 0;
		for (Iterator it = children.iterator(); it.hasNext();) {
			AbstractGroupLayout child = (AbstractGroupLayout)it.next();
			child.applyPass(pass);
			ascent = Math.max(ascent , child.getAscent());
			height = Math.max(height , child.getHeight()-child.getAscent());
		}
		height += ascent;
	}
	
	/**
	 * Each child is linked to the last preceding ChainedLayout child; a child that is not a
	 * ChainedLayout breaks the chain, so the next child gets null.
	 */
	public void linkNext(ChainedLayout previous) {
		for (Iterator it = children.iterator(); it.hasNext();) {
			AbstractGroupLayout child = (AbstractGroupLayout)it.next();
			child.linkNext(previous);
			if (child instanceof ChainedLayout) {
				previous = (ChainedLayout)child;
			}
			else {
				previous = null;
			}
		}
	}
	
	public int getHeight() {
		return height;
	}

	public int getAscent() {
		return ascent;
	}

	public List getWidths() {
		return columnWidths;
	}

	public void layoutWithWidths(List columnWidths, float columnSpacing, AlignedAttributes.Side alignment) {
		this.columnWidths = columnWidths;
		this.columnSpacing = columnSpacing;
		this.alignment = alignment;
		
		bounds = new RectF();
		float yOffset = 0;
		for (int i=0; i<children.size(); i++) {
			AbstractGroupLayout child = (AbstractGroupLayout)children.get(i);
			// A child is placed at the sum of the widths and spacings of the columns before its
			// offset, e.g. offset 2, widths 10 and 20, spacing 4 give x = 2*4 + 10 + 20 = 38.
			int columnOffset = computeColumnOffset(child);
			child.layoutWithWidths(columnWidths.subList(columnOffset, columnOffset+child.getHeight()), columnSpacing, alignment);
			RectF childBounds = child.getBounds();
			float columnSpacingSum = columnOffset*columnSpacing;
			for (int c=0; c<columnOffset; c++) {
				float columnWidth = ((Float)columnWidths.get(c)).floatValue();
				columnSpacingSum += columnWidth;
			}
			if (child instanceof LineElement) {
				MatrixStyle lineStyle = ((LineElement)child).style;
				// A LineElement whose style has zero columns starts at x 0 instead, and the loop
				// below widens it to span the whole group.
				if (lineStyle.columns == 0) {
					columnSpacingSum = 0;
				}
			}
			child.x = columnSpacingSum;
			// Children are stacked top to bottom with rowGap between them; subtracting the child's
			// top puts its upper edge at yOffset.
			child.y = yOffset - childBounds.top;
			child.parent = this;
			yOffset += childBounds.height()+rowGap;

			childBounds = new RectF(childBounds);
			childBounds.offset(child.x, child.y);
			bounds.union(childBounds);
		}
		// A second pass is needed because the full group width is only known once every child has
		// been united into bounds.
		for (Iterator it = children.iterator(); it.hasNext();) {
			LayoutBox child = (LayoutBox)it.next();
			if (child instanceof LineElement) {
				MatrixStyle lineStyle = ((LineElement)child).style;
				if (lineStyle.columns == 0) {
					child.bounds.right = Math.max(child.bounds.right, bounds.right);
					child.bounds.left = Math.min(child.bounds.left, bounds.left);
				}
			}
		}
		bounds.top = 0;
	}

	public void setOffset(int brushSize) {
		// Child k gets attributes.offset + brushSize + k*step, e.g. offset 1, brushSize 2, step 3
		// give 3, 6, 9.
		int offset = attributes.offset+brushSize;
		for (Iterator it = children.iterator(); it.hasNext();) {
			AbstractGroupLayout child = (AbstractGroupLayout)it.next();
			child.setOffset(offset);
			offset += attributes.step;
		}
	}

	public void layoutSized(AlignedAttributes.HorizontalAlign pass, int availWidth, int brushSize) {
		ascent = height = 0;
		
		for (Iterator it = children.iterator(); it.hasNext();) {
			AbstractGroupLayout child = (AbstractGroupLayout)it.next();
			child.layoutSized(pass, availWidth, brushSize);
			ascent = Math.max(ascent , child.getAscent());
			height = Math.max(height , child.getHeight()-child.getAscent());
		}
		height += ascent;
	}

	public GroupAttributes getBox() {
		return attributes;
	}
	
	/**
	 * Returns the group's descent minus the child's descent, so the child with the deepest descent
	 * starts at column 0; with group height 14 and ascent 7, a child of height 10 and ascent 7
	 * gets 7 - 3 = 4.
	 */
	protected int computeColumnOffset(AbstractGroupLayout child) {
		return height-ascent - (child.getHeight()-child.getAscent());
	}
	
	public void setChildren(List elements) {
		children = elements;
	}
	
	public List getChildren() {		
		return children;
	}
	
	@Override
	public void setContext(Style style) {
		super.setContext(style);
		for (Iterator it = children.iterator(); it.hasNext();) {
			AbstractGroupLayout child = (AbstractGroupLayout)it.next();
			child.setContext(style);
		}
	}
	
	@Override
	public void layout(MeasureContext context, LayoutBox parent) {
		super.layout(context, parent);
		
		paint = new Paint(context.getPaint());
		
		for (Iterator it = children.iterator(); it.hasNext();) {
			AbstractGroupLayout child = (AbstractGroupLayout)it.next();
			child.layout(context, this);
		}
		
		bounds = new RectF();
		columnWidths = new ArrayList();
		// rowGap is fixed at 2dp and is read later by layoutWithWidths, so layout must come first.
		rowGap = context.toPixels(new MLength(2.0f, MLength.LengthUnit.dp), paint);
		for (Iterator it = children.iterator(); it.hasNext();) {
			AbstractGroupLayout child = (AbstractGroupLayout)it.next();
			
			RectF childBounds = new RectF(child.getBounds());
			// Each child's bounds are moved to start at the current bottom, so bounds grows into a
			// vertical stack.
			childBounds.offset(0, bounds.bottom-childBounds.top);
			bounds.union(childBounds);
			
			int columnOffset = computeColumnOffset(child);
			List childWidths = child.getWidths();
			for (int i=0; i<childWidths.size(); i++) {
				// Child widths are merged column by column from the child's offset, keeping the
				// maximum and filling skipped columns with 0, e.g. existing [5] and child widths
				// [3, 7] at offset 2 give [5, 0, 3, 7].
				int c = i+columnOffset;
				
				while (c > columnWidths.size()) {
					columnWidths.add(0.0f);
				}
				if (c < columnWidths.size()) {
					float columnWidth = 
						Math.max(((Float)columnWidths.get(c)).floatValue(),
								 ((Float)childWidths.get(i)).floatValue());
					columnWidths.set(c, columnWidth);										
				}
				else {
					columnWidths.add((Float)childWidths.get(i));
				}
			}
		}		
		padBounds(context, bounds, this.context.compact);
	}

	@Override
	public void collectLeaves(List elements) {
		for (Iterator it = children.iterator(); it.hasNext();) {
			LayoutBox child = (LayoutBox)it.next();
			child.collectLeaves(elements);
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		if (debugBorders && debugPaint == null) {
			debugPaint = new Paint();
			debugPaint.setStyle(Paint.Style.STROKE);
			debugPaint.setStrokeWidth(1);
			debugPaint.setColor(0xff80ff80);
		}
		
		for (int i=0; i<children.size(); i++) {
			LayoutBox child = (LayoutBox)children.get(i);
			canvas.translate(child.x, child.y);
			child.draw(canvas);
			canvas.translate(-child.x,  -child.y);			
		} 
	}
	
	public String toString() {
		return "MSGroup [children=" + children + "]";
	}
	
}
