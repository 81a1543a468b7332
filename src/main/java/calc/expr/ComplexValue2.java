/*
 * Represents a complex number in polar form, with real2 as the magnitude and imaginary2 as the
 * angle. The constructor computes the cartesian parts r·cos θ and r·sin θ once and passes them to
 * the superclass. Multiplication and division combine the magnitudes and add or subtract the
 * angles. They then fold a negative magnitude into the angle by a half turn and pass the angle
 * through reduceAngle, so their results have a non-negative magnitude and an angle in (-180, 180].
 * HALF_TURN is shared by those steps and by negate, and printing writes the magnitude and angle
 * joined by a separator.
 */
package calc.expr;

import angle.ArgFunction;
import app.functions.Cos;
import app.functions.Sin;
import config.Derivation;
import config.Formatting;
import config.FunctionTypes;
import eval.EvalContext;
import eval.UnsupportedOpException;
import expr.AbsFunction;
import measure.AngleMeasure;
import measure.MeasuredQuantity;

public class ComplexValue2 extends ComplexValue
{
    /**
     * Half a turn as 180 degrees; it is the amount the angle is turned when a negative magnitude
     * is made positive, and the bound that reduceAngle compares against.
     */
    public final static MeasuredQuantity HALF_TURN = new MeasuredQuantity(new BigIntValue(180L), AngleMeasure.DEGREE);

    /**
     * Magnitude; its sign is what signum() reports, and results from multiply, divide and
     * normalizeSign have it non-negative.
     */
    private RealValue real2;
    /**
     * Angle, kept in (-180, 180] by the methods that pass it through reduceAngle.
     */
    private RealValue imaginary2;

    /**
     * Both arguments are polar: real is the magnitude and imaginary is the angle. The cartesian
     * parts are derived here, which is why evaluateNumeric has nothing left to compute.
     */
    public ComplexValue2(RealValue real, RealValue imaginary)
    {
        super(real.multiply(Cos.cosine(imaginary)),
              real.multiply(Sin.sinOf(imaginary)));
        this.real2 = real;
        this.imaginary2 = imaginary;
    }

    @Override
    public int signum()
    {
        // Only the sign of the magnitude counts; the angle is ignored, so a positive magnitude at
        // angle 180 still reports 1.
        return this.real2.signum();
    }

    @Override
    public int precedence()
    {
        // The same level that appendTo uses to decide on parentheses.
        return 135;
    }

    @Override
    public boolean isSameValue(Expr other)
    {
        // Compare magnitude and angle with another polar value
        if (other instanceof ComplexValue2)
        {
            ComplexValue2 complex = (ComplexValue2)other;
            // Polar operands compare component by component, so an angle of -180 does not match
            // one of 180.
            return this.real2.isSameValue(complex.real2)
                   && this.imaginary2.isSameValue(complex.imaginary2);
        }
        // Any other operand goes through the inherited cartesian comparison.
        return super.isSameValue(other);
    }

    @Override
    public boolean isApproximate()
    {
        return this.real2.isApproximate()
               || this.imaginary2.isApproximate();
    }

    @Override
    public Expr simplify()
    {
        // reduce() may return a different instance. The value is rebuilt from magnitude and angle
        // when either changed or a style is attached.
        RealValue re = this.real2.reduce();
        RealValue im = this.imaginary2.reduce();

        if (re != this.real2 || im != this.imaginary2
            || this.style != null)
        {
            // The rebuilt instance goes through the constructor, so the cartesian parts are
            // recomputed from the reduced components.
            return new ComplexValue2(re, im);
        }
        return this;
    }

    @Override
    public Expr coerceTo(Expr other)
    {
        if (other instanceof RealValue)
        {
            // A real is lifted to polar form with a zero angle, e.g. 5 becomes magnitude 5 at
            // angle 0; any other target is returned unchanged.
            return new ComplexValue2((RealValue)other,
                                     BigIntValue.ZERO);
        }
        return other;
    }

    @Override
    public Expr simplify2()
    {
        // Tolerance on the angle taken as a double. For example, an angle of 1E-15 left by
        // floating-point error collapses the value to its magnitude. A NaN angle fails the
        // comparison, so the polar value is kept.
        final double epsilon = 5E-14;
        if (Math.abs(NumberUtils.toDouble(this.imaginary2)) < epsilon)
        {
            // Angle is zero: the magnitude alone is the value
            return this.real2;
        }
        return this;
    }

    @Override
    public int hashCode()
    {
        // XOR of the two component hashes, so swapping magnitude and angle gives the same hash.
        return this.real2.hashCode() ^ this.imaginary2.hashCode();
    }

