/*
 * Ceiling node that folds numeric operands to their ceiling through the shared CEILING_ROUNDING
 * strategy. derive returns zero only when handed a zero derivative and throws otherwise. Limits at
 * integer values use the sign of the operand's derivative to decide which side the argument
 * approaches from.
 */
package expr;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.Options;
import eval.EvalException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import limits.LimitPoint;
import limits.LimitValue;

public class Ceil extends FunctionNode {
    /**
     * Ceiling strategy that transformNumber applies through RoundFunction.RoundingStrategy.transformNumber.
     */
    public static final RoundFunction.RoundingStrategy CEILING_ROUNDING = new RoundFunction.RoundingStrategy() {

        @Override
        public BigInteger toInteger(BigDecimal dec) {
            return dec.setScale(0,RoundingMode.CEILING).toBigInteger();
        }

        @Override
        public BigInteger divideRound(BigInteger arg, BigInteger div) {
            // divideAndRemainder truncates toward zero and gives the remainder the dividend's
            // sign, so a positive remainder means a fraction was dropped. With divisor 2: 7 gives
            // 3 rest 1, raised to 4; -7 gives -3 rest -1, kept as -3.
            BigInteger[] result = arg.divideAndRemainder(div);
            if (result[1].signum() > 0) result[0] = result[0].add(BigInteger.ONE);
            return result[0];
        }           
    };
    
    
    public Ceil(Expression argument) {
        super("ceil",argument);
    }

    public Ceil(Expression argument, Options opt) {
        super("ceil",argument,opt);
    }

    @Override
    protected Expression rebuild(Expression operand) {
        return new Ceil(operand);
    }
      
    @Override
    protected Expr transformNumber(Expr value) throws EvalException {
        return CEILING_ROUNDING.transformNumber(value);
    }

    @Override
    protected Expression derive(Expression der) throws EvalException {
        // must be zero
        if (!NumberUtils.isZero(der)) throw new EvalException("Cannot derive");
        return BigIntValue.ZERO;
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue limit, LimitPoint point) throws EvalException {
        Expr value = limit.getValue();
        // At an integer n, the one-sided limit of the ceiling depends on whether the argument
        // reaches n from above or below, which the sign of its derivative at the point tells.
        if (NumberUtils.isInteger(value)) {
            Expression derivative = ((Expression) argument).derivative(point.getVariable());
            LimitValue ldResult = derivative.evaluateWith(point);
            // From the right with a rising argument, the argument sits just above n, so the result
            // is n+1: for x→2+ with argument x the value 2 becomes 3.
            if (point.isRight()) {
                int sgn = ldResult.getSignum();
                if (sgn > 0) {
                    value = value.add(BigIntValue.ONE);
                    return new LimitValue(transformNumber(value));
                }
            }
            else {
                int sgn = ldResult.getSignum();
                // From the left with a falling argument, the argument again comes down onto n from
                // above, giving n+1.
                if (sgn < 0) {
                    value = value.add(BigIntValue.ONE);
                    return new LimitValue(transformNumber(value));
                }
                
            }
        }
        // Non-integer values and every other integer case (zero derivative, or the argument
        // arriving from below) take the plain ceiling.
        return new LimitValue(transformNumber(value));
    }

    @Override
    protected Expression simplifyOperand(Expression newArg) throws EvalException {
        // A numeric operand is folded to its ceiling at once; anything else stays wrapped in a new
        // Ceil.
        if (newArg instanceof Expr) return transformNumber((Expr)newArg);
        return new Ceil(newArg);
    }
}
