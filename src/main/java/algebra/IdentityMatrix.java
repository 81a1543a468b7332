package algebra;

import app.expr2.NamedFunction;
import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;

/**
 * Creates an identity matrix whose size is given by the argument.
 *
 */
public class IdentityMatrix extends NamedFunction implements Expression
{
  /**
   * Maximum allowed matrix size.
   */
  private static final BigIntValue MAX_INDEX = new BigIntValue(20L);

  /**
   * Creates a new node for the specified size argument.
   * @param arg Size of the identity matrix.
   */
  public IdentityMatrix(expr.Expression arg)
  {
    super("identity", arg);
  }

  @Override
  public Matrix2 toMatrix() throws EvalException
  {
    // Evaluates with a new EvalContext rather than a caller's, so a size is resolved only from
    // what that context provides.
    return evaluateNumeric(new EvalContext());
  }

  @Override
  public ArgumentType type()
  {
    return ArgumentType.Matrix;
  }

  public IdentityMatrix(expr.Expression arg, Options options)
  {
    super("identity", arg, options);
  }

  @Override
  public Expression substitute(Variable var, Node value) throws EvalException
  {
    // Assumes a scalar argument, which is all the constructors accept.
    expr.Expression arg = ((expr.Expression)argument).substitute(var, value);

    if (arg == argument) {
      return this;
    }
    else {
      return new IdentityMatrix(arg);
    }
  }

  @Override
  public Expression simplify() throws EvalException
  {
    if (argument == null) throw new EvalException();
    expr.Expression arg = ((expr.Expression)argument).simplify();

    // Only a positive integer of at most MAX_INDEX (20) folds into a concrete matrix. Any other
    // size, including a symbolic one, stays as a node with the simplified argument. So
    // simplify does not throw on a bad size, while evaluate does.
    if (NumberUtils.isInteger(arg)) {
      BigIntValue val = NumberUtils.toInteger(arg);

      if ((val.signum() > 0) && (val.compareTo3(MAX_INDEX) <= 0)) {
        // val lies between 1 and 20 here, so intValue is exact.
        Matrix2 mat = MatrixUtils.identity(val.getValue().intValue());
        return mat;
      }
    }

    return new IdentityMatrix(arg);
  }

  @Override
  public Matrix2 evaluateNumeric(EvalContext ctx) throws EvalException {
    if (argument == null) throw new EvalException();
    Expr value = ((expr.Expression)argument).evaluateNumeric(ctx);

    // A non-integer size such as 2.5 throws "Not integer". Sizes 0, -3 and 21 throw "Out of
    // range".
    if (!NumberUtils.isInteger(value)) throw new EvalException("Not integer");
    BigIntValue val = NumberUtils.toInteger(value);

    if ((val.signum() > 0) && (val.compareTo3(MAX_INDEX) <= 0)) {
      Matrix2 mat = MatrixUtils.identity(val.getValue().intValue());
      return mat;
    }
    else {
      throw new EvalException("Out of range");
    }
  }
}
