/*
 * Binary power node base^exponent. simplify goes through PowerBuilder, which computes numeric
 * pairs with powerMapper and otherwise expands or restructures symbolic bases; numeric evaluation
 * applies powerMapper to both operands. evaluatePower settles limits case by case on the
 * exponent's limit, and resolves the forms ∞^0 and 1^∞ by taking the limit of ln(base)·exponent
 * one level deeper and raising e to it with Exponential.exponentialMapper. As a Resolver it
 * inverts to a logarithm only for a numeric real base.
 */
package expr;

import algebra2.PowerProduct;
import algebra2.PolyUtils;
import app.expr2.BinaryTerm;
import app.terms.EmptySet;
import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.AnchorToken;
import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Resolver;
import limits.Growth;
import limits.LimitPoint;
import limits.LimitValue;
import java.math.BigInteger;

public class Power extends BinaryFunction implements BinaryTerm, Resolver {
    /**
     * Numeric kernel shared by evaluateNumeric and PowerBuilder: the base's own pow does the work.
     */
    public static final BinaryEvaluator powerMapper = new BinaryEvaluator() {
        @Override
        public Expr combine(Expr a, Expr b) {
            return a.pow(b);
        }
    };

    /**
     * Simplifier used by simplify; it carries powerMapper through its superclass constructor.
     */
    public static final PairCombiner powerSimplifier = new PowerBuilder();

    public Power(Expression left, Expression right) {
        super(left, right);
    }

    @Override
    public int precedence() {
        return 180;
    }

    @Override
    protected Expression combineOperands(Expression left, Expression right) {
        // Zero right with nonzero left builds exponent·base^(exponent−1), then multiplies by left
        // unless it is one: exponent 3 gives 3·base^2, and exponent 2 gives 2·base because f is
        // one.
        if (NumberUtils.isZero(right)) {
            if (NumberUtils.isZero(left)) {
                return BigIntValue.ZERO;
            }
            Expression f;
            if (this.right instanceof Expr) {
                f = ((Expr) this.right).subtract(BigIntValue.ONE);
            } else {
                f = new Subtraction(((Expression) this.right), BigIntValue.ONE);
            }
            // Exponent one makes f zero, and the parameter left is returned as it is.
            if (NumberUtils.isZero(f)) {
                return left;
            }
            Expression base = NumberUtils.isOne(f) ? ((Expression) this.left) : new Power(((Expression) this.left), f);
            Multiplication2 result = new Multiplication2(((Expression) this.right), base);
            if (NumberUtils.isOne(left)) {
                return result;
            }
            return new Multiplication2(result, left);
        }else if (NumberUtils.isZero(left)) {
            if (NumberUtils.isOne(right)) {
                if (this.left == EulerNumber.INSTANCE) {
                    return this;
                }
                return new Multiplication2(this, new LnFunction(((Expression) this.left)));
            }
            if (this.left == EulerNumber.INSTANCE) {
                return new Multiplication2(this, right);
            }
            return new Multiplication2(this,
                    new Multiplication2(right, new LnFunction(((Expression) this.left)))
            );
        }
        // General case: this power times the sum of left·(exponent·base) and right·ln(base).
        return new Multiplication2(this,
                new AddExpression(
                        new Multiplication2(left, new Multiplication(((Expression) this.right), ((Expression) this.left))),
                        new Multiplication2(right, new LnFunction(((Expression) this.left)))
                )
        );
    }

    @Override
    protected LimitValue combineResults(LimitValue leftLimit, LimitValue rightLimit, LimitPoint point) throws EvalException {
        return evaluatePower(leftLimit, rightLimit, point, ((Expression) left), ((Expression) right));
    }

    @Override
    protected Expression rebuildWith(Expression left, Expression right) {
        return new Power(left, right);
    }

    @Override
    public Assignment resolve(Expression valueExpr) {
        if (left instanceof RealValue) {
            return new Assignment(((Expression) right), new LogFunction(valueExpr, (Expression) left));
        }
        return null;
    }

    @Override
    public Assignment getDefault() {
        if (left instanceof RealValue) {
            return new Assignment(((Expression) right), EmptySet.EMPTY);
        }
        return null;
    }

    @Override
    public String getOperator() {
        return "^";
    }

