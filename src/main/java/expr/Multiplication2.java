/*
 * Represents a product of two expressions, covering explicit, implicit and cross multiplication.
 * simplify hands both operands to the shared MultiplyRule. Its combineFallback handles factors of
 * one and zero, folds numeric factors into nested products and radicals, multiplies
 * polynomial-like operands and distributes over sums and differences. combineOperands builds the
 * product rule for derivatives. combineResults merges the two factors' limits case by case
 * (finite, infinite or bounded interval), using growth rates when known, trying derivative
 * rewrites while the point's level is below 5, and otherwise giving a signed infinity or NaN.
 */
package expr;

import algebra2.ImaginaryPower;
import algebra2.PolyUtils;
import algebra2.Radical;
import app.expr2.Condition;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.AnchorToken;
import config.FunctionTypes;
import eval.EvalContext;
import eval.EvalException;
import limits.Growth;
import limits.LimitPoint;
import limits.LimitValue;

public class Multiplication2 extends BinaryFunction implements Condition
{
	/**
	 * Multiplies two plain numbers. It is also used for the interval-bound products in
	 * combineResults and, through applyTo, for numeric evaluation.
	 */
	public static final BinaryEvaluator multiplier = new BinaryEvaluator() {
		@Override
		public Expr combine(Expr x, Expr y) {
			return x.multiply(y);
		}
	};
	
	public static final PairCombiner rule = new MultiplyRule();
	public static final class MultiplyRule extends PairCombiner
	{
		public MultiplyRule()
		{
			super(multiplier);
		}
		
