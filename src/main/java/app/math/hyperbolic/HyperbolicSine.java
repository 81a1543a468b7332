package app.math.hyperbolic;

import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import config.Options;
import eval.EvalException;
import expr.Exponential;
import expr.Expression;
import expr.FunctionNode;
import expr.Multiplication2;
import expr.NumberTransformer;
import calc.expr.NumberUtils;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * Hyperbolic sine function<br>
 * <br>
 * sinh(<em>x</em>) = (<em>e<sup>x</sup></em> - <em>e<sup>-x</sup></em>)/2
 */
public class HyperbolicSine extends FunctionNode {

    public HyperbolicSine(Expression a) {
        super("sinh", a);
    }

    @Override
    protected Expression rebuild(Expression a) {
        return new HyperbolicSine(a);
    }

    @Override
    protected Expr transformNumber(Expr number) throws EvalException {
        // Complex arguments use the exponential mapper; every other number is converted to double
        // first.
        if (number instanceof ComplexValue) {
            NumberTransformer exp = Exponential.exponentialMapper;
            Expr a = exp.transformNumber(number);
            Expr b = exp.transformNumber(number.negate());
            return a.subtract(b).divide(BigIntValue.TWO);
        }
        return new DoubleValue(Math.sinh(NumberUtils.toDouble(number)));
    }

    /**
     * Derivative of sinh(x) is {@link HyperbolicCosine cosh(x)}
     */
    @Override
    protected Expression derive(Expression derivative) {
        if (NumberUtils.isZero(derivative)) {
            return BigIntValue.ZERO;
        }
        Expression tmp = new HyperbolicCosine((Expression) argument);
        if (NumberUtils.isOne(derivative)) {
            return tmp;
        }
        return new Multiplication2(tmp, derivative);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue c, LimitPoint point)
            throws EvalException {
        // sinh is odd and increasing, so infinite inputs keep their sign.
        if (!c.isFinite()) {
            return c.getSignum() > 0 ? LimitValue.POSITIVE_INFINITY : LimitValue.NEGATIVE_INFINITY;
        }
        return new LimitValue(transformNumber(c.getValue()));
    }

    @Override
    protected Expression simplifyOperand(Expression a) {
        return new HyperbolicSine(a);
    }

    public HyperbolicSine(Expression argument, Options options) {
        super("sinh", argument, options);
    }
}
