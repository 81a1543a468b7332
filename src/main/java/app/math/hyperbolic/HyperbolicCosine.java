/*
 * Represents cosh as an expression-tree node named "cosh". Numeric evaluation averages e^z and
 * e^−z for complex arguments and calls Math.cosh for every other number. derive returns sinh of
 * the same argument, scaled by the inner derivative. Limits need no special case because cosh is
 * finite at every finite point.
 */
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
 * Hyperbolic cosine function<br>
 * <br>
 * cosh(<em>x</em>) = (<em>e<sup>x</sup></em> + <em>e<sup>-x</sup></em>)/2
 */
public class HyperbolicCosine extends FunctionNode {

    public HyperbolicCosine(Expression a) {
        super("cosh", a);
    }

    @Override
    protected Expression rebuild(Expression a) {
        return new HyperbolicCosine(a);
    }

    @Override
    protected Expr transformNumber(Expr number) throws EvalException {
        if (number instanceof ComplexValue) {
            NumberTransformer exp = Exponential.exponentialMapper;
            Expr a = exp.transformNumber(number);
            Expr b = exp.transformNumber(number.negate());
            // Complex case: (e^z + e^−z)/2; for z = 0 both exponentials are 1, giving 1.
            return a.add(b).divide(BigIntValue.TWO);
        }
        // Real case: cosh(1) ≈ 1.5431; very large inputs overflow the double to Infinity.
        return new DoubleValue(Math.cosh(NumberUtils.toDouble(number)));
    }

    /**
     * Derivative of cosh(x) is {@link HyperbolicSine sinh(x)}
     */
    @Override
    protected Expression derive(Expression derivative) {
        // Chain rule: a zero inner derivative gives zero, one returns sinh alone, and any other
        // value is multiplied onto sinh.
        if (NumberUtils.isZero(derivative)) {
            return BigIntValue.ZERO;
        }
        Expression tmp = new HyperbolicSine((Expression) argument);
        if (NumberUtils.isOne(derivative)) {
            return tmp;
        }
        return new Multiplication2(tmp, derivative);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue c, LimitPoint point)
            throws EvalException {
        // With no pole to special-case, the limit equals the value at the point.
        return new LimitValue(transformNumber(c.getValue()));
    }

    @Override
    protected Expression simplifyOperand(Expression a) {
        return new HyperbolicCosine(a);
    }

    public HyperbolicCosine(Expression argument, Options options) {
        super("cosh", argument, options);
    }
}