		/**
		 * Check order matters. The one and zero tests on each side come before any structural
		 * rewrite, so 1·x and 0·x are never expanded or distributed.
		 */
		@Override
		public Expression combineFallback(Expression x, Expression y) throws EvalException
		{
			// basic numeric operations first
			if (y instanceof Expr) {
				if (NumberUtils.isOne(y)) {
					return x;
				} else if (NumberUtils.isZero(y)) {
					return BigIntValue.ZERO;
				} else if (x instanceof Multiplication2) {
					Expression left = ((Expression) ((Multiplication2) x).left);
					if (left instanceof Expr) {
						Expression right = new Multiplication2(
								new Multiplication2(left, y).simplify(),
								((Expression) ((Multiplication2) x).right));
						return right;
					}
					// If neither factor of x is numeric, no branch returns and control goes on to
					// the checks for a numeric x and then to the general rules.
					Expression right = ((Expression) ((Multiplication2) x).right);
					if (right instanceof Expr) {
						Expression left2 = new Multiplication2(
								new Multiplication2(right, y).simplify(),
								((Expression) ((Multiplication2) x).left));
						return left2;
					}
				} else if ((x instanceof Radical) &&
						(y instanceof RealValue)) {
					return ((Radical) x).scale((RealValue) y).simplify();
				}
			}
			if (x instanceof Expr) {
				if (NumberUtils.isOne(x)) {
					return y;
				} else if (NumberUtils.isZero(x)) {
					return BigIntValue.ZERO;
				} else if (y instanceof Multiplication2) {
					Expression left = ((Expression) ((Multiplication2) y).left);
					if (left instanceof Expr) {
						Expression right = new Multiplication2(
								new Multiplication2(left, x).simplify(),
								((Expression) ((Multiplication2) y).right));
						return right;
					}
					Expression right = ((Expression) ((Multiplication2) y).right);
					if (right instanceof Expr) {
						Expression left2 = new Multiplication2(
								new Multiplication2(right, x).simplify(),
								((Expression) ((Multiplication2) y).left));
						return left2;
					}
				} else if (y instanceof Radical) {
					Radical yRad = (Radical)y;
					if (x instanceof RealValue) {
						return yRad.scale((RealValue)x).simplify();
					}
					// Numbers that are not RealValue are treated as ComplexValue here.
					ComplexValue xCmplx = (ComplexValue)x;
					// A complex value with zero imaginary part scales the radical by its real
					// part. A purely imaginary bi multiplies the radical by i and then scales it
					// by b, so 3i·√2 becomes (√2·i) scaled by 3. A value with both parts nonzero
					// falls through to the rules below.
					if (NumberUtils.isZero(xCmplx.getImaginary())) {
						return yRad.scale(xCmplx.getReal()).simplify();
					}
					if (NumberUtils.isZero(xCmplx.getReal())) {
						return yRad.multiply(ImaginaryPower.I).scale(xCmplx.getImaginary()).simplify();
					}
				}
			}
			// This runs before distribution. So when both sides are polynomial-like, a sum is
			// multiplied out in generic polynomial form instead of term by term.
			if (PolyUtils.isPolynomialLike(x) && PolyUtils.isPolynomialLike(y)) {
				return PolyUtils.toGeneric(x).multiply(PolyUtils.toGeneric(y)).simplify();
			}
			// Distributes over a sum or difference, left side first, then simplifies the new sum.
			// For example, (a+b)·c becomes a·c + b·c. When both sides are sums, only the left one
			// is split here; the right is split when the inner products are simplified.
			if (x instanceof AddExpression) {
				AddExpression add = (AddExpression)x;
				return new AddExpression(
						new Multiplication2(((Expression) add.getLeft()), y),
						new Multiplication2(((Expression) add.getRight()), y))
							.simplify();
			} else if (x instanceof Subtraction) {
				Subtraction sub = (Subtraction)x;
				return new Subtraction(
						new Multiplication2(((Expression) sub.getLeft()), y),
						new Multiplication2(((Expression) sub.getRight()), y))
							.simplify();
			} else if (y instanceof AddExpression) {
				AddExpression add = (AddExpression)y;
				return new AddExpression(
						new Multiplication2(x, ((Expression) add.getLeft())),
						new Multiplication2(x, ((Expression) add.getRight())))
							.simplify();
			} else if (y instanceof Subtraction) {
				Subtraction sub = (Subtraction)y;
				return new Subtraction(
						new Multiplication2(x, ((Expression) sub.getLeft())),
						new Multiplication2(x, ((Expression) sub.getRight())))
							.simplify();
			} else if (x instanceof Radical && y instanceof Radical) {
				Radical xRad = (Radical)x;
				Radical yRad = (Radical)y;
				return xRad.multiply(yRad).simplify();
			} else {
				// No rule applied. The two-argument constructor leaves implicit and cross false,
				// so the rebuilt product loses those flags.
				return new Multiplication2(x, y);
			}
		}
	};
	
	/**
	 * Set for juxtaposed products. It raises precedence to 140, makes getOperator return an empty
	 * string and makes isOrdered true.
	 */
	protected boolean implicit;
	/**
	 * Chooses the cross symbol in getOperator and is the value isInclusive reports.
	 */
	protected boolean cross;
	
	public Multiplication2(Expression left, Expression right) {
		super(left, right);
	}
	
	/**
	 * An implicit product (140) binds tighter than an explicit one (130), so 2x can sit inside a·b
	 * without brackets.
	 */
	@Override
	public int precedence() {
		if (implicit) {
			return 140;
		} else {
			return 130;
		}
	}
	
	@Override
	public boolean isInclusive() {
		return cross;
	}
	
	/**
	 * Following the product rule (uv)' = u'v + uv', the arguments act as the derivatives and
	 * this.left and this.right as the factors. A zero derivative drops its term: for 3·x the
	 * derivatives 0 and 1 give 3·1. If both derivatives are zero, the result is 0.
	 */
	@Override
	protected Expression combineOperands(Expression left, Expression right) {
		// product rule
		if (NumberUtils.isZero(right)) {
			if (NumberUtils.isZero(left)) {
				return BigIntValue.ZERO;
			} else {
				return new Multiplication2(left, ((Expression) this.right));
			}
		} else if (NumberUtils.isZero(left)) {
			return new Multiplication2(((Expression) this.left), right);
		} else {
			return new AddExpression(
						new Multiplication2(left, ((Expression) this.right)),
						new Multiplication2(((Expression) this.left), right));
		}
	}
	
