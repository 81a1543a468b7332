package algebra;

import java.util.ArrayList;
import java.util.List;

import app.expr2.AbstractBinaryExpression;
import calc.expr.BigIntValue;
import eval.EvalException;
import eval.Node;

/**
 * Abstract evaluator for a binary expression.
 *
 */
public abstract class BinaryEvaluator implements AbstractBinaryExpression.BinaryRewriter {
	/**
	 * Both operands are cast to Expression, so any other Node type throws ClassCastException.
	 */
	@Override
	public Node rewrite(Node op1, Node op2) throws EvalException {
		return combine((Expression)op1, (Expression)op2);
	}

	/**
	 * Evaluates the expression. Combines the simplified arguments and then applies the binary operator.
	 * @param exp1 First argument.
	 * @param exp2 Second argument.
	 * @return Combination of the two arguments.
	 * @throws EvalException if an evaluation error occurs.
	 */
	public Expression combine(Expression exp1, Expression exp2) throws EvalException {
		// The dispatch below depends on what simplify yields. It may be a concrete Matrix2,
		// as IdentityMatrix does for a known size, or a symbolic expression.
		Expression arg1 = exp1.simplify();
		Expression arg2 = exp2.simplify();

		// Numeric combining happens only when both sides are Matrix2. If either side is still
		// symbolic, createExpression builds a new node instead. The ScalarMatrix checks come
		// before the general matrix case because a ScalarMatrix is itself a Matrix2.
		if (arg1 instanceof Matrix2) {
			Matrix2 mat1 = (Matrix2)arg1;

			if (arg2 instanceof ScalarMatrix) {
				if (mat1 instanceof ScalarMatrix) {
					expr.Expression val1 = ((ScalarMatrix)mat1).getScalar();
					expr.Expression val2 = ((ScalarMatrix)arg2).getScalar();
					return new ScalarMatrix(combineScalars(val1, val2));
				}
				else {
					expr.Expression val2 = ((ScalarMatrix)arg2).getScalar();
					return combineMatrixWithScalar(mat1, val2);
				}
			}
			else if (arg2 instanceof Matrix2) {
				Matrix2 mat2 = (Matrix2)arg2;

				if (mat1 instanceof ScalarMatrix) {
					expr.Expression val1 = ((ScalarMatrix)mat1).getScalar();
					return combineScalarWithMatrix(val1, mat2);
				}
				else {
					return combineMatrices(mat1, mat2);
				}
			}
			else {
				// mat1 stays the left operand, so operand order is preserved in the rebuilt node.
				return createExpression(mat1, arg2);
			}
		}
		else if (arg2 instanceof Matrix2) {
			return createExpression(arg1, (Matrix2)arg2);
		}
		else {
			return createExpression(arg1, arg2);
		}
	}

	/**
	 * Combines two matrices elementwise.
	 * @param arg1 First matrix to combine.
	 * @param arg2 Second matrix to combine.
	 * @return Combination of the inputs.
	 * @throws EvalException if an evaluation error occurs.
	 */
	public Matrix2 combineMatrices(Matrix2 arg1, Matrix2 arg2) throws EvalException {
		// Shapes are padded to the larger row and column counts, as in ElementwiseCombiner. For
		// example, 2x2 with 3x1 gives 3 rows.
		int nrows = Math.max(arg1.getRowCount(), arg2.getRowCount());
		List<ListResult> rows = new ArrayList<>(nrows);

		for (int i = 0; i < nrows; i++) {
			int ncols = Math.max(arg1.getColumnCount(i), arg2.getColumnCount(i));
			List<expr.Expression> vals = new ArrayList<>(ncols);

			for (int j = 0; j < ncols; j++) {
				expr.Expression val1 = arg1.getElement(i, j);
				expr.Expression val2 = arg2.getElement(i, j);

				// A null element is treated as zero, so the shorter operand contributes zeros.
				if (val1 == null) {
					val1 = BigIntValue.ZERO;
				}

				if (val2 == null) {
					val2 = BigIntValue.ZERO;
				}

				expr.Expression val = combineScalars(val1, val2);
				vals.add(val);
			}

			rows.add(new ListResult(vals));
		}

		// Two list operands give a list result, which requires at least one row.
		if ((arg1 instanceof ListResult) && (arg2 instanceof ListResult)) {
			return rows.get(0);
		}
		else {
			return new MatrixOfRows(rows);
		}
	}

	/**
	 * Combines a matrix elementwise with a scalar value.
	 * @param arg1 Matrix2 to combine.
	 * @param arg2 Scalar value to combine.
	 * @return Combination of the inputs.
	 * @throws EvalException if an evaluation error occurs.
	 */
	protected Matrix2 combineMatrixWithScalar(Matrix2 arg1, expr.Expression arg2) throws EvalException {
		int nrows = arg1.getRowCount();
		List<ListResult> rows = new ArrayList<>(nrows);

		for (int i = 0; i < nrows; i++) {
			int ncols = arg1.getColumnCount(i);
			List<expr.Expression> vals = new ArrayList<>(ncols);

			for (int j = 0; j < ncols; j++) {
				expr.Expression val1 = arg1.getElement(i, j);
				vals.add(combineScalars(val1, arg2));
			}

			rows.add(new ListResult(vals));
		}

		if (arg1 instanceof ListResult) {
			return rows.get(0);
		}
		else {
			return new MatrixOfRows(rows);
		}
	}

	/**
	 * Combines a scalar value with a matrix elementwise.
	 * @param arg1 Scalar value to combine.
	 * @param arg2 Matrix2 to combine.
	 * @return Combination of the inputs.
	 * @throws EvalException if an evaluation error occurs.
	 */
	protected Matrix2 combineScalarWithMatrix(expr.Expression arg1, Matrix2 arg2) throws EvalException {
		int nrows = arg2.getRowCount();
		List<ListResult> rows = new ArrayList<>(nrows);

		for (int i = 0; i < nrows; i++) {
			int ncols = arg2.getColumnCount(i);
			List<expr.Expression> vals = new ArrayList<>(ncols);

			for (int j = 0; j < ncols; j++) {
				expr.Expression val1 = arg2.getElement(i, j);
				vals.add(combineScalars(arg1, val1));
			}

			rows.add(new ListResult(vals));
		}

		if (arg2 instanceof ListResult) {
			return rows.get(0);
		}
		else {
			return new MatrixOfRows(rows);
		}
	}

	/**
	 * Called when an operand did not reduce to a matrix. Receives the already simplified
	 * operands in their original order.
	 */
	protected abstract Expression createExpression(Expression arg1, Expression arg2) throws EvalException;

	/**
	 * Operand order is preserved by every caller, so implementations may be non-commutative.
	 */
	protected abstract expr.Expression combineScalars(expr.Expression arg1, expr.Expression arg2) throws EvalException;
}
