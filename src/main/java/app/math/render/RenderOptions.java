/*
 * Fraction attributes: rule thickness, child alignments and a script offset, with a medium rule
 * and centred children by default.
 */
package app.math.render;

import formula.units.BorderWidth;

public class RenderOptions extends LayoutAttributes
{
	public BorderWidth colorSpec;
	public Alignment horizontalAlign = Alignment.Center;
	public Alignment verticalAlign = Alignment.Center;
	public boolean fillEnabled = false;
	public int fontSize = 0;
	
	{
		colorSpec = BorderWidth.MEDIUM;
	}
	
}
