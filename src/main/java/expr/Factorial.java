/*
 * Postfix factorial node giving an exact integer factorial for non-negative integers, a double
 * through the gamma function Γ(n+1) for other reals, and NaN for values with a nonzero imaginary
 * part. simplify, numeric evaluation and limits all go through factorialMapper, so they agree on
 * every number.
 */
package expr;

import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.ExpressionMetadata;
import eval.EvalContext;
import eval.EvalException;
import eval.UnsupportedOpException;
import eval.Variable;
import limits.Derivative;
import limits.LimitPoint;
import limits.LimitValue;
import numeric.Gamma;

public class Factorial extends UnaryOperation {
    public static final NumberTransformer factorialMapper = new NumberTransformer() {
        @Override
        public Expr transformRational(ComplexValue r) throws EvalException {
            // A complex value with zero imaginary part is treated as its real part; any other
            // complex input gives NaN.
            if (NumberUtils.isZero(r.getImaginary())) {
                return transformInteger(r.getReal());
            }
            return DoubleValue.NAN;
        }

        @Override
        public RealValue transformInteger(RealValue n) throws EvalException {
            // Exact path with no rounding: 5 becomes 120 through the integer factorial.
            if (NumberUtils.isInteger(n) && n.signum() >= 0) {
                return NumberUtils.toInteger(n).factorial();
            }

            // non-integer arguments go through the gamma function
            double ag = NumberUtils.toDouble(n.add(BigIntValue.ONE));
            // n + 1 is formed before converting to double, so 0.5 gives Γ(1.5) ≈ 0.886; an
            // infinite or NaN argument returns NaN without calling Gamma.
            if (Double.isInfinite(ag) || Double.isNaN(ag)) {
                return DoubleValue.NAN;
            }
            double value = Gamma.gamma(ag);
            return new DoubleValue(value);
        }
    };

    public Factorial(Expression operand) {
        super(operand);
    }

    @Override
    public Expression derivative(Variable e) throws EvalException {
        if (operand == null) {
            throw new EvalException();
        }

        // When the operand's derivative is zero the result is zero right away.
        if (NumberUtils.isZero(((Expression) operand).derivative(e))) {
            return BigIntValue.ZERO;
        }
        return new Derivative(new AddExpression(((Expression) operand), BigIntValue.ONE)).derivative(e);
    }

    @Override
    protected Expression simplifyOperand(Expression operand) throws EvalException {
        throw new UnsupportedOpException("Not implemented");
    }

    @Override
    protected LimitValue combineOperand(LimitValue operandLimit, LimitPoint point) throws EvalException {
        // The limit is the factorial of the operand's limit value, using the same mapper as
        // numeric evaluation.
        return new LimitValue(factorialMapper.transformNumber(operandLimit.getValue()));
    }

    @Override
    protected Expression newInstance(Expression operand) {
        return new Factorial(operand);
    }

    @Override
    public String getOperator() {
        return "!";
    }


    @Override
    public boolean isPrefix() {
        return false;
    }



    public Factorial(Expression operand, ExpressionMetadata metadata) {
        super(operand, metadata);
    }

    @Override
    public Expression simplify() throws EvalException {
        Expression operand = ((Expression) this.operand).simplify();
        // A numeric operand is replaced by its factorial value; otherwise the node is rebuilt
        // around the simplified operand.
        if (operand instanceof Expr) {
            return factorialMapper.transformNumber((Expr) operand);
        }
        return new Factorial(operand);
    }

    @Override
    public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
        return factorialMapper.evaluateNumber(((Expression) operand), ctx);
    }
}
