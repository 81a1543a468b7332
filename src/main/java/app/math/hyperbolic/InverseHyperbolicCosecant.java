/*
 * Represents arcsch as a node named "arcsch". Numeric evaluation takes the reciprocal, evaluates a
 * Sqrt node over 1/x²+1 numerically, and passes the sum to the shared natural-log transformer.
 * evaluateWithDomain catches zero before transformNumber, because the reciprocal step would divide
 * by it. It then returns an infinity whose sign follows the side of approach.
 */
package app.math.hyperbolic;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import config.Options;
import eval.EvalException;
import expr.AddExpression;
import expr.Expression;
import expr.FunctionNode;
import expr.LnFunction;
import expr.Multiplication;
import expr.Multiplication2;
import expr.Power;
import expr.Sqrt;
import calc.expr.NumberUtils;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * Inverse hyperbolic cosecant<br>
 * <br>
 * arcsch(<em>x</em>) = log(1/<em>x</em> + &radic;(1/<em>x</em><sup>2</sup> + 1))
 */
public class InverseHyperbolicCosecant extends FunctionNode {

    public InverseHyperbolicCosecant(Expression a) {
        super("arcsch", a);
    }

    @Override
    protected Expression rebuild(Expression a) {
        return new InverseHyperbolicCosecant(a);
    }

    @Override
    protected Expr transformNumber(Expr number) throws EvalException {
        // Worked value: x = 1 gives a1 = 1 and a2 = √2 ≈ 1.4142, and ln(2.4142) ≈ 0.8814.
        Expr a1 = BigIntValue.ONE.divide(number);
        Expr a2 = new Sqrt(a1.multiply(a1).add(BigIntValue.ONE)).evaluateNumeric(null);
        return LnFunction.logOperation.transformNumber(a2.add(a1));
    }

    @Override
    protected Expression derive(Expression derivative) {
        // The inner derivative drives the chain rule: zero yields zero, one returns the built
        // expression alone, and any other value is multiplied on.
        if (NumberUtils.isZero(derivative)) {
            return BigIntValue.ZERO;
        }
        // A single squared-argument node is built and shared by both places it appears in the
        // result tree.
        Power square = new Power((Expression) argument, BigIntValue.TWO);
        Expression tmp = new Multiplication(BigIntValue.ONE.negate(), //
                new Multiplication2(square, //
                        new Sqrt(new AddExpression(BigIntValue.ONE, //
                                new Multiplication(BigIntValue.ONE, square)))));
        if (NumberUtils.isOne(derivative)) {
            return tmp;
        }
        return new Multiplication2(tmp, derivative);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue c, LimitPoint point)
            throws EvalException {
        Expr value = c.getValue();
        // Approaching zero from the right gives +∞ and from the left −∞, matching the sign of 1/x.
        if (NumberUtils.isZero(value)) {
            if (point.isRight()) {
                return LimitValue.POSITIVE_INFINITY;
            }
            return LimitValue.NEGATIVE_INFINITY;
        }
        return new LimitValue(transformNumber(value));
    }

    @Override
    protected Expression simplifyOperand(Expression a) {
        return new InverseHyperbolicCosecant(a);
    }

    public InverseHyperbolicCosecant(Expression argument, Options options) {
        super("arcsch", argument, options);
    }
}
