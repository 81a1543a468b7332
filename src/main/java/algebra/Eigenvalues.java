package algebra;

import java.util.List;

import algebra2.PolyUtils;
import app.terms.TermGroup;
import calc.expr.ComplexValue;
import calc.expr.NumberUtils;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.UnsupportedOpException;
import expr.NamedFunction;
import plot.ExpressionEngine;

/**
 * Evaluates the eigenvalues of a matrix.
 *
 */
public class Eigenvalues extends UnaryExpression
{
  /**
   * Symbolic reference to the eigenvalue variable.
   */
  protected static NamedFunction variable = new NamedFunction("_lambda_", null);

  /**
   * Creates a new node.
   * @param arg Matrix2 to compute the eigenvalues of.
   */
  public Eigenvalues(Expression arg)
  {
    super("eigenvalue", arg);
  }

  /**
   * Returns the eigenvalues of the specified matrix.
   * @param matrix Matrix2 to compute the eigenvalues of.
   * @param ctx Local evaluation rules and variable scope.
   * @return List of eigenvalues.
   * @throws EvalException if the matrix cannot be solved.
   */
  public static ListResult computeEigenvalues(Matrix2 matrix, EvalContext ctx) throws EvalException
  {
    // Solve for the following equation with a local variable: |A-kI|=0.
    MatrixOfRows I = MatrixUtils.diagonal(matrix.getRowCount(), variable);
    // The subtraction is symbolic, so the eigenvalue symbol survives into the determinant as a
    // polynomial variable. For example, [[a,b],[c,d]] gives (a-k)(d-k)-bc.
    matrix = Subtract.subtractSymbolic.combine(matrix, I);
    expr.Expression expr = MatrixUtils.determinant(matrix);

    // A determinant that is identically zero has no finite root set, so it is rejected before
    // reaching the solver.
    if (NumberUtils.isZero(expr)) throw new EvalException("Zero determinant");

    ExpressionEngine solver = new ExpressionEngine(null);
    TermGroup set = solver.solveSet(PolyUtils.toPolynomial(expr), variable, ctx);

    // The ordering is cleared and the set resolved before success is checked, since getResolved is
    // read only after resolve.
    set.setOrdering(null);
    set.resolve(null);

    // Resolved roots are sorted with ComplexValue.COMPARATOR, so their order is deterministic.
    // Otherwise the raw values are returned in the solver's order.
    if (set.isSucceeded()) {
      List exprs = set.getResolved();
      exprs.sort(ComplexValue.COMPARATOR);

      return new ListResult(exprs);
    }
    else {
      List vals = set.values();
      return new ListResult(vals);
    }
  }

  @Override
  protected Matrix2 applyFunction(Matrix2 arg) {
    // Always throws, so the inherited toMatrix fails. Only evaluate(ctx) computes eigenvalues.
    throw new UnsupportedOpException("Not implemented");
  }

  @Override
  protected Expression wrapDerivative(Expression arg) {
    return new Eigenvalues(arg);
  }

  @Override
  protected Expression withOperand(Expression arg) {
    return new Eigenvalues(arg);
  }

  /**
   * Evaluates the eigenvalues of the argument.
   * @param ctx Local evaluation rules and variable scope.
   * @return Eigenvalues of the evaluated argument.
   * @throws EvalException if an evaluation error occurs.
   */
  @Override
  public ListResult evaluateNumeric(EvalContext ctx) throws EvalException
  {
    // Guards the cast below. A missing argument is reported as EvalException.
    if (argument == null) throw new EvalException("Null expr");

    Matrix2 matrix = ((Expression)argument).evaluateNumeric(ctx);
    ListResult out = computeEigenvalues(matrix, ctx);
    return out;
  }

  public Eigenvalues(Expression arg, Options options)
  {
    super("eigenvalue", arg, options);
  }
}
