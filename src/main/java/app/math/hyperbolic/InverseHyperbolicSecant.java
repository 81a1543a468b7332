/*
 * Represents arsech as a node named "arsech". transformNumber works on the reciprocal 1/x: it
 * evaluates √(1/x+1) and √(1/x−1) through Sqrt nodes, multiplies them, adds 1/x, and takes the
 * natural log with the shared transformer. derive builds its result from the argument and x+1 with
 * the usual chain-rule shortcuts. evaluateWithDomain keeps zero away from the reciprocal step.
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
 * Inverse hyperbolic secant<br>
 * <br>
 * arsech(<em>x</em>) = log(1/<em>x</em> + &radic;(1/<em>x</em> +
 * 1)&radic;(1/<em>x</em> - 1))
 */
public class InverseHyperbolicSecant extends FunctionNode {

	public InverseHyperbolicSecant(Expression a) {
		super("arsech", a);
	}

	@Override
	protected Expression rebuild(Expression a) {
		return new InverseHyperbolicSecant(a);
	}

	@Override
	protected Expr transformNumber(Expr number) throws EvalException {
		// Example: x = 0.5 gives a1 = 2 and √3 · √1 ≈ 1.7321, so the result is ln(3.7321) ≈
		// 1.3170; x = 1 gives a3 = 0 and ln 1 = 0.
		Expr a1 = BigIntValue.ONE.divide(number);
		Expr a2 = new Sqrt(a1.add(BigIntValue.ONE)).evaluateNumeric(null);
		Expr a3 = new Sqrt(a1.subtract(BigIntValue.ONE)).evaluateNumeric(null);
		return LnFunction.logOperation.transformNumber(a2.multiply(a3).add(a1));
	}

	@Override
	protected Expression derive(Expression derivative) {
		// Chain rule: a zero inner derivative returns zero, one returns the built expression, and
		// any other value multiplies it.
		if (NumberUtils.isZero(derivative)) {
			return BigIntValue.ZERO;
		}
		// x+1 appears twice in the result, so one node is built and shared by both uses.
		AddExpression a1 = new AddExpression((Expression) argument, BigIntValue.ONE);
		Expression tmp = new Multiplication(BigIntValue.ONE.negate(),
				new Multiplication2(new Multiplication2((Expression) argument, a1),
						new Sqrt(new Multiplication(
								new Subtraction(BigIntValue.ONE, (Expression) argument), a1))));
		if (NumberUtils.isOne(derivative)) {
			return tmp;
		}
		return new Multiplication2(tmp, derivative);
	}

	@Override
	protected LimitValue evaluateWithDomain(LimitValue c, LimitPoint point)
			throws EvalException {
		Expr value = c.getValue();
		// Zero never reaches transformNumber: from the right the result is POSITIVE_INFINITY, and from
		// the left it is NAN.
		if (NumberUtils.isZero(value)) {
			if (point.isRight()) {
				return LimitValue.POSITIVE_INFINITY;
			}
			return LimitValue.NAN;
		}
		return new LimitValue(transformNumber(value));
	}

	@Override
	protected Expression simplifyOperand(Expression a) {
		return new InverseHyperbolicSecant(a);
	}

	public InverseHyperbolicSecant(Expression argument, Options options) {
		super("arsech", argument, options);
	}
}
