/*
 * Declares what every expression node offers beyond Node: a limit at a point, a derivative by a
 * variable, substitution, simplification and numeric evaluation in a context, each able to throw
 * EvalException.
 */
package expr;

import calc.expr.Expr;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import limits.LimitPoint;
import limits.LimitValue;

public interface Expression extends Node {
  public LimitValue evaluateWith(LimitPoint pt) throws EvalException;

  public Expression derivative(Variable v) throws EvalException;

  public Expression substitute(Variable genericVar, Node t) throws EvalException;

  public Expression simplify() throws EvalException;

  public Expr evaluateNumeric(EvalContext scEvalContext) throws EvalException;
}