	@Override
	protected LimitValue combineResults(LimitValue leftEval, LimitValue rightEval, LimitPoint point) throws EvalException {
		Expr leftValue = leftEval.getValue();
		Expr rightValue = rightEval.getValue();
		int leftSign = leftEval.getSignum();
		int rightSign = rightEval.getSignum();
		// Cleared for indeterminate or unhandled cases. If it is still set at the end, the result
		// is an infinity signed by the factors' signs.
		boolean withEpsilon = true;
		if (leftEval.isFinite()) {
			if (rightEval.isFinite()) {
				Growth leftGrowth = leftEval.getGrowth();
				Growth rightGrowth = rightEval.getGrowth();
				// Both limits are finite with known growth, so the growth rates are multiplied.
				// The sign passed on is the left growth's order, negated when multiplying changed
				// the order.
				if (leftGrowth != null && rightGrowth != null) {
					Growth result = leftGrowth.multiply(rightGrowth);
					if (result != null) {
						if (result.order() != leftGrowth.order()) {
							return LimitValue.fromSignAndGrowth(-leftGrowth.order(), result);
						} else {
							return LimitValue.fromSignAndGrowth(leftGrowth.order(), result);
						}
					}
				}
				// Without growth information, the two finite limits are multiplied directly.
				return leftEval.multiply(rightEval);
			} else if (rightEval.isInfinite()) {
				// A nonzero finite factor scales the infinity's growth. If the growth is unknown
				// or cannot be scaled, control reaches the signed-infinity step at the end.
				if (!leftEval.isZero()) {
					Growth rightGrowth = rightEval.getGrowth();
					if (rightGrowth != null) {
						Growth growth = rightGrowth.scale(leftValue);
						if (growth != null) {
							if (growth.order() != rightGrowth.order()) {
								LimitValue result = LimitValue.infiniteWithGrowth(-rightGrowth.order(), growth);
								return result;
							} else {
								LimitValue result = LimitValue.infiniteWithGrowth(rightGrowth.order(), growth);
								return result;
							}
						}
					}
				} else {
					Growth leftGrowth = leftEval.getGrowth();
					Growth rightGrowth = rightEval.getGrowth();
					if (leftGrowth != null && rightGrowth != null) {
						// can cancel if one is the reciprocal of the other
						Growth inverse = leftGrowth.inverse();
						// A positive comparison gives a finite result from the combined growth. A
						// negative one gives an infinite result. Equal growths cancel exactly, and
						// toLimit turns that cancellation into a value.
						int comparison = inverse.compare(rightGrowth);
						if (comparison > 0) {
							Growth result = leftGrowth.multiply(rightGrowth);
							if (result != null) {
								if (result.order() != leftGrowth.order()) {
									return LimitValue.fromSignAndGrowth(-leftEval.getSignum(), result);
								} else {
									return LimitValue.fromSignAndGrowth(leftEval.getSignum(), result);
								}
							}
						} else if (comparison < 0) {
							Growth result = leftGrowth.multiply(rightGrowth);
							if (result != null) {
								if (result.order() != rightGrowth.order()) {
									return LimitValue.infiniteWithGrowth(-rightGrowth.order(), result);
								} else {
									return LimitValue.infiniteWithGrowth(rightGrowth.order(), result);
								}
							}
						} else {
							algebra2.Expr l = inverse.toLimit(rightGrowth);
							if (l != null) {
								return new LimitValue(l);
							}
						}
					}
					
					// Each attempt evaluates at point.nextLevel(), and from level 5 on the form is
					// given up as indeterminate. This caps the recursion through nested products.
					if (point.getLevel() < 5) {
						// otherwise, try l'hopitale
						LimitPoint nextPoint = point.nextLevel();
						// Differentiates the zero factor and a Multiplication wrapping of the
						// infinite one, then evaluates their product one level deeper.
						Expression newLeft = ((Expression)left).derivative(point.getVariable()).simplify();
						Expression newRight = new Multiplication(BigIntValue.ONE, ((Expression) this.right)).derivative(point.getVariable()).simplify();
						LimitValue l = new Multiplication(newLeft, newRight).simplify().evaluateWith(nextPoint);
						// If the first arrangement gives NaN, the roles of the two factors are
						// swapped and tried once more. That second result is returned whatever it
						// is.
						if (l.isNaN()) {
							newLeft = new Multiplication(BigIntValue.ONE, ((Expression) this.left)).derivative(point.getVariable()).simplify();
							newRight = ((Expression)right).derivative(point.getVariable()).simplify();
							l = new Multiplication(newRight, newLeft).simplify().evaluateWith(nextPoint);
						}
						return l;
					} else {
						withEpsilon = false;
					}
				}
			} else {
				// A finite left with a right that is neither finite nor infinite cannot produce a
				// signed infinity. The interval test below may still give a result.
				withEpsilon = false;
			}
			// Right is a bounded interval. With a zero left, the result depends only on the
			// product of signs. Otherwise both bounds are scaled by the left value: 2 times [1, 3]
			// gives [2, 6].
			if (rightEval.isLimited()) {
				if (NumberUtils.isZero(leftValue)) {
					return LimitValue.fromSign(leftSign*rightSign);
				} else {
					return new LimitValue(
							multiplier.combine(leftValue, rightEval.getLowerLimit()),
							multiplier.combine(leftValue, rightEval.getUpperLimit()));
				}
			}
		} else if (leftEval.isInfinite()) {
			if (rightEval.isFinite()) {
				if (!rightEval.isZero()) {
					Growth leftGrowth = leftEval.getGrowth();
					if (leftGrowth != null) {
						Growth combined = leftGrowth.scale(rightValue);
						if (combined != null) {
							if (combined.order() != leftGrowth.order()) {
								return LimitValue.infiniteWithGrowth(-leftGrowth.order(), combined);
							} else {
								return LimitValue.infiniteWithGrowth(leftGrowth.order(), combined);
							}
						}
					}
				} else {
					Growth leftGrowth = leftEval.getGrowth();
					Growth rightGrowth = rightEval.getGrowth();
					if (leftGrowth != null && rightGrowth != null) {
						// can cancel if one is the reciprocal of the other
						Growth inverse = rightGrowth.inverse();
						int comparison = leftGrowth.compare(inverse);
						if (comparison > 0) {
							Growth result = leftGrowth.multiply(rightGrowth);
							if (result != null) {
								if (result.order() != leftGrowth.order()) {
									return LimitValue.infiniteWithGrowth(-leftGrowth.order(), result);
								} else {
									return LimitValue.infiniteWithGrowth(leftGrowth.order(), result);
								}
							}
						} else if (comparison < 0) {
							Growth result = leftGrowth.multiply(rightGrowth);
							if (result != null) {
								if (result.order() != rightGrowth.order()) {
									return LimitValue.fromSignAndGrowth(-rightGrowth.order(), result);
								} else {
									return LimitValue.fromSignAndGrowth(rightGrowth.order(), result);
								}
							}
						} else {
							algebra2.Expr l = leftGrowth.toLimit(inverse);
							if (l != null) {
								return new LimitValue(l);
							}
						}
					}
					
					// Same level-capped derivative attempt as above, with the factor roles swapped
					// and the same fallback to the other arrangement on NaN.
					if (point.getLevel() < 5) {
						// otherwise, try l'hopitale
						LimitPoint nextPoint = point.nextLevel();
						Expression newLeft = new Multiplication(BigIntValue.ONE, ((Expression) this.left)).derivative(point.getVariable()).simplify();
						Expression newRight = ((Expression)right).derivative(point.getVariable()).simplify();
						LimitValue l = new Multiplication(newRight, newLeft).simplify().evaluateWith(nextPoint);
						if (l.isNaN()) {
							newLeft = ((Expression)left).derivative(point.getVariable()).simplify();
							newRight = new Multiplication(BigIntValue.ONE, ((Expression) this.right)).derivative(point.getVariable()).simplify();
							l = new Multiplication(newLeft, newRight).simplify().evaluateWith(nextPoint);
						}
						return l;
					} else {
						withEpsilon = false;
					}
				}
			} else if (rightEval.isInfinite())	{
				Growth leftGrowth = leftEval.getGrowth();
				Growth rightGrowth = rightEval.getGrowth();
				if (leftGrowth != null && rightGrowth != null) {
					Growth result = leftGrowth.multiply(rightGrowth);
					if (result != null) {
						if (result.order() != leftGrowth.order()) {
							return LimitValue.infiniteWithGrowth(-leftGrowth.order(), result);
						} else {
							return LimitValue.infiniteWithGrowth(leftGrowth.order(), result);
						}
					}
				}
			} else if (rightEval.isLimited())	{
				if (rightSign == 0) {
					withEpsilon = false;	// 0 * INF = indeterminate
				}
			} else {
				withEpsilon = false;
			}
		} else if (leftEval.isLimited()) {
			if (rightEval.isFinite()) {
				// An interval times zero is decided by sign alone. An interval times a nonzero
				// number scales both bounds: [1, 3] times 2 gives [2, 6].
				if (rightEval.isZero()) {
					return LimitValue.fromSign(leftSign*rightSign);
				} else {
					return new LimitValue(
							multiplier.combine(leftEval.getLowerLimit(), rightValue),
							multiplier.combine(leftEval.getUpperLimit(), rightValue));
				}
			} else if (rightEval.isInfinite()) {
				// An interval whose sign is unknown times an infinity is indeterminate. With a
				// known sign, the result is a signed infinity.
				if (leftSign == 0) {
					withEpsilon = false;
				}
			} else if (rightEval.isLimited()) {
				// Picks which bound products bound the result from the factors' signs. When both
				// signs match, lower·lower and upper·upper are used: [1, 2]·[3, 4] gives [3, 8].
				Expr firstLimit;
				Expr finalLimit;
				if (rightSign != 0) {
					if (leftSign == rightSign) {
						firstLimit = multiplier.combine(leftEval.getLowerLimit(), rightEval.getLowerLimit());
						finalLimit = multiplier.combine(leftEval.getUpperLimit(), rightEval.getUpperLimit());
					} else if (leftSign == -rightSign) {
						firstLimit = multiplier.combine(leftEval.getLowerLimit(), rightEval.getUpperLimit());
						finalLimit = multiplier.combine(leftEval.getUpperLimit(), rightEval.getLowerLimit());
					} else {
						if (rightSign > 0) {	// left has indeterminate sign
							firstLimit = multiplier.combine(
									leftEval.getLowerLimit(), rightEval.getUpperLimit());
							finalLimit = multiplier.combine(
									leftEval.getUpperLimit(), rightEval.getUpperLimit());
						} else {	// sign < 0
							firstLimit = multiplier.combine(
									leftEval.getLowerLimit(), rightEval.getLowerLimit());
							finalLimit = multiplier.combine(
									leftEval.getUpperLimit(), rightEval.getLowerLimit());
						}
					}
				} else if (leftSign > 0) {	// right has indeterminate sign
					firstLimit = multiplier.combine(leftEval.getUpperLimit(), rightEval.getLowerLimit());
					finalLimit = multiplier.combine(leftEval.getUpperLimit(), rightEval.getUpperLimit());
				} else if (leftSign < 0) {
					firstLimit = multiplier.combine(leftEval.getLowerLimit(), rightEval.getUpperLimit());
					finalLimit = multiplier.combine(leftEval.getLowerLimit(), rightEval.getLowerLimit());
				} else {	// both have indeterminate sign: take the smallest and largest products
					// These casts require real bounds. For example, [-1, 2]·[-3, 4] gives products
					// 3 and 8 (maximum 8), and cross products -6 and -4 (minimum -6), so the
					// result is [-6, 8].
					RealValue lowerProduct = (RealValue) multiplier.combine(leftEval.getLowerLimit(), rightEval.getLowerLimit());
					RealValue upperProduct = (RealValue) multiplier.combine(leftEval.getUpperLimit(), rightEval.getUpperLimit());
					RealValue maxProduct = lowerProduct.compareTo(upperProduct) < 0 ? upperProduct : lowerProduct;
					RealValue upperLowerProduct = (RealValue) multiplier.combine(leftEval.getUpperLimit(), rightEval.getLowerLimit());
					RealValue lowerUpperProduct = (RealValue) multiplier.combine(leftEval.getLowerLimit(), rightEval.getUpperLimit());
					firstLimit = upperLowerProduct.compareTo(lowerUpperProduct) <= 0 ? upperLowerProduct : lowerUpperProduct;
					finalLimit = maxProduct;
				}
				return new LimitValue(firstLimit, finalLimit);
			} else {
				withEpsilon = false;
			}
		} else {
			withEpsilon = false;
		}
		// The result is taken as a signed infinity. A zero sign is re-evaluated at the point, and
		// if it is still zero the result is NaN. A non-negative product of signs gives positive
		// infinity.
		if (withEpsilon) {
			if (leftSign == 0) {
				leftSign = Multiplication.safeEvaluate(point, (Expression)left);
				if (leftSign == 0) {
					return LimitValue.NAN;
				}
			}
			if (rightSign == 0) {
				rightSign = Multiplication.safeEvaluate(point, (Expression)right);
				if (rightSign == 0) {
					return LimitValue.NAN;
				}
			}
			if (leftSign*rightSign >= 0) {
				return LimitValue.POSITIVE_INFINITY;
			} else {
				return LimitValue.NEGATIVE_INFINITY;
			}
		}
		
		// Reached only when withEpsilon was cleared, which covers indeterminate forms and
		// unhandled combinations.
		return LimitValue.NAN;
	}
	
