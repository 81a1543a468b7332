/*
 * Rule attributes: thickness, spacing, gap, and row and column counts, with a medium rule and zero
 * for the rest by default.
 */
package app.math.render;

import formula.units.BorderWidth;
import formula.units.MLength;

public class MatrixStyle extends LayoutAttributes {
    public BorderWidth baseVariant;
    public MLength spacing = MLength.ZERO;
	public MLength gap = MLength.ZERO;
	
	public int rows = 0;
	public int columns = 0;
	
	{
		baseVariant = BorderWidth.MEDIUM;
	}	
}