    @Override
    public void appendTo(StringBuilder buffer, int level) {
        // A base is printed bare only when it binds strictly tighter than the power, so (a^b)^c
        // keeps its parentheses, while the exponent accepts equal precedence and a^b^c prints bare
        // on the right.
        int opPrec = precedence();
        int lp = left.precedence();
        // a negative number base needs parentheses
        if (left instanceof RealValue && ((RealValue) left).signum() < 0) {
            // Capping at 150 forces parentheses, so -2 as a base prints as (-2)^x.
            lp = Math.min(150, lp);
        }
        if (lp > opPrec) {
            left.appendTo(buffer, opPrec + 1);
        }else {
            buffer.append("(");
            left.appendTo(buffer, 0);
            buffer.append(")");
        }

        buffer.append(getOperator());

        if (right.precedence() >= opPrec) {
            right.appendTo(buffer, opPrec);
        }else {
            buffer.append("(");
            right.appendTo(buffer, 0);
            buffer.append(")");
        }

    }

    @Override
    public String format(boolean unicode) {
        String leftStr = left.format(unicode);
        int leftPrece = left.precedence();
        if (left instanceof RealValue && ((RealValue) left).signum() < 0) {
            leftPrece = Math.min(150, leftPrece);
        }
        // Same rules as appendTo: a base at precedence 180 or below is wrapped, and so is an
        // exponent below 180.
        if (leftPrece <= 180) {
            leftStr = "(" + leftStr + ")";
        }

        String rightStr = right.format(unicode);
        if (right.precedence() < 180) {
            rightStr = "(" + rightStr + ")";
        }

        return leftStr + "^" + rightStr;
    }

    public Power(Expression left, Expression right, AnchorToken anchor) {
        super(left, right, anchor);
    }

    @Override
    public Expression simplify() throws EvalException {
        return powerSimplifier.combinePair(((Expression) left), ((Expression) right));
    }

