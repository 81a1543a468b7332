/*
 * Holds an exact integer as a BigInteger and implements RealValue arithmetic for it. Operations
 * between two integers stay exact, and division yields a reduced Fraction. Any other operand type
 * is handled by asking that operand to coerce this value and then repeating the operation in the
 * operand's own type. Powers stay exact while the result size is bounded and otherwise fall back
 * to Decimal, and rational exponents first pull perfect powers out of the base. An optional
 * Derivation affects only formatting, and simplify and evaluateNumeric return a copy without it.
 */
package calc.expr;

import algebra2.FactorUtils;
import config.Derivation;
import eval.EvalContext;
import eval.EvalException;
import java.math.BigInteger;

/**
 * A big integer value.
 */
public class BigIntValue extends RealValue {
    public static final BigIntValue ZERO  = new BigIntValue(0L);
    public static final BigIntValue ONE   = new BigIntValue(1L);
    public static final BigIntValue TWO   = new BigIntValue(2L);
    public static final BigIntValue THREE = new BigIntValue(3L);

    protected BigInteger value;
    /**
     * Optional source text; when set, format returns its text instead of the digits.
     */
    protected Derivation style;

    public BigIntValue(BigInteger value) {
        this.value = value;
    }

    @Override
    public int signum() {
        return this.value.signum();
    }

    @Override
    public boolean isApproximate() {
        return false;
    }

    @Override
    public Expr pow(Expr exponent) {
        if (exponent instanceof BigIntValue) {
            // positive exponents as long as it doesn't result in very big values
            BigIntValue eb = (BigIntValue) exponent;
            // intValue keeps only the low 32 bits, so the bitLength check below is what confirms
            // ebInt matches the real exponent.
            int ebInt = eb.value.intValue();
            if (ebInt > 0 && ebInt <= 1024) {
                if (eb.value.bitLength() <= 20) {
                    // bitLength*3/10 approximates the decimal digit count of the base (log10 2 is
                    // about 0.3), so this caps the result near 2048 digits; for example 10^3 gives
                    // 4*3*3/10 = 3, so the exact 1000 is returned.
                    if (value.bitLength() * ebInt * 3 / 10 < 2048) {
                        return new BigIntValue(value.pow(ebInt));
                    }
                }
            } else if (ebInt < 0) {
                // negative exponent results in a fraction or decimal
                int eb2 = -ebInt;
                if (eb2 <= 1024) {
                    if (eb.value.bitLength() <= 20) {
                        if (value.bitLength() * eb2 * 3 / 10 < 2048) {
                            if (value.signum() != 0) {
                                // Example: (-2)^-3 computes v2 = -8, which the branch below turns
                                // into -1 over 8, keeping the denominator positive.
                                BigIntValue v2 = new BigIntValue(value.pow(eb2));
                                if (v2.signum() < 0) { // if v2 is negative, set negative on numerator instead
                                    return new Fraction(ONE.negate(), v2.negate());
                                } else {
                                    return new Fraction(ONE, v2);
                                }
                            }
                        }
                    }
                }
            }
            // Reached for exponent zero, a zero base with a negative exponent, and exponents past
            // the size limits; Decimal then computes the power.
            return new Decimal(this).pow(exponent);
        } else if (exponent instanceof Fraction) {
            exponent = exponent.simplify();
            if (exponent instanceof BigIntValue) { // the exponent is a simple integer like Fraction(4/2)
                return this.pow(exponent);
            } else if (exponent instanceof Fraction) {
                // check for non-decimal roots
                Fraction frac = (Fraction) exponent;
                BigInteger denominator = frac.getDenominator();
                // Only denominators from 1 to 1023 are tried, so b is a small positive int.
                if (denominator.signum() > 0 && denominator.bitLength() <= 10) { // only small positive denominators
                    int b = denominator.intValue();
                    int[] factors = FactorUtils.factorize(this);
                    if (factors != null) {
                        long c = 1;
                        // Each pair is a factor and its exponent; r = exponent / b copies of the
                        // factor move into c, and the exponent keeps the remainder. For 12^(1/2)
                        // with pairs 2,2 and 3,1, one 2 moves out, so c = 2 and the pairs become
                        // 2,0 and 3,1.
                        for (int i = 0; i < factors.length; i += 2) { // factors as sequence of pairs
                            int r = factors[i + 1] / b;
                            if (r > 0) {
                                for (int i2 = 0; i2 < r; i2++) {
                                    c = c * factors[i];
                                }
                                factors[i + 1] -= r * b;

                            }
                        }
                        if (c > 1) {
                            // The extracted part is raised to the numerator, and the leftover
                            // factors are rebuilt with this value's sign and raised to the full
                            // fraction; for 12^(1/2) this gives 3^(1/2) times 2.
                            Expr expr1 = new BigIntValue(c).pow(new BigIntValue(frac.getNumerator()));
                            RealValue bigInt = FactorUtils.fromFactors(factors, this.signum());
                            // When nothing is left under the root, the result is just the integer
                            // power.
                            if (bigInt.isSameValue(ONE)) {
                                return expr1;
                            }
                            Expr expr2 = NumberUtils.normalize(bigInt).pow(frac);
                            return expr2.multiply(expr1);
                        }
                    }
                }
            }
            return new Decimal(this).pow(exponent);
        }
        // Other exponent types convert this base to their own representation, and that type then
        // computes the power.
        return exponent.coerceTo(this).pow(exponent);
    }

