package limits;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import eval.EvalException;

/**
 * How fast a value grows as the variable x goes to infinity: coefficient * e^(rate*x) * x^power.
 * The identity is the growth of x itself (rate 0, power 1, coefficient 1).
 */
public class GrowthTerm extends Growth {
    protected final Expr rate;
    protected final BigIntValue power;
    protected final Expr coefficient;

    public GrowthTerm(algebra2.Expr rate, BigIntValue power) {
        this(valueOf(rate), power, BigIntValue.ONE);
    }

    protected GrowthTerm(Expr rate, BigIntValue power, Expr coefficient) {
        this.rate = rate;
        this.power = power;
        this.coefficient = coefficient;
    }

    private static Expr valueOf(algebra2.Expr exact) {
        try {
            return exact.evaluate();
        } catch (EvalException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** Compares how fast the two grow: rate first, then power. */
    @Override
    public int compare(Growth g) throws EvalException {
        GrowthTerm t = (GrowthTerm) g;
        int c = rate.subtract(t.rate).signum();
        if (c != 0) {
            return c;
        }
        return power.compareTo3(t.power);
    }

    @Override
    public Growth multiply(Growth g) {
        GrowthTerm t = (GrowthTerm) g;
        return new GrowthTerm(rate.add(t.rate), (BigIntValue) power.add(t.power),
                coefficient.multiply(t.coefficient));
    }

    @Override
    public Growth inverse() {
        return new GrowthTerm(rate.negate(), power.negate(), BigIntValue.ONE.divide(coefficient));
    }

    @Override
    public Growth divide(Growth g) {
        return multiply(g.inverse());
    }

    /**
     * The faster growth dominates a sum; equal growths add their coefficients, and cancel to null.
     */
    @Override
    public Growth add(Growth g) {
        GrowthTerm t = (GrowthTerm) g;
        int c;
        try {
            c = compare(t);
        } catch (EvalException e) {
            return null;
        }
        if (c > 0) {
            return this;
        }
        if (c < 0) {
            return t;
        }
        Expr sum = coefficient.add(t.coefficient);
        if (NumberUtils.isZero(sum)) {
            return null;
        }
        return new GrowthTerm(rate, power, sum);
    }

    @Override
    public Growth subtract(Growth g) {
        return add(g.negate());
    }

    @Override
    public Growth negate() {
        return new GrowthTerm(rate, power, coefficient.negate());
    }

    /** The sign of the value: the sign of the coefficient. */
    @Override
    public int order() {
        return coefficient.signum();
    }

    /** The limit of this growth divided by an equal growth g: the ratio of the coefficients. */
    @Override
    public algebra2.Expr toLimit(Growth g) {
        GrowthTerm t = (GrowthTerm) g;
        return algebra2.Expr.Factory.fromValue(coefficient.divide(t.coefficient));
    }

    /** This growth raised to an integer value; null when value is not an integer. */
    @Override
    public Growth pow(Expr value) throws EvalException {
        if (!NumberUtils.isInteger(value)) {
            return null;
        }
        BigIntValue n = NumberUtils.toInteger(value);
        return new GrowthTerm(rate.multiply(n), (BigIntValue) power.multiply(n), coefficient.pow(n));
    }

    @Override
    public Growth scale(Expr value) {
        return new GrowthTerm(rate, power, coefficient.multiply(value));
    }

    @Override
    public int getSign() {
        return coefficient.signum();
    }

    @Override
    public String toString() {
        return "GrowthTerm [rate=" + rate + ", power=" + power + ", coefficient=" + coefficient + "]";
    }
}
