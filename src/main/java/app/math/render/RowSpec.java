package app.math.render;

/**
 * Descriptor for a row.
 */
public class RowSpec extends LayoutAttributes {

	/**
	 * Column offset added to the start column of the row.
	 */
	public int offset = 0;

}
