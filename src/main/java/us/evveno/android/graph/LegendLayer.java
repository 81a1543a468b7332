/*
 * A layout box that stacks legend items vertically and paints them. layout numbers each item,
 * gives it a placeholder label if it has none, and calls layoutItem. layoutItem builds the primary
 * and optional secondary text blocks and places them below the union of the earlier items' bounds.
 * draw paints each item's background, error marker, expand icon, primary text and, when shown, its
 * secondary text. Background, marker and text paint must be set before layout, because layoutItem
 * reads the padding, the marker size and textPaint. setSelectedIndex and setLabel move focus among
 * already laid-out items.
 */
package us.evveno.android.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.engine.Graph2DTask;
import app.engine.Graph3DTask;
import app.engine.Page2DSet;
import app.engine.Page3DSet;
import app.engine.GraphVariable;
import app.expr3.ExpressionGroupView;
import app.expr3.TextBlock;
import app.math.render.FormulaRoot;
import app.math.render.LayoutAttributes;
import app.math.render.LayoutBox;
import app.math.render.MathStyle;
import app.math.render.MeasureContext;
import app.math.render.NumberBox;
import app.math.render.PhantomNode;
import app.math.render.RowNode;
import app.settings.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

class LegendLayer extends LayoutBox {
	
	/**
	 * LegendItem is a static class, so it reads its owner's private state through these two
	 * accessors.
	 */
	static boolean isExpandedOf(LegendLayer layer) {
		return layer.expanded;
	}
	
	static String getLabelOf(LegendLayer layer) {
		return layer.label2;
	}
			
	/**
	 * Raw list whose entries are cast to LegendItem on every read.
	 */
	List items = new ArrayList<LegendItem>();
	private Drawable backgroundDrawable;
	private Drawable highlightDrawable;
	private Drawable markerDrawable;
	private Drawable expandDrawable;
	private int expandIconHeight;
	private int iconSpacing;
	private int markerWidth;
	private int markerHeight;
	private Paint textPaint;
	private boolean expanded;
	private String label2;
	/**
	 * -1 means no selection; getItem then returns null.
	 */
	private int selectedIndex = -1;
	private Rect padding = new Rect();
	private int verticalPadding;
	private int horizontalPadding;
	private int maxWidth;
	private boolean alignTop;
	/**
	 * Top and bottom extremes of the primary elements from the last layout; both start at 0.
	 */
	float minTop, maxBottom;
	
	public LegendLayer() {
		super(new LayoutAttributes());
		// With no limit, text blocks get Integer.MAX_VALUE minus the horizontal padding as their
		// width.
		this.maxWidth = Integer.MAX_VALUE;
	}
	
	/**
	 * Builds a one-child row holding a PhantomNode around a NumberBox with text "0"; layout uses
	 * it when an item has no primary label.
	 */
	protected RowNode createLabel(MeasureContext mctx) {
		NumberBox formula0 = new NumberBox(new MathStyle());
		formula0.setText("0");
		PhantomNode phantom = new PhantomNode(new LayoutAttributes());
		phantom.setEnclosed(formula0);
		FormulaRoot formula2 = new FormulaRoot();
		RowNode row = new RowNode(formula2);
		row.addChild(phantom);
		row.setContext(this.context);
		row.layout(mctx, this);
		return row;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public String getLabel() {
		return label2;
	}
	
	public LegendItem getSelectedItem() {
		return getItem(selectedIndex);
	}
	
	/**
	 * count reaches i+1 at the i-th item, so index 2 in a three-item list returns items.get(2); a
	 * negative or too-large index returns null.
	 */
	public LegendItem getItem(int index) {
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			LegendItem item = (LegendItem) items.get(i);
			if (index >= 0 && index < ++count) {
				return item;
			}
		}
		return null;
	}
	
	public int getVerticalPadding() {
		return verticalPadding;
	}
	
	public int getPaddingRight() {
		return padding.right;
	}

	public int getPaddingTop() {
		return padding.top;
	}

	public int getHorizontalPadding() {
		return horizontalPadding;
	}

