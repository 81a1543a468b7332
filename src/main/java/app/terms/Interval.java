package app.terms;

import calc.expr.BigIntValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.Function;
import eval.GreaterEqual;
import eval.GreaterThan;
import eval.LessOrEqual;
import eval.LessThan;
import eval.Node;
import eval.RelationalOp;
import eval.Scalar;
import eval.Variable;
import expr.Expression;
import expr.NamedFunction;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * An interval in some total order.
 */
public class Interval implements Expression {

    /**
     * Equal endpoints with an open end make this empty per isEmpty.
     */
    public static final Interval EMPTY =
            new Interval(BigIntValue.ZERO, BigIntValue.ZERO, true, true);

    public static final Interval UNBOUNDED =
            new Interval(
                    DoubleValue.NEG_INFINITY, DoubleValue.POS_INFINITY, true, true);

    protected Comparable lower;

    protected Comparable upper;

    protected boolean lowerOpen, upperOpen;

    /**
     * Endpoints are not checked; lower above upper simply yields an empty interval.
     */
    public Interval(Comparable lower, Comparable upper, boolean lowerOpen, boolean upperOpen) {
        this.lower = lower;
        this.upper = upper;
        this.lowerOpen = lowerOpen;
        this.upperOpen = upperOpen;
    }

    
    public LimitValue evaluateWith(LimitPoint lv) throws EvalException {
        throw new EvalException("Not supported");
    }

    
    public int precedence() {
        return 190;
    }
    
    
    public boolean equalsExactly(Node node) {
        if (node instanceof Interval) {
            Interval set = (Interval) node;
            if (this == set)
                return true;
            if (this.lowerOpen != set.lowerOpen)
                return false;
            if (this.upperOpen != set.upperOpen)
                return false;
            // Exact endpoint comparison, whereas sameAs and equals use the shallower
            // equalsShallow.
            if (!this.lower.equalsExactly(set.lower))
                return false;
            if (!this.upper.equalsExactly(set.upper))
                return false;
            return true;
        } else
            return false;
    }
    
    
    public boolean isUpperOpen() {
        return upperOpen;
    }

    public Expression derivative(Variable var) throws EvalException {
        throw new EvalException("Interval");
    }

    /**
     * Get a scalar relation or relations corresponding to this interval.
     * 
     * @param var the variable to use in relations
     * @param evaluate true to evaluate numerically, false to leave as is
     * @return a scalar (or a function of two scalars)
     * @throws EvalException if an error occurs when evaluating or comparing
     */
    public Scalar toScalar(NamedFunction var, boolean evaluate)
            throws EvalException {
        Expression start = lower;
        if (evaluate)
            start = start.evaluateNumeric(null);
        Expression end;
        if (evaluate)
            end = upper.evaluateNumeric(null);
        else
            end = upper;
        // A closed single point becomes an assignment var = start instead of two relations.
        if (isSingleton())
            return new Assignment(var, start);
        // Only the lower end is tested against negative infinity and the upper against positive
        // infinity.
        boolean startInfinite = start.equalsExactly(DoubleValue.NEG_INFINITY);
        boolean endInfinite = end.equalsExactly(DoubleValue.POS_INFINITY);
        // Both ends infinite or both finite: combine two relations
        boolean bothOrNeither = (startInfinite && endInfinite)
                || (!startInfinite && !endInfinite);
        RelationalOp op1;
        if (lowerOpen) {
            if (bothOrNeither)
                op1 = new LessThan(start, var);
            else
                op1 = new GreaterThan(var, start);
        } else if (bothOrNeither)
            op1 = new LessOrEqual(start, var);
        else
            op1 = new GreaterEqual(var, start);
        RelationalOp op2;
        if (upperOpen)
            op2 = new LessThan(var, end);
        else
            op2 = new LessOrEqual(var, end);
        // E.g. [1,3) gives 1 <= x and x < 3; (-inf,3] gives x <= 3; (1,inf) gives x > 1.
        if (bothOrNeither)
            return new Function(op1, op2);
        if (startInfinite)
            return op2;
        return op1;
    }

    /**
     * Compute an easy but inexact union of two intervals.
     * <p>
     * Complexity: O(1)
     * 
     * @param int2 the interval to union
     * @return the resulting interval
     * @throws EvalException if an error occurs when comparing
     */
    public Interval union(Interval int2) throws EvalException {
        // Takes the smaller lower and larger upper, so gaps are filled: [0,1] with [2,3] gives
        // [0,3].
        int c1 = lower.compareTo2(int2.lower);
        int c2 = upper.compareTo2(int2.upper);
        Comparable lower2;
        boolean lowerOpen2;
        Comparable upper2;
        boolean upperOpen2;
        if (c1 < 0) {
            lower2 = lower;
            lowerOpen2 = lowerOpen;
        } else if (c1 == 0) {
            lower2 = lower;
            // A shared endpoint stays open only if both intervals leave it open.
            lowerOpen2 = lowerOpen && int2.lowerOpen;
        } else {
            lower2 = int2.lower;
            lowerOpen2 = int2.lowerOpen;
        }
        if (c2 > 0) {
            upper2 = upper;
            upperOpen2 = upperOpen;
        } else if (c2 == 0) {
            upper2 = upper;
            upperOpen2 = upperOpen && int2.upperOpen;
        } else {
            upper2 = int2.upper;
            upperOpen2 = int2.upperOpen;
        }
        return new Interval(lower2, upper2, lowerOpen2, upperOpen2);
    }

