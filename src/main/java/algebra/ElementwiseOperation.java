/*
 * Combines two matrix-valued operands element by element, leaving the per-element operation to
 * subclasses through combineElements. combine evaluates each operand to a Matrix2, then picks one
 * of four cases: two scalars give a ScalarMatrix, a scalar with a matrix goes to scaleLeft or
 * scaleRight, and two matrices go to combineMatrices. Every element pair passes through
 * Expr.coerceTo before combineElements is called. When the matrix inputs were ListResults the
 * result is a bare ListResult row; otherwise it is a MatrixOfRows.
 */
package algebra;

import app.expr2.AbstractBinaryExpression;
import calc.expr.BigIntValue;
import calc.expr.Expr;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * Element-wise combination of matrices and scalars.
 */
public abstract class ElementwiseOperation
        implements AbstractBinaryExpression.BinaryTransformer {
    @Override
    public Reference transform(Node a, Node b, EvalContext c)
            throws EvalException {
        // Both nodes are cast to Expression, so a node of another kind fails with
        // ClassCastException.
        return combine((Expression) a, (Expression) b, c);
    }

    /**
     * Combines matrices or matrix and scalar.
     *
     * <p>Combines matrices or scalar values by combining individual elements.</p>
     */
    public Matrix2 combine(Expression a, Expression b, EvalContext c)
            throws EvalException {
        Matrix2 ma;
        // A ScalarMatrix is used as is; its scalar is evaluated later, in the scalar branches
        // below.
        if (a instanceof ScalarMatrix) {
            ma = (Matrix2) a;
        } else {
            ma = a.evaluateNumeric(c);
        }
        Matrix2 mb;
        if (b instanceof ScalarMatrix) {
            mb = (Matrix2) b;
        } else {
            mb = b.evaluateNumeric(c);
        }

        // Scalar operands are unwrapped to plain numbers, so combineElements always works on Expr
        // values.
        if (ma instanceof ScalarMatrix) {
            Expr sa = ((ScalarMatrix) ma).getScalar().evaluateNumeric(c);
            if (mb instanceof ScalarMatrix) {
                Expr sb = ((ScalarMatrix) mb).getScalar().evaluateNumeric(c);
                Expr x = sb.coerceTo(sa);

                return new ScalarMatrix(combineElements(x, sb));
            }
            return scaleLeft(sa, mb, c);
        }
        if (mb instanceof ScalarMatrix) {
            Expr x = ((ScalarMatrix) mb).getScalar().evaluateNumeric(c);
            return scaleRight(ma, x, c);
        }
        return combineMatrices(ma, mb, c);
    }

    /**
     * Combines matrix elements.
     */
    protected abstract Expr combineElements(Expr a, Expr b);

    /**
     * Combines two matrices element by element; missing elements count as zero.
     */
    public Matrix2 combineMatrices(Matrix2 a, Matrix2 b, EvalContext c)
            throws EvalException {
        // Each output row is as long as the longer of the two rows at that index, and a null
        // element reads as zero. For a row of length 2 against one of length 3, the third column
        // combines zero with the existing element.
        int rows = Math.max(a.getRowCount(), b.getRowCount());
        List result = new ArrayList(rows);
        for (int row = 0;
             row < rows;
             ++row) {
            int cols = Math.max(a.getColumnCount(row), b.getColumnCount(row));
            List r = new ArrayList(cols);
            for (int col = 0;
                 col < cols;
                 ++col) {
                expr.Expression ea = a.getElement(row, col);
                expr.Expression eb = b.getElement(row, col);
                Expr da = (ea == null) ? BigIntValue.ZERO : ea.evaluateNumeric(c);
                Expr db = (eb == null) ? BigIntValue.ZERO : eb.evaluateNumeric(c);
                Expr dc = db.coerceTo(da);
                r.add(combineElements(dc, db));
            }
            result.add(new ListResult(r));
        }
        // With two ListResult operands only the first built row is returned, so a vector result
        // stays a vector rather than a one-row matrix.
        if ((a instanceof ListResult) && (b instanceof ListResult)) {
            return (Matrix2)result.get(0);
        }
        return new MatrixOfRows(result);
    }

    /**
     * Combines each matrix element with a scalar on the right.
     */
    protected Matrix2 scaleRight(Matrix2 a, Expr s, EvalContext c)
            throws EvalException {
        // Only the elements that exist in a are visited, so the result keeps the exact, possibly
        // ragged, shape of a.
        int count = a.getRowCount();
        List r = new ArrayList(count);
        for (int i = 0;
             i < count;
             ++i) {
            int cols = a.getColumnCount(i);
            List r2 = new ArrayList(cols);
            for (int j = 0;
                 j < cols;
                 ++j) {
                // Each element is evaluated with the context before combining, so symbolic entries
                // must be numerically evaluable here.
                Expr e = a.getElement(i, j).evaluateNumeric(c);
                Expr e2 = s.coerceTo(e);
                r2.add(combineElements(e2, s));
            }
            r.add(new ListResult(r2));
        }
        // As in combineMatrices, a ListResult input yields the single built row instead of a
        // MatrixOfRows.
        if (a instanceof ListResult) {
            return (Matrix2)r.get(0);
        }
        return new MatrixOfRows(r);
    }

    /**
     * Combines a scalar on the left with each matrix element.
     */
    protected Matrix2 scaleLeft(Expr s, Matrix2 b, EvalContext c)
            throws EvalException {
        // Mirrors scaleRight with the argument order reversed: combineElements receives the
        // coerced value first and the matrix element second, which matters for operations that are
        // not commutative.
        int count = b.getRowCount();
        List r = new ArrayList(count);
        for (int i = 0;
             i < count;
             ++i) {
            int cols = b.getColumnCount(i);
            List r2 = new ArrayList(cols);
            for (int j = 0;
                 j < cols;
                 ++j) {
                Expr e = b.getElement(i, j).evaluateNumeric(c);
                Expr s2 = e.coerceTo(s);
                r2.add(combineElements(s2, e));
            }
            r.add(new ListResult(r2));
        }
        if (b instanceof ListResult) {
            return (Matrix2)r.get(0);
        }
        return new MatrixOfRows(r);
    }
}
