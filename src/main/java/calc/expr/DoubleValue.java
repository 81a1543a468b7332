/*
 * Wraps a binary double and implements RealValue arithmetic in floating point. Adding,
 * subtracting, multiplying or dividing by a BigIntValue, Fraction, Decimal or DoubleValue converts
 * the other side to double. coerce performs the same conversion when those exact types meet a
 * double in their own methods, so mixed arithmetic ends up here. Integer powers that overflow from
 * a finite base are retried in Decimal, and other overflows throw. Negative bases with non-integer
 * exponents are passed to ComplexValue. Comparisons switch to BigDecimal when converting the other
 * value to double would lose precision or overflow.
 */
package calc.expr;

import config.Derivation;
import eval.EvalContext;
import eval.EvalException;
import java.math.BigDecimal;
import measure.MeasuredQuantity;

/**
 * A double precision number.
 */
public class DoubleValue extends RealValue {
    public static final DoubleValue POS_INFINITY = new DoubleValue(Double.POSITIVE_INFINITY);
    public static final DoubleValue NEG_INFINITY = new DoubleValue(Double.NEGATIVE_INFINITY);
    public static final DoubleValue ZERO = new DoubleValue(0);
    public static final DoubleValue NAN = new DoubleValue(Double.NaN);
    
    protected double value;
    /**
     * Optional source text that format uses in place of the number.
     */
    protected Derivation style;
    /**
     * isApproximate returns this flag as-is, and the copies made by simplify and evaluateNumeric
     * carry it over.
     */
    protected boolean exact;

    public DoubleValue(double value) {
        this.value = value;
    }

    private DoubleValue of(double value) {
        return new DoubleValue(value);
    }
    
    private DoubleValue fromNumber(RealValue a) {
        return new DoubleValue(NumberUtils.toDouble(a));
    }
    
    /**
     * Convert a double to string, removing the trailing ".0".
     */
    public static String format(double d) {
        // Double.toString always writes a point or a special word, so 3.0 becomes 3, while 1.0E10,
        // Infinity and NaN stay unchanged.
        String s = Double.toString(d);
        if (s.endsWith(".0")) {
            s = s.substring(0, s.length() - 2);
        }
        return s;
    }

    @Override
    public int signum() {
        // Both zeros give 0, and NaN fails both tests and gives 1.
        return value == 0 ? 0 : value < 0 ? -1 : 1;
    }

    @Override
    public boolean isApproximate() {
        return exact;
    }

    @Override
    public Expr pow(Expr exponent) {
        if (exponent instanceof BigIntValue) {
            BigIntValue eb = (BigIntValue) exponent;
            // Exponents that fit in an int go to Math.pow directly; larger ones use the exponent's
            // double value.
            if (eb.value.bitLength() < 32) {
                int ebInt = eb.value.intValue();
                double v = Math.pow(value, ebInt);
                // Overflow to infinity from a finite nonzero base is retried exactly in a Decimal
                // built from BigDecimal.valueOf of the base, as for 10.0^400.
                if (Double.isInfinite(v) && !Double.isInfinite(value) && value != 0) {
                    Expr ve = new Decimal(BigDecimal.valueOf(value), true);
                    return ve.pow(exponent);
                }
                return new DoubleValue(v);
            }
            double d = eb.value.doubleValue();
            // An exponent beyond the double range cannot be applied, so it is reported as
            // overflow.
            if (Double.isInfinite(d)) {
                throw new ArithmeticException("Overflow");
            }
            double v = Math.pow(value, d);
            if (Double.isInfinite(v) && !Double.isInfinite(value) && value != 0) {
                Expr ve = new Decimal(BigDecimal.valueOf(value), true);
                return ve.pow(exponent);
            }
            return new DoubleValue(v);
        } else if (exponent instanceof Fraction) {
            // reduce() may reduce the fraction to another kind of number, such as an integer. That
            // case is dispatched again through pow.
            RealValue ef = ((Fraction) exponent).reduce();
            if (ef instanceof Fraction) {
                Fraction ex = (Fraction) ef;
                // fractional exponents can be either double or complex
                if (value < 0) {
                    // A clear bit 0 means an even denominator, as in (-4)^(1/2), which has no real
                    // result.
                    if (!ex.getDenominator().testBit(0)) {
                        // negative base with an even denominator, use complex arithmetic
                        return new ComplexValue(this, BigIntValue.ZERO).pow(ex);
                    }
                    // otherwise we have an odd denominator
                    double e = NumberUtils.toDouble(ex);
                    // With an odd denominator, the root of the magnitude is taken and the sign is
                    // restored from the numerator's parity: (-8)^(1/3) gives about -2, and
                    // (-8)^(2/3) gives about 4.
                    double v = Math.pow(-value, e);
                    if (ex.numerator.testBit(0)) {
                        v = -v;
                    }
                    return new DoubleValue(v);
                }
                double e = NumberUtils.toDouble(ex);
                double v = Math.pow(value, e);
                // The base is non-negative here, so infinity from a finite nonzero base is thrown
                // as overflow rather than retried.
                if (Double.isInfinite(v) && !Double.isInfinite(value) && value != 0) {
                    throw new ArithmeticException("Overflow");
                }
                return new DoubleValue(v);
            } else {
                return pow(ef);
            }
        } else if (exponent instanceof Decimal) {
            Decimal ev = (Decimal) exponent;
            BigDecimal e = ev.value;
            // Any positive scale counts as fractional, including a value written as 2.0.
            if (value < 0 && e.scale() > 0) {
                // a negative base with a fractional exponent gives a complex result
                return new ComplexValue(this, BigIntValue.ZERO).pow(exponent);
            }
            double v = Math.pow(value, e.doubleValue());
            if (Double.isInfinite(v) && !Double.isInfinite(value) && value != 0) {
                throw new ArithmeticException("Overflow");
            }
            return new DoubleValue(v);
        } else if (exponent instanceof DoubleValue) {
            DoubleValue e = (DoubleValue) exponent;
            double eValue = e.value;
            // Infinite operands bypass both the complex branch and the overflow check, so Math.pow
            // decides those cases.
            boolean inf = Double.isInfinite(value) || Double.isInfinite(eValue);
            if (value < 0 && !NumberUtils.isInteger(exponent) && !inf) {
                // a negative base with a non-integer exponent gives a complex result
                return new ComplexValue(this, BigIntValue.ZERO).pow(exponent);
            }
            double v = Math.pow(value, eValue);
            if (Double.isInfinite(v) && !inf && value != 0) {
                throw new ArithmeticException("Overflow");
            }
            return new DoubleValue(v);
        } else {
            return exponent.coerceTo(this).pow(exponent);
        }
    }

