/*
 * Binary subtraction node. Numeric evaluation uses the shared combiner, and symbolic
 * simplification goes through the SubtractionBuilder factory with its fallback rules.
 * combineResults works out the limit of a difference from the limits of its two operands. For the
 * indeterminate case of infinity minus infinity, it tries a series of rewritten forms, each
 * evaluated one level deeper. The recursion stops at level 5.
 */
package expr;

public class Subtraction extends BinaryFunction implements app.expr2.Arithmetic {
    /**
     * Plain numeric difference, also reused to combine the bounds of limited limit values.
     */
    public static final BinaryEvaluator combiner = new BinaryEvaluator() {
        @Override
        public calc.expr.Expr combine(calc.expr.Expr left, calc.expr.Expr right) {
            return left.subtract(right);
        }
    };
    public static final PairCombiner factory = new SubtractionBuilder();

    public Subtraction(Expression left, Expression right) {
        super(left, right);
    }

    public Subtraction(Expression left, Expression right, config.AnchorToken additional) {
        super(left, right, additional);
    }

    @Override
    public int precedence() {
        return 120;
    }

    @Override
    public String getOperator() {
        return "-";
    }

    @Override
    protected Expression combineOperands(Expression left, Expression right) {
        // Removes trivial zeros: x - 0 becomes x and 0 - x becomes -x.
        if ((right instanceof calc.expr.Expr) && calc.expr.NumberUtils.isZero(right)) {
            return left;
        }
        if ((left instanceof calc.expr.Expr) && calc.expr.NumberUtils.isZero(left)) {
            return new Negation(right);
        }
        return new Subtraction(left, right);
    }

    @Override
    protected limits.LimitValue combineResults(limits.LimitValue left, limits.LimitValue right, limits.LimitPoint point) throws eval.EvalException {
        calc.expr.Expr leftValue = left.getValue();
        calc.expr.Expr rightValue = right.getValue();
        if (left.isFinite()) {
            if (right.isFinite()) {
                return left.subtract(right);
            }
            if (right.isInfinite()) {
                return right.negate();
            }
            if (right.isLimited()) {
                // Finite minus a bounded range, with the lower bound first: 5 - [1, 3] gives [5-3,
                // 5-1] = [2, 4].
                return new limits.LimitValue(combiner.combine(leftValue, right.getUpperLimit()), combiner.combine(leftValue, right.getLowerLimit()));
            }
        } else if (left.isInfinite()) {
            // Infinity minus something finite or bounded stays the same infinity.
            if (right.isFinite() || right.isLimited()) {
                return left;
            }
            if (right.isInfinite()) {
                limits.Growth leftGrowth = left.getGrowth();
                limits.Growth rightGrowth = right.getGrowth();
                if (leftGrowth != null && rightGrowth != null) {
                    // Left growth is compared with the negated right growth to find which term
                    // dominates. When neither dominates, the growths are subtracted, and the left
                    // value is negated if the sign of the combined growth differs from the left
                    // growth's sign.
                    int order = leftGrowth.compare(rightGrowth.negate());
                    if (order > 0) {
                        return left;
                    }
                    if (order < 0) {
                        return new limits.LimitValue(rightValue.negate(), rightGrowth.negate());
                    }
                    limits.Growth combinedGrowth = leftGrowth.subtract(rightGrowth);
                    if (combinedGrowth != null) {
                        if (combinedGrowth.getSign() != leftGrowth.getSign()) {
                            return new limits.LimitValue(leftValue.negate(), combinedGrowth);
                        }
                        return new limits.LimitValue(leftValue, combinedGrowth);
                    }
                }
                // Infinities of opposite sign do not cancel, for example +∞ - (-∞) = +∞, so the
                // left value is kept.
                if (!leftValue.isSameValue(rightValue)) {
                    return left;
                }
                // infinity minus infinity: try rewritten forms, with a bounded recursion depth
                if (point.getLevel() < 5) {
                    limits.LimitPoint deeper = point.nextLevel();
                    // Simplification is tried first, because it may cancel the infinite terms
                    // outright.
                    limits.LimitValue simplified = simplify().evaluateWith(deeper);
                    if (!simplified.isNaN()) {
                        return simplified;
                    }
                    eval.Node leftNode = this.left;
                    // conjugate form: (a - b) = (a^2 - b^2) / (a + b)
                    if (leftNode instanceof Sqrt || this.right instanceof Sqrt) {
                        Expression leftSquare;
                        if (leftNode instanceof Sqrt) {
                            // A square-root side contributes its radicand; the other side is
                            // squared with Multiplication2.
                            leftSquare = (Expression) ((Sqrt) leftNode).getArgument();
                        } else {
                            leftSquare = new Multiplication2((Expression) this.left, (Expression) this.left);
                        }
                        eval.Node rightNode = this.right;
                        Expression rightSquare;
                        if (rightNode instanceof Sqrt) {
                            rightSquare = (Expression) ((Sqrt) rightNode).getArgument();
                        } else {
                            rightSquare = new Multiplication2((Expression) this.right, (Expression) this.right);
                        }
                        Subtraction squareDifference = new Subtraction(leftSquare, rightSquare);
                        AddExpression sum = new AddExpression((Expression) this.left, (Expression) this.right);
                        limits.LimitValue conjugate = new Multiplication(squareDifference, sum).evaluateWith(deeper);
                        if (!conjugate.isNaN()) {
                            return conjugate;
                        }
                    }
                    // factored form: a - b = a * (1 - b / a)
                    limits.LimitValue ratio = new Multiplication((Expression) this.right, (Expression) this.left).evaluateWith(point);
                    if (ratio.isFinite()) {
                        limits.LimitValue factor = new limits.LimitValue(calc.expr.BigIntValue.ONE).subtract(ratio);
                        if (!factor.isZero()) {
                            return left.multiply(factor);
                        }
                    } else if (ratio.isInfinite()) {
                        return left.multiply(ratio.negate());
                    }
                    // reciprocal form: a - b = (1/b - 1/a) / (1/(a*b))
                    calc.expr.BigIntValue one = calc.expr.BigIntValue.ONE;
                    Multiplication leftReciprocal = new Multiplication(one, (Expression) this.left);
                    Multiplication rightReciprocal = new Multiplication(one, (Expression) this.right);
                    Subtraction reciprocalDifference = new Subtraction(rightReciprocal, leftReciprocal);
                    Multiplication product = new Multiplication((Expression) this.left, (Expression) this.right);
                    Multiplication productReciprocal = new Multiplication(one, product);
                    return new Multiplication(reciprocalDifference, productReciprocal).evaluateWith(deeper);
                }
            }
        } else if (left.isLimited()) {
            if (right.isFinite()) {
                // Range minus a finite value shifts both bounds: [1, 3] - 2 gives [-1, 1].
                return new limits.LimitValue(combiner.combine(left.getLowerLimit(), rightValue), combiner.combine(left.getUpperLimit(), rightValue));
            }
            if (right.isInfinite()) {
                return right.negate();
            }
            if (right.isLimited()) {
                // Range minus range pairs the opposite bounds: [1, 3] - [0, 2] gives [1-2, 3-0] =
                // [-1, 3].
                return new limits.LimitValue(combiner.combine(left.getLowerLimit(), right.getUpperLimit()), combiner.combine(left.getUpperLimit(), right.getLowerLimit()));
            }
        }
        // Reached for pairs not handled above, and for same-valued infinities once the level
        // reaches 5.
        return limits.LimitValue.NAN;
    }

