package app.functions;

import app.expr2.TrigFunction;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import eval.EvalException;
import expr.Multiplication;
import expr.Expression;
import expr.FunctionNode;
import expr.Multiplication2;
import expr.Negation;
import expr.NumberNode;
import expr.Power2;
import limits.LimitPoint;
import limits.LimitValue;
import measure.MeasuredQuantity;
import measure.Measure;
import config.Options;

/**
 * Implements the cot (cotangent) function of a single argument.
 * <p>
 * cot also accepts a second, optional, argument of type {@link Measure Measure}. This
 * represents a <i>Measure context</i>, which is used to convert a plain number argument
 * to base units. The context is ignored if a MeasuredQuantity is passed as the argument.
 */
public class Cot extends FunctionNode implements TrigFunction {

	/**
	 * Left null when the argument is a MeasuredQuantity, so the quantity's own unit wins over the
	 * context.
	 */
	private Measure context; //this contains the current context which gets used in the absence of a MeasuredQuantity
	
	public Cot(Expression argument, Measure context) {
		super("cot", argument);
		if (!(argument instanceof MeasuredQuantity)) this.context = context;
	}

	@Override
	protected Expression rebuild(Expression newArgument) {
		return new Cot(newArgument, context);
	}

	@Override
	protected Expr transformNumber(Expr number) {
		// Computes tan(z) = sin(z)/cos(z) as (div1 + i*div2)/(div3 - i*div4), multiplied by the
		// conjugate over denom, then takes its reciprocal. The context is not applied to complex
		// input.
		if (number instanceof ComplexValue) {
			ComplexValue c = (ComplexValue)number;
			double cReal = NumberUtils.toDouble(c.getReal());
			double cImag = NumberUtils.toDouble(c.getImaginary());
			
			double div1 = Math.sin(cReal)*Math.cosh(cImag);
			double div2 = Math.cos(cReal)*Math.sinh(cImag);
			double div3 = Math.cos(cReal)*Math.cosh(cImag);
			double div4 = Math.sin(cReal)*Math.sinh(cImag);
			
			double denom = (div3*div3 + div4*div4);
			
			// 1 / tan(z)
			return ComplexValue.ONE.divide(new ComplexValue(new DoubleValue((div1*div3 - div2*div4)/denom), new DoubleValue((div2*div3 + div1*div4)/denom)));
			
		} else {
			// The MeasuredQuantity test is repeated because the value evaluated here can differ
			// from the expression seen by the constructor. With a context set, a plain non-complex
			// number must be a RealValue or the cast throws.
			double x = NumberUtils.toDouble(context != null && !(number instanceof MeasuredQuantity) ? context.toBaseUnit((RealValue)number) : number);
			double sinx = Math.sin(x);
			// The test is on sin, not on the tan result. Math.sin(Math.PI) is about 1.2E-16, not
			// 0, so 1/Math.tan would give a huge finite number instead of NaN.
			if (Math.abs(sinx) < 1E-14) return DoubleValue.NAN; //this handles cot(0) & cot(pi), which are undefined
			double result = 1/Math.tan(x);
			// Rounding noise is snapped to an exact zero. For example, 1/Math.tan(Math.PI/2) is
			// about 6.1E-17 and becomes 0.
			if (Math.abs(result) < 1E-14) result = 0;
			return new DoubleValue(result);
		}
	}
	
	@Override
	protected Expression derive(Expression var) {
		// var is the chain-rule factor. Zero gives 0 directly, and one is left out of the product.
		if (NumberUtils.isZero(var)) {
			return BigIntValue.ZERO;
		} else {
			Negation negation = //-1/sin^2(x)
					new Negation(new Multiplication(BigIntValue.ONE, new Power2(new Sin((Expression) argument, context), BigIntValue.TWO)));
			return NumberUtils.isOne(var) ? negation : new Multiplication2(negation, var);
		}
	}
	
	@Override
	protected LimitValue evaluateWithDomain(LimitValue limitValue, LimitPoint point) {
		// cot keeps cycling at infinity, so a non-finite input has no limit.
		if (limitValue.isFinite()) {
			Expr value = limitValue.getValue();
			// angle cases: 0 -> 0, 1 -> pi/2, 2 -> pi, 3 -> 3pi/2
			switch (Resolver.quarterTurns(value)) {
			// Poles at 0 and pi: cot is positive just right of them and negative just left.
			case 0 :
			case 2 : {
				return point.isRight() ? 
						LimitValue.POSITIVE_INFINITY : LimitValue.NEGATIVE_INFINITY;
			}
			// Zeros at pi/2 and 3pi/2: cot is falling there, so the sign of the zero is opposite
			// to the side of approach.
			case 1 : 
			case 3 : {
				return point.isRight() ? 
						LimitValue.NEGATIVE_ZERO : LimitValue.POSITIVE_ZERO;
			}
			default :	return new LimitValue(transformNumber(limitValue.getValue()));
			}
		} else {
			return LimitValue.NAN;
		}
	}
	
	@Override
	protected Expression simplifyOperand(Expression simplifiedArgument) throws EvalException {
		if (simplifiedArgument instanceof Expr
				|| simplifiedArgument instanceof algebra2.Expr
				|| simplifiedArgument instanceof NumberNode) {
			// A non-negative index marks an angle with a known exact value. Any other argument
			// stays symbolic.
			int resolvedIndex = Resolver.angleIndex(simplifiedArgument);
			if (resolvedIndex >= 0) {
				return Resolver.exactCot(resolvedIndex).simplify();
			}
		}
		return new Cot(simplifiedArgument, context);
	}
	
	/**
	 * This constructor differs from the main constructor by the inclusion of an 
	 * {@link config.Options Options} parameter.
	 */
	public Cot(Expression argument, Measure context, Options options) {
		super("cot", argument, options);
		if (!(argument instanceof MeasuredQuantity)) this.context = context;
	}

}
