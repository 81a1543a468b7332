/*
 * Layout attributes with a display-style flag that starts out true.
 */
package app.math.render;

public class FormulaRoot extends LayoutAttributes {

	public boolean displayStyle = true;

}
