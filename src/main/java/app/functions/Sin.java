package app.functions;

import app.expr2.TrigFunction;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import expr.Expression;
import expr.FunctionNode;
import expr.Multiplication2;
import expr.NumberNode;
import limits.LimitPoint;
import limits.LimitValue;
import measure.MeasuredQuantity;
import measure.Measure;
import config.Options;
import eval.EvalException;

/**
 * Implements the sin (sine) function of a single argument.
 * <p>
 * sin also accepts a second, optional, argument of type {@link Measure Measure}. This
 * represents a <i>Measure context</i>, which is used to convert a plain number argument
 * to base units. The context is ignored if a MeasuredQuantity is passed as the argument.
 */
public class Sin extends FunctionNode implements TrigFunction {

	/**
	 * Left null when the argument is a MeasuredQuantity, so the quantity's own unit wins over the
	 * context.
	 */
	private Measure context; //this contains the current context which gets used in the absence of a MeasuredQuantity
	
	public Sin(Expression argument, Measure context) {
		super("sin", argument);
		if (!(argument instanceof MeasuredQuantity)) this.context = context;
	}

	/**
	 * Rounding noise is snapped to zero. For example, Math.sin(Math.PI) is about 1.2E-16 and
	 * becomes 0. sin is defined everywhere, so no NaN case is needed.
	 */
	public static RealValue sinOf(RealValue x) {
		double result = Math.sin(NumberUtils.toDouble(x));
		return new DoubleValue(Math.abs(result) < 1E-14 ? 0 : result);
	}

	@Override
	protected Expression rebuild(Expression newArgument) {
		return new Sin(newArgument, context);
	}

	@Override
	protected Expr transformNumber(Expr number) {
		// sin(a + bi) = sin(a)cosh(b) + i*cos(a)sinh(b). The context is not applied to complex
		// input.
		if (number instanceof ComplexValue) {
			ComplexValue c = (ComplexValue)number;
			double cReal = NumberUtils.toDouble(c.getReal());
			double cImag = NumberUtils.toDouble(c.getImaginary());
			
			DoubleValue result1 = new DoubleValue(Math.sin(cReal)*Math.cosh(cImag));
			DoubleValue result2 = new DoubleValue(Math.cos(cReal)*Math.sinh(cImag));
			
			return new ComplexValue(result1, result2);
			
		} else {
			// With a context set, a plain non-complex number must be a RealValue or the cast
			// throws.
			RealValue x = (RealValue)(context != null && !(number instanceof MeasuredQuantity) ? context.toBaseUnit((RealValue)number) : number);
			return sinOf(x);
		}
	}
	
	@Override
	protected Expression derive(Expression var) {
		if (NumberUtils.isZero(var)) {
			return BigIntValue.ZERO;
		} else {
			// d/dx sin(x) = cos(x), with the same context. var is the chain-rule factor, and one
			// is left out of the product.
			Expression result = new Cos((Expression) argument, context);
			return NumberUtils.isOne(var) ? result : new Multiplication2(result, var);
		}
	}
	
	@Override
	protected LimitValue evaluateWithDomain(LimitValue limitValue, LimitPoint point) {
		if (limitValue.isFinite()) {
			return new LimitValue(transformNumber(limitValue.getValue()));
		} else {
			// sin has no limit at infinity but stays within [-1, 1], so that range is returned
			// instead of NaN.
			return new LimitValue(BigIntValue.ONE.negate(), BigIntValue.ONE);
		}
	}

	@Override
	protected Expression simplifyOperand(Expression simplifiedArgument) throws EvalException {

		if (simplifiedArgument instanceof Expr
				|| simplifiedArgument instanceof algebra2.Expr
				|| simplifiedArgument instanceof NumberNode) {
			// A non-negative index marks an angle with a known exact sine. Any other argument
			// stays symbolic.
			int resolvedIndex = Resolver.angleIndex(simplifiedArgument);
			if (resolvedIndex >= 0) {
				return Resolver.exactSin(resolvedIndex).simplify();
			}
		}
		return new Sin(simplifiedArgument, context);
	}
	
	/**
	 * This constructor differs from the main constructor by the inclusion of an 
	 * {@link config.Options Options} parameter.
	 */
	public Sin(Expression argument, Measure context, Options options) {
		super("sin", argument, options);
		if (!(argument instanceof MeasuredQuantity)) this.context = context;
	}
}
