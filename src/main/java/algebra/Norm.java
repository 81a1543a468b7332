/*
 * Computes "norm". A ScalarMatrix gives the absolute value of its scalar, and a one-element
 * ListResult gives the absolute value of that element. A longer ListResult gives the square root
 * of the sum of squared magnitudes, with complex entries multiplied by their conjugate. simplify
 * applies this to literal matrices and otherwise keeps a symbolic Norm. Numeric evaluation throws
 * for any other matrix shape, and differentiation is not supported.
 */
package algebra;

import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.Expr;
import calc.expr.Fraction;
import calc.expr.RealValue;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.Variable;
import expr.AbsFunction;
import expr.Multiplication2;
import expr.Sqrt;

/**
 * Euclidean norm of a vector, or absolute value of a scalar.
 */
public class Norm extends MatrixFunction {
    /**
     * Symbolic counterpart of computeValue: numeric entries are multiplied directly, and other
     * entries are squared with Multiplication2.
     */
    protected expr.Expression simplifyMatrix(Matrix2 matrix)
            throws EvalException {
        if (matrix instanceof ScalarMatrix) {
            ScalarMatrix sm = (ScalarMatrix) matrix;
            return new AbsFunction(sm.getScalar());
        }
        if (matrix instanceof ListResult) {
            ListResult list = (ListResult) matrix;
            int count = list.getSize();
            // A single entry skips the sum and the square root and yields a plain absolute value.
            if (count == 1) {
                return new AbsFunction(list.getItem(0));
            }
            expr.Expression sum = BigIntValue.ZERO;
            for (int i = 0;
                 i < count;
                 ++i) {
                expr.Expression e = list.getItem(i);
                expr.Expression prod;
                // For 3+4i, the product with its conjugate 3-4i is 25, the squared magnitude; real
                // entries are simply squared.
                if (e instanceof ComplexValue) {
                    ComplexValue c = (ComplexValue) e;
                    prod = c.multiply(c.conjugate());
                } else if (e instanceof RealValue) {
                    RealValue r = (RealValue) e;
                    prod = r.multiply(r);
                } else {
                    // Symbolic entries become a simplified product e·e instead.
                    prod = new Multiplication2(e, e).simplify();
                }
                sum = MatrixUtils.add(sum, prod, null);
            }

            // Example: for the vector (3, 4) the sum is 9 + 16 = 25, and 25 raised to 1/2 gives 5.
            // NORM_FACTOR passes through coerceTo with the sum before pow is applied.
            if (sum instanceof Expr) {
                // numeric sum: raise it to the power 1/2 directly
                return NORM_FACTOR.coerceTo((Expr) sum).pow(NORM_FACTOR);
            }

            // A sum with symbolic parts is left as a simplified square root.
            return new Sqrt(sum).simplify();
        }
        // Matrices that are neither scalars nor lists stay as an unevaluated Norm.
        return new Norm(matrix);
    }

    @Override
    protected expr.Expression withOperand(Expression newArgument) {
        return new Norm(newArgument);
    }

    @Override
    protected Expr computeValue(Matrix2 matrix, EvalContext c)
            throws EvalException {
        if (matrix instanceof ScalarMatrix) {
            ScalarMatrix sm = (ScalarMatrix) matrix;
            // Scalars use the same absolute-value routine as the abs function.
            return AbsFunction.absSimplifier.transformNumber(sm.getScalar().evaluateNumeric(c));
        }
        if (!(matrix instanceof ListResult)) {
            // Only scalars and lists have a numeric norm; any other Matrix2 is rejected.
            throw new EvalException("Expected scalar or vector");
        }
        ListResult list = (ListResult) matrix;
        int count = list.getSize();
        if (count == 1) {
            return AbsFunction.absSimplifier.transformNumber(list.getItem(0).evaluateNumeric(c));
        }
        Expr sum = BigIntValue.ZERO;
        for (int i = 0;
             i < count;
             ++i) {
            Expr e = list.getItem(i).evaluateNumeric(c);
            if (e instanceof ComplexValue) {
                ComplexValue cv = (ComplexValue) e;
                sum = sum.add(cv.multiply(cv.conjugate()));
            } else {
                // Non-complex entries are squared directly, so negative values add positive terms.
                sum = sum.add(e.multiply(e));
            }
        }
        return NORM_FACTOR.coerceTo(sum).pow(NORM_FACTOR);
    }

    @Override
    protected expr.Expression deriveMatrix(Matrix2 matrix, Variable var)
            throws EvalException {
        // Differentiation always fails, with no message.
        throw new EvalException();
    }

    @Override
    protected expr.Expression simplifyOperand(Expression operand) throws EvalException {
        if (operand instanceof Matrix2) {
            return simplifyMatrix((Matrix2) operand);
        }
        return new Norm(operand);
    }

    /**
     * Exponent 1/2 used for the square root.
     */
    private static Fraction NORM_FACTOR = new Fraction(1, 2);

    public Norm(Expression matrix) {
        super("norm", matrix);
    }

    public Norm(Expression matrix, Options info) {
        super("norm", matrix, info);
    }
}
