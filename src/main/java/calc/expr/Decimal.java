package calc.expr;

import app.engine.FormatSettings.NumberNotation;
import config.Derivation;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * A decimal number held as a BigDecimal. It is approximate when it came from an inexact
 * operation, and carries the notation it is shown in.
 */
public class Decimal extends RealValue {
    public static final MathContext DEFAULT_CONTEXT = MathContext.DECIMAL128;
    public static final Decimal ZERO = new Decimal(BigDecimal.ZERO);

    /** Digits after the radix point shown for binary, octal and hexadecimal fractions. */
    private static final int RADIX_FRACTION_DIGITS = 16;

    protected BigDecimal value;
    protected NumberNotation style;
    protected boolean approximate;

    public Decimal(BigDecimal value) {
        this.value = value;
    }

    public Decimal(BigDecimal value, boolean approximate) {
        this.value = value;
        this.approximate = approximate;
    }

    public Decimal(BigDecimal value, NumberNotation style) {
        this.value = value;
        this.style = style;
    }

    public Decimal(BigDecimal value, NumberNotation style, boolean approximate) {
        this.value = value;
        this.style = style;
        this.approximate = approximate;
    }

    public Decimal(BigIntValue value) {
        this.value = new BigDecimal(value.value);
    }

    public Decimal(BigInteger value, NumberNotation style) {
        this.value = new BigDecimal(value);
        this.style = style;
    }

    public BigDecimal getValue() {
        return value;
    }

    /**
     * A decimal carries its notation rather than a source token.
     */
    @Override
    public Derivation getInfo() {
        return null;
    }

    public NumberNotation getStyle() {
        return style;
    }

    public void setStyle(NumberNotation style) {
        this.style = style;
    }

    @Override
    public boolean isApproximate() {
        return approximate;
    }

    @Override
    public int signum() {
        return value.signum();
    }

    @Override
    public RealValue reduce() {
        return new Decimal(value, style, approximate);
    }

    @Override
    public Decimal negate() {
        return new Decimal(value.negate(), style, approximate);
    }

    @Override
    public RealValue negate2() {
        return negate();
    }

    private Decimal result(BigDecimal v, RealValue other) {
        return new Decimal(v, approximate || ((Decimal) other).approximate);
    }

    /**
     * Sum (this + augend).
     */
    @Override
    public RealValue add(RealValue augend) {
        if (augend instanceof BigIntValue || augend instanceof Fraction || augend instanceof Decimal) {
            RealValue a = coerce(augend);
            if (a instanceof Decimal) {
                return result(value.add(((Decimal) a).value, DEFAULT_CONTEXT), a);
            }
            return a.coerce(this).add(a);
        }
        return augend.coerce(this).add(augend);
    }

    /**
     * Difference (this - divisor).
     */
    @Override
    public RealValue subtract(RealValue subtrahend) {
        if (subtrahend instanceof BigIntValue || subtrahend instanceof Fraction || subtrahend instanceof Decimal) {
            RealValue a = coerce(subtrahend);
            if (a instanceof Decimal) {
                return result(value.subtract(((Decimal) a).value, DEFAULT_CONTEXT), a);
            }
            return a.coerce(this).subtract(a);
        }
        return subtrahend.coerce(this).subtract(subtrahend);
    }

    /**
     * Product (this * factor).
     */
    @Override
    public RealValue multiply(RealValue factor) {
        if (factor instanceof BigIntValue || factor instanceof Fraction || factor instanceof Decimal) {
            RealValue a = coerce(factor);
            if (a instanceof Decimal) {
                return result(value.multiply(((Decimal) a).value, DEFAULT_CONTEXT), a);
            }
            return a.coerce(this).multiply(a);
        }
        return factor.coerce(this).multiply(factor);
    }

    /**
     * Quotient (this / divisor): exact when the quotient terminates, otherwise rounded to
     * DEFAULT_CONTEXT and approximate. Division by zero gives infinity or NaN.
     */
    @Override
    public RealValue divide(RealValue divisor) {
        if (divisor instanceof BigIntValue || divisor instanceof Fraction || divisor instanceof Decimal) {
            RealValue a = coerce(divisor);
            if (!(a instanceof Decimal)) {
                return a.coerce(this).divide(a);
            }
            BigDecimal d = ((Decimal) a).value;
            if (d.signum() == 0) {
                return new DoubleValue(value.signum() == 0 ? Double.NaN
                        : value.signum() > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY);
            }
            try {
                return result(value.divide(d), a);
            } catch (ArithmeticException e) {
                return new Decimal(value.divide(d, DEFAULT_CONTEXT), true);
            }
        }
        return divisor.coerce(this).divide(divisor);
    }

    /**
     * The value converted to this type when this type is the wider one: integers and fractions
     * become decimals, anything else stays as it is.
     */
    @Override
    public RealValue coerce(RealValue v) {
        if (v instanceof BigIntValue) {
            return new Decimal((BigIntValue) v);
        } else if (v instanceof Fraction) {
            Fraction f = (Fraction) v;
            if (f.denominator.signum() == 0) {
                return NumberUtils.reduceRational(f);
            }
            return NumberUtils.toDecimal(f);
        }
        return v;
    }