    @Override
    public RealValue add(RealValue augend) {
        if (augend instanceof BigIntValue) {
            BigIntValue a = (BigIntValue) augend;
            // Each exact type is converted to double before adding; values beyond the double range
            // become infinity through doubleValue.
            return of(value + a.value.doubleValue());
        } else if (augend instanceof Fraction) {
            double a = NumberUtils.toDouble(augend);
            return of(value + a);
        } else if (augend instanceof Decimal) {
            Decimal a = (Decimal) augend;
            return of(value + a.value.doubleValue());
        } else if (augend instanceof DoubleValue) {
            DoubleValue a = (DoubleValue) augend;
            return of(value + a.value);
        }
        // Other types coerce this double into their own representation and redo the addition
        // there.
        return augend.coerce(this).add(augend);
    }

    @Override
    public Derivation getInfo() {
        return style;
    }

    @Override
    public int compareValue(RealValue b) throws EvalException {
        // NaN has no order, so a value comparison is refused here instead of using the order
        // compareTo3 gives it.
        if (Double.isNaN(value)) {
            throw new EvalException("NaN");
        }
        return this.compareTo3(b);
    }

    @Override
    public int compareTo3(RealValue b) {
        double a = value;
        if (b instanceof BigIntValue) {
            BigIntValue b2 = (BigIntValue) b;
            // Beyond 52 bits the integer may not convert to double exactly, so the values are
            // compared as exact BigDecimals. Infinities and NaN are decided first because
            // BigDecimal cannot hold them, and NaN ranks above.
            if (b2.value.bitLength() > 52) {
                if (a == Double.POSITIVE_INFINITY) {
                    return 1;
                }
                if (a == Double.NEGATIVE_INFINITY) {
                    return -1;
                }
                if (Double.isNaN(a)) {
                    return 1;
                }
                return new BigDecimal(a).compareTo(new BigDecimal(b2.value));
            }
            return Double.compare(a, b2.value.doubleValue());
        } else if (b instanceof Fraction) {
            return Double.compare(a, NumberUtils.toDouble(b));
        } else if (b instanceof Decimal) {
            Decimal b2 = (Decimal) b;
            double d = b2.value.doubleValue();
            // A Decimal too large for a double is compared exactly in BigDecimal, after the same
            // infinity and NaN cases.
            if (Double.isInfinite(d)) {
                if (a == Double.POSITIVE_INFINITY) {
                    return 1;
                }
                if (a == Double.NEGATIVE_INFINITY) {
                    return -1;
                }
                if (Double.isNaN(a)) {
                    return 1;
                }
                return new BigDecimal(a).compareTo(b2.value);
            }
            return Double.compare(a, d);
        } else if (b instanceof DoubleValue) {
            DoubleValue b2 = (DoubleValue) b;
            double d = b2.value;
            // Checking == first makes 0.0 and -0.0 compare equal, which Double.compare alone would
            // order.
            if (a == d) {
                return 0;
            }
            return Double.compare(a, d);
        } else if (b instanceof MeasuredQuantity) {
            // A measured quantity compares through its base value.
            return this.compareTo3(((MeasuredQuantity) b).getBaseValue());
        }
        // Other types compare themselves against this value, and the sign flips because the
        // operands swap.
        return -b.compareTo3(this);
    }

