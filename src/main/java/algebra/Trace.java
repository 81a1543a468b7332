/*
 * Computes "tr" by expanding a concrete matrix with MatrixUtils.trace into a scalar expression,
 * which is then evaluated, differentiated or simplified. A non-literal operand is kept as a
 * symbolic Trace, and MatrixFunction drives these hooks.
 */
package algebra;

import calc.expr.Expr;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.Variable;

/**
 * Matrix2 trace.
 */
public class Trace extends MatrixFunction {
    public Trace(Expression matrix) {
        super("tr", matrix);
    }

    @Override
    protected expr.Expression withOperand(Expression newArgument) {
        return new Trace(newArgument);
    }

    @Override
    protected Expr computeValue(Matrix2 matrix, EvalContext c)
            throws EvalException {
        // The expansion itself takes no context; only the evaluation of its result uses it.
        return MatrixUtils.trace(matrix).evaluateNumeric(c);
    }

    @Override
    protected expr.Expression deriveMatrix(Matrix2 matrix, Variable v)
            throws EvalException {
        return MatrixUtils.trace(matrix).derivative(v);
    }

    @Override
    protected expr.Expression simplifyOperand(Expression operand) throws EvalException {
        if (operand instanceof Matrix2) {
            return MatrixUtils.trace((Matrix2) operand).simplify();
        }
        return new Trace(operand);
    }

    public Trace(Expression matrix, Options info) {
        super("tr", matrix, info);
    }
}
