/*
 * Computes "rank" with MatrixUtils.rank. Numeric evaluation passes the context and evaluates the
 * resulting BigIntValue, and simplify computes the rank of a literal matrix at once. The
 * derivative is always zero because the value is an integer.
 */
package algebra;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.Variable;

/**
 * Matrix2 rank function.
 */
public class Rank extends MatrixFunction {
    public Rank(Expression matrix) {
        super("rank", matrix);
    }

    @Override
    protected expr.Expression withOperand(Expression newArgument) {
        return new Rank(newArgument);
    }

    @Override
    protected Expr computeValue(Matrix2 matrix, EvalContext c)
            throws EvalException {
        return new BigIntValue(MatrixUtils.rank(matrix, c)).evaluateNumeric(c);
    }

    @Override
    protected expr.Expression deriveMatrix(Matrix2 matrix, Variable var) {
        return BigIntValue.ZERO;
    }

    @Override
    protected expr.Expression simplifyOperand(Expression operand) throws EvalException {
        if (operand instanceof Matrix2) {
            // Simplification has no context to pass, so rank receives null here; a non-literal
            // operand stays a symbolic Rank.
            return new BigIntValue(MatrixUtils.rank((Matrix2) operand, null));
        }
        return new Rank(operand);
    }

    public Rank(Expression matrix, Options info) {
        super("rank", matrix, info);
    }
}
