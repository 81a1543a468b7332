/*
 * Represents the floor function, rounding toward negative infinity. Numeric rounding goes through
 * the shared floorOps strategy, which transformNumber delegates to. simplifyOperand folds a
 * numeric argument to its floor straight away and keeps a symbolic one wrapped in a new Floor. For
 * one-sided limits, evaluateWithDomain checks whether the argument's limit is an integer and, if
 * so, uses the sign of the argument's derivative to decide whether the argument reaches that
 * integer from below.
 */
package expr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class Floor extends FunctionNode {
    public Floor(Expression argument) {
        // The constructors differ only in whether options are passed on; rebuild and
        // simplifyOperand create nodes without options.
        super("floor", argument);
    }

    public Floor(Expression argument, config.Options options) {
        super("floor", argument, options);
    }

    @Override
    protected Expression rebuild(Expression arg) {
        return new Floor(arg);
    }

    @Override
    protected calc.expr.Expr transformNumber(calc.expr.Expr arg) throws eval.EvalException {
        return floorOps.transformNumber(arg);
    }

    @Override
    protected Expression derive(Expression arg) throws eval.EvalException {
        // The derivative is defined only when the given expression is numerically zero; every
        // other input throws "Cannot derive".
        if (calc.expr.NumberUtils.isZero(arg)) {
            return calc.expr.BigIntValue.ZERO;
        }
        throw new eval.EvalException("Cannot derive");
    }

    @Override
    protected limits.LimitValue evaluateWithDomain(limits.LimitValue limit, limits.LimitPoint point) throws eval.EvalException {
        calc.expr.Expr resultValue = limit.getValue();
        // At an integer limit the floor jumps, so the direction of approach decides the result.
        // For example, floor(-x) as x→0+ has derivative -1, so the argument reaches 0 from below
        // and the result is floor(-1) = -1 rather than 0.
        if (calc.expr.NumberUtils.isInteger(resultValue)) {
            limits.LimitValue deriv = ((Expression) argument).derivative(point.getVariable()).evaluateWith(point);
            if (point.isRight()) {
                if (deriv.getSignum() < 0) {
                    return new limits.LimitValue(transformNumber(resultValue.subtract(calc.expr.BigIntValue.ONE)));
                }
            } else {
                // From the left with a positive derivative the argument also reaches the integer
                // from below, as in floor(x) as x→2-, which gives 1.
                if (deriv.getSignum() > 0) {
                    return new limits.LimitValue(transformNumber(resultValue.subtract(calc.expr.BigIntValue.ONE)));
                }
            }
        }
        // A non-integer limit, or an integer reached from above, uses the plain floor of the limit
        // value.
        return new limits.LimitValue(transformNumber(resultValue));
    }

    /**
     * Shared rounding strategy for floor, used by transformNumber here and available to other code
     * through the public field.
     */
    public static final RoundFunction.RoundingStrategy floorOps = new RoundFunction.RoundingStrategy() {
        @Override
        public BigInteger toInteger(BigDecimal value) {
            return value.setScale(0, RoundingMode.FLOOR).toBigInteger();
        }

        @Override
        public BigInteger divideRound(BigInteger n1, BigInteger n2) {
            // divideAndRemainder truncates toward zero, so a negative remainder means the quotient
            // is one too high. For n1 = -7 and n2 = 2 the quotient is -3 with remainder -1, and it
            // becomes -4.
            BigInteger[] rs = n1.divideAndRemainder(n2);
            if (rs[1].signum() < 0) {
                rs[0] = rs[0].subtract(BigInteger.ONE);
            }
            return rs[0];
        }
    };

    @Override
    protected Expression simplifyOperand(Expression arg) throws eval.EvalException {
        if (arg instanceof calc.expr.Expr) {
            return transformNumber((calc.expr.Expr) arg);
        }
        return new Floor(arg);
    }
}
