package algebra;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import calc.expr.Expr;
import config.Derivation;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;

/**
 * A matrix value held as a list of rows.
 */
public class MatrixOfRows extends Matrix2 {
	protected List<ListResult> rows;

	public MatrixOfRows(List rows) {
		this.rows = rows;
	}
	public List<ListResult> getRows() {
		return rows;
	}
	@Override
	public int getRowCount() {
		return rows.size();
	}
	@Override
	public ListResult getRow(int row) {
		return rows.get(row);
	}
	@Override
	public int getColumnCount(int row) {
		return (row >= 0 && row < rows.size()) ? rows.get(row).size() : 0;
	}
	/**
	 * Null outside the matrix, so missing elements of smaller operands count as absent.
	 */
	@Override
	public expr.Expression getElement(int row, int column) {
		if (row < 0 || row >= rows.size())
			return null;
		return rows.get(row).getElement(0, column);
	}
	@Override
	public int getSize() {
		int size = 0;
		for (ListResult row : rows)
			size += row.size();
		return size;
	}
	@Override
	public Matrix2 transpose() throws EvalException {
		int columns = getColumns();
		List<ListResult> result = new ArrayList<ListResult>(columns);
		for (int j = 0; j < columns; j++) {
			List<expr.Expression> column = new ArrayList<expr.Expression>(rows.size());
			for (ListResult row : rows) {
				if (row.size() != columns)
					throw new EvalException("Rows differ in length");
				column.add(row.getItem(j));
			}
			result.add(new ListResult(column));
		}
		return new MatrixOfRows(result);
	}
	@Override
	public Iterator iterator() {
		return rows.iterator();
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
	public MatrixOfRows substitute(Variable var, Node value) throws EvalException {
		List<ListResult> result = new ArrayList<ListResult>(rows.size());
		boolean changed = false;
		for (ListResult row : rows) {
			ListResult s = row.substitute(var, value);
			changed |= (s != row);
			result.add(s);
		}
		return changed ? new MatrixOfRows(result) : this;
	}
	@Override
	public MatrixOfRows simplify() throws EvalException {
		List<ListResult> result = new ArrayList<ListResult>(rows.size());
		for (ListResult row : rows)
			result.add(row.simplify());
		return new MatrixOfRows(result);
	}
	@Override
	public MatrixOfRows evaluateNumeric(EvalContext context) throws EvalException {
		List<ListResult> result = new ArrayList<ListResult>(rows.size());
		for (ListResult row : rows)
			result.add(row.evaluateNumeric(context));
		return new MatrixOfRows(result);
	}
	@Override
	public int precedence() {
		return 200;
	}
	@Override
	public void appendTo(StringBuilder sb, int level) {
		ListResult.appendBracketed(sb, rows);
	}
	@Override
	public String format(boolean pseudo) {
		return ListResult.formatBracketed(rows, pseudo);
	}
	@Override
	public String toString() {
		return format(false);
	}
	@Override
	public boolean equalsExactly(Node other) {
		if (!(other instanceof MatrixOfRows) || ((MatrixOfRows)other).rows.size() != rows.size())
			return false;
		for (int i = 0; i < rows.size(); i++)
			if (!rows.get(i).equalsExactly(((MatrixOfRows)other).rows.get(i)))
				return false;
		return true;
	}
	@Override
	public boolean equalsShallow(Node other) {
		if (!(other instanceof MatrixOfRows) || ((MatrixOfRows)other).rows.size() != rows.size())
			return false;
		for (int i = 0; i < rows.size(); i++)
			if (!rows.get(i).equalsShallow(((MatrixOfRows)other).rows.get(i)))
				return false;
		return true;
	}
	@Override
	public boolean equals(Object other) {
		return (other instanceof MatrixOfRows) && equalsShallow((MatrixOfRows)other);
	}
	@Override
	public int hashCode() {
		return rows.hashCode();
	}
}