    /**
     * Indicate if this interval contains a value.
     * <p>
     * Complexity: O(1)
     * 
     * @param value the value to check
     * @return true if interval contains value
     * @throws EvalException if an error occurs when comparing
     */
    public boolean contains(Comparable value) throws EvalException {
        // An open end excludes its own value: (0,1] contains 1 but not 0.
        int c1 = lower.compareTo2(value);
        if (c1 > 0)
            return false;
        else if (c1 == 0 && lowerOpen)
            return false;
        int c2 = upper.compareTo2(value);
        if (c2 < 0)
            return false;
        else if (c2 == 0 && upperOpen)
            return false;
        else
            return true;
    }

    /**
     * Return whether this interval is exactly the same as another interval.
     * 
     * @param interval2 the interval to compare
     * @return true if same, false otherwise
     */
    public boolean sameAs(Interval interval2) {
        if (this == interval2)
            return true;
        if (lowerOpen != interval2.lowerOpen)
            return false;
        if (upperOpen != interval2.upperOpen)
            return false;
        if (!lower.equalsShallow(interval2.lower))
            return false;
        if (!upper.equalsShallow(interval2.upper))
            return false;
        return true;
    }
        
    
    public boolean equals(Object obj) {
        if (obj instanceof Interval) {
            Interval interval = (Interval) obj;
            return sameAs(interval);
        } else
            return false;
    }

    /**
     * Get the lowest value in this interval.
     * 
     * @return the lower limit
     */
    public Comparable getLower() {
        return lower;
    }
    
    
    public int hashCode() {
        // Openness is not mixed in, so [0,1] and (0,1) share a hash; equals still tells them
        // apart.
        return lower.hashCode() ^ upper.hashCode();
    }

    /**
     * Get the highest value in this interval.
     * 
     * @return the upper limit
     */
    public Comparable getUpper() {
        return upper;
    }

    /**
     * Compute the intersection of two intervals.
     * <p>
     * Complexity: O(1)
     * 
     * @param int2 the interval to intersect
     * @return the resulting interval (may be empty)
     * @throws EvalException if an error occurs when comparing
     */
    public Interval intersect(Interval int2) throws EvalException {
        // Takes the larger lower and smaller upper: [0,2) with [1,3] gives [1,2).
        int c1 = lower.compareTo2(int2.lower);
        int c2 = upper.compareTo2(int2.upper);
        Comparable lower2;
        boolean lowerOpen2;
        Comparable upper2;
        boolean upperOpen2;
        if (c1 > 0) {
            lower2 = lower;
            lowerOpen2 = lowerOpen;
        } else if (c1 == 0) {
            lower2 = lower;
            // A shared endpoint becomes open if either interval leaves it open.
            lowerOpen2 = lowerOpen || int2.lowerOpen;
        } else {
            lower2 = int2.lower;
            lowerOpen2 = int2.lowerOpen;
        }
        if (c2 < 0) {
            upper2 = upper;
            upperOpen2 = upperOpen;
        } else if (c2 == 0) {
            upper2 = upper;
            upperOpen2 = upperOpen || int2.upperOpen;
        } else {
            upper2 = int2.upper;
            upperOpen2 = int2.upperOpen;
        }
        // Disjoint inputs give lower above upper; check with isEmpty.
        return new Interval(lower2, upper2, lowerOpen2, upperOpen2);
    }

    /**
     * Indicate if this interval is empty.
     * 
     * @return true if empty
     * @throws EvalException if an error occurs when comparing
     */
    public boolean isEmpty() throws EvalException {
        // Equal endpoints are empty unless both ends are closed, which makes it a singleton
        // instead.
        int c = lower.compareTo2(upper);
        if (c > 0)
            return true;
        else if (c == 0)
            return lowerOpen || upperOpen;
        else
            return false;
    }

    /**
     * Indicate if this interval contains exactly one value.
     * 
     * @return true if interval contains exactly one value
     * @throws EvalException if an error occurs when comparing
     */
    public boolean isSingleton() throws EvalException {
        int c = lower.compareTo2(upper);
        return c == 0 && !lowerOpen && !upperOpen;
    }

    /**
     * Check whether lower end point is open.
     * 
     * @return true if open
     */
    public boolean isLowerOpen() {
        return lowerOpen;
    }

    
    public String toString() {
        return format(false);
    }

    
    public void appendTo(StringBuilder buf, int prec) {
        buf.append(lowerOpen ? '(' : '[');
        lower.appendTo(buf, 11);
        // No space after the comma here, whereas format() writes ", ".
        buf.append(",");
        upper.appendTo(buf, 11);
        buf.append(upperOpen ? ')' : ']');
    }

    
    public boolean equalsShallow(Node node) {
        if (node instanceof Interval)
            return sameAs((Interval) node);
        else
            return false;
    }

    
    public String format(boolean approx) {
        return (lowerOpen ? '(' : '[') + lower.format(approx) + ", "
                + upper.format(approx) + (upperOpen ? ')' : ']');
    }

    
    public ArgumentType type() {
        return ArgumentType.Set;
    }

    
    public Expression substitute(Variable var, Node expr) {
        // Endpoints are not substituted; the same interval is returned.
        return this;
    }

    
    public Expression simplify() {
        return this;
    }

    
    public Expr evaluateNumeric(EvalContext ctxt) throws EvalException {
        throw new EvalException("Interval");
    }
}
