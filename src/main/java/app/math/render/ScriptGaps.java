/*
 * Layout attributes with separate optional gap lengths for superscript and subscript placement,
 * read by SubSupNode.
 */
package app.math.render;

import formula.units.MLength;

public class ScriptGaps extends LayoutAttributes {

	public MLength superGap;

	public MLength subGap;

}
