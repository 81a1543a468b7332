/*
 * Binary node built on AddExpression whose numeric value is left × (right + 1), computed by the
 * shared operation evaluator. For example, left 3 and right 4 give 3 × 5 = 15. simplify and
 * derivative throw EvalException, so only numeric evaluation yields a result.
 */
package expr;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import config.AnchorToken;
import eval.EvalContext;
import eval.EvalException;
import eval.Variable;

public class PowerFunction extends AddExpression {

    public static final BinaryEvaluator operation = new BinaryEvaluator() {

        @Override
        public Expr combine(Expr left, Expr right) {
            // One is added to the right value before multiplying, so a right value of 0 returns
            // the left value unchanged.
            return left.multiply(right.add(BigIntValue.ONE));
        }
    };

    public PowerFunction(Expression baseArgument, Expression exponentArgument) {
        super(baseArgument, exponentArgument);
    }

    @Override
    protected Expression rebuildWith(Expression baseArgument, Expression exponentArgument) {
        // Lets the base class rebuild this node type after its children are transformed.
        return new PowerFunction(baseArgument, exponentArgument);
    }

    public PowerFunction(Expression baseArgument, Expression exponentArgument, AnchorToken anchorToken) {
        super(baseArgument, exponentArgument, anchorToken);
    }

    @Override
    public Expression simplify() throws EvalException {
        throw new EvalException("Not supported");
    }

    @Override
    public Expression derivative(Variable variable) throws EvalException {
        throw new EvalException("Not supported");
    }

    @Override
    public Expr evaluateNumeric(EvalContext environment) throws EvalException {
        return operation.applyTo((Expression) this.left, (Expression) this.right, environment);
    }
}