	public float getHeight() {
		// 0 before the first layout sets bounds.
		return bounds == null ? 0 : bounds.height();
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	/**
	 * bnds is the running union of the items laid out so far; the new item is placed under its
	 * bottom and then merged into it.
	 */
	protected void layoutItem(MeasureContext mctx, RectF bnds, LegendItem item) {
		
		// layout primary label
		//
		TextBlock primaryElement = new TextBlock();
		primaryElement.width = maxWidth - horizontalPadding;
		primaryElement.selectable = item.enabled;
		primaryElement.setFocusDrawable(highlightDrawable, true);
		primaryElement.layoutChildren(item.primaryLabel, mctx);
		primaryElement.layout(mctx, this);
		item.primaryElement = primaryElement;
		
		// location and alignment
		//
		boolean haveMarker = markerDrawable != null && item.text != null;
		RectF pbounds = primaryElement.getBounds();
		// With alignTop, every item starts at the padding origin instead of being stacked.
		if (alignTop) {
			if (primaryElement.lines.size() > 0) {				
				float top = ((ExpressionGroupView)primaryElement.lines.get(0)).getBounds().top;
				primaryElement.moveVertically(top);				
			}
			primaryElement.setX(padding.left);
			primaryElement.setY(padding.top);
		} else {
			primaryElement.setX(padding.left);
			// For example, a previous bottom of 40, pbounds.top of -12 and padding.top of 6 give y
			// = 58, so the block's top edge lands at 46, 6 below the earlier items.
			primaryElement.setY(bnds.bottom - pbounds.top + padding.top);
		}
		if (backgroundDrawable == null) {
			if (primaryElement.caret != null) {
				primaryElement.caret.setShiftX(item.series.getOrder());				
			}
		}
		primaryElement.setParent(this);
		primaryElement.setBreakListener(item.text);
		
		// calculate bounds so far
		//
		RectF bounds = new RectF(pbounds);
		
		// layout expand image
		//
		if (expandDrawable != null) {
			bounds.right += iconSpacing;
			primaryElement.setX(primaryElement.getX() + iconSpacing);
		}
		
		// layout secondary element && adjust bounds
		//
		if (item.secondaryLabel != null) {
			TextBlock secondaryElement = new TextBlock();
			secondaryElement.width = maxWidth - horizontalPadding;
			secondaryElement.setFocusDrawable(highlightDrawable, false);
			secondaryElement.layoutChildren(item.secondaryLabel, mctx);
			secondaryElement.layout(mctx, this);
			secondaryElement.setLineIndex(-1);
			item.secondaryElement = secondaryElement;
			RectF secbnds = secondaryElement.getBounds();
			float secondHeight = secbnds.height();
			
			float primHeight = pbounds.height();
			
			float topShift;
			if (primaryElement.lines.size() == 1) {
				// With a primary height of 30 and a secondary height of 20, a single line gives
				// topShift 10 (bottoms line up); several lines give 5 (centred).
				topShift = primHeight - secondHeight;
			} else {
				topShift = (primHeight - secondHeight)/2;
			}
			// The secondary is placed right of the primary only with a background and without
			// alignTop; otherwise it keeps its own layout position.
			if (!alignTop) { 
				if (backgroundDrawable != null) {
					secondaryElement.setX(pbounds.right + primaryElement.getX());
					secondaryElement.setY(primaryElement.getY() + topShift - secbnds.top);
				}
			}
			secondaryElement.setParent(this);
			bounds.right += secbnds.right;
			if (backgroundDrawable != null) {
				// For heights of 20 and 30 on one line, topShift is -10, so the bounds grow by 10
				// and both blocks move down by 10.
				if (secondHeight > primHeight) {
					float diff = secondHeight - primHeight;
					bounds.bottom += diff;
					primaryElement.setY(primaryElement.getY() - topShift);
					secondaryElement.setY(secondaryElement.getY() - topShift);
				}
				if (haveMarker) {
					secondaryElement.setY(secondaryElement.getY() + markerHeight);
				}
			}
		}
		
		// layout marker && adjust bounds
		//
		if (haveMarker) {
			// The marker row sits above the primary text; draw translates to primary Y minus
			// markerHeight to paint it.
			primaryElement.setY(primaryElement.getY() + markerHeight);
			bounds.bottom += markerHeight;
			
			float width0 = textPaint.measureText(item.text.message);
			// For example, markerWidth 24, text width 100, x 12 and horizontalPadding 16 give 24 +
			// 100 + 12 - 8 = 128; the bounds widen if this exceeds their right edge.
			float width = markerWidth + width0 + primaryElement.getX() - horizontalPadding / 2;
			if (width > bounds.right) {
				bounds.right = width;
			}			
		}
		
		// adjust bounds right and bottom
		//
		bounds.right += horizontalPadding;
		bounds.bottom += verticalPadding;
		
		if (!alignTop) {
			// Moves the item's top to the running bottom; bnds starts empty, and RectF.union then
			// adopts the first item's bounds.
			bounds.offset(0, bnds.bottom - bounds.top); //vertical shift
		}		
		item.bounds = bounds;
		bnds.union(bounds);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public void layout(MeasureContext mctx, LayoutBox env) {
		RectF bnds = new RectF();
		
		float minTop = 0, maxBottom = 0;
		for (int i = 0; i < items.size(); i++) {
			LegendItem item = (LegendItem) items.get(i);
			// Index is reassigned on each layout from the item's list position.
			item.index = i;
			if (item.primaryLabel == null) {				
				// The placeholder is created once and kept on the item.
				item.primaryLabel = createLabel(mctx);
			}
			layoutItem(mctx, bnds, item);			
			RectF itemBounds = item.primaryElement.getBounds();
			// Because both start at 0, minTop never exceeds 0 and maxBottom is never below 0.
			minTop = Math.min(minTop, itemBounds.top);
			maxBottom = Math.max(maxBottom, itemBounds.bottom);
		}
		
		this.bounds = bnds;
		this.minTop = minTop;
		this.maxBottom = maxBottom;

	}

	public void setHighlightDrawable(Drawable highlightDrawable) {	
		this.highlightDrawable = highlightDrawable;
	}
	
	public void setMarkerDrawable(Drawable drawable) {
		if (drawable != null) {
			// The intrinsic size gives the marker its size, with bounds at the origin because draw
			// translates the canvas; a null drawable keeps the old size but disables the marker.
			this.markerWidth = drawable.getIntrinsicWidth();
			this.markerHeight = drawable.getIntrinsicHeight();
			drawable.setBounds(0, 0, markerWidth, markerHeight);
		}
		this.markerDrawable = drawable;
	}

	@Override
	public void collectLeaves(List leaves) {
		// do nothing
	}

	public void setTextPaint(Paint paint) {
		this.textPaint = paint;
	}

	@Override
	public LayoutAttributes getBox() {
		return null;
	}

	@Override
	public void draw(Canvas canvas) {
		// Every translate below is undone right after its draw, and restore resets any remainder.
		canvas.save();
		final List container = items;		
		final Drawable background = this.backgroundDrawable;
		
		for (int i = 0; i < container.size(); i++) {
			LegendItem item = (LegendItem) container.get(i);
			if (item == null)
				continue;
			final RectF bnds = item.bounds;
			if (bnds == null)
				continue;
			
			final TextBlock primaryElement = item.primaryElement;
			final TextBlock secondaryElement = item.secondaryElement;
			
			// Secondary text is shown when the layer is expanded, or when this item is selected
			// and a label is set.
			final boolean showSecondary = secondaryElement != null && 
				(expanded || item.selectedFlag && label2 != null);
			
			if (background != null) {
				int width = (int) bnds.right;
				// The background's right edge drops the hidden secondary's width; for example, 200
				// minus 60 gives 140.
				if (!showSecondary && secondaryElement != null) {
					width -= secondaryElement.getBounds().right;
				}
				if (item.selectedFlag) {
					background.setState(TextBlock.ENABLED_FOCUSED_STATE);					
				} else {
					background.setState(TextBlock.ENABLED_ACTIVE_STATE);
				}
				background.setBounds(
						(int) bnds.left, 
						(int) bnds.top, width, 
						(int) bnds.bottom);
				background.draw(canvas);
			}
			
			ErrorInfo errorInfo = primaryElement.getBreakListener();
			// The break listener is the item's error info, set in layoutItem.
			if (markerDrawable != null && errorInfo != null) {
				canvas.translate(primaryElement.getX(), primaryElement.getY() - markerHeight);
				markerDrawable.draw(canvas);
				
				// ascent is negative, so with markerHeight 24, ascent -14 and descent 4, y = (24 +
				// 14 - 4) / 2 = 17, which centres the text in the marker.
				float y = (markerHeight - textPaint.ascent() - textPaint.descent()) / 2;
				canvas.drawText(errorInfo.message, markerWidth, y, textPaint);
				canvas.translate(-primaryElement.getX(), -(primaryElement.getY() - markerHeight));
			}
			if (expandDrawable != null) {
				if (item.expandedFlag) {
					expandDrawable.setState(TextBlock.ENABLED_CHECKED_STATE);					
				} else {
					expandDrawable.setState(TextBlock.ENABLED_WINDOW_FOCUSED_STATE);	
				}
				// The icon sits at half the left padding, centred vertically in the item's bounds.
				float shiftX = padding.left / 2;
				float shiftY = (bnds.top + (bnds.height() - expandIconHeight) / 2);
				canvas.translate(shiftX, shiftY);
				expandDrawable.draw(canvas);
				canvas.translate(-shiftX, -shiftY);
			}
			
			// primary
			canvas.translate(primaryElement.getX(), primaryElement.getY());
			primaryElement.draw(canvas);
			canvas.translate(-primaryElement.getX(), -primaryElement.getY());
			
			// secondary
			if (showSecondary) {
				canvas.translate(secondaryElement.getX(), secondaryElement.getY());
				secondaryElement.draw(canvas);
				canvas.translate(-secondaryElement.getX(), -secondaryElement.getY());
			}
		}
		canvas.restore();
	}

	public void setSelectedIndex(int selectedIndex) {
		// Re-selecting the same index does nothing; otherwise the old item loses its flag and
		// focus and the new one gains them, and an out-of-range index stores no selected item.
		if (this.selectedIndex != selectedIndex) {
			LegendItem oldItem = getSelectedItem();
			if (oldItem != null) {
				oldItem.selectedFlag = false;
				if (oldItem.primaryElement != null) {
					oldItem.primaryElement.setFocused(false);						
				}
				if (oldItem.secondaryElement != null) {
					oldItem.secondaryElement.setFocused(false);
				}
			}
			this.selectedIndex = selectedIndex;
			LegendItem newItem = getSelectedItem();
			if (newItem != null) {
				newItem.selectedFlag = true;
				if (newItem.primaryElement != null) {
					newItem.primaryElement.setFocused(true);							
				}
				if (newItem.secondaryElement != null) {
					newItem.secondaryElement.setFocused(true);							
				}
			}
		}		
	}
	
	public void setLabel(String label) {
		this.label2 = label;
		final LegendItem item = getSelectedItem();
		if (item != null) {
			if (item.primaryElement != null) {
				if (label == null) {
					item.primaryElement.setLineIndex(0);
				} else if (label.startsWith("line")) {
					int index = label.charAt(4) - '0';
					item.primaryElement.setLineIndex(index);
				} else {
					item.primaryElement.setLineIndex(-1);
				}
			}
			if (item.secondaryElement != null) {
				item.secondaryElement.selectNamed(label);
			}
		}
	}

	public void setBackground(Drawable background) {
		// A null background leaves all padding at zero.
		Rect newPadding = new Rect();
		if (background != null) {
			background.getPadding(newPadding);
		}
		this.horizontalPadding = newPadding.left + newPadding.right;
		this.verticalPadding = newPadding.top + newPadding.bottom;
		this.padding = newPadding;
		this.backgroundDrawable = background;
	}
	
	public void setAlignTop(boolean align) {		
		this.alignTop = align;
	}

	/**
	 * Per-item state; owner links back to the layer for its expanded and label state.
	 */
	public static class LegendItem {
		RowNode primaryLabel;
		RowNode secondaryLabel;
		ExpressionItem series;
		TextBlock primaryElement;
		TextBlock secondaryElement;
		RectF bounds;		
		boolean visible;
		boolean visibleFlag;
		boolean enabled;
		boolean expandedFlag;
		boolean selectedFlag;		
		ErrorInfo text;
		
		int depth;
		int index;
		
		int level;
		Graph2DLoader detail;
		Mesh3DLoader scaleInfo;	
		int order;		
		int count;
		GraphVariable marker;
		Graph2DTask icon; 		
		LegendLayer owner;

		Page2DSet decimal;
		Page3DSet ticks;
		Graph3DTask grid;

		public LegendItem(LegendLayer layer) {
			this.owner = layer;
		}
		
		public int getLevel() {
			// Level is the series' order, or 0 without a series; setLevel does nothing without
			// one.
			return series == null ? 0 : series.getOrder();
		}
		
		public boolean isVisible() {
			return visible;
		}
		
		public boolean hasDetail() {
			// && binds tighter than ||: detail needs a secondary element and either an expanded
			// layer with the item not visibleFlag or selected, or the item selected while the
			// layer has a label.
			return 
				secondaryElement != null &&
				(isExpandedOf(owner) && (!visibleFlag || selectedFlag) || 
					selectedFlag && getLabelOf(owner) != null);
		}
		
		public boolean isExpandedItem() {
			return isExpandedOf(owner);
		}
		
		public void setLevel(int level) {
			if (series != null) {
				series.setOrder(level);
			}
		}
	};
	
}
