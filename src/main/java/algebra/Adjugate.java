/*
 * Represents the adjugate as a unary "adj" node. For a concrete matrix it returns the transpose of
 * what MatrixUtils.adjugate produces; for any other operand it stays symbolic and rebuilds itself
 * through withOperand when the operand changes.
 */
package algebra;

import config.Options;
import eval.EvalException;

/**
 * Matrix2 adjugate.
 */
public class Adjugate extends UnaryExpression {
    public Adjugate(Expression matrix) {
        super("adj", matrix);
    }

    @Override
    protected Matrix2 applyFunction(Matrix2 mat) throws EvalException {
        return MatrixUtils.transpose(MatrixUtils.adjugate(mat));
    }

    @Override
    protected Expression withOperand(Expression newArgument) {
        return new Adjugate(newArgument);
    }

    @Override
    protected Expression wrapDerivative(Expression argument)
            throws EvalException {
        // Only a literal Matrix2 can be computed now; anything else is wrapped in a new Adjugate
        // without the original Options.
        if (argument instanceof Matrix2) {
            return applyFunction((Matrix2) argument);
        }
        return new Adjugate(argument);
    }

    public Adjugate(Expression matrix, Options info) {
        super("adj", matrix, info);
    }
}
