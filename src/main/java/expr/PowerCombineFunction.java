/*
 * Defines a binary node that reuses Subtraction's operands but can only be evaluated numerically,
 * through COMBINER; derivative and simplify always throw EvalException.
 */
package expr;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import config.AnchorToken;
import eval.EvalContext;
import eval.EvalException;
import eval.Variable;

public class PowerCombineFunction extends Subtraction {
    public static final BinaryEvaluator COMBINER = new BinaryEvaluator() {
        @Override
        public Expr combine(Expr l, Expr r) {
            // Multiplies l by the result of subtracting r from r.coerceTo(BigIntValue.ONE).
            return l.multiply(r.coerceTo(BigIntValue.ONE).subtract(r));
        }
    };
    public PowerCombineFunction(Expression left, Expression right, AnchorToken anchor) {
        super(left, right, anchor);
    }

    @Override
    public Expression derivative(Variable x) throws EvalException {
        throw new EvalException("Not supported");
    }

    @Override
    public Expression simplify() throws EvalException {
        throw new EvalException("Not supported");
    }

    @Override
    public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
        return COMBINER.applyTo((Expression) left, (Expression) right, ctx);
    }

}