    @Override
    public Expression simplify() throws eval.EvalException {
        return factory.combinePair((Expression) left, (Expression) right);
    }

    @Override
    public calc.expr.Expr evaluateNumeric(eval.EvalContext ctx) throws eval.EvalException {
        return combiner.applyTo((Expression) left, (Expression) right, ctx);
    }

    @Override
    protected Expression rebuildWith(Expression left, Expression right) {
        return new Subtraction(left, right);
    }

    /**
     * Symbolic rules used by simplify when the operands are not both numeric, tried in order.
     * Zeros are removed first. Like radicals with equal keys are then combined, and
     * polynomial-like operands are subtracted as polynomials. Finally a negative right side is
     * turned into an addition. Anything left becomes a plain Subtraction.
     */
    public static final class SubtractionBuilder extends PairCombiner {
        public SubtractionBuilder() {
            super(combiner);
        }

        @Override
        public Expression combineFallback(Expression left, Expression right) throws eval.EvalException {
            if ((right instanceof calc.expr.Expr) && calc.expr.NumberUtils.isZero((calc.expr.Expr) right)) {
                return left;
            }
            if ((left instanceof calc.expr.Expr) && calc.expr.NumberUtils.isZero(left)) {
                return new Negation(right).simplify();
            }
            if (left instanceof algebra2.Radical && right instanceof algebra2.Radical) {
                algebra2.Radical lr = (algebra2.Radical) left;
                algebra2.Radical rr = (algebra2.Radical) right;
                if (lr.toKey().equals(rr.toKey())) {
                    // Equal keys mean the two radicals can be merged by subtracting the right base
                    // from the left radical.
                    return lr.subtractFromBase(rr.getBase()).simplify();
                }
            }
            if (algebra2.PolyUtils.isPolynomialLike(left) && algebra2.PolyUtils.isPolynomialLike(right)) {
                return algebra2.PolyUtils.toGeneric(left).subtract(algebra2.PolyUtils.toGeneric(right)).simplify();
            }
            if (right instanceof algebra2.Radical) {
                algebra2.Radical m = (algebra2.Radical) right;
                // A radical of negative degree is added to the left side in its negated form.
                if (m.degree() < 0) {
                    return new AddExpression(left, m.negate());
                }
            }
            if (right instanceof Negation) {
                // a - (-b) becomes a + b and is then simplified.
                return new AddExpression(left, (Expression) ((Negation) right).getOperand()).simplify();
            }
            if ((right instanceof calc.expr.Expr) && ((calc.expr.Expr) right).signum() < 0) {
                // A negative numeric constant is negated into an addition: a - (-3) becomes a + 3.
                return new AddExpression(left, ((calc.expr.Expr) right).negate());
            }
            return new Subtraction(left, right);
        }
    }
}
