/*
 * Underscript alignment and the stacked switch that picks its script offset.
 */
package app.math.render;

public class UnderOverOptions extends LayoutAttributes
{
	public Alignment align = Alignment.Center;
	public boolean stacked;
}
