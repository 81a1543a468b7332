/*
 * Layout attributes carrying one optional gap length, read by SubNode.
 */
package app.math.render;

import formula.units.MLength;

public class GappedBox extends LayoutAttributes {

	public MLength gap;

}
