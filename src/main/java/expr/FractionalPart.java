/*
 * Computes the fractional part of a number, keeping the sign of the input, so frac(-2.75) = -0.75.
 * transformNumber dispatches on the concrete number type. Complex values are handled one component
 * at a time. Doubles, decimals and fractions each have their own arithmetic, integers give zero,
 * and measured quantities keep their unit while their magnitude is transformed. simplifyOperand
 * folds numeric arguments through transformNumber. evaluateWithDomain replaces the value at
 * integer limits with ±1, depending on the side of approach.
 */
package expr;

import java.math.BigDecimal;
import java.math.BigInteger;

public class FractionalPart extends FunctionNode {
    public FractionalPart(Expression operand) {
        super("frac", operand);
    }

    public FractionalPart(Expression operand, config.Options options) {
        super("frac", operand, options);
    }

    @Override
    protected Expression rebuild(Expression arg) {
        return new FractionalPart(arg);
    }

    @Override
    protected calc.expr.Expr transformNumber(calc.expr.Expr in) throws eval.EvalException {
        if (in instanceof calc.expr.ComplexValue) {
            calc.expr.ComplexValue cx = (calc.expr.ComplexValue) in;
            // Each component is itself expected to yield a RealValue; a zero imaginary part
            // collapses the result to the real part alone.
            calc.expr.RealValue re = (calc.expr.RealValue) transformNumber(cx.getReal());
            calc.expr.RealValue im = (calc.expr.RealValue) transformNumber(cx.getImaginary());
            if (calc.expr.NumberUtils.isZero(im)) {
                return re;
            }
            return new calc.expr.ComplexValue(re, im);
        }
        if (in instanceof calc.expr.DoubleValue) {
            double d = ((calc.expr.DoubleValue) in).getValue();
            // NaN and infinities have no fractional part and are rejected.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new eval.EvalException("Cannot compute");
            }
            // Positive values subtract their floor and negative ones their ceiling, so the sign is
            // kept: 2.75 gives 0.75 and -2.75 gives -0.75.
            d = d > 0 ? d - Math.floor(d) : d - Math.ceil(d);
            return new calc.expr.DoubleValue(d);
        }
        if (in instanceof calc.expr.Decimal) {
            BigDecimal numerator = ((calc.expr.Decimal) in).getValue();
            // BigDecimal.remainder takes the sign of the dividend, matching the double branch:
            // -2.75 gives -0.75.
            BigDecimal result = numerator.remainder(BigDecimal.ONE);
            return new calc.expr.Decimal(result);
        }
        if (in instanceof calc.expr.Fraction) {
            calc.expr.Fraction v = (calc.expr.Fraction) in;
            BigInteger numerator = v.getNumerator();
            BigInteger denominator = v.getDenominator();
            if (denominator.signum() == 0) {
                throw new eval.EvalException("Cannot compute");
            }
            if (numerator.signum() == 0) {
                return calc.expr.BigIntValue.ZERO;
            }
            // A proper fraction such as 3/4 or -3/4 is already its own fractional part and is
            // returned unchanged.
            if (numerator.abs().compareTo(denominator.abs()) < 0) {
                return v;
            }
            // The sign is moved onto the numerator so that the remainder's sign follows the
            // fraction's sign. Both 7/-2 and -7/2 become -7/2, whose remainder is -1, giving -1/2.
            if (denominator.signum() < 0) {
                numerator = numerator.negate();
                denominator = denominator.negate();
            }
            numerator = numerator.remainder(denominator);
            // An improper fraction that divides exactly, such as 6/3, yields zero rather than 0/3.
            if (numerator.signum() == 0) {
                return calc.expr.BigIntValue.ZERO;
            }
            return new calc.expr.Fraction(new calc.expr.BigIntValue(numerator), new calc.expr.BigIntValue(denominator));
        }
        if (in instanceof calc.expr.BigIntValue) {
            return calc.expr.BigIntValue.ZERO;
        }
        if (in instanceof measure.MeasuredQuantity) {
            measure.MeasuredQuantity mq = (measure.MeasuredQuantity) in;
            // Only the magnitude changes; withValue keeps the quantity's other parts.
            return mq.withValue((calc.expr.RealValue) transformNumber(mq.getValue()));
        }
        throw new eval.EvalException("Cannot compute");
    }

    @Override
    protected Expression derive(Expression arg) throws eval.EvalException {
        // As in Floor, a derivative exists only for a zero input; otherwise this throws.
        if (calc.expr.NumberUtils.isZero(arg)) {
            return calc.expr.BigIntValue.ZERO;
        }
        throw new eval.EvalException("Cannot derive");
    }

    @Override
    protected limits.LimitValue evaluateWithDomain(limits.LimitValue limit, limits.LimitPoint point) throws eval.EvalException {
        calc.expr.Expr resultValue = limit.getValue();
        // Near a nonzero integer the fractional part approaches ±1 from one side. frac(x) as x→3-
        // sees values like 2.9 with fraction 0.9, so the result is 1. frac(x) as x→-3+ sees -2.9
        // with fraction -0.9, so the result is -1. Zero and the other side fall through to
        // transformNumber, which gives 0.
        if (calc.expr.NumberUtils.isInteger(resultValue)) {
            if (resultValue.signum() > 0) {
                if (!point.isRight()) {
                    return new limits.LimitValue(calc.expr.BigIntValue.ONE);
                }
            } else if (resultValue.signum() < 0) {
                if (point.isRight()) {
                    return new limits.LimitValue(calc.expr.BigIntValue.ONE.negate());
                }
            }
        }
        return new limits.LimitValue(transformNumber(resultValue));
    }

    @Override
    protected Expression simplifyOperand(Expression arg) throws eval.EvalException {
        if (arg instanceof calc.expr.Expr) {
            return transformNumber((calc.expr.Expr) arg);
        }
        return new FractionalPart(arg);
    }
}
