/*
 * Represents coth as an expression-tree node named "coth". Complex arguments are evaluated from a
 * single exponential e^{2z}, and other numbers as 1/tanh in double precision. derive produces
 * -csch² through HyperbolicCosecant and scales it by the inner derivative. evaluateWithDomain maps
 * the pole at zero to an infinity whose sign depends on the side of approach.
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
import expr.Negation;
import expr.NumberTransformer;
import expr.Power2;
import calc.expr.NumberUtils;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * Hyperbolic cotangent function<br>
 * <br>
 * coth(<em>x</em>) = (<em>e<sup>2 x</sup></em> + 1)/(<em>e<sup>2 x</sup></em> - 1)
 */
public class HyperbolicCotangent extends FunctionNode {

    public HyperbolicCotangent(Expression a) {
        super("coth", a);
    }

    @Override
    protected Expression rebuild(Expression a) {
        // Returns a coth node around the replacement operand.
        return new HyperbolicCotangent(a);
    }

    @Override
    protected Expr transformNumber(Expr number) throws EvalException {
        if (number instanceof ComplexValue) {
            NumberTransformer exp = Exponential.exponentialMapper;
            // e^{2z} is computed once and reused for both the numerator and the denominator of
            // (e^{2z}+1)/(e^{2z}−1); for z = 0 the denominator is 0.
            Expr e2x = exp.transformNumber(number.multiply(BigIntValue.TWO));
            return e2x.add(BigIntValue.ONE).divide(e2x.subtract(BigIntValue.ONE));
        }
        // Real case: tanh(1) ≈ 0.7616, so coth(1) ≈ 1.3130; at zero, 1/0.0 gives Infinity in
        // double arithmetic.
        return new DoubleValue(1 / Math.tanh(NumberUtils.toDouble(number)));
    }

    /**
     * Derivative of coth(x) is <strong>-</strong>{@link HyperbolicCosecant
     * csch(x)<sup>2</sup>}
     */
    @Override
    protected Expression derive(Expression derivative) {
        // Chain rule: a zero inner derivative short-circuits to zero, one returns -csch²
        // unchanged, and any other value is multiplied on.
        if (NumberUtils.isZero(derivative)) {
            return BigIntValue.ZERO;
        }
        Negation tmp = new Negation(
                new Power2(new HyperbolicCosecant((Expression) argument), BigIntValue.TWO));
        if (NumberUtils.isOne(derivative)) {
            return tmp;
        }
        return new Multiplication2(tmp, derivative);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue c, LimitPoint point)
            throws EvalException {
        Expr value = c.getValue();
        if (NumberUtils.isZero(value)) {
            // coth(0) is +-Infinity
            if (point.isRight()) {
                return LimitValue.POSITIVE_INFINITY;
            }
            return LimitValue.NEGATIVE_INFINITY;
        }
        return new LimitValue(transformNumber(value));
    }

    @Override
    protected Expression simplifyOperand(Expression a) {
        return new HyperbolicCotangent(a);
    }

    public HyperbolicCotangent(Expression argument, Options options) {
        super("coth", argument, options);
    }
}
