package algebra;

import java.util.ArrayList;
import java.util.List;

import calc.expr.BigIntValue;
import eval.EvalException;

/**
 * Utility class for applying a scalar operation to two matrices.
 *
 */
public abstract class ElementwiseCombiner {
	/**
	 * Evaluates the given expressions to matrices and combines them together elementwise.
	 * @param exp1 First expression to combine.
	 * @param exp2 Second expression to combine.
	 * @return Combination of exp1 and exp2.
	 * @throws EvalException if an evaluation error occurs.
	 */
	public Matrix2 combine(Expression exp1, Expression exp2) throws EvalException {
		// A ScalarMatrix is already a Matrix2 and is used as it is. Any other expression goes
		// through toMatrix, which may throw EvalException.
		Matrix2 arg1 = (exp1 instanceof ScalarMatrix) ? (Matrix2)exp1 : exp1.toMatrix();
		Matrix2 arg2 = (exp2 instanceof ScalarMatrix) ? (Matrix2)exp2 : exp2.toMatrix();

		// Scalars are detected here so that a scalar is applied to every element rather than
		// treated as a 1x1 matrix. Each branch keeps the operand order, because combineScalars
		// need not be symmetric.
		if (arg1 instanceof ScalarMatrix) {
			expr.Expression val1 = ((ScalarMatrix)arg1).getScalar();

			if (arg2 instanceof ScalarMatrix) {
				expr.Expression val2 = ((ScalarMatrix)arg2).getScalar();
				return new ScalarMatrix(combineScalars(val1, val2));
			}
			else {
				return combineScalarWithMatrix(val1, arg2);
			}
		}
		else if (arg2 instanceof ScalarMatrix) {
			expr.Expression val2 = ((ScalarMatrix)arg2).getScalar();
			return combineMatrixWithScalar(arg1, val2);
		}
		else {
			return combineMatrices(arg1, arg2);
		}
	}

	/**
	 * Combines two matrices elementwise.
	 * @param arg1 First matrix to combine.
	 * @param arg2 Second matrix to combine.
	 * @return Combination of the inputs.
	 * @throws EvalException if an evaluation error occurs.
	 */
	protected Matrix2 combineMatrices(Matrix2 arg1, Matrix2 arg2) throws EvalException {
		// The result takes the larger row count, and each row the larger column count, so
		// mismatched shapes are not rejected. For example, rows of 2 and 3 columns give a row of 3
		// columns.
		int nrows = Math.max(arg1.getRowCount(), arg2.getRowCount());
		List<ListResult> rows = new ArrayList<>(nrows);

		for (int i = 0; i < nrows; i++) {
			int ncols = Math.max(arg1.getColumnCount(i), arg2.getColumnCount(i));
			List<expr.Expression> vals = new ArrayList<>(ncols);

			for (int j = 0; j < ncols; j++) {
				expr.Expression val1 = arg1.getElement(i, j);
				expr.Expression val2 = arg2.getElement(i, j);

				// A null element is treated as zero before combining, so combineScalars never
				// receives null from this method.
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

		// When both inputs are lists, the single row is returned on its own so the result stays a
		// list rather than a one-row matrix. This requires at least one row.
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

			// Unlike combineMatrices, there is no null check here, so combineScalars receives
			// whatever getElement returns.
			for (int j = 0; j < ncols; j++) {
				expr.Expression val1 = arg1.getElement(i, j);
				vals.add(combineScalars(val1, arg2));
			}

			rows.add(new ListResult(vals));
		}

		// A list input yields a list result. Rows other than the first are not returned in that
		// case.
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
	 * Combines two scalar values.
	 * @param arg1 First scalar value to combine.
	 * @param arg2 Second scalar value to combine.
	 * @return Combination of generic scalar values.
	 * @throws EvalException if an evaluation error occurs.
	 */
	protected abstract expr.Expression combineScalars(expr.Expression arg1, expr.Expression arg2) throws EvalException;
}
