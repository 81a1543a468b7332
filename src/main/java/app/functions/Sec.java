package app.functions;

import app.expr2.TrigFunction;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import eval.EvalException;
import expr.Expression;
import expr.FunctionNode;
import expr.Multiplication2;
import expr.NumberNode;
import limits.LimitPoint;
import limits.LimitValue;
import measure.MeasuredQuantity;
import measure.Measure;
import config.Options;

/**
 * Implements the sec (secant) function of a single argument.
 * <p>
 * sec also accepts a second, optional, argument of type {@link Measure Measure}. This
 * represents a <i>Measure context</i>, which is used to convert a plain number argument
 * to base units. The context is ignored if a MeasuredQuantity is passed as the argument.
 */
public class Sec extends FunctionNode implements TrigFunction {

	/**
	 * Left null when the argument is a MeasuredQuantity, so the quantity's own unit wins over the
	 * context.
	 */
	private Measure context; //this contains the current context which gets used in the absence of a MeasuredQuantity
	
	public Sec(Expression argument, Measure context) {
		super("sec", argument);
		if (!(argument instanceof MeasuredQuantity)) this.context = context;
	}

	@Override
	protected Expression rebuild(Expression newArgument) {
		return new Sec(newArgument, context);
	}

	@Override
	protected Expr transformNumber(Expr number) {
		// Builds cos(z) = cos(a)cosh(b) - i*sin(a)sinh(b) for z = a + bi and takes its reciprocal.
		// Despite their names, numerator and denominator hold the real and imaginary parts.
		if (number instanceof ComplexValue) {
			ComplexValue c = (ComplexValue)number;
			double cReal = NumberUtils.toDouble(c.getReal());
			double cImag = NumberUtils.toDouble(c.getImaginary());
			
			DoubleValue numerator = new DoubleValue(Math.cos(cReal)*Math.cosh(cImag));
			DoubleValue denominator = new DoubleValue(-Math.sin(cReal)*Math.sinh(cImag));
			
			// 1 / cos(z)
			return ComplexValue.ONE.divide(new ComplexValue(numerator, denominator));
			
		} else {
			// With a context set, a plain non-complex number must be a RealValue or the cast
			// throws.
			double x = NumberUtils.toDouble(context != null && !(number instanceof MeasuredQuantity) ? context.toBaseUnit((RealValue)number) : number);
			double cosx = Math.cos(x);
			// Math.cos(Math.PI/2) is about 6.1E-17, not 0. Without this threshold, sec(pi/2) would
			// come out near 1.6E16 instead of NaN.
			if (Math.abs(cosx) < 1E-14) return DoubleValue.NAN; //this handles sec(pi/2) & sec(3pi/2), which are undefined
			double result = 1/cosx;
			if (Math.abs(result) < 1E-14) result = 0;
			return new DoubleValue(result);
		}
	}
	
	@Override
	protected Expression derive(Expression var) {
		if (NumberUtils.isZero(var)) {
			return BigIntValue.ZERO;
		} else {
			// d/dx sec(x) = sec(x)tan(x). Both factors get the same context.
			Multiplication2 product = new Multiplication2(new Sec((Expression) argument, context), new Tan((Expression) argument, context));
			return NumberUtils.isOne(var) ? product : new Multiplication2(product, var);
		}
	}
	
	@Override
	protected LimitValue evaluateWithDomain(LimitValue limitValue, LimitPoint point) {
		if (limitValue.isFinite()) {
			Expr value = limitValue.getValue();
			// angle cases: 0 -> 0, 1 -> pi/2, 2 -> pi, 3 -> 3pi/2
			switch (Resolver.quarterTurns(value)) {
			// cos is exactly 1 and -1 at 0 and pi, so sec is continuous with exact values there.
			case 0 : {
				return new LimitValue(BigIntValue.ONE);
			}
			// Pole at pi/2: cos is negative just to the right, so sec goes to -infinity there.
			case 1 : {
				return point.isRight() ? 
						LimitValue.NEGATIVE_INFINITY : LimitValue.POSITIVE_INFINITY;
			}
			case 2 : {
				return new LimitValue(BigIntValue.ONE.negate());
			}
			// Pole at 3pi/2: cos is positive just to the right, so the signs are the reverse of
			// case 1.
			case 3 : {
				return point.isRight() ? 
						LimitValue.POSITIVE_INFINITY : LimitValue.NEGATIVE_INFINITY;
			}
			default :	return new LimitValue(transformNumber(limitValue.getValue()));
			}
		} else {
			// sec keeps cycling at infinity, so there is no limit.
			return LimitValue.NAN;
		}
	}

	@Override
	protected Expression simplifyOperand(Expression simplifiedArgument) throws EvalException {
		if (simplifiedArgument instanceof Expr
				|| simplifiedArgument instanceof algebra2.Expr
				|| simplifiedArgument instanceof NumberNode) {
			int resolvedIndex = Resolver.angleIndex(simplifiedArgument);
			if (resolvedIndex >= 0) {
				algebra2.Expr resolvedArgument = Resolver.exactCos(resolvedIndex);
				// An exact cosine of zero makes sec undefined at that angle, so NaN is returned
				// instead of a reciprocal of zero.
				if (NumberUtils.isZero(resolvedArgument)) {
					return DoubleValue.NAN;
				} else {
					return resolvedArgument.reciprocal().simplify();
				}
			}
		}
		return new Sec(simplifiedArgument, context);
	}

	/**
	 * This constructor differs from the main constructor by the inclusion of an 
	 * {@link config.Options Options} parameter.
	 */
	public Sec(Expression argument, Measure context, Options options) {
		super("sec", argument, options);
		if (!(argument instanceof MeasuredQuantity)) this.context = context;
	}
}
