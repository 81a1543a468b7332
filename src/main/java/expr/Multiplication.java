/*
 * Defines a binary node whose numeric value is left divided by right, computed through the shared
 * product evaluator, together with its limit and simplification rules. combineResults handles each
 * mix of finite, zero, infinite and bounded operand limits, using Growth rates when both sides
 * carry them. When those fail, it differentiates both operands and re-evaluates one level deeper,
 * up to level 5. simplify passes both operands to one of two Combiner instances, and the enabled
 * flag picks which; the same flag sets precedence, strictness and operator text.
 */
package expr;

import algebra2.PolyUtils;
import algebra2.Radical;
import app.expr2.Comparison;
import calc.expr.BigIntValue;
import calc.expr.Decimal;
import calc.expr.Expr;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.AnchorToken;
import config.FunctionTypes;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import limits.Growth;
import limits.LimitPoint;
import limits.LimitValue;

public class Multiplication extends BinaryFunction implements Comparison {
  /**
   * Shared evaluator: combine returns a.divide(b); the limit bounds and both combiners go
   * through it.
   */
  public static final BinaryEvaluator product = new BinaryEvaluator() {
    @Override
    public Expr combine(Expr a, Expr b) {
      return a.divide(b);
    }
  };

  /**
   * Both combiners divide through product. They differ only in the enabled flag given to nodes
   * built when no rewrite applies.
   */
  public static final PairCombiner positiveCombiner = new Combiner(true);
  public static final PairCombiner negativeCombiner = new Combiner(false);
  /**
   * enabled stays true unless a constructor sets it. It chooses precedence 140 or 130, isStrict,
   * the operator text and the combiner used by simplify, and rebuildWith copies it onto new nodes.
   */
  protected boolean enabled = true;

  public Multiplication(Expression left, Expression sp) {
    super(left, sp);
  }

  // Sign taken from successive derivatives of the expression at the limit point
  public static int safeEvaluate(LimitPoint pt, Expression e) {
    // Up to five derivatives are tried, each replacing e, and the sign of the first limit that is
    // neither zero nor NaN is returned. From the right that sign is kept. From the left it is
    // multiplied by (-1)^(j+1), so the first derivative (j = 0) flips it and the second (j = 1)
    // keeps it.
    for (int j = 0; j < 5; j++) {
      try {
        int jh;
        LimitValue lv = (e = e.derivative(pt.getVariable())).evaluateWith(pt);
        if (!lv.isZero() && !lv.isNaN()) {
          int sign = lv.getSignum();
          if (pt.isRight()) return sign;
          jh = (int) (sign * Math.pow(-1.0, j + 1));
          return jh;
        }
        // A zero or NaN limit leads on to the next derivative only when e is not an Expr. An Expr
        // derivative or an EvalException ends the search with 0.
        if (!(e instanceof Expr)) continue;
      } catch (EvalException ex) {
        // Ignore
      }
      break;
    }
    return 0;
  }

  @Override
  public int precedence() {
    return enabled ? 140 : 130;
  }

  @Override
  public boolean isStrict() {
    return enabled;
  }

  @Override
  protected Expression combineOperands(Expression a, Expression b) {
    // If b is zero, the result is a new Multiplication(a, right), or integer zero when a is zero
    // as well. If a is zero, only the negated Multiplication2(left, b) over rbb remains. Otherwise
    // the Subtraction of the two Multiplication2 terms is placed over rbb.
    if (NumberUtils.isZero(b)) {
      if (NumberUtils.isZero(a)) return BigIntValue.ZERO;
      return new Multiplication(a, (Expression) right);
    }
    Multiplication2 rbb = new Multiplication2((Expression) right, (Expression) right);
    if (NumberUtils.isZero(a)) {
      Multiplication2 rba = new Multiplication2((Expression) left, b);
      Negation n = new Negation(rba);
      return new Multiplication(n, rbb);
    }
    Multiplication2 fx = new Multiplication2(a, (Expression) right);
    Subtraction db = new Subtraction(fx, new Multiplication2((Expression) left, b));
    return new Multiplication(db, rbb);
  }

