/*
 * Boolean equality test between two matrix expressions. Evaluation subtracts the right side from
 * the left, simplifies the difference, evaluates it, and yields TRUE only when no element of the
 * result is a nonzero value. simplify rebuilds the equation from the simplified sides without
 * comparing them.
 */
package algebra;

import calc.expr.BooleanValue;
import calc.expr.NumberUtils;
import config.AnchorToken;
import eval.BooleanBinaryOp;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Scalar;

/**
 * Comparison between matrices.
 *
 */
public class Equation extends BooleanBinaryOp
{
  public Equation(Expression op1, Expression op2)
  {
    super(op1, op2);
  }

  @Override
  public int precedence()
  {
    return 90;
  }

  @Override
  protected Scalar withOperands(Node op1, Node op2)
  {
    return new Equation((Expression)op1, (Expression)op2);
  }

  @Override
  public String getOperator()
  {
    return "=";
  }

  public Equation(Expression op1, Expression op2, AnchorToken info)
  {
    super(op1, op2, info);
  }

  @Override
  public Scalar simplify() throws EvalException
  {
    // Returns a new Equation of the simplified sides even when neither side changed.
    Expression arg1 = ((Expression)left).simplify();
    Expression arg2 = ((Expression)right).simplify();
    return new Equation(arg1, arg2);
  }

  @Override
  public BooleanValue evaluateNumeric(EvalContext ctx) throws EvalException {
    // Equality is checked through the single difference matrix rather than by matching the two
    // sides element by element.
    Expression expr = new Subtract((Expression)left, (Expression)right);
    expr = expr.simplify();
    Matrix2 matrix = expr.evaluateNumeric(ctx);

    int nrows = matrix.getRowCount();
    boolean success = true;

    for (int i = 0; i < nrows; i++) {
      ListResult list = matrix.getRow(i);

      for (int j = 0; j < list.size(); j++) {
        expr.Expression ele = list.getItem(j);

        // A null element is treated like zero and passes. The first nonzero element ends the scan
        // of its row, and success then stays false for every row after it.
        if ((ele != null) && !NumberUtils.isZero(ele)) {
          success = false;
          break;
        }
      }
    }

    if (success) return BooleanValue.TRUE;
    return BooleanValue.FALSE;
  }
}
