/*
 * Row spec with a step that GroupLayout.setOffset adds between the offsets of consecutive
 * children.
 */
package app.math.render;

public class GroupAttributes extends RowSpec {

	public int step = 0;
	
}