	/**
	 * Keeps the implicit and cross flags, unlike the two-argument constructor that MultiplyRule
	 * uses.
	 */
	@Override
	protected Expression rebuildWith(Expression left, Expression right) {
		return new Multiplication2(left, right, implicit, cross);
	}
	
	@Override
	public String getOperator() {
		if (implicit) {
			return "";
		} else {
			return (cross ? FunctionTypes.CROSS_SYMBOL : FunctionTypes.MULTIPLY_SYMBOL).text();
		}
	}
	
	@Override
	public boolean isOrdered() {
		return implicit;
	}
	
	/**
	 * The implicit and cross flags come from the parsed token.
	 */
	public Multiplication2(Expression left, Expression right, AnchorToken token) {
		super(left, right, token);
		this.implicit = token.implicit;
		this.cross = token.cross;
	}
	
	public Multiplication2(Expression left, Expression right, boolean implicit, boolean cross) {
		super(left, right);
		this.implicit = implicit;
		this.cross = cross;
	}
	
	/**
	 * cross stays false.
	 */
	public Multiplication2(Expression left, Expression right, boolean implicit) {
		super(left, right);
		this.implicit = implicit;
	}
	
	/**
	 * Only the two operands reach the rule. Any fallback product it builds uses the two-argument
	 * constructor, so implicit and cross are not carried into that result.
	 */
	@Override
	public Expression simplify() throws EvalException
	{
		return rule.combinePair(((Expression) left), ((Expression) right));
	}
	
	@Override
	public Expr evaluateNumeric(EvalContext ctx) throws EvalException
	{
		return multiplier.applyTo(((Expression) left), ((Expression) right), ctx);
	}
}
