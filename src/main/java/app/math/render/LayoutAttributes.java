package app.math.render;

import editing.BoxAnnotation;
import editing.BoxMetrics;
import formula.units.MColor;

/**
 * Attributes of one MathML element, the base of every element's attribute class. Colours left null
 * are filled from the context when the box gets one.
 */
public class LayoutAttributes implements Cloneable {

	public enum Alignment {
		Left, Center, Right
	}

	/** The element's id, if any. */
	public String name;
	public BoxMetrics styleInfo;
	public BoxAnnotation extraInfo;
	/** Font family set on the element, passed down to children. */
	public String typeface;
	public MColor mathColor;
	public MColor mathBackground;
	public boolean debugBorders;

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