    @Override
    public RealValue add(RealValue augend) {
        if (augend instanceof BigIntValue) {
            BigIntValue a = (BigIntValue) augend;
            return new BigIntValue(value.add(a.value));
        }
        // Coercion runs on the other operand, which converts this integer to its own type;
        // subtract, multiply and divide use the same pattern.
        return augend.coerce(this).add(augend);
    }

    @Override
    public Derivation getInfo() {
        return this.style;
    }

    @Override
    public int compareTo3(RealValue b) {
       if (b instanceof BigIntValue) {
            BigIntValue bi = (BigIntValue) b;
            return value.compareTo(bi.value);
        }
        // The other type does the comparison, and the sign is flipped because the operands swap
        // sides.
        return -b.compareTo3(this);
    }

    @Override
    public RealValue divide(RealValue divisor) {
        if (divisor instanceof BigIntValue) {
            // Integer division stays exact: the two values form a Fraction, and its reduce()
            // result is returned.
            return new Fraction(value, ((BigIntValue) divisor).value).reduce();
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
            return new BigIntValue(value.multiply(a.value));
        }
        return factor.coerce(this).multiply(factor);
    }

    @Override
    public BigIntValue negate() {
        return new BigIntValue(value.negate());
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
            return new BigIntValue(value.subtract(((BigIntValue) subtrahend).value));
        }
        return subtrahend.coerce(this).subtract(subtrahend);
    }

    @Override
    public RealValue coerce(RealValue number) {
        // An integer never needs to widen another operand, so the operand is returned unchanged.
        return number;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public BigIntValue evaluateNumeric(EvalContext context) {
        if (style != null) {
            // The copy omits the Derivation, so later formatting shows plain digits; simplify does
            // the same.
            return new BigIntValue(value);
        }
        return this;
    }

    public RealValue factorial() throws EvalException {
        int vInt = value.intValue();
        // bitLength <= 31 ensures vInt equals the value before the 1000 limit is checked, and
        // negatives or values above 1000 throw; for example 5 multiplies 2, 3, 4 and 5 into 120.
        if (value.signum() >= 0 && value.bitLength() <= 31 && vInt <= 1000) {
            if (value.signum() == 0) {
                return ONE;
            }
            BigInteger fact = BigInteger.ONE;
            for (int i = 2; i <= vInt; i++) {
                fact = fact.multiply(BigInteger.valueOf(i));
            }
            return new BigIntValue(fact);
        }
        throw new EvalException("Unsupported factorial: " + value);
    }

    public BigInteger getValue() {
        return value;
    }

    @Override
    public BigIntValue simplify() {
        if (style != null) {
            return new BigIntValue(value);
        }
        return this;
    }

    @Override
    public boolean equalsValue(Expr obj) {
        if (obj instanceof BigIntValue) {
            BigIntValue nn = (BigIntValue) obj;
            // Only another BigIntValue can match, so 2 and a Decimal 2 are unequal; hashCode
            // agrees because it uses the BigInteger hash.
            return this.value.equals(nn.value);
        }
        return false;
    }

    @Override
    public void appendTo(StringBuilder sb, int prevPrecedence) {
        sb.append(value.toString());
    }

    @Override
    public String format(boolean wrapInFunction) {
        if (style != null) {
            return style.text;
        }
        return value.toString();
    }

    public BigIntValue(BigInteger value, Derivation style) {
        this.value = value;
        this.style = style;
    }

    public BigIntValue(long v) {
        value = BigInteger.valueOf(v);
    }
}
