/*
 * Serves as the base for leaf nodes whose meaning is the number returned by numericValue(). Limit
 * evaluation and numeric evaluation both return that number, the derivative is the integer zero,
 * and simplify and substitute return the node itself. Comparison with another NumberNode goes
 * through numericValue() on both sides, while any node that is not a NumberNode is never equal.
 */
package expr;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import config.Derivation;
import config.Visitable;
import eval.EvalContext;
import eval.Node;
import eval.Variable;
import limits.LimitPoint;
import limits.LimitValue;

public abstract class NumberNode implements Expression, Visitable {
  /**
   * context is set only by the one-argument constructor and is returned by getInfo. After the
   * no-argument constructor it stays null.
   */
  protected Derivation context;

  @Override
  public LimitValue evaluateWith(LimitPoint pt) {
    return new LimitValue(numericValue());
  }

  @Override
  public int precedence() {
    // 200 ranks above Multiplication's 140 or 130.
    return 200;
  }

  /**
   * isGreaterThan compares with isSameValue; equals and equalsExactly use isNotGreaterThan, which
   * compares with equalsValue.
   */
  @Override
  public boolean equalsShallow(Node t1) {
    if (t1 instanceof NumberNode) {
      NumberNode nn = (NumberNode) t1;
      return isGreaterThan(nn);
    }
    return false;
  }

  @Override
  public Derivation getInfo() {
    return context;
  }

  @Override
  public Expr derivative(Variable pt) {
    return BigIntValue.ZERO;
  }

  public boolean isNotGreaterThan(NumberNode bi) {
    Expr ni = numericValue();
    Expr ai = bi.numericValue();
    return ni.equalsValue(ai);
  }

  @Override
  public boolean equals(Object la) {
    if (la instanceof NumberNode) {
      NumberNode bi = (NumberNode) la;
      return isNotGreaterThan(bi);
    }
    return false;
  }

  public boolean isGreaterThan(NumberNode bi) {
    Expr ni = numericValue();
    Expr ai = bi.numericValue();
    return ni.isSameValue(ai);
  }

  @Override
  public int hashCode() {
    // The hash comes from the numeric value. Nodes that equals treats as equal hash alike only if
    // values that equalsValue matches also share Expr.hashCode.
    return numericValue().hashCode();
  }

  @Override
  public NumberNode simplify() {
    return this;
  }

  @Override
  public NumberNode substitute(Variable gvars, Node t) {
    return this;
  }

  @Override
  public String toString() {
    return format(false);
  }

  @Override
  public ArgumentType type() {
    return ArgumentType.Number;
  }

  public NumberNode() {}

  public NumberNode(Derivation context) {
    this.context = context;
  }

  @Override
  public boolean equalsExactly(Node t1) {
    if (t1 instanceof NumberNode) {
      NumberNode nn = (NumberNode) t1;
      return isNotGreaterThan(nn);
    }
    return false;
  }

  @Override
  public Expr evaluateNumeric(EvalContext context) {
    return numericValue();
  }

  public abstract Expr numericValue();
}
