package algebra;

import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;

/**
 * Object that evaluates to a matrix and provides generic simplification and substitution functionality.
 *
 */
public interface Expression extends Node
{
  /**
   * Evaluates this expression to a matrix.
   * @return Resulting matrix.
   * @throws EvalException if an evaluation error occurs.
   */
  public Matrix2 toMatrix() throws EvalException;

  /**
   * Substitutes all occurrences of a variable with an expression.
   * @param var Variable whose occurrences should be replaced.
   * @param expr Expression to replace the variables with.
   * @return Resulting expression.
   * @throws EvalException if a substitution error occurs.
   */
  public Expression substitute(Variable var, Node expr) throws EvalException;

  /**
   * Returns a simplified form of this expression.
   * @return Simplified expression.
   * @throws EvalException if an evaluation error occurs.
   */
  public Expression simplify() throws EvalException;

  /**
   * Evaluates the expression to a matrix.
   * @param ctx Context in which to perform the evaluation.
   * @return Evaluated matrix.
   * @throws EvalException if an evaluation error occurs.
   */
  public Matrix2 evaluateNumeric(EvalContext ctx) throws EvalException;
}
