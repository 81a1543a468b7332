/*
 * Represents the base-th root of an expression as the argument raised to the exponent held in
 * baseAsExpression. The constructors fix that exponent once, and numeric evaluation, limits and
 * derivatives all work through it, with limits sent to Power.evaluatePower. simplifyOperand
 * reduces the root through a chain of known cases, pulling whole powers out of integer contents
 * with extractFactor, while rebuild and rebuildWith turn square and cube roots into Sqrt and Cbrt
 * nodes. resolve gives the argument value for a given root value by raising that value to the
 * base.
 */
package expr;

import algebra2.FactorUtils;
import algebra2.PolyUtils;
import algebra2.PowerProduct;
import algebra2.Product;
import algebra2.Radical;
import algebra2.Sum2;
import config.Options;
import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.Resolver;
import eval.Variable;
import limits.LimitPoint;
import limits.LimitValue;
import calc.expr.BigIntValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import app.expr2.NamedFunction;
import app.terms.EmptySet;

import java.math.BigInteger;

/**
 * Class representing the root of an expression.
 */
public class RootExpression extends FunctionNode implements Resolver {

  /**
   * Root index as given; kept apart from the exponent form used in arithmetic.
   */
  protected Expression base;
  /**
   * For an integer base n this is the fraction 1/n, so base 3 gives exponent 1/3; any other base
   * is wrapped as 1·base.
   */
  private Expression baseAsExpression;
  
  public RootExpression(Expression argument, Expression base) {
    // The function name joins "root" and the base, such as "root3".
    super("root" + base, argument);
    this.base = base;
    if (base instanceof BigIntValue) {
      baseAsExpression = new Fraction(BigIntValue.ONE, (BigIntValue) base);
    } else {
      baseAsExpression = new Multiplication(BigIntValue.ONE, base);
    }
  }
  
  public RootExpression(Expression argument, Expression base, Options style) {
    super("root" + base, argument, style);
    this.base = base;
    if (base instanceof BigIntValue) {
      baseAsExpression = new Fraction(BigIntValue.ONE, (BigIntValue) base);
    } else {
      baseAsExpression = new Multiplication(BigIntValue.ONE, base);
    }
  }

  @Override
  public LimitValue evaluateWith(LimitPoint levels)
      throws EvalException {
    // Limits of argument and exponent go to Power.evaluatePower together with the expressions
    // themselves, so the root is handled as a power.
    return Power.evaluatePower(
        ((Expression) argument).evaluateWith(levels),
        baseAsExpression.evaluateWith(levels), levels, 
        (Expression) argument, baseAsExpression);
  }

  @Override
  public Expression derivative(Variable t)
      throws EvalException {
    if (argument == null) throw new EvalException();
    // A numeric exponent goes through derive for the power rule; otherwise the power form is
    // differentiated.
    if (baseAsExpression instanceof RealValue) {
      return derive(((Expression) argument).derivative(t));
    } else {
      return new Power(
          (Expression) argument, baseAsExpression)
          .derivative(t);
    }
  }
  
  @Override
  protected Expression rebuild(Expression argument) {
    // Bases 2 and 3 are rebuilt as the dedicated Sqrt and Cbrt nodes.
    if (base.equalsExactly(BigIntValue.TWO)) return new Sqrt(argument);
    if (base.equalsExactly(BigIntValue.THREE)) return new Cbrt(argument);
    return new RootExpression(argument, base);
  }

  /**
   * Evaluate the root of an expression given a numerical value.
   *
   * @param argVal the value to compute the root of
   *
   * @return the corresponding value result.
   */
  protected Expr evaluateRoot(Expr argVal, EvalContext ctx) throws EvalException {
    Expr baseValue = baseAsExpression.evaluateNumeric(ctx);
    return baseValue.coerceTo(argVal).pow(baseValue);
  }
  