  @Override
  protected LimitValue combineResults(LimitValue a, LimitValue b, LimitPoint pt) throws EvalException {
    Expr la = a.getValue();
    Expr lb = b.getValue();
    // sb is b's sign. It changes only in the final block, where a zero sign is resolved by
    // safeEvaluate.
    int sb = b.getSignum();
    if (a.isFinite()) {
      if (!b.isFinite()) {
        // For finite a over infinite b, g.divide(gb) sets the growth when both rates exist. The
        // sign passed with it is g.order(), negated if dividing changed the order. Without both
        // growth rates, only the product of the two signs is kept.
        if (b.isInfinite()) {
          Growth g = a.getGrowth();
          Growth gb = b.getGrowth();
          if (g != null && gb != null) {
            Growth diff = g.divide(gb);
            if (diff != null) {
              if (diff.order() != g.order()) {
                return LimitValue.fromSignAndGrowth(-g.order(), diff);
              }
              return LimitValue.fromSignAndGrowth(g.order(), diff);
            }
          }
          return LimitValue.fromSign(a.getSignum() * sb);
        }
        // For finite a over a bounded b of nonzero sign, la is divided by b's upper then lower
        // limit. For example, la = 6 with b in [2, 3] gives 6/3 = 2 and 6/2 = 3, that is [2, 3].
        if (b.isLimited() && sb != 0) {
          if (NumberUtils.isZero(la)) {
            return LimitValue.fromSign(a.getSignum() * sb);
          }
          return new LimitValue(product.combine(la, b.getUpperLimit()),
                                product.combine(la, b.getLowerLimit()));
        }
        return LimitValue.NAN;
      }
      if (a.isZero()) {
        // For two zero limits, growths are compared. If cmp < 0, a fromSignAndGrowth result is
        // built; if cmp > 0, an infiniteWithGrowth result; if they are equal, g.toLimit(gb)
        // supplies the value.
        if (b.isZero()) {
          Growth g = a.getGrowth();
          Growth gb = b.getGrowth();
          if (g != null && gb != null) {
            int cmp = g.compare(gb);
            if (cmp < 0) {
              Growth diff = g.divide(gb);
              if (diff != null) {
                if (diff.order() != g.order()) {
                  return LimitValue.fromSignAndGrowth(-a.getSignum(), diff);
                }
                return LimitValue.fromSignAndGrowth(a.getSignum(), diff);
              }
            } else if (cmp > 0) {
              Growth diff = g.divide(gb);
              if (diff != null) {
                if (diff.order() != gb.order()) {
                  return LimitValue.infiniteWithGrowth(-gb.order(), diff);
                }
                return LimitValue.infiniteWithGrowth(gb.order(), diff);
              }
            } else {
              algebra2.Expr res = g.toLimit(gb);
              if (res != null) {
                return new LimitValue(res);
              }
            }
          }
          // An unresolved 0/0 is handled by differentiating both operands, simplifying, and
          // evaluating the new quotient at the next level. Once the level reaches 5 the result is
          // NaN.
          if (pt.getLevel() < 5) {
            LimitPoint p = pt.nextLevel();
            Expression lh = ((Expression) left).derivative(pt.getVariable()).simplify();
            Expression rh = ((Expression) right).derivative(pt.getVariable()).simplify();
            return new Multiplication(lh, rh).simplify().evaluateWith(p);
          }
          return LimitValue.NAN;
        }
        // Zero a over a nonzero finite b is built from the product of signs alone.
        return LimitValue.fromSign(a.getSignum() * sb);
      }
      // With both operands finite and b nonzero, plain LimitValue division applies. A finite
      // nonzero a over a zero b falls through to the signed-infinity block at the end.
      if (!b.isZero()) {
        return a.divide(b);
      }
    } else if (a.isInfinite()) {
      if (b.isFinite()) {
        // For infinite a over finite b: a zero b divides the growth rates, while a nonzero b
        // scales a's growth by lb. If a needed growth is missing or yields null, control falls
        // through to the signed-infinity block.
        if (b.isZero()) {
          Growth g = a.getGrowth();
          Growth gb = b.getGrowth();
          if (g != null && gb != null) {
            Growth diff = g.divide(gb);
            if (diff != null) {
              if (diff.order() != g.order()) {
                return LimitValue.infiniteWithGrowth(-g.order(), diff);
              }
              return LimitValue.infiniteWithGrowth(g.order(), diff);
            }
          }
        } else {
          Growth g = a.getGrowth();
          if (g != null) {
            Growth diff2 = g.scale(lb);
            if (diff2 != null) {
              if (diff2.order() != g.order()) {
                return LimitValue.infiniteWithGrowth(-g.order(), diff2);
              }
              return LimitValue.infiniteWithGrowth(g.order(), diff2);
            }
          }
        }
      } else {
        if (b.isInfinite()) {
          Growth g = a.getGrowth();
          Growth gb = b.getGrowth();
          if (g != null && gb != null) {
            // The compare and toLimit branches mirror the zero-over-zero case, but the roles of
            // the growth kinds are swapped.
            int cmp = g.compare(gb);
            if (cmp > 0) {
              Growth diff = g.divide(gb);
              if (diff != null) {
                if (diff.order() != g.order()) {
                  return LimitValue.infiniteWithGrowth(-g.order(), diff);
                }
                return LimitValue.infiniteWithGrowth(g.order(), diff);
              }
            } else if (cmp < 0) {
              Growth diff = g.divide(gb);
              if (diff != null) {
                if (diff.order() != gb.order()) {
                  return LimitValue.fromSignAndGrowth(-gb.order(), diff);
                }
                return LimitValue.fromSignAndGrowth(gb.order(), diff);
              }
            } else {
              algebra2.Expr res = g.toLimit(gb);
              if (res != null) {
                return new LimitValue(res);
              }
            }
          }
          if (pt.getLevel() < 5) {
            Expression rLaplace;
            Expression lLaplace;
            LimitPoint p = pt.nextLevel();
            LimitValue ret = LimitValue.NAN;
            if (ret.isNaN()) {
              // When both operands are Power or Exponential, each is turned into its exponent
              // form. For a Power this is a Multiplication2 of an LnFunction of the base and the
              // exponent; for an Exponential it is its operand. The difference of the two forms is
              // then evaluated one level deeper.
              if (left instanceof Power) {
                Power p1 = (Power) left;
                Expression newExp = new Multiplication2(new LnFunction((Expression) p1.getLeft()), (Expression) p1.getRight());
                lLaplace = newExp;
              } else if (left instanceof Exponential) {
                Exponential e1 = (Exponential) left;
                lLaplace = (Expression) e1.getOperand();
              } else {
                lLaplace = null;
              }
              if (right instanceof Power) {
                Power p1 = (Power) right;
                Expression newExp = new Multiplication2(new LnFunction((Expression) p1.getLeft()), (Expression) p1.getRight());
                rLaplace = newExp;
              } else if (right instanceof Exponential) {
                Exponential e1 = (Exponential) right;
                rLaplace = (Expression) e1.getOperand();
              } else {
                rLaplace = null;
              }
              if (lLaplace != null && rLaplace != null) {
                ret = new Subtraction(lLaplace, rLaplace).evaluateWith(p);
                // A finite difference is mapped through exponentialMapper.transformNumber, and
                // bounds through transformInteger. A difference tending to negative infinity gives
                // zero. Any other infinite difference is returned unchanged.
                if (ret.isFinite()) {
                  Expr value = ret.getValue();
                  ret = new LimitValue(Exponential.exponentialMapper.transformNumber(value));
                } else if (ret.isLimited()) {
                  RealValue min = ret.getLowerLimit();
                  RealValue max = ret.getUpperLimit();
                  ret = new LimitValue(Exponential.exponentialMapper.transformInteger(min),
                                       Exponential.exponentialMapper.transformInteger(max));
                } else if (ret.isInfinite() && ret.getSignum() < 0) {
                  ret = LimitValue.ZERO;
                }
              }
            }
            // NaN here means no exponent form applied or the difference gave NaN. In that case
            // both operands are differentiated, as in the 0/0 case.
            if (ret.isNaN()) {
              Expression lh = ((Expression) left).derivative(pt.getVariable()).simplify();
              Expression rh = ((Expression) right).derivative(pt.getVariable()).simplify();
              return new Multiplication(lh, rh).simplify().evaluateWith(p);
            }
            return ret;
          }
          return LimitValue.NAN;
        }
        // Infinite a over a bounded b of nonzero sign goes to the signed-infinity block; any other
        // b gives NaN.
        if (!b.isLimited() || sb == 0) {
          return LimitValue.NAN;
        }
      }
    } else {
      // Here a is neither finite nor infinite, so only a bounded a can go on.
      if (!a.isLimited()) {
        return LimitValue.NAN;
      }
      if (!b.isFinite()) {
        if (b.isInfinite()) {
          return LimitValue.fromSign(a.getSignum() * sb);
        }
        if (b.isLimited() && sb != 0) {
          Expr minimum;
          Expr maximum;
          // For bounded over bounded with matching signs, the result runs from lower/upper to
          // upper/lower. For example, [2, 4] over [1, 2] gives 2/2 = 1 to 4/1 = 4. With opposite
          // signs, the lower limits pair and the upper limits pair.
          if (a.getSignum() == sb) {
            minimum = product.combine(a.getLowerLimit(), b.getUpperLimit());
            maximum = product.combine(a.getUpperLimit(), b.getLowerLimit());
          } else if (a.getSignum() == -sb) {
            minimum = product.combine(a.getLowerLimit(), b.getLowerLimit());
            maximum = product.combine(a.getUpperLimit(), b.getUpperLimit());
          } else if (sb > 0) {
            minimum = product.combine(a.getLowerLimit(), b.getLowerLimit());
            maximum = product.combine(a.getUpperLimit(), b.getLowerLimit());
          } else {
            minimum = product.combine(a.getLowerLimit(), b.getUpperLimit());
            maximum = product.combine(a.getUpperLimit(), b.getUpperLimit());
          }
          return new LimitValue(minimum, maximum);
        }
        return LimitValue.NAN;
      }
      // A bounded a over a finite nonzero b divides each bound by lb: [2, 4] over 2 gives [1, 2].
      if (!b.isZero()) {
        return new LimitValue(product.combine(a.getLowerLimit(), lb), product.combine(a.getUpperLimit(), lb));
      }
      if (a.getSignum() == 0 || sb == 0) {
        return LimitValue.NAN;
      }
    }
    // This block is reached when the quotient diverges. A zero sb is resolved from right's
    // derivatives, and if it is still zero the result is NaN.
    if (sb == 0) {
      sb = safeEvaluate(pt, (Expression) right);
      if (sb == 0) {
        return LimitValue.NAN;
      }
    }
    // The result is a signed infinity; a zero product of signs counts as positive.
    if (a.getSignum() * sb >= 0) {
      return LimitValue.POSITIVE_INFINITY;
    }
    return LimitValue.NEGATIVE_INFINITY;
  }

