package app.math.render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * mscarries: a row of carries, one script level smaller, whose cells also strike the digits of
 * the row that follows it.
 */
public class ChainedLayout extends RowBox {

	protected List cells;

	public ChainedLayout(RowSpec spec) {
		super(spec);
	}

	public List getCells() {
		return cells;
	}

	public void setCells(List cells) {
		this.cells = cells;
		List columns = new ArrayList();
		for (Iterator it = cells.iterator(); it.hasNext();)
			columns.add(((MatrixCell) it.next()).getElement());
		setColumns(columns);
	}

	@Override
	public void setContext(Style context) {
		super.setContext(context.deriveScript(false, 1));
	}
}
