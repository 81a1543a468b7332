package algebra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.expr2.ListUtil;
import calc.expr.Expr;
import config.Derivation;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;

/**
 * A list or vector value: a matrix of one row.
 */
public class ListResult extends Matrix2 {
	protected List<expr.Expression> items;

	public ListResult(List items) {
		this.items = items;
	}
	public ListResult(expr.Expression item) {
		this(Collections.singletonList(item));
	}
	public expr.Expression getItem(int index) {
		return items.get(index);
	}
	public int size() {
		return items.size();
	}
	public List<expr.Expression> getItems() {
		return items;
	}
	@Override
	public int getRowCount() {
		return 1;
	}
	@Override
	public ListResult getRow(int row) {
		if (row != 0)
			throw new IndexOutOfBoundsException("Row " + row);
		return this;
	}
	@Override
	public int getColumnCount(int row) {
		return row == 0 ? items.size() : 0;
	}
	/**
	 * Null outside the list, so missing elements of shorter operands count as absent.
	 */
	@Override
	public expr.Expression getElement(int row, int column) {
		if (row != 0 || column < 0 || column >= items.size())
			return null;
		return items.get(column);
	}
	@Override
	public int getSize() {
		return items.size();
	}
	/**
	 * The column with the same items.
	 */
	@Override
	public Matrix2 transpose() {
		List<ListResult> rows = new ArrayList<ListResult>();
		for (expr.Expression item : items)
			rows.add(new ListResult(item));
		return new MatrixOfRows(rows);
	}
	@Override
	public Iterator iterator() {
		return items.iterator();
	}
	@Override
	public Matrix2 toMatrix() {
		return this;
	}
	@Override
	public Matrix2 getTarget() {
		return this;
	}
	@Override
	public Expr compute() throws EvalException {
		throw new EvalException("Not a number");
	}
	@Override
	public Derivation getInfo() {
		return null;
	}
	@Override
	public ListResult substitute(Variable var, Node value) throws EvalException {
		List<expr.Expression> result = new ArrayList<expr.Expression>(items.size());
		boolean changed = false;
		for (expr.Expression item : items) {
			expr.Expression s = item.substitute(var, value);
			changed |= (s != item);
			result.add(s);
		}
		return changed ? new ListResult(result) : this;
	}
	@Override
	public ListResult simplify() throws EvalException {
		List<expr.Expression> result = new ArrayList<expr.Expression>(items.size());
		for (expr.Expression item : items)
			result.add(item.simplify());
		return new ListResult(result);
	}
	@Override
	public ListResult evaluateNumeric(EvalContext context) throws EvalException {
		List<expr.Expression> result = new ArrayList<expr.Expression>(items.size());
		for (expr.Expression item : items)
			result.add(item.evaluateNumeric(context));
		return new ListResult(result);
	}
	@Override
	public int precedence() {
		return 200;
	}
	@Override
	public void appendTo(StringBuilder sb, int level) {
		appendBracketed(sb, items);
	}
	@Override
	public String format(boolean pseudo) {
		return formatBracketed(items, pseudo);
	}
	/** The elements in square brackets, separated by commas: a list, or a matrix as a list of rows. */
	static void appendBracketed(StringBuilder sb, List<? extends Node> elements) {
		sb.append('[');
		for (int i = 0; i < elements.size(); i++) {
			if (i > 0)
				sb.append(',');
			elements.get(i).appendTo(sb, 0);
		}
		sb.append(']');
	}
	static String formatBracketed(List<? extends Node> elements, boolean pseudo) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < elements.size(); i++) {
			if (i > 0)
				sb.append(',');
			sb.append(elements.get(i).format(pseudo));
		}
		return sb.append(']').toString();
	}
	@Override
	public String toString() {
		return format(false);
	}
	@Override
	public boolean equalsExactly(Node other) {
		return (other instanceof ListResult) && ListUtil.equalsExactly(items, ((ListResult)other).items);
	}
	@Override
	public boolean equalsShallow(Node other) {
		return (other instanceof ListResult) && ListUtil.matchesAll(items, ((ListResult)other).items);
	}
	@Override
	public boolean equals(Object other) {
		return (other instanceof ListResult) && equalsShallow((ListResult)other);
	}
	@Override
	public int hashCode() {
		return items.hashCode();
	}
}
