/*
 * Layout attributes adding a horizontal alignment, centred by default, and a stretchy flag.
 */
package app.math.render;

public class AlignBox extends LayoutAttributes {

	public Alignment alignment = Alignment.Center;

	public boolean stretchy;

}
