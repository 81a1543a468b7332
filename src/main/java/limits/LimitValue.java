/*
 * Holds the result of a limit: a numeric value with a sign, an optional growth, an optional
 * algebra2 expression, or a range [lowerLimit, upperLimit] whose value is NaN. Arithmetic uses
 * plain Expr operations when neither operand has an algebra2 expression. Otherwise both operands
 * are converted through getExpression, and the algebra2 result is wrapped again, which evaluates
 * its value. Signed zeros record the side from which zero is approached through signum.
 */
package limits;

import calc.expr.BigIntValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import eval.EvalException;

public class LimitValue {

    public static final LimitValue ZERO = new LimitValue(BigIntValue.ZERO);
    public static final LimitValue POSITIVE_INFINITY = new LimitValue(DoubleValue.POS_INFINITY);
    public static final LimitValue NEGATIVE_INFINITY = new LimitValue(DoubleValue.NEG_INFINITY);
    /**
     * The signum is set explicitly, so the approach side is kept even though the value is zero;
     * NEGATIVE_ZERO does the same with -1.
     */
    public static final LimitValue POSITIVE_ZERO = new LimitValue(DoubleValue.ZERO, 1);
    public static final LimitValue NEGATIVE_ZERO = new LimitValue(DoubleValue.ZERO.negate(), -1);
    public static final LimitValue NAN = new LimitValue (new DoubleValue(Double.NaN));

    protected Expr value;
    /**
     * Filled on demand by getExpression, or given directly by the algebra2 constructors.
     */
    protected algebra2.Expr expression;
    /**
     * Taken from value.signum() unless a constructor passes it explicitly; ranges use it for the
     * common sign of the bounds.
     */
    protected int signum;
    protected Growth growth;
    /**
     * Set only by the range constructor, and only when both bounds are RealValue.
     */
    protected boolean limited;
    protected RealValue lowerLimit;
    protected RealValue upperLimit;

    public LimitValue(Expr value) {
        this.value = value;
        this.signum = value.signum();
    }

    public LimitValue(Expr value, Growth growth) {
        this.value = value;
        this.signum = value.signum();
        this.growth = growth;
    }


    public static LimitValue infiniteWithGrowth(int sign, Growth growth) {
        // Any sign that is not negative, including 0, gives positive infinity.
        if (sign < 0) {
            return new LimitValue(DoubleValue.NEG_INFINITY, growth);
        }
        else {
            return new LimitValue(DoubleValue.POS_INFINITY, growth);
        }
    }
    /**
     * Returns the shared constants, so the results carry no growth.
     */
    public static LimitValue fromSign(int sign) {
        if (sign < 0) {
            return NEGATIVE_ZERO;
        }
        else if (sign > 0) {
            return POSITIVE_ZERO;
        }
        return ZERO;
    }

    /**
     * Like fromSign, but builds new instances so the growth can be attached.
     */
    public static LimitValue fromSignAndGrowth(int sign, Growth growth) {
        if (sign < 0) {
            return new LimitValue(DoubleValue.ZERO.negate(), -1, growth);
        }
        else if (sign > 0) {
            return new LimitValue(DoubleValue.ZERO, 1, growth);
        }
        return new LimitValue(BigIntValue.ZERO, growth);
    }

    public LimitValue(Expr lower, Expr upper) {
        // The value is NaN for every range; if either bound is not a RealValue, limited stays
        // false and no bounds are stored.
        value = new DoubleValue(Double.NaN);
        if (lower instanceof RealValue && upper instanceof RealValue) {
            limited=true;
            lowerLimit = (RealValue)lower;
            upperLimit = (RealValue)upper;
            // Bounds are put in order. Example: (3,1) stores lower 1 and upper 3.
            if (lowerLimit.compareTo3(upperLimit)>0) {
                RealValue swap = lowerLimit;
                lowerLimit = upperLimit;
                upperLimit = swap;
            }
            // The signum is 1 only when both bounds are positive and -1 only when both are
            // negative; for example, [-1,2] keeps signum 0.
            if (upper.signum() > 0 && lower.signum() > 0) {
                signum = 1 ;
            } else if (upper.signum()<0 && lower.signum()<0){
                signum=-1;
            }
        }
    }

    public LimitValue subtract(LimitValue lv) throws EvalException {
        // The result is built from the value or expression alone, so growth, limited and range
        // data are not carried over.
        if (expression==null && lv.expression==null) {
            Expr result = value.subtract(lv.value);
            return new LimitValue(result);
        } else {
            algebra2.Expr result = getExpression().subtract(lv.getExpression());
            return new LimitValue(result);
        }
    }

