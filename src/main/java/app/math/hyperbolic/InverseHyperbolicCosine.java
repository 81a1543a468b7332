/*
 * Represents arcosh as a node named "arcosh". transformNumber evaluates √(x+1) and √(x−1)
 * separately through Sqrt nodes, multiplies them, and feeds x plus that product to the shared
 * natural-log transformer. derive builds its expression from the same two square roots and applies
 * the chain rule with the inner derivative. Limits use the plain value, with no special points.
 */
package app.math.hyperbolic;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import config.Options;
import eval.EvalException;
import expr.AddExpression;
import expr.Expression;
import expr.FunctionNode;
import expr.LnFunction;
import expr.Multiplication;
import expr.Multiplication2;
import expr.Sqrt;
import expr.Subtraction;
import calc.expr.NumberUtils;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * Inverse hyperbolic cosine function<br>
 * <br>
 * arcosh(<em>x</em>) = log(<em>x</em> + &radic;(<em>x</em> +
 * 1)&radic;(<em>x</em> - 1))
 */
public class InverseHyperbolicCosine extends FunctionNode {

    public InverseHyperbolicCosine(Expression a) {
        super("arcosh", a);
    }

    @Override
    protected Expression rebuild(Expression a) {
        return new InverseHyperbolicCosine(a);
    }

    @Override
    protected Expr transformNumber(Expr number) throws EvalException {
        // Example: x = 2 gives √3 ≈ 1.7321 and √1 = 1, so ln(2 + 1.7321) ≈ 1.3170; at x = 1 the
        // second root is 0 and the result is ln 1 = 0.
        Expr a1 = new Sqrt(number.add(BigIntValue.ONE)).evaluateNumeric(null);
        Expr a2 = new Sqrt(number.subtract(BigIntValue.ONE)).evaluateNumeric(null);
        return LnFunction.logOperation.transformNumber(a1.multiply(a2).add(number));
    }

    @Override
    protected Expression derive(Expression derivative) {
        // A zero inner derivative short-circuits to zero, one returns the built expression, and
        // any other value is multiplied on.
        if (NumberUtils.isZero(derivative)) {
            return BigIntValue.ZERO;
        }
        Expression tmp = new Multiplication(BigIntValue.ONE, //
                new Multiplication2(new Sqrt(new Subtraction((Expression) argument, BigIntValue.ONE)), //
                        new Sqrt(new AddExpression((Expression) argument, BigIntValue.ONE))));
        if (NumberUtils.isOne(derivative)) {
            return tmp;
        }
        return new Multiplication2(tmp, derivative);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue c, LimitPoint point)
            throws EvalException {
        // Every point, including x = 1, goes straight to transformNumber.
        return new LimitValue(transformNumber(c.getValue()));
    }

    @Override
    protected Expression simplifyOperand(Expression a) {
        return new InverseHyperbolicCosine(a);
    }

    public InverseHyperbolicCosine(Expression argument, Options options) {
        super("arcosh", argument, options);
    }
}