  // Multiplies together each factor once for every whole root-th power in its exponent.
  protected int extractFactor(Expr factor, int root) {
    int extract = 1;
    // The factorization is read as pairs of factor and exponent: for 72 with root 2 the pairs 2,3
    // and 3,2 each hold one whole square, so the result is 2·3 = 6.
    int[] factors = FactorUtils.factorize(factor);
    // With no factorization or a root below 1 the result stays 1, meaning nothing is pulled out.
    if (factors != null && root > 0) {
      for (int i = 0; i < factors.length; i += 2) {
        int diff = (factors[i + 1]) / root;
        if (diff > 0) {
          int base = factors[i];
          for (int j = 0; j < diff; j++) {
            extract *= base;
          }
          factors[i + 1] -= diff * root;
        }
      }
    }
    return extract;    
  }
  
  /** 
   * @return the base of the root expression.
   */
  public Expression getBase() {
    return base;
  }

  protected Expression rebuildWith(Expression newArg, Expression newBase) {
    if (newBase.equalsExactly(BigIntValue.TWO)) return new Sqrt(newArg);
    if (newBase.equalsExactly(BigIntValue.THREE)) return new Cbrt(newArg);
    return new RootExpression(newArg, newBase);
  }

  @Override
  protected boolean matchesStrict(NamedFunction other) {
    // Strict matching compares bases with equalsShallow, loose matching with equalsExactly.
    return other instanceof RootExpression
      && super.matchesStrict(other)
      && base.equalsShallow(((RootExpression) other).getBase());
  }

  @Override
  protected boolean matchesLoose(NamedFunction other) {
    return other instanceof RootExpression
        && super.matchesLoose(other)
        && base.equalsExactly(((RootExpression) other).getBase());
  }

  @Override
  protected Expr transformNumber(Expr argVal)
      throws EvalException {
    throw new EvalException();
  }

  @Override
  protected Expression derive(Expression derivative) {
    // Chain rule: a zero inner derivative gives 0, and a derivative of one gives the coefficient
    // alone.
    if (NumberUtils.isZero(derivative)) return BigIntValue.ZERO;
    // The cast needs a numeric exponent, which derivative checks before calling here.
    RealValue baseVal = (RealValue) baseAsExpression;
    // The exponent e is compared with 1: above 1 the term is e·arg^(e−1) with Multiplication2,
    // below 1 it joins e and arg^(1−e) with Multiplication, and at 1 it is e alone.
    int cmp = baseVal.compareTo3(BigIntValue.ONE);
    Expression coeff;
    if (cmp > 0) {
      coeff = new Multiplication2(baseAsExpression,
          new Power((Expression) argument, baseVal.subtract(BigIntValue.ONE)));
    } else if (cmp < 0) {
      coeff = new Multiplication(baseAsExpression,
          new Power(
              (Expression) argument, BigIntValue.ONE.subtract(baseVal)));
    } else {
      coeff = baseAsExpression;
    }
    if (NumberUtils.isOne(derivative)) return coeff;
    return new Multiplication2(coeff, derivative);
  }

  @Override
  public Assignment resolve(Expression value) {
    // Odd integer roots invert for any value, even ones only for a non-negative number, so
    // root[2](x) = 3 gives x = 3^2 while -3 gives null.
    if (base instanceof BigIntValue) {
      if (((BigIntValue) base).getValue().testBit(0)) {
        return new Assignment((Expression) argument, new Power(value, base));
      } else if (value instanceof Expr && ((Expr) value).signum() >= 0) {
        return new Assignment((Expression) argument, new Power(value, base));
      }
    }
    // Null means no assignment; every non-integer base ends here.
    return null;
  }
  
  @Override
  public Assignment getDefault() {
    // The fallback assignment sets the argument to the empty set.
    return new Assignment((Expression) argument, EmptySet.EMPTY);
  }

  @Override
  protected LimitValue evaluateWithDomain(LimitValue argVal, LimitPoint domain)
      throws EvalException {
    throw new EvalException();
  }
  
