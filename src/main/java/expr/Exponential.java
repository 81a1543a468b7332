/*
 * Models e raised to one operand as a prefix unary node. Numeric evaluation and limits share
 * exponentialMapper, which computes e^(a+bi) in doubles and falls back to an exact power of the
 * constant E when the double overflows. Power's limit code reuses the same mapper. simplify folds
 * e^0 and e^1, and as a Resolver the node inverts to the natural log of a target value.
 */
package expr;

import algebra2.PolyUtils;
import app.terms.EmptySet;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.Decimal;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.ExpressionMetadata;
import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.Resolver;
import limits.LimitPoint;
import limits.LimitValue;
import java.math.BigDecimal;

public class Exponential extends UnaryOperation implements Resolver {
    /**
     * Constant used by both overflow fallbacks in exponentialMapper and exposed to the package
     * through getE.
     */
    private static final Decimal E = new Decimal(BigDecimal.valueOf(Math.E), true);

    public static final NumberTransformer exponentialMapper = new NumberTransformer() {
        @Override
        public Expr transformRational(ComplexValue r) {
            RealValue real = r.getReal();
            double re = NumberUtils.toDouble(real);
            double im = NumberUtils.toDouble(r.getImaginary());
            double magnitude = Math.exp(re);
            double cos = Math.cos(im);
            double sin = Math.sin(im);
            // The !isInfinite(re) test separates overflow from a truly infinite exponent: re =
            // 1000 overflows Math.exp and takes the exact branch, while re = +∞ stays on the
            // double path.
            if (Double.isInfinite(magnitude) && !Double.isInfinite(re)) {
                // e^re overflows a double, so keep it as an exact power of e
                RealValue factor = (RealValue) getE().pow(real);
                Expr result = new ComplexValue(factor.multiply(NumberUtils.fromDouble(cos, true)),
                        factor.multiply(NumberUtils.fromDouble(sin, true))).simplify2();
                return result;
            } else {
                RealValue a = new DoubleValue(magnitude * cos);
                RealValue b = new DoubleValue(magnitude * sin);
                ComplexValue result = new ComplexValue(a, b);
                return result.simplify2();
            }
        }

        @Override
        public Expr transformInteger(RealValue n) {
            double d = NumberUtils.toDouble(n);
            double value = Math.exp(d);
            if (Double.isInfinite(value) && !Double.isInfinite(d)) {
                return getE().pow(n);
            } else {
                return new DoubleValue(value);
            }
        }
    };

    public Exponential(Expression operand) {
        super(operand);
    }

    @Override
    public int precedence() {
        return 180;
    }

    @Override
    protected Expression simplifyOperand(Expression operand) {
        if (NumberUtils.isZero(operand)) {
            return BigIntValue.ZERO;
        }
        if (NumberUtils.isOne(operand)) {
            return this;
        }
        return new Multiplication2(this, operand);
    }

    @Override
    protected LimitValue combineOperand(LimitValue operandLimit, LimitPoint point) throws EvalException {
        // The limit is e raised to the operand's limit value, through the same mapper as numeric
        // evaluation.
        return new LimitValue(exponentialMapper.transformNumber(operandLimit.getValue()));
    }

    @Override
    protected Expression newInstance(Expression operand) {
        return new Exponential(operand);
    }

    @Override
    public Assignment resolve(Expression valueExpr) {
        return new Assignment(((Expression) operand), new LnFunction(valueExpr));
    }

    @Override
    public String getOperator() {
        return "e^";
    }

    @Override
    public Assignment getDefault() {
        return new Assignment(((Expression) operand), EmptySet.EMPTY);
    }

    static Decimal getE() {
        return E;
    }



    @Override
    public boolean isPrefix() {
        return true;
    }

    @Override
    public void appendTo(StringBuilder buffer, int level) {
        buffer.append("e^");
        if (operand.precedence() >= 180) {
            operand.appendTo(buffer, 180);
        }else {
            buffer.append("(");
            operand.appendTo(buffer, 0);
            buffer.append(")");
        }
    }

    @Override
    public String format(boolean unicode) {
        String operandStr = operand.format(unicode);
        if (operand.precedence() < 180) {
            operandStr = "(" + operandStr + ")";
        }

        return "e^" + operandStr;
    }

    public Exponential(Expression operand, ExpressionMetadata metadata) {
        super(operand, metadata);
    }

    @Override
    public Expression simplify() throws EvalException {
        Expression inner = ((Expression) operand).simplify();
        if (inner instanceof Expr) {
            // e^0 becomes the integer 1 and e^1 the Euler constant, checked only when the
            // simplified operand is a number.
            if (NumberUtils.isZero(inner)) {
                return BigIntValue.ONE;
            }
            if (NumberUtils.isOne(inner)) {
                return EulerNumber.INSTANCE;
            }
        }

        Expression result;
        // Reference comparison: when simplification hands back the same operand object, this node
        // is reused instead of rebuilt.
        if (inner == operand) {
            result = this;
        }else {
            result = new Exponential(inner);
        }

        // A result that PolyUtils counts as numeric is returned in its factor form.
        if (PolyUtils.isNumericLike(result)) {
            return PolyUtils.toFactor(result);
        }
        return result;
    }

    @Override
    public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
        return exponentialMapper.evaluateNumber(((Expression) operand), ctx);
    }
}
