/*
 * Wraps one argument in a dec node that rounds numbers with NumberUtils.withRounding in DECIMAL
 * notation. Simplifying or deriving rounds a numeric operand at once and wraps anything else in a
 * new Decimal.
 */
package expr;

import app.engine.FormatSettings;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.Options;
import limits.LimitPoint;
import limits.LimitValue;

public class Decimal extends FunctionNode {
  public Decimal(Expression g) {
    super("dec", g);
  }

  @Override
  protected Expression rebuild(Expression newArg) {
    return new Decimal(newArg);
  }

  @Override
  protected Expr transformNumber(Expr val) {
    return NumberUtils.withRounding(val, FormatSettings.NumberNotation.DECIMAL);
  }

  @Override
  protected Expression derive(Expression de) {
    if (de instanceof Expr) {
      return transformNumber((Expr) de);
    }
    return new Decimal(de);
  }

  @Override
  protected LimitValue evaluateWithDomain(LimitValue lv, LimitPoint pt) {
    // Only the value taken from lv is rounded; the limit point pt plays no part.
    return new LimitValue(transformNumber(lv.getValue()));
  }

  @Override
  protected Expression simplifyOperand(Expression arg) {
    if (arg instanceof Expr) {
      return transformNumber((Expr) arg);
    }
    return new Decimal(arg);
  }

  public Decimal(Expression g, Options da) {
    super("dec", g, da);
  }
}