    @Override
    public ComplexValue2 conjugate()
    {
        // Complex conjugates have opposite imaginary part
        // (sign of angle)
        RealValue im = this.reduceAngle(
            this.imaginary2.negate2());

        // The negated angle is reduced first because negating 180 gives -180, which lies outside
        // (-180, 180]; reduceAngle maps it back to 180.
        return new ComplexValue2(this.real2, im);
    }

    @Override
    public ComplexValue2 divide(Expr other)
    {
        // Works on local copies only; the receiver is unchanged and a new instance is returned.
        RealValue re = this.real2;
        RealValue im = this.imaginary2;

        // In polar form, magnitudes divide and angles subtract
        RealValue newRe;
        if (other instanceof RealValue)
        {
            // Real divisor
            newRe = re.divide((RealValue)other);
        }
        else if (other instanceof ComplexValue2)
        {
            // Polar divisor
            ComplexValue2 complex = (ComplexValue2)other;
            // Worked case: 2∠30 divided by -4∠60 gives magnitude -0.5 and angle -30, and the sign
            // step below turns this into 0.5∠150.
            newRe = re.divide(complex.getReal2());
            im = im.subtract(complex.getImaginary2());
        }
        else if (other instanceof ComplexValue)
        {
            // Cartesian divisor
            ComplexValue complex = (ComplexValue)other;
            // A cartesian divisor is first turned into its magnitude and argument, and then the
            // same polar rule applies.
            newRe = re.divide(AbsFunction.magnitude(complex));
            im = im.subtract(
                ArgFunction.arg((complex), null));
        }
        else
        {
            throw new UnsupportedOpException("Missing multiply case: "+other.getClass());
        }

        // Normalize sign -> move negative signums into angles
        if (newRe.signum() < 0)
        {
            newRe = newRe.negate2();

            // Turn the angle by a half turn, towards zero
            if (im.signum() <= 0)
            {
                // Adding at or below zero and subtracting above zero keeps an in-range angle in
                // range: -30 becomes 150, 30 becomes -150, and 0 becomes 180.
                im = HALF_TURN.add(im);
            }
            else
            {
                im = im.subtract(HALF_TURN);
            }
        }

        // Differences can leave the range, e.g. 150 - (-60) = 210, which reduces to -150.
        RealValue reduced = this.reduceAngle(im);
        return new ComplexValue2(newRe, reduced);
    }

    public RealValue getReal2()
    {
        return this.real2;
    }

    public RealValue getImaginary2()
    {
        return this.imaginary2;
    }

    @Override
    public ComplexValue2 multiply(Expr other)
    {
        RealValue re = this.real2;
        RealValue im = this.imaginary2;

        // In polar form, magnitudes multiply and angles add
        RealValue newRe;
        // A negative real factor makes the magnitude negative, and the sign step below moves that
        // into the angle: 2∠30 times -1 gives 2∠-150.
        if (other instanceof RealValue)
        {
            // Real mult
            newRe = re.multiply((RealValue)other);
        }
        else if (other instanceof ComplexValue2)
        {
            // Complex multiply
            ComplexValue2 complex = (ComplexValue2)other;
            // Worked case: 2∠120 times 3∠90 gives 6∠210, which reduceAngle turns into 6∠-150.
            newRe = re.multiply(complex.getReal2());
            im = im.add(complex.getImaginary2());
        }
        else if (other instanceof ComplexValue)
        {
            // Complex multiply
            ComplexValue complex = (ComplexValue)other;
            newRe = re.multiply(AbsFunction.magnitude(complex));
            im = im.add(
                ArgFunction.arg((complex), null));
        }
        else
        {
            throw new UnsupportedOpException("Missing multiply case: "+
                                             other.getClass());
        }

        // Normalize sign
        if (newRe.signum() < 0)
        {
            newRe = newRe.negate2();

            // Turn the angle by a half turn, towards zero
            if (im.signum() <= 0)
            {
                im = HALF_TURN.add(im);
            }
            else
            {
                im = im.subtract(HALF_TURN);
            }
        }

        RealValue reduced = this.reduceAngle(im);
        return new ComplexValue2(newRe, reduced);
    }

    @Override
    public ComplexValue2 negate()
    {
        RealValue realValue = this.real2;
        RealValue im;
        // The magnitude is kept and the angle is turned by a half turn. For angles already in
        // (-180, 180] the result stays in range without reduceAngle, e.g. 90 becomes -90 and -90
        // becomes 90.
        if (this.imaginary2.signum() <= 0)
        {
            im = HALF_TURN.add(this.imaginary2);
        }
        else
        {
            im = this.imaginary2.subtract(HALF_TURN);
        }
        return new ComplexValue2(realValue, im);
    }