    // Limits have equal value (regardless of growth)
    public boolean exactlyEquals(LimitValue o)
    {
        // Compares value, limited and signum, ignoring growth and the range bounds; equals relies
        // on this.
        return value.equalsValue (o.value)
        && limited==o.limited && signum == o.signum;
    
    }

    public boolean sameValue(LimitValue lv) {
        // Unlike exactlyEquals, signum is not compared.
        return value.isSameValue(lv.value) && limited==lv.limited;
    }

    public algebra2.Expr getExpression() {
        // The conversion is cached in this object, so later arithmetic on it takes the algebra2
        // path.
        if (expression==null) {
            expression = algebra2.Expr.FACTORY.fromValue(value);
        }
        return expression;
    }

    public boolean equals(Object o)
    {
        if (o instanceof LimitValue) {
            return exactlyEquals((LimitValue)o);
        }
        return false;
    }
    public Growth getGrowth()
    {
        return growth;
    }
    public RealValue getLowerLimit()
    {
        return lowerLimit;
    }
    public RealValue getUpperLimit()
    {
        return upperLimit;
    }
    public Expr getValue()
    {
        return value;
    }

    public boolean isFinite() {
        // Values that are not DoubleValue count as finite; a DoubleValue is finite only when it is
        // neither infinite nor NaN.
        if (value instanceof DoubleValue) {
            double k0 = ((DoubleValue)value).getValue();
            return !Double.isInfinite(k0) && !Double.isNaN(k0);
        }
        return true;
    }

    public boolean isInfinite() {
        return (value instanceof DoubleValue
                && Double.isInfinite(((DoubleValue)value).getValue()));
    }

    public boolean isLimited()
    {
        return limited;
    }

    public boolean isNaN() {
        if (value instanceof DoubleValue) {
            double k0 = ((DoubleValue)value).getValue();
            return Double.isNaN(k0);
        }
        return false;
    }

    public boolean isZero() {
        return NumberUtils.isZero(value);
    }

    public LimitValue add(LimitValue lv) throws EvalException {
        // The plain Expr sum is used only when neither side has an algebra2 expression.
        if (expression==null && lv.expression==null) {
            Expr result = value.add(lv.value);
            return new LimitValue(result);
        } else {
            algebra2.Expr result = getExpression().add(lv.getExpression());
            return new LimitValue(result);
        }
    }


    public LimitValue multiply(LimitValue lv) throws EvalException {
        // Follows the same path selection as add.
        if (expression==null && lv.expression==null) {
            Expr result = value.multiply(lv.value);

            return new LimitValue(result);
        } else {
            algebra2.Expr result = getExpression().multiply(lv.getExpression());
            return new LimitValue(result);
        }

    }

    public LimitValue negate() throws EvalException {
        // Negation flips the explicit signum and the growth instead of recomputing them. Example:
        // POSITIVE_ZERO becomes a negated zero with signum -1. Range data is not carried over.
        if (expression != null) {
            algebra2.Expr negated = getExpression().negate();
            return new LimitValue(negated, -signum, growth !=null ? growth.negate() : null) ;
        }
        Expr negated = value.negate();
        return new LimitValue(negated, -signum, growth !=null ? growth.negate() : null) ;

    }

    public int getSignum()
    {
        return signum;
    }

    public String toString()
    {
        return "LimitValue [value=" + value + ", signum=" + signum
            + ", limited=" + limited + ", lowerLimit=" + lowerLimit
            + ", upperLimit=" + upperLimit + ", growth=" + growth + "]";
    }

    public LimitValue divide(LimitValue lv) throws EvalException {
        // Follows the same path selection as add.
        if (expression==null && lv.expression==null) {
            Expr result = value.divide(lv.value);
            return new LimitValue(result);
        } else {
            algebra2.Expr result = getExpression().divide(lv.getExpression());
            return new LimitValue(result);
        }
    }
    public LimitValue(algebra2.Expr expression) throws EvalException {
        this.expression = expression;
        // The numeric value is evaluated at once from the expression, and signum is derived from
        // it.
        this.value = expression.evaluate();
        this.signum = value.signum();
    }

    /**
     * Evaluates the value but keeps the signum given by the caller.
     */
    public LimitValue(algebra2.Expr expression, int signum, Growth growth) throws EvalException {
        this.expression = expression;
        this.value = expression.evaluate();
        this.signum = signum;
        this.growth = growth;
    }

    /**
     * Used for the signed-zero constants, where signum cannot come from the value.
     */
    private LimitValue(Expr value, int signum) {
        this.value = value;
        this.signum = signum;
    }
    private LimitValue(Expr value, int signum, Growth growth) {
        this.value = value;
        this.signum = signum;
        this.growth = growth;
    }
}
