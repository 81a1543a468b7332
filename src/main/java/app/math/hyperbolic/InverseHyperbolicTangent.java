/*
 * Represents artanh as a node named "artanh". transformNumber forms (x+1)/(1−x), computing the
 * denominator as −x+1, then takes its natural log through the shared transformer and halves it.
 * derive applies the chain rule to an expression built from 1 − x². evaluateWithDomain passes
 * every limit value straight to transformNumber.
 */
package app.math.hyperbolic;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import config.Options;
import eval.EvalException;
import expr.Expression;
import expr.FunctionNode;
import expr.LnFunction;
import expr.Multiplication;
import expr.Multiplication2;
import expr.Power;
import expr.Subtraction;
import calc.expr.NumberUtils;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * Inverse hyperbolic tangent function<br>
 * <br>
 * artanh(<em>x</em>) = 1/2 log((<em>x</em> + 1)/(1 - <em>x</em>))
 */
public class InverseHyperbolicTangent extends FunctionNode {

    public InverseHyperbolicTangent(Expression a) {
        super("artanh", a);
    }

    @Override
    protected Expression rebuild(Expression a) {
        return new InverseHyperbolicTangent(a);
    }

    @Override
    protected Expr transformNumber(Expr number) throws EvalException {
        Expr tmp = number.add(BigIntValue.ONE)//
                .divide(number.negate().add(BigIntValue.ONE));
        // Example: x = 0.5 gives 1.5/0.5 = 3, and ln 3 ≈ 1.0986 halved is ≈ 0.5493; x = 0 gives ln
        // 1 = 0.
        return LnFunction.logOperation.transformNumber(tmp).divide(BigIntValue.TWO);
    }

    @Override
    protected Expression derive(Expression derivative) {
        // A zero inner derivative gives zero, one returns the built expression, and any other
        // value is multiplied on.
        if (NumberUtils.isZero(derivative)) {
            return BigIntValue.ZERO;
        }
        Expression tmp = new Multiplication(BigIntValue.ONE, //
                new Subtraction(BigIntValue.ONE, new Power((Expression) argument, BigIntValue.TWO)));
        if (NumberUtils.isOne(derivative)) {
            return tmp;
        }
        return new Multiplication2(tmp, derivative);
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue c, LimitPoint point)
            throws EvalException {
        return new LimitValue(transformNumber(c.getValue()));
    }

    @Override
    protected Expression simplifyOperand(Expression a) {
        return new InverseHyperbolicTangent(a);
    }

    public InverseHyperbolicTangent(Expression argument, Options options) {
        super("artanh", argument, options);
    }
}
