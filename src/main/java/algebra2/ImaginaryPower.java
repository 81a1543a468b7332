/*
 * Represents a point on the unit circle exactly as i raised to 2·numerator/denominator, which is
 * the angle π·numerator/denominator. Multiplying adds the exponent fractions, negation adds the
 * denominator to the numerator, and conjugation flips the numerator's sign; each of these builds a
 * new instance and runs normalizeRange on it before returning it. reduce turns angles that are
 * multiples of π/4 or π/6 into exact numbers or into sums with square roots. normalize wraps
 * whatever reduce gives into a Sum4 so it can join other products.
 */
package algebra2;

import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.Fraction;
import calc.expr.RealValue;
import eval.EvalException;
import eval.Node;
import eval.UnsupportedOpException;
import expr.Expression;
import expr.Power;

/**
 * A complex number on the unit circle, kept exactly as
 * i^(2 * numerator / denominator).
 */
public class ImaginaryPower extends Expr {

    // The value is i^(2 * numerator / denominator).
    protected int numerator;
    protected int denominator;

    public static final ImaginaryPower ONE = new ImaginaryPower(0, 1);
    public static final ImaginaryPower I = new ImaginaryPower(1, 2);

    public ImaginaryPower(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /**
     * Removes whole turns of 2·denominator so the numerator lands in (-denominator, denominator].
     * Java's % keeps the dividend's sign, so both ends need a correction. For example, (3,2) gives
     * 3 % 4 = 3, which is above 2, so it becomes -1, i.e. i^3 = -i. (-2,2) gives -2, which is on
     * the lower bound, so it becomes 2, i.e. -1. A zero denominator sets the numerator to 0, which
     * evaluate, reduce and the printers read as 1.
     */
    private void normalizeRange() {
        if (denominator == 0) {
            numerator = 0;
        } else {
            numerator = numerator % (denominator * 2);
            if (numerator > denominator) {
                numerator -= 2 * denominator;
            } else if (numerator <= -denominator) {
                numerator += 2 * denominator;
            }
        }
    }

    @Override
    public int signum() {
        return Math.abs(numerator % (2*denominator)) != (denominator) &&
            numerator >= 0 ? +1 : -1;
    }

    @Override
    public int precedence() {
        return 180;
    }

    @Override
    public boolean isEqualTo(Expr a) {
        if (a instanceof ImaginaryPower) {
            ImaginaryPower value = (ImaginaryPower) a;
            // Fields are compared as stored, without reducing the fraction, so (1,2) and (2,4)
            // differ even though both are i. hashCode uses the same two fields.
            return denominator == value.denominator && numerator == value.numerator;
        } else {
            return false;
        }
    }

    @Override
    public boolean isEquivalent(Expr a) {
        if (a instanceof ImaginaryPower) {
            ImaginaryPower value = (ImaginaryPower) a;
            return denominator == value.denominator && numerator == value.numerator;
        } else {
            return false;
        }
    }

    @Override
    public Expr multiply(Expr a) {
        if (a instanceof ImaginaryPower) {
            return multiplyExp((ImaginaryPower) a);
        } else {
            return super.multiply(a);
        }
    }

    @Override
    public Expr normalize() {
        // reduce gives a number, an exact sum for the π/4 and π/6 multiples, or this object. A
        // number becomes the coefficient of a Sum4, and an unreduced power becomes a degree-1
        // radicand of a Sum4 with coefficient 1.
        Expression exp = reduce();
        if (exp instanceof calc.expr.Expr) {
            return new Sum4((calc.expr.Expr) exp);
        } else if (exp instanceof ImaginaryPower) {
            Sum4 sum = new Sum4();
            sum.addRoot((Expr) exp, 1);
            return sum;
        } else {
            return (Expr) exp;
        }
    }

    @Override
    public ImaginaryPower copy() {
        return new ImaginaryPower(numerator, denominator);
    }

    public int getDenominator() {
        return denominator;
    }

    public int getNumerator() {
        return numerator;
    }

    @Override
    public ImaginaryPower simplify() {
        return this;
    }

    protected ImaginaryPower multiplyExp(ImaginaryPower a) {
        RealValue total = new Fraction(numerator, denominator).add(
                new Fraction(a.numerator, a.denominator));
        ImaginaryPower result;
        if (total instanceof Fraction) {
            Fraction f = (Fraction) total;
            result = new ImaginaryPower(f.getNumerator().intValue(), f.getDenominator().intValue());
        } else if (total instanceof BigIntValue) {
            BigIntValue value = (BigIntValue) total;
            result = new ImaginaryPower(value.getValue().intValue(), 1);
        } else {
            throw new UnsupportedOpException("Missing multiply case: " + total.getClass());
        }
        result.normalizeRange();
        return result.simplify();
    }

    @Override
    public ImaginaryPower negate() {
        // Adding the denominator turns the angle by π, a factor of -1. For example, I = (1,2)
        // becomes (3,2), which normalizes to (-1,2) = -i.
        ImaginaryPower result = new ImaginaryPower(numerator + denominator,
                denominator);
        result.normalizeRange();
        return result.simplify();
    }

    /**
     * On the unit circle the reciprocal is the conjugate.
     */
    @Override
    public ImaginaryPower reciprocal() {
        return conjugate();
    }

    @Override
    public ImaginaryPower conjugate() {
        // The boundary case survives: (1,1) = -1 gives (-1,1), which normalizeRange moves back to
        // (1,1).
        ImaginaryPower result = new ImaginaryPower(-numerator, denominator);
        result.normalizeRange();
        return result.simplify();
    }

    @Override
    public int hashCode() {
        return numerator ^ denominator;
    }

    @Override
    public calc.expr.Expr evaluate() throws EvalException {
        // The quarter turns are matched on the stored fields, so an unnormalized form such as
        // (2,1) misses them. Every other exponent goes to the power mapper as the reduced fraction
        // 2n/d.
        if (numerator == 0) {
            return BigIntValue.ONE;
        }
        if (numerator == denominator) {
            return BigIntValue.ONE.negate();
        }
        if (numerator * 2 == denominator) {
            return ComplexValue.I;
        }
        if (numerator * 2 == -denominator) {
            return ComplexValue.I.negate();
        }
        RealValue num = new Fraction(numerator * 2, denominator).reduce();
        return Power.powerMapper.combine(ComplexValue.I, num);
    }

    public ImaginaryPower multiplyDenominator(BigIntValue n) {
        ImaginaryPower product = new ImaginaryPower(numerator,
                denominator * n.getValue().intValue());
        product.normalizeRange();
        return product.simplify();
    }

    public ImaginaryPower addToNumerator(BigIntValue n) {
        // Adding n turns the angle by n·π/denominator; with denominator 2 and n = 1, that
        // multiplies by i.
        ImaginaryPower sum = new ImaginaryPower(numerator + n.getValue().intValue(),
                denominator);
        sum.normalizeRange();
        return sum.simplify();
    }

    public String toFractionString() {
        return "i^" + numerator + "/" + denominator;
    }

    @Override
    public void appendTo(StringBuilder buf, int parentPrecedence) {
        if (numerator == 0) {
            buf.append("1");
        } else if (numerator == denominator) {
            buf.append("-1");
        } else if (numerator * 2 == denominator) {
            buf.append("i");
        } else if (numerator * 2 == -denominator) {
            buf.append("-i");
        } else {
            // The doubled fraction is printed bare when it reduces to an integer and in
            // parentheses otherwise. For example, (1,3) gives i^ followed by 2/3 in parentheses.
            Node num = new Fraction(numerator * 2, denominator).reduce();
            buf.append("i^");
            if (num instanceof BigIntValue) {
                num.appendTo(buf, 180);
            } else {
                buf.append("(");
                num.appendTo(buf, 0);
                buf.append(")");
            }
        }
    }

    @Override
    public String format(boolean latex) {
        StringBuilder buf = new StringBuilder();
        if (numerator == 0) {
            buf.append("1");
        } else if (numerator == denominator) {
            buf.append("-1");
        } else if (numerator * 2 == denominator) {
            buf.append("i");
        } else if (numerator * 2 == -denominator) {
            buf.append("-i");
        } else {
            // Uses the same cases as appendTo, but the exponent formats itself with the latex
            // flag.
            Node num = new Fraction(numerator * 2, denominator).reduce();
            buf.append("i^");
            if (num instanceof BigIntValue) {
                buf.append(num.format(latex));
            } else {
                buf.append("(");
                buf.append(num.format(latex));
                buf.append(")");
            }
        }
        return buf.toString();
    }

    @Override
    public Expression reduce() {
        if (numerator == 0) {
            return BigIntValue.ONE;
        }
        if (numerator == denominator) {
            return BigIntValue.ONE.negate();
        }
        if (numerator * 2 == denominator) {
            return ComplexValue.I;
        }
        if (numerator * 2 == -denominator) {
            return ComplexValue.I.negate();
        }
        // numerator·4 divisible by the denominator means the angle is a multiple of π/4, and the
        // four odd multiples become (±√2 ± i√2)/2. For example, (1,4) gives root2 plus i·root2,
        // halved. An unnormalized (5,4) matches no case here and also skips the π/6 test.
        if (numerator * 4 % denominator == 0) {
            Radical root2 = new Radical(BigIntValue.TWO, 2);
            Fraction half = new Fraction(1, 2);
            if (numerator * 4 == denominator) {
                return new Sum3(root2, new Sum4(ComplexValue.I).multiply(root2)).scale(half);
            }
            if (numerator * 4 == denominator * 3) {
                return new Sum3(root2.negate(), new Sum4(ComplexValue.I).multiply(root2)).scale(half);
            }
            if (numerator * 4 == -denominator) {
                return new Sum3(root2, new Sum4(ComplexValue.I).multiply(root2).negate()).scale(half);
            }
            if (numerator * 4 == denominator * -3) {
                return new Sum3(root2.negate(),
                        new Sum4(ComplexValue.I).multiply(root2).negate()).scale(half);
            }
        } else if (numerator * 6 % denominator == 0) {
            // Here the angle is a multiple of π/6 but not of π/4, and each case returns its
            // Cartesian form. For example, (1,3) has 6 = 3·2, the angle π/3, giving (1 +
            // i·root3)/2. The negative cases are the conjugates of the positive ones.
            Radical root3 = new Radical(BigIntValue.THREE, 2);
            Fraction half = new Fraction(1, 2);
            if (numerator * 6 == denominator) {
                return new Sum3(root3, new Sum4(ComplexValue.I)).scale(half);
            }
            if (numerator * 6 == denominator * 2) {
                return new Sum3(new Sum4(ComplexValue.I).multiply(root3), new Sum4(BigIntValue.ONE)).scale(half);
            }
            if (numerator * 6 == denominator * 4) {
                return new Sum3(new Sum4(ComplexValue.I).multiply(root3), new Sum4(BigIntValue.ONE.negate())).scale(half);
            }
            if (numerator * 6 == denominator * 5) {
                return new Sum3(root3.negate(), new Sum4(ComplexValue.I)).scale(half);
            }
            if (numerator * 6 == -denominator) {
                return new Sum3(root3, new Sum4(ComplexValue.I.negate())).scale(half);
            }
            if (numerator * 6 == denominator * -2) {
                return new Sum3(new Sum4(ComplexValue.I.negate()).multiply(root3), new Sum4(BigIntValue.ONE)).scale(half);
            }
            if (numerator * 6 == denominator * -4) {
                return new Sum3(new Sum4(ComplexValue.I.negate()).multiply(root3), new Sum4(BigIntValue.ONE.negate())).scale(half);
            }
            if (numerator * 6 == denominator * -5) {
                return new Sum3(root3.negate(), new Sum4(ComplexValue.I.negate())).scale(half);
            }
        }
        return this;
    }
}
