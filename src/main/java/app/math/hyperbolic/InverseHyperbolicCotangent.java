/*
 * Represents arcoth as a node named "arcoth". transformNumber forms (x+1)/(x−1), takes its natural
 * log through the shared log transformer, and halves it. evaluateWithDomain answers zero and
 * infinite limit values with signed zeros before any division, and sends all other values to
 * transformNumber. derive uses the same chain-rule shortcut as the other functions in this
 * package.
 */
package app.math.hyperbolic;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import config.Options;
import eval.EvalException;
import expr.Expression;
import expr.FunctionNode;
import expr.LnFunction;
import expr.Multiplication;
import expr.Multiplication2;
import expr.Power;
import expr.Subtraction;
import calc.expr.NumberUtils;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * Inverse hyperbolic cotangent function<br>
 * <br>
 * arcoth(<em>x</em>) = 1/2 log((<em>x</em> + 1)/(<em>x</em> - 1))
 */
public class InverseHyperbolicCotangent extends FunctionNode {

    public InverseHyperbolicCotangent(Expression a) {
        super("arcoth", a);
    }

    @Override
    protected Expression rebuild(Expression a) {
        return new InverseHyperbolicCotangent(a);
    }

    @Override
    protected Expr transformNumber(Expr number) throws EvalException {
        Expr tmp = number.add(BigIntValue.ONE)//
                .divide(number.subtract(BigIntValue.ONE));
        // Example: x = 3 gives 4/2 = 2, and ln 2 ≈ 0.6931 halved is ≈ 0.3466.
        return LnFunction.logOperation.transformNumber(tmp).divide(BigIntValue.TWO);
    }

    @Override
    protected Expression derive(Expression derivative) {
        // A zero inner derivative gives zero, one returns the built expression, and any other
        // value is multiplied on.
        if (NumberUtils.isZero(derivative)) {
            return BigIntValue.ZERO;
        }
        Expression tmp = new Multiplication(BigIntValue.ONE, //
                new Subtraction(BigIntValue.ONE, new Power((Expression) argument, BigIntValue.TWO)));
        if (NumberUtils.isOne(derivative)) {
            return tmp;
        }
        return new Multiplication2(tmp, derivative);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue c, LimitPoint point)
            throws EvalException {
        c.getValue();
        // Zero and infinite limit values are answered here, so transformNumber never sees them;
        // for zero, the side of approach picks the sign.
        if (c.isZero()) {
            if (point.isRight()) {
                return LimitValue.POSITIVE_ZERO;
            }
            return LimitValue.NEGATIVE_ZERO;
        } else if (c.isInfinite()) {
            // An infinite value maps to a zero of the same sign.
            if (c.getSignum() < 0) {
                return LimitValue.NEGATIVE_ZERO;
            }
            return LimitValue.POSITIVE_ZERO;
        }
        return new LimitValue(transformNumber(c.getValue()));
    }

    @Override
    protected Expression simplifyOperand(Expression a) {
        return new InverseHyperbolicCotangent(a);
    }

    public InverseHyperbolicCotangent(Expression argument, Options options) {
        super("arcoth", argument, options);
    }
}
