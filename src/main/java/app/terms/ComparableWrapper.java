/*
 * Lets an arbitrary Expression act as a Comparable by pairing it with a fallback Expr. Evaluation,
 * differentiation and substitution pass straight to the wrapped expression. Ordering tries the
 * wrapped object first, then the fallback. Numeric evaluation yields only the fallback. The shared
 * comparator sorts these values without letting comparison errors escape.
 */
package app.terms;

import app.expr2.ExpressionWrapper;
import calc.expr.Expr;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import expr.Expression;
import limits.LimitPoint;
import limits.LimitValue;

import java.util.Comparator;

/**
 * Wrapper that provides comparison for something that cannot be compared,
 * using a fallback item instead.
 */
public class ComparableWrapper extends ExpressionWrapper implements Comparable {

    private Expr fallback;
    
    public ComparableWrapper(Expression o, Expr fallback) {
        super(o);
        this.fallback = fallback;
    }

    
    @Override
    public LimitValue evaluateWith(LimitPoint point) throws EvalException {
        return ((Expression) wrapped).evaluateWith(point);
    }

    
    @Override
    public Expression derivative(Variable var) throws EvalException {
        return ((Expression) wrapped).derivative(var);
    }

    
    @Override
    public int compareTo2(Comparable other) throws EvalException {
        // The wrapped expression's own ordering wins. The fallback is used only when the wrapped
        // object is not Comparable, and the exception is thrown when neither one is.
        if (wrapped instanceof Comparable)
            return ((Comparable) wrapped).compareTo2(other);
        else if (fallback instanceof Comparable)
            return ((Comparable) fallback).compareTo2(other);
        else
            throw new EvalException("Not comparable");
    }

    
    @Override
    public Expression substitute(Variable var, Node value) throws EvalException {
        // Returns the wrapped expression's result directly, so the outcome is no longer wrapped
        // and carries no fallback.
        return ((Expression) wrapped).substitute(var, value);
    }

    
    @Override
    public Expression simplify() {
        return this;
    }

    
    @Override
    public Expr evaluateNumeric(EvalContext ctxt) {
        return fallback;
    }


    public static final Comparator comparator = new Comparator() {
        public int compareNodes(Comparable n1, Comparable n2) {
            try {
                // An EvalException makes the pair count as equal, so a sort keeps going when
                // values cannot be compared.
                return n1.compareTo2(n2);
            } catch (EvalException e) {
                return 0;
            }
        }

        public int compare(Object o1, Object o2) {
            // Both arguments must be Comparable; anything else fails here with ClassCastException.
            return compareNodes((Comparable) o1, (Comparable) o2);
        }
    };
}