  /**
   * Simplify the operand to this function.
   *
   * @param argument the operand to be simplified
   *
   * @return the simplified expression
   */
  @Override
  protected Expression simplifyOperand(Expression argument)
    throws EvalException {
    // The base is simplified first, and every later check uses that simplified value.
    Expression base = this.base.simplify();
    // The rules run in order and the first match returns; root 1 leaves the argument, and a zero
    // argument gives 0.
    if (NumberUtils.isOne(base)) return argument;
    if (NumberUtils.isZero(argument)) return BigIntValue.ZERO;
    // A zero base compares |argument| with 1: above gives +∞, below gives 0, equal gives NaN; for
    // example argument 2 gives +∞.
    if (NumberUtils.isZero(base) && argument instanceof Expr) {
      int sign =  ((RealValue) AbsFunction.absSimplifier.transformNumber((Expr) argument))
        .compareTo3(BigIntValue.ONE);
      if (sign > 0) return DoubleValue.POS_INFINITY;
      else if (sign < 0) return BigIntValue.ZERO;
      else return DoubleValue.NAN;
    }
    if (NumberUtils.isOne(argument)) return BigIntValue.ONE;
    // A real number under an integer root becomes a Radical and is simplified.
    if (argument instanceof RealValue && base instanceof BigIntValue) {
      return new Radical(((RealValue) argument), ((BigIntValue) base))
          .simplify();
    }
    // A monomial splits into coefficient and factor: the coefficient goes into a Radical and the
    // factor through multiplyDenominator with the root index.
    if (PolyUtils.isMonomialForm(argument) && base instanceof BigIntValue) {
      Product prod = PolyUtils.toPolarFactor(argument);
      return new Radical(prod.getCoefficient(), ((BigIntValue) base))
          .multiply(prod.getFactor().multiplyDenominator(((BigIntValue) base))).simplify();
    }
    if (argument instanceof Radical && base instanceof BigIntValue) {
      Radical radical = (Radical) argument;
      if (radical.getBase() != null) {
        // A radical with a base is raised by the root index through pow.
        return radical.pow(((BigIntValue) base)).simplify();
      }
    }
    if (argument instanceof PowerProduct && base instanceof BigIntValue) {
      PowerProduct product = (PowerProduct) argument;
      BigInteger common = PolyUtils.accumulateContent(null, product.getCoefficient());
      if (common != null && !common.equals(BigInteger.ONE)) {
        int root = ((BigIntValue) base).getValue().intValue();
        int simp = extractFactor(new BigIntValue(common), root);
        if (simp > 1) {
          BigIntValue rem = new BigIntValue(simp);
          for (int i = 0; i < root; i++) {
            product = product.multiplyByConstant(rem);
          }
          return new Multiplication2(rem, rebuild(product));
        }
      }
    } else if (argument instanceof Sum2 && base instanceof BigIntValue) {
      // A sum's integer content is pulled out: content 12 under root 2 gives extractFactor 2, so
      // the sum is divided by 2 twice and the result is 2·root(sum/4).
      Sum2 sum = (Sum2) argument;
      BigInteger common = PolyUtils.contentGcd(sum);
      if (common != null && !common.equals(BigInteger.ONE)) {
        int root = ((BigIntValue) base).getValue().intValue();
        int simp = extractFactor(new BigIntValue(common), root);
        if (simp > 1) {
          BigIntValue rem = new BigIntValue(simp);
          for (int i = 0; i < root; i++) {
            sum = sum.divideByConstant(rem);
          }
          return new Multiplication2(rem, rebuild(sum));
        }
      }
    }
    // Identity checks: a changed argument, or a base that simplified to a new object, rebuilds the
    // node; otherwise this node is returned.
    if (argument != this.argument || base != this.base) {
      return rebuildWith(argument, base);
    }
    return this;
  }

  @Override
  public void appendTo(StringBuilder buffer, int options) {
    // Text form is root[base](argument), such as root[3](x); the options are not passed on to the
    // parts.
    buffer.append("root[");
    base.appendTo(buffer,0);
    buffer.append("](");
    ((Expression) argument).appendTo(buffer,0);
    buffer.append(")");
  }

  @Override
  public String format(boolean html) {
    // Same shape as appendTo, with the html flag passed down to both parts.
    return "root[" +
      (base.format(html))
      + "]("
      + ((Expression) argument).format(html)
      + ")";
  }

  @Override
  public Expr evaluateNumeric(EvalContext ctx)
      throws EvalException {
    Expr argVal = ((Expression) argument).evaluateNumeric(ctx);
    return evaluateRoot(argVal, ctx);
  }
}
