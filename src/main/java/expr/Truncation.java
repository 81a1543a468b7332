/*
 * Implements trunc, which drops a number's fractional part toward zero. The truncator strategy
 * supplies that rule for BigDecimal values and BigInteger quotients. Numeric transforms,
 * simplification and limits all go through it. At an integer, the limit also depends on the side
 * of approach.
 */
package expr;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.Options;
import eval.EvalException;
import limits.LimitPoint;
import limits.LimitValue;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class Truncation extends FunctionNode {
  public static final RoundFunction.RoundingStrategy truncator = new RoundFunction.RoundingStrategy() {
    @Override
    public BigInteger toInteger(BigDecimal b) {
      // DOWN rounds toward zero, so 2.7 gives 2 and −2.7 gives −2.
      BigDecimal bd = b.setScale(0, RoundingMode.DOWN);
      return bd.toBigInteger();
    }

    @Override
    public BigInteger divideRound(BigInteger a, BigInteger b) {
      // BigInteger division already truncates toward zero, so only the quotient is kept: −7 by 2
      // gives −3.
      BigInteger[] bi = a.divideAndRemainder(b);
      return bi[0];
    }
  };

  public Truncation(Expression g) {
    super("trunc", g);
  }

  @Override
  protected Expression rebuild(Expression newArg) {
    return new Truncation(newArg);
  }

  @Override
  protected Expr transformNumber(Expr arg) throws EvalException {
    return truncator.transformNumber(arg);
  }

  @Override
  protected Expression derive(Expression de) throws EvalException {
    // The result is zero only when the argument's derivative is zero; in every other case
    // EvalException is thrown.
    if (NumberUtils.isZero(de)) return BigIntValue.ZERO;
    throw new EvalException("Cannot derive");
  }

  @Override
  protected LimitValue evaluateWithDomain(LimitValue lv, LimitPoint pt) throws EvalException {
    Expr a = lv.getValue();
    // From the left at a positive integer the result is one lower, so near 3 it gives 2. From the
    // right at a negative integer it is one higher, so near −3 it gives −2. Zero and the other
    // sides use trunc(a) directly.
    if (NumberUtils.isInteger(a)) {
      if (a.signum() > 0) {
        // Truncation should go to the left
        if (!pt.isRight()) return new LimitValue(transformNumber(a.subtract(BigIntValue.ONE)));
      }
      else if (a.signum() < 0) {
        if (pt.isRight()) return new LimitValue(transformNumber(a.add(BigIntValue.ONE)));
      }
    }
    return new LimitValue(transformNumber(a));
  }

  @Override
  protected Expression simplifyOperand(Expression arg) throws EvalException {
    if (arg instanceof Expr) {
      return transformNumber((Expr) arg);
    }
    return new Truncation(arg);
  }

  public Truncation(Expression g, Options da) {
    super("trunc", g, da);
  }
}