    @Override
    public RealValue divide(RealValue divisor) {
        if (divisor instanceof BigIntValue) {
            BigIntValue a = (BigIntValue) divisor;
            // Dividing by zero follows double rules and yields infinity or NaN rather than an
            // exception.
            return of(value / a.value.doubleValue());
        } else if (divisor instanceof Fraction) {
            double a = NumberUtils.toDouble(divisor);
            return of(value / a);
        } else if (divisor instanceof Decimal) {
            Decimal a = (Decimal) divisor;
            return of(value / a.value.doubleValue());
        } else if (divisor instanceof DoubleValue) {
            DoubleValue a = (DoubleValue) divisor;
            return of(value / a.value);
        }
        return divisor.coerce(this).divide(divisor);
    }

    @Override
    public int compareTo(Object obj) {
        return this.compareTo3((RealValue) obj);
    }

    @Override
    public RealValue multiply(RealValue factor) {
        if (factor instanceof BigIntValue) {
            BigIntValue a = (BigIntValue) factor;
            return of(value * a.value.doubleValue());
        } else if (factor instanceof Fraction) {
            double a = NumberUtils.toDouble(factor);
            return of(value * a);
        } else if (factor instanceof Decimal) {
            Decimal a = (Decimal) factor;
            return of(value * a.value.doubleValue());
        } else if (factor instanceof DoubleValue) {
            DoubleValue a = (DoubleValue) factor;
            return of(value * a.value);
        }
        return factor.coerce(this).multiply(factor);
    }

    @Override
    public DoubleValue negate() {
        return of(-value);
    }

    @Override
    public RealValue negate2() {
        return negate();
    }

    @Override
    public RealValue reduce() {
        return simplify();
    }

    @Override
    public RealValue subtract(RealValue subtrahend) {
        if (subtrahend instanceof BigIntValue) {
            return of(value - ((BigIntValue) subtrahend).value.doubleValue());
        } else if (subtrahend instanceof Fraction) {
            double a = NumberUtils.toDouble(subtrahend);
            return of(value - a);
        } else if (subtrahend instanceof Decimal) {
            return of(value - ((Decimal) subtrahend).value.doubleValue());
        } else if (subtrahend instanceof DoubleValue) {
            return of(value - ((DoubleValue) subtrahend).value);
        }
        return subtrahend.coerce(this).subtract(subtrahend);
    }

    @Override
    public RealValue coerce(RealValue number) {
        if (number instanceof BigIntValue) {
            return fromNumber(number);
        } else if (number instanceof Fraction) {
            return fromNumber(number);
        } else if (number instanceof Decimal) {
            return fromNumber(number);
        }
        return number;
    }

    @Override
    public int hashCode() {
        // Folds the bits the same way as Double.hashCode, which matches equalsValue's raw-bit
        // comparison.
        long bits = Double.doubleToLongBits(value);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public DoubleValue evaluateNumeric(EvalContext context) {
        if (style != null) {
            // The copy keeps the exact flag but drops the Derivation, so formatting falls back to
            // the number; simplify does the same.
            return new DoubleValue(value, exact);
        }
        return this;
    }
    
    /**
     * The double content.
     */
    public double getValue() {
        return value;
    }

    @Override
    public DoubleValue simplify() {
        if (style != null) {
            return new DoubleValue(value, exact);
        }
        return this;
    }

    @Override
    public boolean equalsValue(Expr obj) {
        if (obj instanceof DoubleValue) {
            DoubleValue nn = (DoubleValue) obj;
            // Comparing bits makes NaN equal to NaN and keeps 0.0 distinct from -0.0, unlike ==.
            return Double.doubleToLongBits(value) == Double.doubleToLongBits(nn.value);
        }
        return false;
    }

    @Override
    public void appendTo(StringBuilder sb, int prevPrecedence) {
        sb.append(format(value));
    }

    @Override
    public String format(boolean wrapInFunction) {
        if (style != null) {
            return style.text;
        }
        return format(value);
    }

    public DoubleValue(double value, boolean exact) {
        this.value = value;
        this.exact = exact;
    }

    public DoubleValue(double value, Derivation style) {
        this.value = value;
        this.style = style;
    }

}