    public ComplexValue2 normalizeSign()
    {
        // Normalize sign -> move negative signums into angles
        RealValue re = this.real2;
        RealValue im = this.imaginary2;
        if (re.signum() < 0)
        {
            re = re.negate2();

            // Turn the angle by a half turn, towards zero
            if (im.signum() <= 0)
            {
                im = HALF_TURN.add(im);
            }
            else
            {
                im = im.subtract(HALF_TURN);
            }
        }

        RealValue reduced = this.reduceAngle(im);
        // reduceAngle returns its argument itself when no turn is needed, so these identity checks
        // detect a change and let an already normal value return itself.
        if (re != this.real2
            || reduced != this.imaginary2)
        {
            return new ComplexValue2(re, reduced);
        }
        return this;
    }

    @Override
    public boolean equalsValue(Expr expr)
    {
        // Only another polar value can be equal here. A cartesian value for the same number gives
        // false, unlike isSameValue, which falls back to the cartesian check.
        if (expr instanceof ComplexValue2)
        {
            ComplexValue2 other = (ComplexValue2)expr;
            if (this.real2.equalsValue(other.real2)
                && this.imaginary2.equalsValue(other.imaginary2))
            {
                // Same scalar and same angle
                return true;
            }
        }
        return false;
    }

    protected RealValue reduceAngle(RealValue value)
    {
        // Map angle to the range (-180, 180]
        // NOTE: Magnitude remains unchanged
        RealValue reduced = value;
        if (reduced.compareTo3(HALF_TURN) > 0)
        {
            // Above 180, whole turns are removed. For 200, minRange is 200/180 - 1 ≈ 0.11 and
            // ceil(0.056) = 1, so 360 is subtracted, giving -160. For 540, minRange is 2, one turn
            // is removed and the result is 180. Exactly 180 passes both tests and is kept.
            double minRange = NumberUtils.toDouble(
                reduced.divide(HALF_TURN))-1;
            // Subtract whole turns
            double divisor = Math.ceil(minRange/2);
            reduced = reduced.subtract(
                HALF_TURN.multiply(new DoubleValue(divisor*2)));
        }
        else if (reduced.signum() < 0
                 && reduced.compareTo3(HALF_TURN.negate2()) <= 0)
        {
            // At or below -180, whole turns are added. For -180, minRange is 2, one turn is added
            // and the result is 180. For -200, minRange is 1 + 1.11 = 2.11 and floor(1.06) = 1,
            // giving 160.
            double minRange = 1-NumberUtils.toDouble(
                reduced.divide(HALF_TURN));
            // Add whole turns
            double divisor = Math.floor(minRange/2);
            reduced = reduced.add(
                HALF_TURN.multiply(new DoubleValue(divisor*2)));
        }
        return reduced;
    }

    @Override
    public void appendTo(StringBuilder sb, int contextPrecedence)
    {
        // Parentheses are added only when the surrounding context binds tighter than this value's
        // own level of 135.
        if (contextPrecedence > 135)
        {
            sb.append('(');
        }
        // Both parts are written at level 135, the level this value declares for itself.
        this.real2.appendTo(sb, 135);

        sb.append(FunctionTypes.PAIRWISE.text());
        this.imaginary2.appendTo(sb, 135);

        if (contextPrecedence > 135)
        {
            sb.append(')');
        }
    }

    @Override
    public String format(boolean formatted)
    {
        StringBuilder sb = new StringBuilder();

        // With a style, the magnitude is printed only when a real prefix is set, and the angle
        // only with a joiner whose text goes between the two. Without a style, the pairwise
        // separator is used, as in appendTo.
        Formatting style = this.style;
        if (style != null)
        {
            if (style.realPrefix != null)
            {
                sb.append(this.real2.format(formatted));
            }

            final Derivation joiner = this.style.imaginaryJoin;
            if (joiner != null && joiner != null)
            {
                sb.append(joiner.text);
                sb.append(this.imaginary2.format(formatted));
            }
        }
        else
        {
            sb.append(this.real2.format(formatted));
            sb.append(FunctionTypes.PAIRWISE.text());
            sb.append(this.imaginary2.format(formatted));
        }

        return sb.toString();
    }

    @Override
    public ComplexValue2 evaluateNumeric(EvalContext context)
    {
        // Note: Actual calculation is done in constructor
        return this;
    }
}
