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
import expr.NumberNode;
import expr.Power2;
import limits.LimitPoint;
import limits.LimitValue;
import measure.MeasuredQuantity;
import measure.Measure;
import config.Options;

/**
 * Implements the tan (tangent) function of a single argument.
 * <p>
 * tan also accepts a second, optional, argument of type {@link Measure Measure}. This
 * represents a <i>Measure context</i>, which is used to convert a plain number argument
 * to base units. The context is ignored if a MeasuredQuantity is passed as the argument.
 */
public class Tan extends FunctionNode implements TrigFunction {

	/**
	 * Left null when the argument is a MeasuredQuantity, so the quantity's own unit wins over the
	 * context.
	 */
	private Measure context; //this contains the current context which gets used in the absence of a MeasuredQuantity
	
	public Tan(Expression argument, Measure context) {
		super("tan", argument);
		if (!(argument instanceof MeasuredQuantity)) this.context = context;
	}

	@Override
	protected Expression rebuild(Expression newArgument) {
		return new Tan(newArgument, context);
	}

	@Override
	protected Expr transformNumber(Expr number) {
		// tan(z) = sin(z)/cos(z) = (div1 + i*div2)/(div3 - i*div4), multiplied by the conjugate
		// and divided by denom.
		if (number instanceof ComplexValue) {
			ComplexValue c = (ComplexValue)number;
			double cReal = NumberUtils.toDouble(c.getReal());
			double cImag = NumberUtils.toDouble(c.getImaginary());
			
			double div1 = Math.sin(cReal)*Math.cosh(cImag);
			double div2 = Math.cos(cReal)*Math.sinh(cImag);
			double div3 = Math.cos(cReal)*Math.cosh(cImag);
			double div4 = Math.sin(cReal)*Math.sinh(cImag);
			
			double denom = (div3*div3 + div4*div4);
			
			Object zero = ComplexValue.ZERO;
			return new ComplexValue(new DoubleValue((div1*div3 - div2*div4)/denom), new DoubleValue((div2*div3 + div1*div4)/denom));
			
		} else {
			// With a context set, a plain non-complex number must be a RealValue or the cast
			// throws.
			double x = NumberUtils.toDouble(context != null && !(number instanceof MeasuredQuantity) ? context.toBaseUnit((RealValue)number) : number);
			double cosx = Math.cos(x);
			// The test is on cos, not on the tan result. Math.cos(Math.PI/2) is about 6.1E-17, so
			// Math.tan would return about 1.6E16 instead of NaN.
			if (Math.abs(cosx) < 1E-14) return DoubleValue.NAN; //this handles tan(pi/2) & tan(3pi/2), which are undefined
			double result = Math.tan(x);
			// Rounding noise is snapped to zero. For example, Math.tan(Math.PI) is about -1.2E-16
			// and becomes 0.
			if (Math.abs(result) < 1E-14) result = 0;
			return new DoubleValue(result);
		}
	}
	
	@Override
	protected Expression derive(Expression var) {
		if (NumberUtils.isZero(var)) {
			return BigIntValue.ZERO;
		} else {
			// Cos gets the same context, so unit conversion in the derivative matches this
			// function.
			Multiplication reciprocal = //1/cos^2(x)
					new Multiplication(BigIntValue.ONE, new Power2(new Cos((Expression) argument, context), BigIntValue.TWO));
			return NumberUtils.isOne(var) ? reciprocal : new Multiplication2(reciprocal, var);
		}
	}
	
	@Override
	protected LimitValue evaluateWithDomain(LimitValue limitValue, LimitPoint point) {
		if (limitValue.isFinite()) {
			Expr value = limitValue.getValue();
			// angle cases: 0 -> 0, 1 -> pi/2, 2 -> pi, 3 -> 3pi/2
			switch (Resolver.quarterTurns(value)) {
			// Zeros at 0 and pi: tan is rising there, so the sign of the zero follows the side of
			// approach.
			case 0 :
			case 2 : {
				return point.isRight() ? 
						LimitValue.POSITIVE_ZERO : LimitValue.NEGATIVE_ZERO;
			}
			// Poles at pi/2 and 3pi/2: tan goes to -infinity just to the right and to +infinity
			// just to the left.
			case 1 : 
			case 3 : {
				return point.isRight() ? 
						LimitValue.NEGATIVE_INFINITY : LimitValue.POSITIVE_INFINITY;
			}
			default :	return new LimitValue(transformNumber(limitValue.getValue()));
			}
		} else {
			// tan keeps cycling at infinity, so there is no limit.
			return LimitValue.NAN;
		}
	}
	
	@Override
	protected Expression simplifyOperand(Expression simplifiedArgument) throws EvalException {

		if (simplifiedArgument instanceof Expr
				|| simplifiedArgument instanceof algebra2.Expr
				|| simplifiedArgument instanceof NumberNode) {
			// A non-negative index marks an angle with a known exact tangent. Any other argument
			// stays symbolic.
			int resolvedIndex = Resolver.angleIndex(simplifiedArgument);
			if (resolvedIndex >= 0) {
				return Resolver.exactTan(resolvedIndex).simplify();
			}
		}
		return new Tan(simplifiedArgument, context);
	}
	
	/**
	 * This constructor differs from the main constructor by the inclusion of an 
	 * {@link config.Options Options} parameter.
	 */
	public Tan(Expression argument, Measure context, Options options) {
		super("tan", argument, options);
		if (!(argument instanceof MeasuredQuantity)) this.context = context;
	}

}
