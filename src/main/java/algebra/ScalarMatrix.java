package algebra;

import java.util.Collections;
import java.util.Iterator;

import calc.expr.Expr;
import config.Derivation;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;

/**
 * A single scalar seen as a 1x1 matrix, so scalars and matrices combine through one path.
 */
public class ScalarMatrix extends Matrix2 {
	protected expr.Expression scalar;

	public ScalarMatrix(expr.Expression scalar) {
		this.scalar = scalar;
	}
	public expr.Expression getScalar() {
		return scalar;
	}
	@Override
	public int getRowCount() {
		return 1;
	}
	@Override
	public ListResult getRow(int row) {
		if (row != 0)
			throw new IndexOutOfBoundsException("Row " + row);
		return new ListResult(scalar);
	}
	@Override
	public int getColumnCount(int row) {
		return row == 0 ? 1 : 0;
	}
	@Override
	public expr.Expression getElement(int row, int column) {
		return (row == 0 && column == 0) ? scalar : null;
	}
	@Override
	public int getSize() {
		return 1;
	}
	@Override
	public Matrix2 transpose() {
		return this;
	}
	@Override
	public Iterator iterator() {
		return Collections.singletonList(scalar).iterator();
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
		return scalar.evaluateNumeric(new EvalContext());
	}
	@Override
	public Derivation getInfo() {
		return null;
	}
	@Override
	public ScalarMatrix substitute(Variable var, Node value) throws EvalException {
		expr.Expression s = scalar.substitute(var, value);
		return s == scalar ? this : new ScalarMatrix(s);
	}
	@Override
	public ScalarMatrix simplify() throws EvalException {
		return new ScalarMatrix(scalar.simplify());
	}
	@Override
	public ScalarMatrix evaluateNumeric(EvalContext context) throws EvalException {
		return new ScalarMatrix(scalar.evaluateNumeric(context));
	}
	@Override
	public int precedence() {
		return scalar.precedence();
	}
	@Override
	public void appendTo(StringBuilder sb, int level) {
		scalar.appendTo(sb, level);
	}
	@Override
	public String format(boolean pseudo) {
		return scalar.format(pseudo);
	}
	@Override
	public String toString() {
		return format(false);
	}
	@Override
	public boolean equalsExactly(Node other) {
		return (other instanceof ScalarMatrix) && scalar.equalsExactly(((ScalarMatrix)other).scalar);
	}
	@Override
	public boolean equalsShallow(Node other) {
		return (other instanceof ScalarMatrix) && scalar.equalsShallow(((ScalarMatrix)other).scalar);
	}
	@Override
	public boolean equals(Object other) {
		return (other instanceof ScalarMatrix) && equalsShallow((ScalarMatrix)other);
	}
	@Override
	public int hashCode() {
		return scalar.hashCode();
	}
}
