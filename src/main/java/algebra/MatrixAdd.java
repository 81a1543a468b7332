/*
 * Matrix addition node, printed as "+" with precedence 120. Each way of reducing it uses its own
 * shared strategy object. evaluateNumeric uses ELEMENT_ADD to add evaluated numbers element by
 * element, and toMatrix uses ADD_MATRIX to add symbolic elements with MatrixUtils.add. simplify
 * uses ADD_OPERATOR, which also simplifies each sum and can rebuild a MatrixAdd through
 * createExpression.
 */
package algebra;

import app.expr2.BinaryOperation;
import calc.expr.Expr;
import config.AnchorToken;
import eval.EvalContext;
import eval.EvalException;

/**
 * Matrix2 addition.
 */
public class MatrixAdd extends BinaryExpression implements BinaryOperation {
    public MatrixAdd(Expression left, Expression right) {
        super(left, right);
    }

    public MatrixAdd(Expression left, Expression right, AnchorToken info) {
        super(left, right, info);
    }

    @Override
    public int precedence() {
        return 120;
    }

    @Override
    public Expression simplify() throws EvalException {
        return ADD_OPERATOR.combine((Expression) left, (Expression) right);
    }

    @Override
    public Matrix2 evaluateNumeric(EvalContext c) throws EvalException {
        return ELEMENT_ADD.combine((Expression) left, (Expression) right, c);
    }

    @Override
    public Matrix2 toMatrix() throws EvalException {
        return ADD_MATRIX.combine((Expression) left, (Expression) right);
    }

    @Override
    protected Expression withOperands(Expression newLeft, Expression newRight) {
        // The rebuilt node is created without this node's AnchorToken.
        return new MatrixAdd(newLeft, newRight);
    }

    @Override
    public String getOperator() {
        return "+";
    }

    public static final ElementwiseOperation ELEMENT_ADD = new ElementwiseOperation() {
        @Override
        protected Expr combineElements(Expr a, Expr b) {
            // Expr.add receives the element pair after ElementwiseOperation has passed it through
            // coerceTo.
            return a.add(b);
        }
    };
    public final static ElementwiseCombiner ADD_MATRIX = new ElementwiseCombiner() {
        @Override
        protected expr.Expression combineScalars(expr.Expression a, expr.Expression b)
                throws EvalException {
            // MatrixUtils.add is called with null as its third argument, the same way Norm calls
            // it.
            return MatrixUtils.add(a, b, null);
        }
    };
    public final static BinaryEvaluator ADD_OPERATOR = new BinaryEvaluator() {
        @Override
        protected expr.Expression combineScalars(expr.Expression a, expr.Expression b)
                throws EvalException {
            // Reuses ADD_MATRIX for the sum and then simplifies it, so simplify yields reduced
            // elements while toMatrix leaves them unsimplified.
            return ADD_MATRIX.combineScalars(a, b).simplify();
        }

        @Override
        protected Expression createExpression(Expression a, Expression b) {
            // Rebuilds a plain MatrixAdd, without an info token.
            return new MatrixAdd(a, b);
        }
    };
}
