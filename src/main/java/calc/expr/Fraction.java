package calc.expr;

import config.FractionStyle;
import java.math.BigInteger;

/**
 * An exact rational number numerator/denominator. It is kept as given; reduce() and simplify()
 * reduce it to lowest terms with a positive denominator, or to an integer.
 */
public class Fraction extends RealValue {

    protected BigInteger numerator;
    protected BigInteger denominator;
    protected FractionStyle style;

    public Fraction(BigInteger numerator, BigInteger denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public Fraction(BigIntValue numerator, BigIntValue denominator) {
        this(numerator.value, denominator.value);
    }

    public Fraction(int numerator, int denominator) {
        this(BigInteger.valueOf(numerator), BigInteger.valueOf(denominator));
    }

    @Override
    public FractionStyle getInfo() {
        return style;
    }

    public BigInteger getNumerator() {
        return numerator;
    }

    public BigInteger getDenominator() {
        return denominator;
    }

    /**
     * The denominator in lowest terms, positive; 1 for a whole number.
     */
    public BigInteger getNormalizedDenominator() {
        RealValue r = reduce();
        return (r instanceof Fraction) ? ((Fraction) r).denominator : BigInteger.ONE;
    }

    /**
     * The whole part, truncated toward zero: -7/2 gives -3.
     */
    public BigInteger getIntegerPart() {
        if (denominator.signum() == 0) {
            return BigInteger.ZERO;
        }
        return numerator.divide(denominator);
    }

    @Override
    public int signum() {
        return numerator.signum() * denominator.signum();
    }

    @Override
    public boolean isApproximate() {
        return false;
    }

    /**
     * Lowest terms with a positive denominator; an integer when the denominator becomes one. A
     * zero denominator gives infinity or NaN.
     */
    @Override
    public RealValue reduce() {
        if (denominator.signum() == 0) {
            return NumberUtils.reduceRational(this);
        }
        BigInteger n = numerator, d = denominator;
        if (d.signum() < 0) {
            n = n.negate();
            d = d.negate();
        }
        BigInteger g = n.gcd(d);
        if (g.signum() != 0 && !g.equals(BigInteger.ONE)) {
            n = n.divide(g);
            d = d.divide(g);
        }
        if (d.equals(BigInteger.ONE)) {
            return new BigIntValue(n);
        }
        return new Fraction(n, d);
    }

    @Override
    public RealValue simplify() {
        RealValue reduced = reduce();
        // a fraction already in lowest terms is itself: callers such as Simplifier.rootOfPower
        // test reduced != fr
        if (reduced instanceof Fraction && ((Fraction) reduced).numerator.equals(numerator)
                && ((Fraction) reduced).denominator.equals(denominator))
            return this;
        return reduced;
    }

    @Override
    public Fraction negate() {
        return new Fraction(numerator.negate(), denominator);
    }

    @Override
    public RealValue negate2() {
        return negate();
    }

    /**
     * Sum (this + augend).
     */
    @Override
    public RealValue add(RealValue augend) {
        if (augend instanceof BigIntValue) {
            BigInteger a = ((BigIntValue) augend).value;
            return new Fraction(numerator.add(a.multiply(denominator)), denominator).reduce();
        } else if (augend instanceof Fraction) {
            Fraction a = (Fraction) augend;
            return new Fraction(numerator.multiply(a.denominator).add(a.numerator.multiply(denominator)),
                    denominator.multiply(a.denominator)).reduce();
        }
        return augend.coerce(this).add(augend);
    }

    /**
     * Difference (this - divisor).
     */
    @Override
    public RealValue subtract(RealValue subtrahend) {
        if (subtrahend instanceof BigIntValue) {
            BigInteger a = ((BigIntValue) subtrahend).value;
            return new Fraction(numerator.subtract(a.multiply(denominator)), denominator).reduce();
        } else if (subtrahend instanceof Fraction) {
            Fraction a = (Fraction) subtrahend;
            return new Fraction(numerator.multiply(a.denominator).subtract(a.numerator.multiply(denominator)),
                    denominator.multiply(a.denominator)).reduce();
        }
        return subtrahend.coerce(this).subtract(subtrahend);
    }

    /**
     * Product (this * factor).
     */
    @Override
    public RealValue multiply(RealValue factor) {
        if (factor instanceof BigIntValue) {
            return new Fraction(numerator.multiply(((BigIntValue) factor).value), denominator).reduce();
        } else if (factor instanceof Fraction) {
            Fraction a = (Fraction) factor;
            return new Fraction(numerator.multiply(a.numerator), denominator.multiply(a.denominator)).reduce();
        }
        return factor.coerce(this).multiply(factor);
    }

    /**
     * Quotient (this / divisor).
     */
    @Override
    public RealValue divide(RealValue divisor) {
        if (divisor instanceof BigIntValue) {
            return new Fraction(numerator, denominator.multiply(((BigIntValue) divisor).value)).reduce();
        } else if (divisor instanceof Fraction) {
            Fraction a = (Fraction) divisor;
            return new Fraction(numerator.multiply(a.denominator), denominator.multiply(a.numerator)).reduce();
        }
        return divisor.coerce(this).divide(divisor);
    }

    /**
     * The value converted to this type when this type is the wider one: an integer becomes a
     * fraction, anything else stays as it is.
     */
    @Override
    public RealValue coerce(RealValue value) {
        if (value instanceof BigIntValue) {
            return new Fraction(((BigIntValue) value).value, BigInteger.ONE);
        }
        return value;
    }

    @Override
    public int compareTo3(RealValue b) {
        if (b instanceof BigIntValue) {
            return compareTo3(new Fraction(((BigIntValue) b).value, BigInteger.ONE));
        } else if (b instanceof Fraction) {
            Fraction f = (Fraction) b;
            // Cross-multiplied, with the signs of both denominators taken out.
            int sign = denominator.signum() * f.denominator.signum();
            return numerator.multiply(f.denominator).compareTo(f.numerator.multiply(denominator)) * sign;
        }
        return -b.compareTo3(this);
    }

    @Override
    public int compareTo(Object obj) {
        return compareTo3((RealValue) obj);
    }

    /**
     * Integer exponents stay exact. Fractional exponents take the exact roots of numerator and
     * denominator where BigIntValue finds them. Anything else is done in Decimal.
     */
    @Override
    public Expr pow(Expr exponent) {
        if (exponent instanceof BigIntValue) {
            BigInteger e = ((BigIntValue) exponent).value;
            if (e.bitLength() <= 20) {
                Expr n = new BigIntValue(numerator).pow(exponent);
                Expr d = new BigIntValue(denominator).pow(exponent);
                return n.divide(d);
            }
        } else if (exponent instanceof Fraction) {
            RealValue e = ((Fraction) exponent).reduce();
            if (!(e instanceof Fraction)) {
                return pow(e);
            }
            if (signum() > 0) {
                Expr n = new BigIntValue(numerator.abs()).pow(e);
                Expr d = new BigIntValue(denominator.abs()).pow(e);
                return n.divide(d);
            }
        }
        if (denominator.signum() == 0) {
            return NumberUtils.reduceRational(this).pow(exponent);
        }
        return NumberUtils.toDecimal(this).pow(exponent);
    }

    @Override
    public boolean equalsValue(Expr obj) {
        if (obj instanceof Fraction) {
            Fraction f = (Fraction) obj;
            return numerator.multiply(f.denominator).equals(f.numerator.multiply(denominator));
        }
        return false;
    }

    @Override
    public int hashCode() {
        RealValue r = reduce();
        if (r instanceof Fraction) {
            return ((Fraction) r).numerator.hashCode() * 31 + ((Fraction) r).denominator.hashCode();
        }
        return r.hashCode();
    }

    /**
     * Written as a quotient, so it binds like a division.
     */
    @Override
    public int precedence() {
        return 140;
    }

    @Override
    public void appendTo(StringBuilder sb, int prevPrecedence) {
        boolean brackets = prevPrecedence > precedence();
        if (brackets) {
            sb.append('(');
        }
        sb.append(numerator.toString());
        sb.append('/');
        sb.append(denominator.toString());
        if (brackets) {
            sb.append(')');
        }
    }

    @Override
    public String format(boolean wrapInFunction) {
        // A styled value prints its recorded text.
        if (style != null && style.numerator != null && style.denominator != null) {
            return style.numerator.text + "/" + style.denominator.text;
        }
        return numerator.toString() + "/" + denominator.toString();
    }
}