    @Override
    public int compareTo3(RealValue b) {
        if (b instanceof BigIntValue) {
            return value.compareTo(new BigDecimal(((BigIntValue) b).value));
        } else if (b instanceof Fraction) {
            Fraction f = (Fraction) b;
            if (f.denominator.signum() != 0) {
                // value * den compared with num, flipped for a negative denominator
                int c = value.multiply(new BigDecimal(f.denominator)).compareTo(new BigDecimal(f.numerator));
                return c * f.denominator.signum();
            }
        } else if (b instanceof Decimal) {
            return value.compareTo(((Decimal) b).value);
        }
        return -b.compareTo3(this);
    }

    @Override
    public int compareTo(Object obj) {
        return compareTo3((RealValue) obj);
    }

    /**
     * Integer exponents are computed in BigDecimal; other exponents go through double.
     */
    @Override
    public Expr pow(Expr exponent) {
        if (exponent instanceof BigIntValue) {
            BigInteger e = ((BigIntValue) exponent).value;
            if (e.bitLength() < 31 && Math.abs(e.intValue()) <= 999999999) {
                int n = e.intValue();
                if (value.signum() == 0 && n < 0) {
                    return DoubleValue.POS_INFINITY;
                }
                if (n >= 0) {
                    BigDecimal r = value.pow(n);
                    if (r.precision() <= DEFAULT_CONTEXT.getPrecision()) {
                        return new Decimal(r, approximate);
                    }
                    return new Decimal(value.pow(n, DEFAULT_CONTEXT), true);
                }
                return new Decimal(BigDecimal.ONE, approximate).divide(
                        new Decimal(value.pow(-n, DEFAULT_CONTEXT), approximate));
            }
        }
        Expr r = new DoubleValue(value.doubleValue()).pow(exponent);
        if (r instanceof DoubleValue) {
            return NumberUtils.fromDouble(((DoubleValue) r).getValue(), true);
        }
        return r;
    }

    @Override
    public boolean equalsValue(Expr obj) {
        if (obj instanceof Decimal) {
            return value.compareTo(((Decimal) obj).value) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
    }

    @Override
    public void appendTo(StringBuilder sb, int prevPrecedence) {
        sb.append(format(false));
    }

    @Override
    public String format(boolean wrapInFunction) {
        NumberNotation n = style == null ? NumberNotation.AUTO : style;
        BigDecimal v = value.signum() == 0 ? BigDecimal.ZERO : value.stripTrailingZeros();
        switch (n) {
            case DECIMAL:
                return v.toPlainString();
            case SCIENTIFIC:
                return scientific(v);
            case ENGINEERING:
                return engineering(v);
            case BINARY:
                return radix(v, 2);
            case OCTAL:
                return radix(v, 8);
            case HEXADECIMAL:
                return radix(v, 16);
            default:
                // Plain digits unless the exponent is far from zero.
                int exponent = v.precision() - v.scale() - 1;
                if (exponent < -7 || exponent >= 20) {
                    return scientific(v);
                }
                return v.toPlainString();
        }
    }

    /** d.ddd...E+n with one digit before the point. */
    private static String scientific(BigDecimal v) {
        if (v.signum() == 0) {
            return "0";
        }
        String digits = v.unscaledValue().abs().toString();
        int exponent = v.precision() - v.scale() - 1;
        StringBuilder sb = new StringBuilder();
        if (v.signum() < 0) {
            sb.append('-');
        }
        sb.append(digits.charAt(0));
        if (digits.length() > 1) {
            sb.append('.').append(digits, 1, digits.length());
        }
        sb.append('E').append(exponent >= 0 ? "+" : "").append(exponent);
        return sb.toString();
    }

    /** ddd.ddd...E+n with one to three digits before the point and n a multiple of 3. */
    private static String engineering(BigDecimal v) {
        if (v.signum() == 0) {
            return "0";
        }
        int exponent = Math.floorDiv(v.precision() - v.scale() - 1, 3) * 3;
        return v.movePointLeft(exponent).toPlainString() + 'E' + (exponent >= 0 ? "+" : "") + exponent;
    }

    /** Integer part in the radix, then up to RADIX_FRACTION_DIGITS fraction digits. */
    private static String radix(BigDecimal v, int radix) {
        BigDecimal abs = v.abs();
        BigInteger whole = abs.toBigInteger();
        StringBuilder sb = new StringBuilder();
        if (v.signum() < 0) {
            sb.append('-');
        }
        sb.append(whole.toString(radix).toUpperCase());
        BigDecimal frac = abs.subtract(new BigDecimal(whole));
        if (frac.signum() != 0) {
            sb.append('.');
            BigDecimal r = BigDecimal.valueOf(radix);
            for (int i = 0; i < RADIX_FRACTION_DIGITS && frac.signum() != 0; i++) {
                frac = frac.multiply(r);
                int digit = frac.intValue();
                sb.append(Character.toUpperCase(Character.forDigit(digit, radix)));
                frac = frac.subtract(BigDecimal.valueOf(digit));
            }
        }
        return sb.toString();
    }
}