  @Override
  protected Expression rebuildWith(Expression a, Expression sp) {
    // The rebuilt node keeps this node's enabled flag.
    return new Multiplication(a, sp, enabled);
  }

  @Override
  public String getOperator() {
    return enabled ? FunctionTypes.STRICT_OPERATOR.text() : FunctionTypes.DEFAULT_OPERATOR.text();
  }

  @Override
  public Expression simplify() throws EvalException {
    if (enabled) {
      return positiveCombiner.combinePair((Expression) left, (Expression) right);
    }
    return negativeCombiner.combinePair((Expression) left, (Expression) right);
  }

  @Override
  public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
    return product.applyTo((Expression) left, (Expression) right, ctx);
  }

  public Multiplication(Expression left, Expression sp, boolean enabled) {
    super(left, sp);
    this.enabled = enabled;
  }

  public Multiplication(Expression left, Expression sp, AnchorToken opt) {
    super(left, sp, opt);
    this.enabled = opt.enabled;
  }

  /**
   * This is a PairCombiner bound to product. positive only sets enabled on the node built when no
   * rewrite applies.
   */
  public static final class Combiner extends PairCombiner {
    boolean positive;

    public Combiner(boolean positive) {
      super(product);
      this.positive = positive;
    }

    @Override
    public Expression rewrite(Node a, Node sp) throws EvalException {
      return combinePair((Expression) a, (Expression) sp);
    }

    @Override
    public Expression combineFallback(Expression a, Expression sp) throws EvalException {
      // Rewrites are tried in order. A numeric divisor of one returns a. A Radical over a
      // RealValue uses divideBase. Sums and differences split into per-term quotients. A
      // BigIntValue divisor n becomes Multiplication2(a, Fraction(1, n)), so x over 4 turns into x
      // times Fraction(1, 4). Next, Radical divisors are normalized and polynomial-like pairs are
      // divided generically. Anything else becomes a new unsimplified node.
      if (sp instanceof Expr) {
        Expr bExpr = (Expr) sp;
        if (NumberUtils.isOne(bExpr)) {
          return a;
        }
        if (a instanceof Radical && bExpr instanceof RealValue) {
          return ((Radical) a).divideBase((RealValue) bExpr).simplify();
        }
        if (a instanceof AddExpression) {
          AddExpression addExpr = (AddExpression) a;
          return new AddExpression(new Multiplication((Expression) addExpr.getLeft(), sp),
              new Multiplication((Expression) addExpr.getRight(), sp)).simplify();
        }
        if (a instanceof Subtraction) {
          Subtraction subExpr = (Subtraction) a;
          return new Subtraction(new Multiplication((Expression) subExpr.getLeft(), sp),
              new Multiplication((Expression) subExpr.getRight(), sp)).simplify();
        }
        if (sp instanceof BigIntValue) {
          return new Multiplication2(a, new Fraction(BigIntValue.ONE, (BigIntValue) sp)).simplify();
        }
      }
      if (a instanceof RealValue && sp instanceof Radical) {
        return ((Radical) sp).normalize().scale((RealValue) a).simplify();
      }
      if (sp instanceof Radical) {
        Expression result = ((Radical) sp).normalize();
        return new Multiplication2(a, result).simplify();
      }
      if (PolyUtils.isPolynomialLike(a) && PolyUtils.isPolynomialLike(sp)) {
        return PolyUtils.toGeneric(a).divide(PolyUtils.toGeneric(sp)).simplify();
      }
      return new Multiplication(a, sp, positive);
    }

    @Override
    public Expression combinePair(Expression a, Expression sp) throws EvalException {
      // Both operands are simplified before any rewrite. If both become numbers, the quotient
      // comes from product.combine and is simplified; otherwise combineFallback receives the
      // simplified pair.
      Expression laSimp = a.simplify();
      Expression bSimp = sp.simplify();
      if (laSimp instanceof Expr && bSimp instanceof Expr) {
        // Decimal here is calc.expr.Decimal, from the single-type import, not expr.Decimal. A
        // Decimal that is not approximate is turned into a rational by NumberUtils.toRational
        // before coercion.
        if (bSimp instanceof Decimal) {
          Decimal bDec = (Decimal) bSimp;
          if (!bDec.isApproximate()) {
            bSimp = NumberUtils.toRational(bDec);
          }
        }
        Expr la2 = (Expr) bSimp;
        Expr laP = la2.coerceTo((Expr) laSimp);
        return Multiplication.product.combine(laP, la2).simplify();
      }
      return combineFallback(laSimp, bSimp);
    }
  }
}
