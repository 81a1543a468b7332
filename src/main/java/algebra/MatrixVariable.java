/*
 * A variable whose node type is Matrix. evaluateNumeric resolves it through Variable, accepts a
 * Matrix2 result as is, wraps a plain number in a ScalarMatrix, and otherwise throws
 * UndefinedVariableException. It has no matrix form of its own: toMatrix always throws, simplify
 * returns it unchanged, and substitute converts whatever Variable returns with
 * MatrixUtils.toMatrix.
 */
package algebra;

import calc.expr.Expr;
import config.VariableInfo;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;
import eval.UndefinedVariableException;
import eval.Variable;

/**
 * Matrix2 variable.
 */
public class MatrixVariable extends Variable
        implements Expression {
    public MatrixVariable(String name, Node index) {
        super(name, index);
    }

    public MatrixVariable(String name, Node index, VariableInfo info) {
        super(name, index, info);
    }

    public MatrixVariable(Variable source) {
        // Only the name and index are copied from the source variable; its info is not.
        super(source.getName(), source.getIndex());
    }

    @Override
    public Node.ArgumentType type() {
        return Node.ArgumentType.Matrix;
    }

    @Override
    public Matrix2 toMatrix() throws EvalException {
        throw new EvalException("MatrixVariable");
    }

    @Override
    public Expression substitute(Variable var, Node value) throws EvalException {
        return MatrixUtils.toMatrix(super.substitute(var, value));
    }

    @Override
    public Expression simplify() throws EvalException {
        return this;
    }

    @Override
    public Matrix2 evaluateNumeric(EvalContext context) throws EvalException {
        Reference r = super.evaluateNumeric(context);
        if (r instanceof Matrix2) {
            return (Matrix2) r;
        }
        if (r instanceof Expr) {
            return new ScalarMatrix((expr.Expression) r);
        }
        throw new UndefinedVariableException(this);
    }
}
