/*
 * Per-row attributes; TableLayout fills each null field from the table's attributes.
 */
package app.math.render;

import java.util.List;

public class CellAttributes extends LayoutAttributes {

	public List columnAligns;
	public TableAttributes.VerticalAlign rowAlign;
	
}
