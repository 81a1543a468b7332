/*
 * Lets any node stand where a matrix Expression is expected. substitute and simplify return the
 * inner result directly when it is already an Expression and otherwise wrap it again. toMatrix
 * simplifies first and then asks the result for its matrix. evaluateNumeric returns the target of
 * the inner node's evaluated Reference.
 */
package algebra;

import app.expr2.ExpressionWrapper;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;
import eval.Variable;

/**
 * Matrix2 expression wrapping an arbitrary node.
 */
public class MatrixReference extends ExpressionWrapper
        implements Expression {
    public MatrixReference(Node value) {
        super(value);
    }

    @Override
    public Matrix2 toMatrix() throws EvalException {
        Node s = wrapped.simplify();
        // Only a simplified result that is itself an Expression can supply a matrix.
        if (!(s instanceof Expression)) {
            throw new EvalException("Not matrix expression");
        }
        return ((Expression) s).toMatrix();
    }

    @Override
    public Node.ArgumentType type() {
        return Node.ArgumentType.Matrix;
    }

    @Override
    public Expression substitute(Variable var, Node value) throws EvalException {
        Node s = wrapped.substitute(var, value);
        if (s instanceof Expression) {
            return (Expression) s;
        }
        // An unchanged substitution returns this wrapper, whereas simplify always wraps the result
        // in a new one.
        if (s != wrapped) {
            return new MatrixReference(s);
        }
        return this;
    }

    @Override
    public Expression simplify() throws EvalException {
        Node r = wrapped.simplify();
        if (r instanceof Expression) {
            return (Expression) r;
        }
        return new MatrixReference(r);
    }

    @Override
    public Matrix2 evaluateNumeric(EvalContext c) throws EvalException {
        Reference r = wrapped.evaluateNumeric(c);
        // No type check is made here; the result is whatever the reference's getTarget returns.
        return r.getTarget();
    }
}
