/*
 * Represents csch as an expression-tree node named "csch" that can evaluate numbers, differentiate
 * and take one-sided limits. Complex arguments are evaluated through the shared exponential
 * transformer, and every other number is converted to double and passed to Math.sinh. derive
 * builds -csch·coth around the same argument and applies the chain rule with the inner derivative
 * it is given. evaluateWithDomain turns the pole at zero into a signed infinity before any numeric
 * evaluation happens.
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
import calc.expr.NumberUtils;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * Hyperbolic cosecant<br>
 * <br>
 * csch(<em>x</em>) = 2/(<em>e<sup>x</sup></em> - <em>e<sup>-x</sup></em>)
 */
public class HyperbolicCosecant extends FunctionNode {

    public HyperbolicCosecant(Expression a) {
        super("csch", a);
    }

    @Override
    protected Expression rebuild(Expression a) {
        // Returns a csch node around the replacement operand, so the caller gets the same function
        // over a rewritten argument.
        return new HyperbolicCosecant(a);
    }

    @Override
    protected Expr transformNumber(Expr number) throws EvalException {
        if (number instanceof ComplexValue) {
            NumberTransformer exp = Exponential.exponentialMapper;
            Expr a = exp.transformNumber(number);
            Expr b = exp.transformNumber(number.negate());
            // Uses csch(z) = 2/(e^z − e^−z); the numerator is a ComplexValue with parts 2 and 0,
            // so the division stays in complex arithmetic.
            return new ComplexValue(BigIntValue.TWO, BigIntValue.ZERO).divide(a.subtract(b));
        }
        // Real case: for x = 1, sinh(1) ≈ 1.1752, so the result is ≈ 0.8509; at x = 0 the double
        // division 1/0.0 yields Infinity instead of throwing.
        return new DoubleValue(1 / Math.sinh(NumberUtils.toDouble(number)));
    }

    /**
     * Derivative of csch(x) is <strong>-</strong>csch(x)&sdot;coth(x)
     */
    @Override
    protected Expression derive(Expression derivative) {
        // The parameter is the inner function's derivative. Zero makes the whole result zero, one
        // returns the outer derivative unchanged, and any other value is multiplied on, which is
        // the chain rule.
        if (NumberUtils.isZero(derivative)) {
            return BigIntValue.ZERO;
        }
        Expression tmp = new Negation(new Multiplication2(//
                new HyperbolicCosecant((Expression) argument), new HyperbolicCotangent((Expression) argument)));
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
            // csch(0) is
            // +-Infinity
            if (point.isRight()) {
                return LimitValue.POSITIVE_INFINITY;
            }
            return LimitValue.NEGATIVE_INFINITY;
        }
        // Away from zero the limit is simply the function value at the point.
        return new LimitValue(transformNumber(value));
    }

    @Override
    protected Expression simplifyOperand(Expression a) {
        return new HyperbolicCosecant(a);
    }

    public HyperbolicCosecant(Expression argument, Options options) {
        super("csch", argument, options);
    }
}
