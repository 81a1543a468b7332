/*
 * Static helpers that dispatch on the concrete numeric type of an expression: integer, fraction,
 * decimal, double, measured quantity and complex, and in some helpers also algebraic expressions,
 * power products, sums and item lists. isInteger, isOne and isZero recurse into magnitudes and
 * complex parts. The conversion helpers move values between fraction, decimal, double and integer
 * form; reduceRational turns a zero denominator into an infinity or NaN before toDecimal is
 * reached. roundTo and withRounding rebuild values with a precision or a notation. Where
 * ComplexValue2 is tested, it comes before ComplexValue, since the cartesian branch would
 * otherwise catch the polar subclass.
 */
package calc.expr;

import algebra2.PowerProduct;
import algebra2.Sum2;
import app.engine.FormatSettings;
import app.terms.ItemList;
import expr.Expression;
import eval.EvalException;
import eval.UnsupportedOpException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import measure.MeasuredQuantity;

public abstract class NumberUtils
{
    // Helper method for checking whether an expression value represents
    // an integer
    public static boolean isInteger(Expression value)
    {
        if (value instanceof BigIntValue)
        {
            // Always integer
            return true;
        }
        else if (value instanceof Fraction)
        {
            // reduce() reduces the fraction and yields a BigIntValue exactly when the denominator
            // divides the numerator.
            Fraction fraction = (Fraction)value;
            // Reduce, to check for gcd = 1
            return fraction.reduce() instanceof BigIntValue;
        }
        else if (value instanceof Decimal)
        {
            // Integer iff has no fraction-part
            Decimal decimal = (Decimal)value;
            BigDecimal bigDecimal = decimal.value;
            // Zero is accepted directly. Otherwise trailing zeros are stripped: 12.000 becomes 12
            // with scale 0 and counts as an integer, 1.50 becomes 1.5 with scale 1 and does not,
            // and 1.2E+3 has scale -2 and counts.
            return bigDecimal.signum() == 0
                   || bigDecimal.stripTrailingZeros().scale() <= 0;
        }
        else if (value instanceof DoubleValue)
        {
            // Integer iff it has no fraction-part
            DoubleValue doubleValue = (DoubleValue)value;
            // Math.rint returns an infinity unchanged, so infinities need their own test; NaN
            // already fails the equality.
            double unitValue = doubleValue.value;
            // NaN and the infinities count as non-integer.
            return !Double.isInfinite(unitValue) && Math.rint(unitValue) == unitValue;
        }
        else if (value instanceof MeasuredQuantity)
        {
            // Check the magnitude of the measured quantity
            MeasuredQuantity measuredQuantity = (MeasuredQuantity)value;
            Expr magnitude = measuredQuantity.getValue();
            return isInteger(magnitude);
        }
        else if (value instanceof ComplexValue)
        {
            // For complex values, check that the complex part is
            // zero or negative zero
            ComplexValue complexValue = (ComplexValue)value;
            RealValue real = complexValue.real;
            // Both conditions are needed: 3 + 0i is an integer, while 3 + 1i and 2.5 + 0i are not.
            if (isInteger(real)
                && isZero(complexValue.imaginary))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    public static boolean isOne(Expression value)
    {
        if (value instanceof BigIntValue)
        {
            // Simple integer case
            BigIntValue integerValue = (BigIntValue)value;
            return integerValue.isSameValue(BigIntValue.ONE);
        }
        else if (value instanceof Fraction)
        {
            // Reduce and check
            Fraction fraction = (Fraction)value;
            return fraction.reduce()
                .isSameValue(BigIntValue.ONE);
        }
        else if (value instanceof Decimal)
        {
            // Check if equal
            Decimal decimal = (Decimal)value;
            return decimal.reduce()
                .isSameValue(BigIntValue.ONE);
        }
        else if (value instanceof DoubleValue)
        {
            DoubleValue doubleValue = (DoubleValue)value;
            double unitValue = doubleValue.value;
            // The comparison is exact, so a double such as 0.9999999999999999 from rounding error
            // is not one.
            return unitValue == 1;
        }
        else if (value instanceof MeasuredQuantity)
        {
            // Check the magnitude of the measured quantity
            MeasuredQuantity measuredQuantity = (MeasuredQuantity)value;
            Expr magnitude = measuredQuantity.getValue();
            return isOne(magnitude);
        }
        else if (value instanceof ComplexValue)
        {
            // For complex values, check that the complex part is
            // zero or negative zero
            ComplexValue complexValue = (ComplexValue)value;
            // Uses the cartesian parts, so a polar value counts as one only when its derived real
            // part is one and its imaginary part is zero.
            return isOne(complexValue.real)
                   && isZero(complexValue.imaginary);
        }
        else if (value instanceof algebra2.Expr)
        {
            // For algebraic expressions we use simplify()
            Expression exprValue = (algebra2.Expr)value;
            try
            {
                // Only a simplified result of type Expr is checked again; any other result, or an
                // EvalException, ends in false.
                Expression simplified = exprValue.simplify();
                if (simplified instanceof Expr)
                {
                    return isOne(simplified);
                }
            }
            catch (EvalException e)
            { } // Too complex -> not one.
        }
        else if (value instanceof PowerProduct)
        {
            PowerProduct pp = (PowerProduct)value;
            // A power product with variables yields false here, even with a coefficient of one.
            if (pp.variables().size() == 0)
            {
                // Check coefficient
                return isOne(pp.getCoefficient());
            }
        }
        else if (value instanceof Sum2)
        {
            Sum2 sum = (Sum2)value;
            // Sums with no term or with several terms are not examined and yield false.
            if (sum.termCount() == 1)
            {
                // Just the one term. Check that term
                return isOne((Expression)sum.getTerms().get(0));
            }
        }
        return false;
    }

    public static boolean isZero(Expression value)
    {
        if (value instanceof BigIntValue)
        {
            // Simple integer case
            BigIntValue integerValue = (BigIntValue)value;
            return integerValue.value.signum() == 0;
        }
        else if (value instanceof Fraction)
        {
            // Zero numerator over a non-zero denominator
            Fraction fraction = (Fraction)value;
            // 0/0 is not counted as zero; reduceRational turns it into NaN instead.
            return fraction.numerator.signum() == 0
                   && fraction.denominator.signum() != 0;
        }
        else if (value instanceof Decimal)
        {
            // Simple decimal case
            Decimal decimal = (Decimal)value;
            return decimal.signum() == 0;
        }
        else if (value instanceof DoubleValue)
        {
            DoubleValue doubleValue = (DoubleValue)value;
            // Negative zero compares equal to 0.0, so -0.0 is zero as well.
            return doubleValue.value == 0.0;
        }
        else if (value instanceof MeasuredQuantity)
        {
            // Check the magnitude of the measured quantity
            MeasuredQuantity measuredQuantity = (MeasuredQuantity)value;
            Expr magnitude = measuredQuantity.getValue();
            return isZero(magnitude);
        }
        else if (value instanceof ComplexValue)
        {
            // For complex values, check that the complex part is
            // zero or negative zero
            ComplexValue complexValue = (ComplexValue)value;
            return isZero(complexValue.real)
                   && isZero(complexValue.imaginary);
        }
        else if (value instanceof algebra2.Expr)
        {
            // For algebraic expressions we use simplify()
            Expression exprValue = (algebra2.Expr)value;
            try
            {
                Expression simplified = exprValue.simplify();
                if (simplified instanceof Expr)
                {
                    return isZero(simplified);
                }
            }
            catch (EvalException e)
            { } // Too complex -> not zero.
        }
        else if (value instanceof PowerProduct)
        {
            PowerProduct pp = (PowerProduct)value;
            // Only the coefficient is checked: a zero coefficient makes the product zero whatever
            // its variables.
            return isZero(pp.getCoefficient());
        }
        else if (value instanceof Sum2)
        {
            Sum2 sum = (Sum2)value;
            int termCount = sum.termCount();
            if (termCount == 0)
            {
                // Empty sum is zero.
                return true;
            }
            else if (termCount == 1)
            {
                // Just the one term. Check that term
                return isZero((Expression)sum.getTerms().get(0));
            }
        }
        return false;
    }

    /**
     * Round to the precision of the given math context.
     */
    public static Expr roundTo(Expr expr, MathContext mc)
    {
        // A decimal is rounded to the precision of mc and keeps its style and approximate flag,
        // e.g. 3.14159 at precision 3 becomes 3.14.
        if (expr instanceof Decimal)
        {
            Decimal exprValue = (Decimal)expr;
            BigDecimal decimal = exprValue.getValue()
                .round(mc);
            return new Decimal(decimal,
                exprValue.getStyle(),
                exprValue.isApproximate());
        }
        else if (expr instanceof DoubleValue)
        {
            // Round the shortest decimal form of the double
            double unitValue = ((DoubleValue)expr).getValue();
            if (!Double.isInfinite(unitValue)
                && !Double.isNaN(unitValue))
            {
                // Rounding starts from Double.toString, the shortest decimal that reads back as
                // the same double. So 0.30000000000000004 at precision 3 becomes 0.300 and then
                // the double 0.3. Infinities and NaN skip this step and are returned unchanged at
                // the end.
                BigDecimal decimal = new BigDecimal(
                    Double.toString(unitValue), mc);
                return new DoubleValue(decimal.doubleValue());
            }
        }
        else if (expr instanceof MeasuredQuantity)
        {
            // Round the magnitude
            MeasuredQuantity measuredValue = (MeasuredQuantity)expr;
            // The cast assumes the rounded magnitude is still a RealValue, as the decimal and
            // double branches return.
            return measuredValue.withValue((RealValue)roundTo(measuredValue.getValue(),
                mc));
        }
        else if (expr instanceof ComplexValue2)
        {
            // Round magnitude and angle
            ComplexValue2 complexValue = (ComplexValue2)expr;
            // Both the magnitude and the angle are rounded, and the constructor recomputes the
            // cartesian parts from them.
            return new ComplexValue2(
                (RealValue)roundTo(complexValue.getReal2(), mc),
                (RealValue)roundTo(complexValue.getImaginary2(), mc));
        }
        else if (expr instanceof ComplexValue)
        {
            // Round both parts
            ComplexValue complexValue = (ComplexValue)expr;
            return new ComplexValue(
                (RealValue)roundTo(complexValue.getReal(), mc),
                (RealValue)roundTo(complexValue.getImaginary(), mc));
        }
        else if (expr instanceof ItemList)
        {
            ItemList itemList = (ItemList)expr;
            List<Expr> terms = new ArrayList<>();
            // Each item is rounded through the same dispatch, so complex or measured items are
            // handled too; withTerms then rebuilds the list.
            for (Expr term : (List<Expr>)itemList.getTerms())
            {
                terms.add(roundTo(term, mc));
            }
            return (Expr)itemList.withTerms(terms);
        }

        // Unhandled case
        return expr;
    }

    public static RealValue fromDouble(double normalValue, boolean approximate)
    {
        // BigDecimal.valueOf goes through the shortest decimal string of the double, so 0.1
        // becomes exactly 0.1 rather than its longer binary expansion. NaN and infinities cannot
        // be held by a BigDecimal and stay doubles.
        if (!Double.isNaN(normalValue)
            && !Double.isInfinite(normalValue))
        {
            // Represent closest decimal approximation
            final Decimal decimal = new Decimal(
                BigDecimal.valueOf(normalValue),
                approximate);
            return decimal;
        }
        else
        {
            // Show in binary double
            return new DoubleValue(normalValue, approximate);
        }
    }

    public static RealValue toExact(DoubleValue value)
    {
        // Same conversion as fromDouble but without an approximate flag; NaN and infinities return
        // the original DoubleValue.
        double normalValue = value.getValue();
        if (!Double.isNaN(normalValue)
            && !Double.isInfinite(normalValue))
        {
            // Represent closest decimal approximation
            final Decimal decimal = new Decimal(BigDecimal.valueOf(normalValue));
            return decimal;
        }
        return value;
    }

    /**
     * A non-zero denominator goes to toDecimal, which returns null only for a zero denominator, so
     * this method does not return null.
     */
    public static RealValue reduceRational(Fraction value)
    {
        if (value.denominator.signum() == 0)
        {
            // Division by zero: the sign of the numerator picks
            // infinity or NaN
            final int signum = value.numerator.signum();
            switch (signum)
            {
            case 1:
                // For example, 3/0 gives positive infinity, -3/0 gives negative infinity and 0/0
                // gives NaN.
                return DoubleValue.POS_INFINITY;
            case -1:
                return DoubleValue.NEG_INFINITY;
            case 0:
                return DoubleValue.NAN;
            default:
                // BigInteger.signum only yields -1, 0 or 1, so this branch is not reached.
                throw new UnsupportedOpException(
                    "Unsupported signum: "+signum);
            }
        }
        else
        {
            // Convert to decimal
            return toDecimal(value);
        }
    }

    public static RealValue normalize(RealValue value)
    {
        // Integers become Decimal and fractions go through reduceRational, where they may end as
        // an infinite or NaN DoubleValue. Decimals, doubles and measured quantities come back as
        // given, and any other RealValue throws.
        if (value instanceof BigIntValue)
        {
            // Convert to decimal
            return new Decimal((BigIntValue)value);
        }
        else if (value instanceof Fraction)
        {
            // Reduce and simplify if possible
            value = reduceRational((Fraction)value);
        }
        else if (value instanceof Decimal)
        {
            return value;
        }
        else if (value instanceof DoubleValue)
        {
            return value;
        }
        else if (value instanceof MeasuredQuantity)
        {
            return value;
        }
        else
        {
            throw new UnsupportedOpException("Unexpected value: "+value);
        }
        return value;
    }

    public static Decimal toDecimal(Fraction value)
    {
        if (value.denominator.signum() == 0)
        {
            // No valid fraction, can't be converted to decimal
            return null;
        }

        // Use BigDecimal
        BigDecimal bigNumerator = new BigDecimal(value.numerator),
            bigDenominator = new BigDecimal(value.denominator);

        Decimal decimal;
        // 1/4 divides exactly to 0.25 and is not marked approximate; 1/3 throws and goes on to the
        // estimate below.
        try
        {
            // Exact division; throws if the expansion does not terminate
            decimal = new Decimal(
                bigNumerator
                    .divide(bigDenominator));
        }
        catch (ArithmeticException exception)
        {
            // Non-terminating expansion: estimate the needed precision
            // from the digits of numerator and denominator
            int denominatorPrecision = bigDenominator.precision();
            int numeratorPrecision = bigNumerator.precision();
            // The estimate is the numerator's digits plus ceil(10/3 × the denominator's digits).
            // For 1/3 this is 1 + ceil(3.33) = 5, and for a 20-digit numerator over a 30-digit
            // denominator it is 20 + 100 = 120.
            int expressionPrecision = numeratorPrecision
                                      + (int)Math.ceil(
                (denominatorPrecision * 10d)/3d);

            // The larger of the estimate and the default context precision is used, and the
            // rounded result is marked approximate.
            if (expressionPrecision > Decimal.DEFAULT_CONTEXT.getPrecision())
            {
                // Needs more precision than the default context
                MathContext mc = new MathContext(expressionPrecision);
                decimal = new Decimal(bigNumerator
                    .divide(bigDenominator, mc), true);
            }
            else
            {
                // Default precision is sufficient
                decimal = new Decimal(bigNumerator
                    .divide(bigDenominator, Decimal.DEFAULT_CONTEXT),
                    true);
            }
        }
        return decimal;
    }

    public static double toDouble(Expr value)
    {
        // null needs no early check, because every instanceof test is false for it and it reaches
        // the null branch below instead of the exception.
        if (value instanceof BigIntValue)
        {
            BigIntValue bigIntValue = (BigIntValue)value;
            double normalNumber = bigIntValue.value.doubleValue();
            // BigInteger.doubleValue gives an infinity once the value exceeds the double range,
            // e.g. 10^400, and that case is reported as NaN rather than as infinity.
            if (Double.isInfinite(normalNumber))
            {
                // Overflow, unrepresentable
                return Double.NaN;
            }
            return normalNumber;
        }
        else if (value instanceof Fraction)
        {
            // Goes through reduceRational, so 1/0 yields positive infinity, unlike an overflowing
            // integer, which yields NaN.
            value = reduceRational(
                (Fraction)value);
            return toDouble(value);
        }
        else if (value instanceof Decimal)
        {
            Decimal decimal = (Decimal)value;
            double normalNumber = decimal.value.doubleValue();
            if (Double.isInfinite(normalNumber))
            {
                // Overflow, unrepresentable
                return Double.NaN;
            }
            return normalNumber;
        }
        else if (value instanceof MeasuredQuantity)
        {
            MeasuredQuantity measuredQuantity = (MeasuredQuantity)value;
            // Converts the base value, whereas the predicates and toInteger read getValue.
            return toDouble(measuredQuantity.getBaseValue());
        }
        else if (value instanceof DoubleValue)
        {
            return ((DoubleValue)value).value;
        }
        else if (value instanceof ComplexValue)
        {
            ComplexValue complexValue = (ComplexValue)value;
            // A non-zero imaginary part falls through to the NaN at the end, as does an item list
            // without exactly one item.
            if (isZero(complexValue.getImaginary()))
            {
                return toDouble(complexValue.getReal());
            }
        }
        else if (value instanceof ItemList)
        {
            ItemList itemList = (ItemList)value;
            if (itemList.count() == 1)
            {
                return toDouble((Expr)itemList.getTerms().iterator().next());
            }
        }
        else if (value == null)
        {
            // Unresolved value -> NaN
            return Double.NaN;
        }
        else
        {
            // Unhandled value type
            throw new UnsupportedOpException(
                "Unsupported number value: "+value.getClass());
        }
        // Unable to convert
        return Double.NaN;
    }

    public static Fraction toRational(Decimal value)
    {
        // Change decimal representation of form:
        // unscaledValue*10^(-scale)
        // to form: numerator/denominator
        BigDecimal decValue = value.getValue();
        // A scale of zero or below means a whole number, possibly in exponent form: 1.2E+3
        // (unscaled 12, scale -2) becomes 1200/1.
        if (decValue.scale() <= 0)
        {
            // Integer case: denominator of one
            return new Fraction(
                decValue.toBigInteger(),
                BigInteger.ONE);
        }
        else
        {
            // Otherwise the unscaled digits go over 10^scale without reduction: 1.25 becomes
            // 125/100 and -0.5 becomes -5/10.
            return new Fraction(
                decValue.unscaledValue(),
                BigInteger.TEN.pow(decValue.scale()));
        }
    }

    public static BigIntValue toInteger(Expression value)
    {
        if (value instanceof BigIntValue)
        {
            // Already an integer
            return (BigIntValue)value;
        }
        else if (value instanceof Fraction)
        {
            Fraction fraction = (Fraction)value;
            // The cast succeeds only when reduce() yields a BigIntValue, as for 6/3; for a
            // fraction such as 7/2 it throws ClassCastException.
            return (BigIntValue)fraction.reduce();
        }
        else if (value instanceof Decimal)
        {
            Decimal decimal = (Decimal)value;
            // For example, 2.7 becomes 2 and -2.7 becomes -2.
            BigDecimal bigDecimal = decimal.value;

            // Truncate toward zero
            return new BigIntValue(bigDecimal.toBigInteger());
        }
        else if (value instanceof DoubleValue)
        {
            // Truncate toward zero
            DoubleValue doubleValue = (DoubleValue)value;
            // BigDecimal.valueOf throws NumberFormatException for NaN and infinities. Finite
            // values truncate as decimals do, e.g. -1.9 becomes -1.
            return new BigIntValue(BigDecimal.valueOf(
                doubleValue.value).toBigInteger());
        }
        else if (value instanceof MeasuredQuantity)
        {
            // Use the magnitude of the measured quantity
            MeasuredQuantity measuredQuantity = (MeasuredQuantity)value;
            Expr magnitude = measuredQuantity.getValue();
            return toInteger(magnitude);
        }
        else if (value instanceof ComplexValue)
        {
            // For complex values, check that the complex part is
            // zero or negative zero
            ComplexValue complexValue = (ComplexValue)value;
            // A non-zero imaginary part falls through to the exception below, as does any type not
            // listed.
            if (isZero(complexValue.imaginary))
            {
                return toInteger(complexValue.real);
            }
        }
        throw new UnsupportedOpException(
            "Unexpected value: "+value);
    }

    /**
     * Attaches a number notation, converting to Decimal where the notation needs one; unlisted
     * types and infinite or NaN doubles come back unchanged.
     */
    public static Expr withRounding(Expr expr,
                                    FormatSettings.NumberNotation rounding)
    {
        if (expr instanceof Fraction)
        {
            Fraction fraction = (Fraction)expr;
            expr = reduceRational(fraction);
            // reduceRational may return an infinity or NaN DoubleValue. Only a Decimal result gets
            // the notation, and that Decimal is changed in place, not copied.
            if (expr instanceof Decimal)
            {
                Decimal decValue = (Decimal)expr;
                decValue.setStyle(rounding);
            }
            return expr;
        }
        else if (expr instanceof BigIntValue)
        {
            // Under the DECIMAL notation the integer stays a BigIntValue.
            if (rounding != FormatSettings.NumberNotation.DECIMAL)
            {
                // Other notations require a Decimal expression
                expr = new Decimal(
                    ((BigIntValue)expr).value,
                    rounding);
            }
        }
        else if (expr instanceof Decimal)
        {
            Decimal decValue = (Decimal)expr;
            // A new Decimal is built and carries over the approximate flag, so the original is
            // left unchanged.
            expr = new Decimal(decValue.getValue(),
                rounding,
                decValue.isApproximate());
        }
        else if (expr instanceof MeasuredQuantity)
        {
            // Apply to the magnitude
            MeasuredQuantity measuredValue = (MeasuredQuantity)expr;
            return measuredValue.withValue((RealValue)withRounding(measuredValue.getValue(),
                rounding));
        }
        else if (expr instanceof DoubleValue)
        {
            // Convert finite values to decimal
            double normalValue = ((DoubleValue)expr).getValue();
            if (!Double.isInfinite(normalValue)
                && !Double.isNaN(normalValue))
            {
                // Finite doubles become a Decimal from their shortest decimal string, as in
                // fromDouble.
                expr = new Decimal(BigDecimal.valueOf(normalValue), rounding);
            }
        }
        else if (expr instanceof ComplexValue2)
        {
            // Apply to the magnitude only; the angle is kept
            ComplexValue2 calcComplexValue = (ComplexValue2)expr;
            RealValue re = (RealValue)withRounding(calcComplexValue.getReal2(),
                rounding);
            RealValue im = calcComplexValue.getImaginary2();
            // The constructor recomputes the cartesian parts from the restyled magnitude.
            expr = new ComplexValue2(re, im);
        }
        else if (expr instanceof ComplexValue)
        {
            // Apply to both parts
            ComplexValue calcComplexValue = (ComplexValue)expr;
            RealValue re = (RealValue)withRounding(calcComplexValue.getReal(),
                rounding);
            RealValue im = (RealValue)withRounding(calcComplexValue.getImaginary(),
                rounding);
            expr = new ComplexValue(re, im);
        }
        return expr;
    }

    /**
     * Unlike fromDouble, this keeps the exact binary value: 0.1 becomes
     * 0.1000000000000000055511151231257827… before rounding to the default context precision, and
     * the result is marked approximate.
     */
    public static RealValue exactFromDouble(double value)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            // Keep non-finite values as double
            return new DoubleValue(value);
        }

        // Convert the exact binary value, rounded to the default context
        Decimal dec = new Decimal(
            new BigDecimal(
                value,
                Decimal.DEFAULT_CONTEXT),
            true);
        return dec;
    }
}
