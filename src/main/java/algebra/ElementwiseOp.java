/*
 * Maps a matrix expression to a new matrix by transforming each entry, with subclasses supplying
 * the per-entry rule in applyToElement. A scalar operand yields a scalar. Any other operand is
 * rebuilt row by row, and a lone vector comes back as a vector rather than a one-row matrix.
 */
package algebra;

import eval.EvalException;
import java.util.ArrayList;
import java.util.List;

public abstract class ElementwiseOp {
	public Matrix2 applyElementwise(Expression operand) throws EvalException {
		Matrix2 matrix;
		// An operand that is already a scalar matrix is used directly; anything else is first
		// converted with toMatrix.
		if (operand instanceof ScalarMatrix) matrix = (Matrix2) operand;
		else matrix = operand.toMatrix();
		if (matrix instanceof ScalarMatrix) {
			expr.Expression value = ((ScalarMatrix) matrix).getScalar();
			return new ScalarMatrix(applyToElement(value));
		}
		return applyRowwise(matrix);
	}

	protected Matrix2 applyRowwise(Matrix2 matrix) throws EvalException {
		int n_rows = matrix.getRowCount();
		List<ListResult> rows = new ArrayList<>(n_rows);
		for (int row = 0; row < n_rows; row++) {
			// Column counts are read per row, so rows of different lengths keep their own lengths.
			int m_cols = matrix.getColumnCount(row);
			List<expr.Expression> colValues = new ArrayList<>(m_cols);
			for (int col = 0; col < m_cols; col++) {
				expr.Expression entry = matrix.getElement(row, col);
				expr.Expression transposedEntry = applyToElement(entry);
				colValues.add(transposedEntry);
			}
			ListResult vector = new ListResult(colValues);
			rows.add(vector);
		}
		// a single vector stays a vector
		if (matrix instanceof ListResult) return rows.get(0);
		return new MatrixOfRows(rows);
	}

	protected abstract expr.Expression applyToElement(expr.Expression value) throws EvalException;
}
