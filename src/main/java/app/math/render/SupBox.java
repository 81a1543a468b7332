package app.math.render;

import formula.units.MLength;

/** msup attributes. */
public class SupBox extends LayoutAttributes {

	/**
	 * Optional; when set, the highest the superscript may sit.
	 */
	public MLength gap;

}
