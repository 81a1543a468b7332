/*
 * Represents a fraction that prints as a whole part plus a proper fraction, such as 1 1/2, while
 * storing the value as one improper numerator over the inherited denominator. The whole part is
 * either given to the constructor along with a formatting style, or derived by truncating division
 * when the fraction is improper. precedence, getWhole, appendTo and format each choose between a
 * stored whole part, a derived one, and a plain fraction using matching checks.
 */
package calc.expr;

import config.FractionStyle;
import java.math.BigInteger;

/**
 * A mixed fraction, like 1 1/2.
 * 
 * The whole number may be omitted, using just the fraction.
 */
public class MixedFraction extends Fraction {

    /**
     * Whole part supplied by the constructor; null means it is derived from the numerator when
     * needed.
     */
    private BigIntValue whole;

    public MixedFraction(Fraction f) {
        super(f.numerator, f.denominator);
    }

    @Override
    public int precedence() {
        // A proper fraction without a whole part prints like a plain fraction; anything printed
        // with a whole part takes the lower precedence 10.
        if (whole == null && (numerator.abs().compareTo(denominator) < 0 || denominator.signum() == 0)) {
            return super.precedence();
        }
        return 10;
    }

    /**
     * The whole number part, or zero if there is none.
     */
    public BigIntValue getWhole() {
        if (whole != null) {
            return whole;
        }
        if (numerator.abs().compareTo(denominator) >= 0 && denominator.signum() != 0) {
            // Division truncates toward zero, so -7/2 gives a whole part of -3.
            BigInteger[] r = numerator.divideAndRemainder(denominator);
            return new BigIntValue(r[0]);
        }
        return BigIntValue.ZERO;
    }

    public boolean hasWhole() {
        return whole != null || (denominator.signum() != 0 && numerator.abs().compareTo(denominator.abs()) >= 0);
    }

    @Override
    public void appendTo(StringBuilder buff, int prevPrecedence) {
        if (this.whole != null) {
            // Removing the whole part leaves a remainder whose sign follows the numerator, and its
            // absolute value is printed: -3/2 stored with whole -1 shows as -1 1/2.
            BigInteger remainder = numerator.subtract(whole.value.multiply(denominator));
            Fraction f = new Fraction(new BigIntValue(remainder.abs()), new BigIntValue(denominator));
            whole.appendTo(buff, 120);
            buff.append(" ");
            f.appendTo(buff, 120);
        } else if (numerator.abs().compareTo(denominator) >= 0 && denominator.signum() != 0) {
            // 7/2 prints as 3 1/2, and -7/2 as -3 1/2, because the remainder's sign is dropped.
            BigInteger[] r = numerator.divideAndRemainder(denominator);
            Fraction f = new Fraction(new BigIntValue(r[1].abs()), new BigIntValue(denominator));
            buff.append(r[0].toString());
            buff.append(" ");
            f.appendTo(buff, 120);
        } else {
            super.appendTo(buff, prevPrecedence);
        }
    }
    
    @Override
    public String format(boolean wrapInFunction) {
        if (this.style != null) {
            // The style texts are used as given, without consulting the stored numbers.
            return style.whole.text + " " + style.numerator.text + "/" + style.denominator.text;
        }
        if (whole != null) {
            BigInteger remainder = numerator.subtract(whole.value.multiply(denominator));
            Fraction f = new Fraction(new BigIntValue(remainder), new BigIntValue(denominator));

            return whole.format(wrapInFunction) + " " + f.format(wrapInFunction);
        }
        // The remainder takes the numerator's sign. When it is negative, the leading minus of
        // the fraction text is dropped.
        if (numerator.abs().compareTo(denominator) >= 0 && denominator.signum() != 0) {
            BigInteger[] r = numerator.divideAndRemainder(denominator);
            Fraction f = new Fraction(new BigIntValue(r[1]), new BigIntValue(denominator));

            if (r[1].signum() >= 0) {
                return new BigIntValue(r[0]).format(wrapInFunction) + " " + f.format(wrapInFunction);
            }
            // remove minus sign
            return new BigIntValue(r[0]).format(wrapInFunction) + " " + f.format(wrapInFunction).substring(1);
        }
        return super.format(wrapInFunction);
    }

    public MixedFraction(BigIntValue whole, Fraction fraction, FractionStyle style) {
        // The fraction is added to the magnitude of the whole part, and the sign is applied
        // afterwards: whole -1 with 1/2 gives 1*2+1 = 3, which is negated to -3 over 2.
        super(whole.value.abs().multiply(fraction.denominator).add(fraction.numerator), fraction.denominator);
        if (whole.signum() < 0) {
            numerator = numerator.negate();
        }
        this.whole = whole;
        this.style = style;
    }
}
