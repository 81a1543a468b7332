/*
 * Natural logarithm node that also resolves equations of the form ln(arg) = value. The shared
 * logOperation transformer does the numeric work: reals use Math.log, or log1p near 1, negative
 * reals get imaginary part π, and complex inputs use their modulus and argument. Simplification
 * cancels ln(e) and ln of an Exponential. Limits at zero are handled before the transformer is
 * called.
 */
package expr;

import algebra2.Sum4;
import app.terms.EmptySet;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.Options;
import eval.Assignment;
import eval.EvalException;
import eval.Resolver;
import java.util.SortedMap;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * Natural logarithm ln(x); a negative argument gives a complex result.
 */
public class LnFunction extends FunctionNode implements Resolver {

    /**
     * Every result whose magnitude is below 1e-14 is snapped to exactly 0.0. For example, ln(1)
     * comes out as 0 rather than a rounding residue.
     */
    public static final NumberTransformer logOperation = new NumberTransformer() {

        @Override
        public Expr transformRational(ComplexValue value) {
            double r = NumberUtils.toDouble(value.getReal());
            double i = NumberUtils.toDouble(value.getImaginary());
            double mod = Math.hypot(r, i);
            // atan2 gives the principal argument. For the input i, the modulus is 1 and the
            // argument is π/2, so the result is 0 + (π/2)i.
            double arg = Math.atan2(i, r);
            double ln = Math.log(mod);
            return new ComplexValue(new DoubleValue(Math.abs(ln) < 0.00000000000001 ? 0.0D : ln), new DoubleValue(arg));
        }

        @Override
        public Expr transformInteger(RealValue value) {
            double v = NumberUtils.toDouble(value);
            double result;

            // For v < 0, ln(v) = ln(-v) + πi. For example, -1 gives ln 1 = 0, snapped below, plus
            // πi.
            if (v < 0.0D) {
                double natural = Math.log(-v);

                if (Math.abs(natural) < 0.00000000000001D) {
                    natural = 0.0D;
                }
                return new ComplexValue(new DoubleValue(natural), ConstantValue.PI_VALUE);
            }
            // arguments close to 1 go through log1p
            if (Math.abs(v - 1.0D) < 0.01D) {
                // The subtraction of one is done on the exact value before conversion to double,
                // so v = 1.001 passes 0.001 to log1p.
                result = Math.log1p(NumberUtils.toDouble(value.subtract(BigIntValue.ONE)));
            } else {
                result = Math.log(v);
            }
            return new DoubleValue(Math.abs(result) < 0.00000000000001D ? 0.0D : result);
        }
    };

    public LnFunction(Expression operand) {
        super("ln", operand);
    }

    @Override
    protected Expression rebuild(Expression operand) {
        return new LnFunction(operand);
    }

    /**
     * Inverts ln(arg) = newArgument into arg = e^newArgument. When newArgument is a number equal
     * to one, the answer is the constant e itself instead of an Exponential node.
     */
    @Override
    public Assignment resolve(Expression newArgument) {
        if (newArgument instanceof Expr && NumberUtils.isOne(newArgument)) {
            return new Assignment((Expression) this.argument, EulerNumber.INSTANCE);
        }
        return new Assignment((Expression) this.argument, new Exponential(newArgument));
    }

    @Override
    protected Expr transformNumber(Expr value) throws EvalException {
        return logOperation.transformNumber(value);
    }

    @Override
    protected Expression derive(Expression derivative) {
        // A zero inner derivative returns the integer zero at once instead of building a product.
        if (NumberUtils.isZero(derivative)) {
            return BigIntValue.ZERO;
        }
        return new Multiplication(derivative, (Expression) this.argument);
    }

    @Override
    public Assignment getDefault() {
        // Fallback assignment mapping the argument to the empty set.
        return new Assignment((Expression) this.argument, EmptySet.EMPTY);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue value, LimitPoint limitPoint) throws EvalException {
        // Zero has no logarithm. The right-hand side yields LimitValue.NEGATIVE_INFINITY and any other
        // approach gives NaN.
        if (NumberUtils.isZero(value.getValue())) {
            // Only a right-hand approach to zero gives negative infinity. Every other kind of
            // approach yields NaN.
            return limitPoint.isRight() ? LimitValue.NEGATIVE_INFINITY : LimitValue.NAN;
        } else {
            return new LimitValue(logOperation.transformNumber(value.getValue()));
        }
    }

    @Override
    protected Expression simplifyOperand(Expression subExpression) throws EvalException {
        // Only an EulerNumber among number nodes is rewritten, to 1. Every other number node falls
        // through and is wrapped again in ln.
        if (subExpression instanceof NumberNode) {
            if (subExpression instanceof EulerNumber) {
                return BigIntValue.ONE;
            }
        } else if (subExpression instanceof Sum4) {
            Sum4 sum = (Sum4) subExpression;
            // This rewrite needs a constant of one, no root terms and exactly one term keyed by
            // EulerNumber. The value of that term is then simplified and returned.
            if (NumberUtils.isOne(sum.getConstant()) && sum.getRootTerms().isEmpty()) {
                SortedMap<NumberNode, algebra2.Expr> terms = sum.getTerms();
                if (terms.size() == 1) {
                    NumberNode node = terms.firstKey();
                    if (node instanceof EulerNumber) {
                        return terms.get(node).simplify();
                    }
                }
            }
        } else if (subExpression instanceof Exponential) {
            // ln of an Exponential cancels to its operand.
            return (Expression) ((Exponential) subExpression).getOperand();
        }
        return new LnFunction(subExpression);
    }

    public LnFunction(Expression operand, Options options) {
        super("ln", operand, options);
    }
}
