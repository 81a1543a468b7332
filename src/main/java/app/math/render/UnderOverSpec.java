/*
 * Holds the script presence flags and the alignment, centered by default.
 */
package app.math.render;

public class UnderOverSpec extends LayoutAttributes {

	public boolean hasOverscript;

	public boolean hasUnderscript;

	public Alignment align = Alignment.Center;

}
