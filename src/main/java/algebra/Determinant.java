/*
 * Represents "det" of a matrix expression. Numeric evaluation, differentiation and simplification
 * each expand a concrete matrix with MatrixUtils.determinant into a scalar expression, then
 * evaluate, differentiate or simplify that expression. MatrixFunction handles the argument and
 * calls these hooks.
 */
package algebra;

import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.Variable;
import calc.expr.Expr;

/**
 * Determinant of the matrix.
 */
public class Determinant extends MatrixFunction {
    public Determinant(Expression matrix) {
        super("det", matrix);
    }

    @Override
    protected expr.Expression withOperand(Expression newArgument) {
        return new Determinant(newArgument);
    }

    @Override
    protected Expr computeValue(Matrix2 matrix, EvalContext c) throws EvalException {
        // The context reaches only the evaluation of the expanded expression, not the expansion
        // itself.
        return MatrixUtils.determinant(matrix).evaluateNumeric(c);
    }

    @Override
    protected expr.Expression deriveMatrix(Matrix2 matrix, Variable v) throws EvalException {
        return MatrixUtils.determinant(matrix).derivative(v);
    }

    @Override
    protected expr.Expression simplifyOperand(Expression operand) throws EvalException {
        // A non-literal operand, such as a matrix variable, cannot be expanded, so a symbolic det
        // node around the simplified operand is returned.
        if (operand instanceof Matrix2) {
            return MatrixUtils.determinant((Matrix2) operand).simplify();
        }
        return new Determinant(operand);
    }

    public Determinant(Expression matrix, Options info) {
        super("det", matrix, info);
    }
}
