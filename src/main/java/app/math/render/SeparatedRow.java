/*
 * Builds a fenced row holding the opening operator, then the content, then the closing operator.
 * Two or more children are interleaved with infix separator operators inside a nested row, a
 * single child is added directly, and no children leave just the two fences. When the inherited
 * styleInfo is set with leftSet, the constructor also gives the fences and separators BoxMetrics
 * ranges derived from it.
 */
package app.math.render;

import java.util.ArrayList;
import java.util.List;

import editing.BoxMetrics;
import formula.units.MColor;

public class SeparatedRow extends RowNode {

	private OperatorBox first;
	private OperatorBox last;
	private RowNode separators;
	
	public SeparatedRow(FormulaRoot parent, List children,
			OperatorBox first, OperatorBox last, String separators,
			MathDictionary dictionary) {
		super(parent);

		this.first = first;
		this.last = last;

		this.children = new ArrayList();
		this.children.add(first);
		if (children.size() > 1) {
			this.separators = new RowNode(new FormulaRoot());
			this.separators.children = new ArrayList();

			// A null separator string defaults to a comma; spaces are stripped so they never
			// become separators.
			if (separators == null) {
				separators = ",";
			}
			else {
				separators = separators.replace(" ", "");
			}
			for (int i=0; i<children.size(); i++) {
				if (i > 0) {
					String separator = null;
					// Gap i uses character i of the string, and the last character repeats once
					// they run out. Example: ";," with 4 children gives ";", ",", ",". An empty
					// string gives empty separators.
					if (i <= separators.length()) {
						separator = separators.substring(i-1, i);
					}
					else {
						separator = separators.isEmpty() ? "" : separators.substring(separators.length()-1);
					}
					TokenAttributes separatorAttr = dictionary.lookup(separator, OperatorBox.Form.Infix);
					// Each separator operator is marked symmetric on the attributes returned by
					// the dictionary lookup.
					separatorAttr.symmetric = true;
					OperatorBox separatorMO = new OperatorBox(separatorAttr, separator, OperatorBox.Form.Infix);					
					this.separators.children.add(separatorMO);
				}
				this.separators.children.add(children.get(i));				
			}
			this.separators.updateEmpty();			
			this.children.add(this.separators);
		}
		else if (children.size() == 1) {
			this.children.add(children.get(0));
		}
		this.children.add(last);
		
		if (styleInfo != null && styleInfo.leftSet) {
			// Inward fences get a zero-width range at start, and only when start is not -1; the
			// end index, minus one unless flipped, is shifted left 12 bits into the flags.
			if (styleInfo.inward) {
				if (first.attributes.mathColor == null) {
					first.attributes.mathColor = Style.DEFAULT_COLOR;
				}
				if (styleInfo.start != -1) {
					BoxMetrics firstData = new BoxMetrics(styleInfo.start, styleInfo.start);
					first.styleInfo = firstData;					
					if (styleInfo.flipped) {
						firstData.flags = 0x6000000 | (styleInfo.end<<12);
					}
					else {
						firstData.flags = 0x6000000 | ((styleInfo.end-1)<<12);
					}
				}					
			}
			else {
				// Otherwise the opening fence keeps any existing style info; if it has none, it
				// gets the one-unit range [start, start+1] and the left spacing.
				if (first.styleInfo == null) {
					BoxMetrics firstData = first.styleInfo = new BoxMetrics(styleInfo.start, styleInfo.start+1);
					if (styleInfo.forceLeft) {
						first.attributes.mathColor = Style.DEFAULT_COLOR;
					}
					firstData.leftSpacing = styleInfo.leftSpacing;
				}
			}
			// The closing fence mirrors the opening one: flipped gives a zero-width range at end,
			// with start, plus one unless inward, shifted into both flags and styleMask.
			if (styleInfo.flipped) {
				if (last.attributes.mathColor == null) {
					last.attributes.mathColor = Style.DEFAULT_COLOR;
				}
				if (styleInfo.end != -1) {
					BoxMetrics lastData = new BoxMetrics(styleInfo.end, styleInfo.end);
					last.styleInfo = lastData;
					lastData.markedRight = true;
					if (styleInfo.inward) {
						lastData.flags = lastData.styleMask = 0x9000000 | (styleInfo.start<<12);
					}
					else {
						lastData.flags = lastData.styleMask = 0x9000000 | ((styleInfo.start+1)<<12);
					}
				}
			}
			else {
				if (last.styleInfo == null) {
					BoxMetrics lastData = last.styleInfo = new BoxMetrics(styleInfo.end-1, styleInfo.end);
					if (styleInfo.forceRight) {
						last.attributes.mathColor = Style.DEFAULT_COLOR;
					}
					lastData.rightSpacing = styleInfo.rightSpacing;
				}
			}
			// Colored fences get a transparent color on both fence operators.
			if (styleInfo.colored) {
				first.styleInfo.colored = true;
				last.styleInfo.colored = true;
				first.attributes.mathColor = last.attributes.mathColor = MColor.TRANSPARENT;
			}
			if (this.separators != null) {
				// Separators sit at the odd indices of the nested row between two content
				// children, so i+1 stays in range; each separator spans from the previous child's
				// end to the next child's start when both have style info.
				for (int i=1; i<this.separators.children.size(); i+=2) {
					BoxMetrics prevInfo = ((LayoutBox)this.separators.children.get(i-1)).getStyleInfo();
					BoxMetrics nextInfo = ((LayoutBox)this.separators.children.get(i+1)).getStyleInfo();
					if (prevInfo != null && nextInfo != null) {
						((OperatorBox)this.separators.children.get(i)).styleInfo = new BoxMetrics(prevInfo.end, nextInfo.start);
					}
				}
			}
		}

	}

	public boolean isStretchable() {
		return false;
	}
	
	public OperatorBox getLast() {
		return last;
	}
	
	public OperatorBox getFirst() {
		return first;
	}
	
	public RowNode getSeparators() {
		return separators;
	}

}