    @Override
    public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
        return powerMapper.applyTo(((Expression) left), ((Expression) right), ctx);
    }

    public static LimitValue evaluatePower(LimitValue leftLimit, LimitValue rightLimit, LimitPoint point, Expression leftExpr, Expression rightExpr) throws EvalException {

        // Limit of the exponent; the indeterminate branches reassign it to the limit of
        // ln(base)·exponent.
        Expr godaExpr = rightLimit.getValue();


        Expr limit = leftLimit.getValue();

        // whether the base evaluates to a number without any bindings
        boolean numericEval = false;
        // A base that evaluates with an empty context is a constant; an EvalException just leaves
        // the flag false.
        try {
            leftExpr.evaluateNumeric(new EvalContext());
            numericEval = true;
        } catch (EvalException ignored) {
        }

        // Exponent tends to zero.
        if (NumberUtils.isZero(godaExpr)) {
            if (numericEval) {


                // Constant zero base: approaching from the right gives 0, otherwise +∞.
                if (leftLimit.isZero()) {


                    if (point.isRight()) {
                        return LimitValue.ZERO;
                    }


                    return LimitValue.POSITIVE_INFINITY;
                }


                // Nonzero constant base: its value, coerced to the exponent's type, is raised to
                // the exponent's limit, so 5^0 gives 1.
                Expr pow = godaExpr.coerceTo(limit).pow(godaExpr);
                return new LimitValue(pow);
            }



            // A varying base with a finite limit is handled the same way.
            if (leftLimit.isFinite()) {
                Expr pow = godaExpr.coerceTo(limit).pow(godaExpr);
                return new LimitValue(pow);
            }


            // A base that is neither finite nor infinite: a bounded (limited) base gives 1, NaN is
            // passed on, and anything else is NaN.
            if (!leftLimit.isInfinite()) {
                if (leftLimit.isLimited()) {
                    return new LimitValue(BigIntValue.ONE);
                }
                if (leftLimit.isNaN()) {
                    return leftLimit;
                }
                return LimitValue.NAN;
            }


            // Base tends to infinity, the ∞^0 form; once the point's level reaches 5, NaN is
            // returned instead of nesting further.
            if (point.getLevel() >= 5) {
                return LimitValue.NAN;
            }

            // evaluate the limit of e^(ln(base) * exponent) one level deeper
            LimitPoint newPoint = point.nextLevel();
            // Example: x^(1/x) as x → ∞ gives ln(x)·(1/x) → 0, so the result is e^0 = 1.
            LnFunction log = new LnFunction(leftExpr);
            Expression newExpr = new Multiplication2(log, rightExpr).simplify();
            LimitValue newLimitValue = newExpr.evaluateWith(newPoint);

            // Mapping back through e: a finite c gives e^c, exactly the Euler constant when c is
            // one; a bounded range [lo, hi] gives [e^lo, e^hi]; −∞ gives 0; any other result, such
            // as +∞, is returned as it is.
            if (newLimitValue.isFinite()) {
                godaExpr = newLimitValue.getValue();



                if (NumberUtils.isOne(godaExpr)) {
                    newLimitValue = new LimitValue(algebra2.Expr.Factory.fromConstant(EulerNumber.INSTANCE));
                } else {
                    newLimitValue = new LimitValue(Exponential.exponentialMapper.transformNumber(godaExpr));
                }
            } else if (newLimitValue.isLimited()) {
                RealValue lower = newLimitValue.getLowerLimit();
                RealValue upper = newLimitValue.getUpperLimit();
                newLimitValue = new LimitValue(Exponential.exponentialMapper.transformInteger(lower),
                        Exponential.exponentialMapper.transformInteger(upper));
            } else if (newLimitValue.isInfinite() && newLimitValue.getSignum() < 0) {
                newLimitValue = LimitValue.ZERO;
            }
            return newLimitValue;
        }


        // Finite nonzero exponent.
        if (rightLimit.isFinite()) {





            // A fractional exponent with an even denominator (bit 0 clear), such as 1/2, gives NaN
            // on a negative base. A zero sign is settled by evaluating the base at the point.
            if (godaExpr instanceof Fraction) {
                if (!((Fraction) godaExpr).getDenominator().testBit(0)) {
                    // A zero limit sign is replaced by the sign of the base evaluated at the point
                    // itself; exponent 1/2 with a base tending to −3 returns NaN.
                    int signum = leftLimit.getSignum();
                    if (signum == 0) {
                        signum = Multiplication.safeEvaluate(point, leftExpr);
                    }
                    if (signum < 0) {
                        return LimitValue.NAN;
                    }
                }
            }


            // An exponent of one leaves the base's limit untouched.
            if (godaExpr.isSameValue(BigIntValue.ONE)) {
                return leftLimit;
            }


            // Finite base: outside the zero-base, negative-exponent case below, the result is the
            // plain value power, so a base → 2 with exponent → 3 gives 8.
            if (leftLimit.isFinite()) {


                // A base tending to zero under a negative exponent is rebuilt as (1·base) with the
                // negated exponent and evaluated again at the same point.
                if (leftLimit.isZero() && rightLimit.getSignum() < 0) {
                    Expr negated = godaExpr.negate();

                    if (negated.isSameValue(BigIntValue.ONE)) {
                        Expression newExpr = new Multiplication(BigIntValue.ONE, leftExpr);
                        return newExpr.evaluateWith(point);
                    }else {

                        Expression newExpr = new Power(new Multiplication(BigIntValue.ONE, leftExpr),
                                negated);
                        return newExpr.evaluateWith(point);
                    }
                }

                Expr pow = godaExpr.coerceTo(limit).pow(godaExpr);
                return new LimitValue(pow);
            }


            // Past this check the base is infinite; any other non-finite base gives NaN.
            if (!leftLimit.isInfinite()) {

                return LimitValue.NAN;
            }
            Growth growth = leftLimit.getGrowth();
            // Without a growth rate, the limit values are powered directly.
            if (growth == null) {

                Expr pow = godaExpr.coerceTo(limit).pow(godaExpr);
                return new LimitValue(pow);
            }
            // An infinite base under a negative exponent tends to 0, as x^-2 does when x → ∞.
            if (godaExpr.signum() < 0) {

                return LimitValue.ZERO;
            }

            // Raises the growth to the exponent; a null result falls back to powering the values.
            Growth substituted = growth.pow(godaExpr);
            if (substituted == null) {
                Expr coe = godaExpr.coerceTo(limit).pow(godaExpr);
                return new LimitValue(coe);
            }
            // When the power changes the growth's order, the infinity takes the opposite of the
            // base's sign; otherwise the base's sign is kept.
            if (substituted.order() != growth.order()) {
                return LimitValue.infiniteWithGrowth(-leftLimit.getSignum(), substituted);
            }
            return LimitValue.infiniteWithGrowth(leftLimit.getSignum(), substituted);
        }


        // Exponent tends to ±∞; an exponent limit that is neither finite nor infinite gives NaN,
        // and so does a base limit that is not real.
        if (!rightLimit.isInfinite()) {
            return LimitValue.NAN;
        }

        if (!(limit instanceof RealValue)) {
            return LimitValue.NAN;
        }
        RealValue real = (RealValue) limit;
        // gteM1 and gteOne hold the base compared with −1 and with 1: negative means below, zero
        // means equal.
        int gteM1 = real.compareTo3(BigIntValue.ONE.negate());
        int gteOne = real.compareTo3(BigIntValue.ONE);



        // Exponent → +∞: below −1 is NaN, exactly −1 stays within [−1, 1], inside (−1, 1) decays
        // to 0, above 1 grows to +∞, and exactly 1 is the 1^∞ form.
        if (rightLimit.getSignum() > 0) {
            if (gteM1 < 0) {
                return LimitValue.NAN;
            } else if (gteM1 == 0) {
                return new LimitValue(BigIntValue.ONE.negate(), BigIntValue.ONE);
            } else if (gteOne < 0) {
                return LimitValue.ZERO;
            } else if (gteOne == 0) {
                // 1^∞ form, returning +∞ at the level limit and otherwise using the same
                // e^(ln·exponent) mapping as the ∞^0 case; (1 + 1/x)^x gives x·ln(1 + 1/x) → 1 and
                // so exactly e.
                if (point.getLevel() >= 5) {
                    return LimitValue.POSITIVE_INFINITY;
                }
                LimitPoint newPoint = point.nextLevel();
                LnFunction log = new LnFunction(leftExpr);
                Expression newExpr = new Multiplication2(log, rightExpr).simplify();
                LimitValue newLimitValue = newExpr.evaluateWith(newPoint);

                if (newLimitValue.isFinite()) {
                    godaExpr = newLimitValue.getValue();



                    if (NumberUtils.isOne(godaExpr)) {
                        newLimitValue = new LimitValue(algebra2.Expr.Factory.fromConstant(EulerNumber.INSTANCE));
                    } else {
                        newLimitValue = new LimitValue(Exponential.exponentialMapper.transformNumber(godaExpr));
                    }
                } else if (newLimitValue.isLimited()) {
                    RealValue lower = newLimitValue.getLowerLimit();
                    RealValue upper = newLimitValue.getUpperLimit();
                    newLimitValue = new LimitValue(Exponential.exponentialMapper.transformInteger(lower),
                            Exponential.exponentialMapper.transformInteger(upper));
                } else if (newLimitValue.isInfinite() && newLimitValue.getSignum() < 0) {
                    newLimitValue = LimitValue.ZERO;
                }
                return newLimitValue;
            }else {
                return LimitValue.POSITIVE_INFINITY;
            }
        }else {
            // Exponent → −∞: below −1 gives 0, exactly −1 stays within [−1, 1], a negative base
            // above −1 is NaN, a base in [0, 1) grows to +∞, above 1 gives 0, and exactly 1 is
            // again the 1^∞ form.
            if (gteM1 < 0) {
                return LimitValue.ZERO;
            }else if (gteM1 == 0) {
                return new LimitValue(BigIntValue.ONE.negate(), BigIntValue.ONE);
            } else if (real.signum() < 0) {
                return LimitValue.NAN;
            } else if (gteOne < 0) {
                return LimitValue.POSITIVE_INFINITY;
            }else if (gteOne == 0) {
                // At the level limit this direction returns 0; otherwise the product's limit is
                // mapped back through e as in the other two indeterminate branches.
                if (point.getLevel() >= 5) {
                    return LimitValue.ZERO;
                }
                LimitPoint newPoint = point.nextLevel();
                LnFunction log = new LnFunction(leftExpr);
                Expression newExpr = new Multiplication2(log, rightExpr).simplify();
                LimitValue newLimitValue = newExpr.evaluateWith(newPoint);

                if (newLimitValue.isFinite()) {
                    godaExpr = newLimitValue.getValue();



                    if (NumberUtils.isOne(godaExpr)) {
                        newLimitValue = new LimitValue(algebra2.Expr.Factory.fromConstant(EulerNumber.INSTANCE));
                    } else {
                        newLimitValue = new LimitValue(Exponential.exponentialMapper.transformNumber(godaExpr));
                    }
                } else if (newLimitValue.isLimited()) {
                    RealValue lower = newLimitValue.getLowerLimit();
                    RealValue upper = newLimitValue.getUpperLimit();
                    newLimitValue = new LimitValue(Exponential.exponentialMapper.transformInteger(lower),
                            Exponential.exponentialMapper.transformInteger(upper));
                } else if (newLimitValue.isInfinite() && newLimitValue.getSignum() < 0) {
                    newLimitValue = LimitValue.ZERO;
                }
                return newLimitValue;
            }else {
                return LimitValue.ZERO;
            }
        }
    }



    /**
     * Simplifier for powers: combinePair computes two plain numbers, and combineFallback handles
     * everything else.
     */
    public static final class PowerBuilder extends PairCombiner {

        public PowerBuilder() {
            super(powerMapper);
        }

        @Override
        public Node rewrite(Node left, Node right) throws EvalException {
            // Node-typed entry point; casts both sides and forwards to combinePair.
            return combinePair((Expression) left, (Expression) right);
        }

        @Override
        public Expression combineFallback(Expression left, Expression right) throws EvalException {


            if (right instanceof Expr) {
                Expr expRight = (Expr) right;
                // x^0 is 1 and x^1 is x here for any base, including a zero one.
                if (NumberUtils.isZero(expRight)) {
                    return BigIntValue.ONE;
                }
                if (NumberUtils.isOne(expRight)) {
                    return left;
                }


                if (expRight instanceof RealValue) {
                    RealValue real = (RealValue) expRight;

                    // A NamedFunction base becomes a locked PowerProduct; a negative exponent is
                    // stored as the reciprocal of the positive power, so f^-2 becomes 1/f^2.
                    if (left instanceof NamedFunction) {
                        PowerProduct product = new PowerProduct();
                        if (real.signum() < 0) {
                            return (Expression) product.multiplyPower((NamedFunction) left, real.negate2())
                                    .reciprocal().lock();
                        }
                        return product.multiplyPower((NamedFunction) left, real).lock();
                    }

                    if (PolyUtils.isPolynomialLike(left)) {

                        // small integer powers are expanded
                        if (NumberUtils.isInteger(real)) {
                            // Integer exponents with absolute value up to 20 are expanded in
                            // generic form, with a negative one giving the reciprocal of the
                            // expansion; the bound also keeps intValue exact.
                            BigInteger v = NumberUtils.toInteger(real).getValue();
                            if (Math.abs(v.doubleValue()) <= 20.0) {
                                algebra2.Expression generic = PolyUtils.powerOfGeneric(PolyUtils.toGeneric(left),
                                        Math.abs(v.intValue()));
                                return (Expression) (expRight.signum() < 0 ? generic.reciprocal() : generic).lock();
                            }
                        } else if (real.signum() < 0) {
                            algebra2.Expression generic = PolyUtils.toGeneric(left);


                            if (generic instanceof algebra2.Expression) {
                                algebra2.Expression normalized = generic.reciprocal();
                                return new Power((Expression) normalized.lock(), real.negate2());
                            }
                        }
                    }
                }
            }
            // Any case not handled above stays an unevaluated Power of the simplified sides.
            return new Power(left, right);
        }

        @Override
        public Expression combinePair(Expression left, Expression right) throws EvalException {
            // Both sides are simplified first, so the checks below see reduced forms.
            Expression leftExpr = left.simplify();
            Expression rightExpr = right.simplify();

            // Only two numbers with a non-Fraction exponent are computed here; a Fraction exponent
            // such as 1/2 goes to combineFallback instead.
            if (!(leftExpr instanceof Expr) || !(rightExpr instanceof Expr)
                    || rightExpr instanceof Fraction) {
                return combineFallback(leftExpr, rightExpr);
            }
            Expr rightV = (Expr) rightExpr;
            // The base is coerced to the exponent's number type before pow, and the result is
            // simplified.
            Expr leftV = rightV.coerceTo((Expr) leftExpr);
            return powerMapper.combine(leftV, rightV).simplify();
        }
    }
}
