/*
 * Expression that can be ordered against another through compareTo2, which may throw
 * EvalException.
 */
package app.terms;

import eval.EvalException;
import expr.Expression;

public interface Comparable extends Expression {

    int compareTo2(Comparable other) throws EvalException;
}
