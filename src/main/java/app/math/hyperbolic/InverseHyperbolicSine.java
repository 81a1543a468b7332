/*
 * Represents arsinh as a node named "arsinh". transformNumber evaluates √(x²+1) through a Sqrt
 * node, adds x, and takes the natural log with the shared log transformer; there is no branch on
 * the number's type. derive applies the chain rule to an expression built from √(x²+1). Limits use
 * the plain value because there are no special points.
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
import expr.Power;
import expr.Sqrt;
import calc.expr.NumberUtils;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * Inverse hyperbolic sine function<br>
 * <br>
 * arsinh(<em>x</em>) = log(x + &radic;<em>x</em><sup>2</sup> + 1)
 */
public class InverseHyperbolicSine extends FunctionNode {

	public InverseHyperbolicSine(Expression a) {
		super("arsinh", a);
	}

	@Override
	protected Expression rebuild(Expression a) {
		return new InverseHyperbolicSine(a);
	}

	@Override
	protected Expr transformNumber(Expr number) throws EvalException {
		// Example: x = 1 gives √2 ≈ 1.4142 and ln(2.4142) ≈ 0.8814; x = 0 gives ln 1 = 0.
		Expr tmp = new Sqrt(number.multiply(number).add(BigIntValue.ONE))
				.evaluateNumeric(null);
		return LnFunction.logOperation.transformNumber(tmp.add(number));
	}

	@Override
	protected Expression derive(Expression derivative) {
		// A zero inner derivative short-circuits to zero, one returns the built expression alone,
		// and any other value is multiplied on.
		if (NumberUtils.isZero(derivative)) {
			return BigIntValue.ZERO;
		}
		Expression tmp = new Multiplication(BigIntValue.ONE, new Sqrt(
				new AddExpression(new Power((Expression) argument, BigIntValue.TWO), BigIntValue.ONE)));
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
		return new InverseHyperbolicSine(a);
	}

	public InverseHyperbolicSine(Expression argument, Options options) {
		super("arsinh", argument, options);
	}
}
