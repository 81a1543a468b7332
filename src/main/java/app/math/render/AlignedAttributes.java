/*
 * Alignment settings for a box that lines up several rows; by default rows share a baseline, align
 * on the decimal point, sit on the right side and use medium spacing.
 */
package app.math.render;

import formula.units.Spacing;

public class AlignedAttributes extends LayoutAttributes {

	public enum HorizontalAlign {
		left,
		center,
		right,
		decimalpoint,
	};

	public enum Side {
		left,
		center,
		right;
	}
	
	public TableAttributes.Alignment verticalAlign;

	public AlignedAttributes.HorizontalAlign alignment;
	public AlignedAttributes.Side side;

	public Spacing variant;

	public AlignedAttributes(){
		super();
		this.verticalAlign = new TableAttributes.Alignment(TableAttributes.VerticalAlign.baseline);
		this.
		alignment = AlignedAttributes.HorizontalAlign.decimalpoint;
		side = AlignedAttributes.Side.right;
		variant = Spacing.MEDIUM;
	}

}
