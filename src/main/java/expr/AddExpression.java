/*
 * Models a sum of two expressions and rewrites, evaluates and takes limits of it. simplify hands
 * both operands to BUILDER, whose combineFallback tries its rules in a fixed order and returns the
 * first that applies, often calling simplify again on a rebuilt sum or difference. evaluateNumeric
 * adds numeric values through EVALUATOR. combineResults adds two limit values, and for two
 * infinities it may build related products and evaluate them one level deeper.
 */
package expr;

import algebra2.PolyUtils;
import algebra2.Radical;
import config.AnchorToken;
import eval.EvalContext;
import eval.EvalException;
import limits.Growth;
import limits.LimitPoint;
import limits.LimitValue;
import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import app.expr2.BinaryOperation;

/**
 * Class representing the sum of two expressions.
 */
public class AddExpression
    extends BinaryFunction
    implements BinaryOperation {

  /**
   * Adds two numeric values with Expr.add; used both by BUILDER and by evaluateNumeric.
   */
  public static final BinaryEvaluator EVALUATOR =
      new BinaryEvaluator() {
        @Override
        public Expr combine(Expr lhs, Expr rhs) {
          return lhs.add(rhs);
        }
      };

  public static final PairCombiner BUILDER = new AddExpressionBuilder();

  public static final class AddExpressionBuilder extends PairCombiner {

    public AddExpressionBuilder() {
      super(AddExpression.EVALUATOR);
    }

    @Override
    public Expression combineFallback(
        Expression lhs, Expression rhs)
        throws EvalException {
      // A zero on either side is dropped, so x + 0 gives x.
      if (rhs instanceof Expr && NumberUtils.isZero(rhs)) {
        return lhs;
      }
      if (lhs instanceof Expr && NumberUtils.isZero(lhs)) {
        return rhs;
      }
      if (lhs instanceof Radical && rhs instanceof Radical) {
        Radical radLhs = (Radical) lhs;
        Radical radRhs = (Radical) rhs;
        // Radicals with equal keys are merged by adding their bases, then simplified.
        if (radLhs.toKey().equals(radRhs.toKey())) {
          return radLhs.addToBase(radRhs.getBase()).simplify();
        }
      }
      // Checked before the sign rules, so two polynomial-like operands are added as generic
      // polynomials.
      if (PolyUtils.isPolynomialLike(lhs) && PolyUtils.isPolynomialLike(rhs)) {
        return PolyUtils.toGeneric(lhs)
            .add2(PolyUtils.toGeneric(rhs))
            .simplify();
      }
      // x + (-y) becomes x - y.
      if (rhs instanceof Negation) {
        return new Subtraction(
                lhs, (Expression) ((Negation) rhs).getOperand())
            .simplify();
      }
      // a + (b + c) becomes (a + b) + c, and the rebuilt sum is simplified, so the new inner sum
      // passes through these same rules.
      if (rhs instanceof AddExpression) {
        AddExpression addRhs = (AddExpression) rhs;
        // Re-associate a nested sum to the left.
        return new AddExpression(
                new AddExpression(lhs, (Expression) addRhs.getLeft()),
                (Expression) addRhs.getRight())
            .simplify();
      }
      // a + (b - c) becomes (a + b) - c.
      if (rhs instanceof Subtraction) {
        Subtraction addRhs = (Subtraction) rhs;
        // Re-associate a nested difference to the left.
        return new Subtraction(
            new AddExpression(lhs, (Expression) addRhs.getLeft()),
            (Expression) addRhs.getRight()).simplify();
      }
      if (rhs instanceof Radical) {
        // Adding a negative term becomes a subtraction.
        Radical radRhs = (Radical) rhs;
        // A radical with negative degree is negated and subtracted; this result is not simplified.
        if (radRhs.degree() < 0) {
          return new Subtraction(lhs, radRhs.negate());
        }
      }
      if (rhs instanceof Expr) {
        // Adding a negative value becomes a subtraction.
        Expr exprRhs = (Expr) rhs;
        // x + (-3) gives x - 3, also left unsimplified.
        if (exprRhs.signum() < 0) {
          return new Subtraction(lhs, exprRhs.negate());
        }
      }
      // When no rule applies, the sum is kept as is without another simplify, which ends the
      // recursion.
      return new AddExpression(lhs, rhs);
    }
  }

  public AddExpression(Expression lhs, Expression rhs) {
    super(lhs, rhs);
  }

  public AddExpression(Expression lhs, Expression rhs, AnchorToken position) {
    super(lhs, rhs, position);
  }

  @Override
  public Expression simplify()
      throws EvalException {
    return BUILDER.combinePair((Expression) left, (Expression) right);
  }

  @Override
  public Expr evaluateNumeric(EvalContext ctx)
      throws EvalException {
    return EVALUATOR.applyTo((Expression) left, (Expression) right, ctx);
  }

  @Override
  public int precedence() {
    return 120;
  }

  @Override
  protected Expression combineOperands(Expression lhs, Expression rhs) {
    // The same zero rules as combineFallback, without the other rewrites.
    if (rhs instanceof Expr && NumberUtils.isZero(rhs)) {
      return lhs;
    }
    if (lhs instanceof Expr && NumberUtils.isZero(lhs)) {
      return rhs;
    }
    return new AddExpression(lhs, rhs);
  }

  @Override
  protected Expression rebuildWith(Expression lhs, Expression rhs) {
    return new AddExpression(lhs, rhs);
  }

  @Override
  protected LimitValue combineResults(LimitValue lhs, LimitValue rhs, LimitPoint levels)
      throws EvalException {

    Expr lhsVal = lhs.getValue();
    Expr rhsVal = rhs.getValue();

    // Cases follow the kinds of both sides; any pair not handled here falls through to NaN at the
    // end.
    if (lhs.isFinite()) {
      if (rhs.isFinite()) {
        return lhs.add(rhs);
      } else if (rhs.isInfinite()) {
        return rhs;
      } else if (rhs.isLimited()) {
        // Adding a finite value shifts both bounds: 2 plus bounds [-1, 1] gives [1, 3].
        return new LimitValue(lhsVal.add(rhs.getLowerLimit()),
            lhsVal.add(rhs.getUpperLimit()));
      }
    } else if (lhs.isInfinite()) {
      // An infinity absorbs a finite or bounded term.
      if (rhs.isFinite() || rhs.isLimited()) {
        return lhs;
      }
      if (rhs.isInfinite()) {
        Growth lhsGrowth = lhs.getGrowth();
        Growth rhsGrowth = rhs.getGrowth();
        if (lhsGrowth != null && rhsGrowth != null) {
          // The faster-growing infinity wins; for equal growth the growths are summed, and when
          // the sum's order differs from the left order the result takes the negated left value.
          int cmp = lhsGrowth.compare(rhsGrowth);
          if (cmp > 0) return lhs;
          else if (cmp < 0) return rhs;
          Growth total = lhsGrowth.add(rhsGrowth);
          if (total != null) {
            if (total.order() != lhsGrowth.order()) {
              return new LimitValue(lhsVal.negate(), total);
            }
            return new LimitValue(lhsVal, total);
          }
        }
        // Two infinities with the same value, such as both positive, give that infinity.
        if (lhsVal.isSameValue(rhsVal)) return lhs;
        // Deeper attempts run only below level 5, which bounds the recursion through evaluateWith;
        // past it the result is NaN.
        if (levels.getLevel() < 5) {
          LimitPoint newLevels = levels.nextLevel();
          // First retry: evaluate the simplified sum one level deeper.
          LimitValue result = this.simplify().evaluateWith(newLevels);
          if (!result.isNaN()) return result;
          // With a square root on either side, retry using the squared terms.
          if (this.left instanceof Sqrt || this.right instanceof Sqrt) {
            Expression alpha =
                (this.left instanceof Sqrt)
                    ? (Expression) ((Sqrt) this.left).getArgument()
                    : new Multiplication2((Expression) this.left, (Expression) this.left);
            Expression beta =
                (this.right instanceof Sqrt)
                    ? (Expression) ((Sqrt) this.right).getArgument()
                    : new Multiplication2((Expression) this.right, (Expression) this.right);
            Expression lexpr =
                new Multiplication(
                    new Subtraction(alpha, beta),
                    new Subtraction((Expression) this.left, (Expression) this.right));
            result = lexpr.evaluateWith(newLevels);
            if (!result.isNaN()) return result;
          }
          // Next the product right·left is evaluated at the current level: if finite, lhs is
          // scaled by 1 plus it unless that is zero; if infinite, lhs is scaled by it.
          LimitValue oper = new Multiplication((Expression) this.right,
              (Expression) this.left).evaluateWith(levels);
          if (oper.isFinite()) {
            oper = (new LimitValue(BigIntValue.ONE)).add(oper);
            if (!oper.isZero()) return lhs.multiply(oper);
          } else if (oper.isInfinite()) {
            return lhs.multiply(oper);
          }
          // Last attempt: (left + right)·(left·right) evaluated one level deeper, returned even
          // when it is NaN.
          Expression lexpr =
              new Multiplication(
                  new AddExpression(
                      new Multiplication(BigIntValue.ONE, (Expression) this.left),
                      new Multiplication(BigIntValue.ONE, (Expression) this.right)),
                  new Multiplication(
                      BigIntValue.ONE,
                      new Multiplication2((Expression) this.left, (Expression) this.right)));
          lhs = lexpr.evaluateWith(newLevels);
          return lhs;
        }
      }
    } else if (lhs.isLimited()) {
      if (rhs.isFinite()) {
        // Bounds plus a finite value: [0, 1] plus 5 gives [5, 6].
        return new LimitValue(
            lhs.getLowerLimit().add(rhsVal), lhs.getUpperLimit().add(rhsVal));
      } else if (rhs.isInfinite()) {
        return rhs;
      } else if (rhs.isLimited()) {
        // Bounds add pairwise: [0, 1] plus [2, 3] gives [2, 4].
        return new LimitValue(
            lhs.getLowerLimit().add(rhs.getLowerLimit()),
            lhs.getUpperLimit().add(rhs.getUpperLimit()));
      }
    }
    return LimitValue.NAN;
  }

  @Override
  public String getOperator() {
    return "+";
  }
}
