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
import expr.Negation;
import expr.NumberNode;
import limits.LimitPoint;
import limits.LimitValue;
import measure.MeasuredQuantity;
import measure.Measure;
import config.Options;

/**
 * Implements the csc (cosecant) function of a single argument.
 * <p>
 * csc also accepts a second, optional, argument of type {@link Measure Measure}. This
 * represents a <i>Measure context</i>, which is used to convert a plain number argument
 * to base units. The context is ignored if a MeasuredQuantity is passed as the argument.
 */
public class Csc extends FunctionNode implements TrigFunction {

	/**
	 * Left null when the argument is a MeasuredQuantity, so the quantity's own unit wins over the
	 * context.
	 */
	private Measure context; //this contains the current context which gets used in the absence of a MeasuredQuantity
	
	public Csc(Expression argument, Measure context) {
		super("csc", argument);
		if (!(argument instanceof MeasuredQuantity)) this.context = context;
	}

	@Override
	protected Expression rebuild(Expression newArgument) {
		return new Csc(newArgument, context);
	}

	@Override
	protected Expr transformNumber(Expr number) {
		// Builds sin(z) = sin(a)cosh(b) + i*cos(a)sinh(b) for z = a + bi and takes its reciprocal.
		// Despite their names, numerator and denominator hold the real and imaginary parts.
		if (number instanceof ComplexValue) {
			ComplexValue c = (ComplexValue)number;
			double cReal = NumberUtils.toDouble(c.getReal());
			double cImag = NumberUtils.toDouble(c.getImaginary());
			
			DoubleValue numerator = new DoubleValue(Math.sin(cReal)*Math.cosh(cImag));
			DoubleValue denominator = new DoubleValue(Math.cos(cReal)*Math.sinh(cImag));
			
			// 1 / sin(z)
			return ComplexValue.ONE.divide(new ComplexValue(numerator, denominator));
			
		} else {
			// With a context set, a plain non-complex number must be a RealValue or the cast
			// throws.
			double x = NumberUtils.toDouble(context != null && !(number instanceof MeasuredQuantity) ? context.toBaseUnit((RealValue)number) : number);
			double sinx = Math.sin(x);
			// Math.sin(Math.PI) is about 1.2E-16, not 0. Without this threshold, csc(pi) would
			// come out near 8E15 instead of NaN.
			if (Math.abs(sinx) < 1E-14) return DoubleValue.NAN; //this handles csc(0) & csc(pi), which are undefined
			double result = 1/sinx;
			if (Math.abs(result) < 1E-14) result = 0;
			return new DoubleValue(result);
		}
	}
	
	@Override
	protected Expression derive(Expression var) {
		if (NumberUtils.isZero(var)) {
			return BigIntValue.ZERO;
		} else {
			// d/dx csc(x) = -csc(x)cot(x). Both factors get the same context.
			Negation negation = new Negation(new Multiplication2(new Csc((Expression) argument, context), new Cot((Expression) argument, context)));
			return NumberUtils.isOne(var) ? negation : new Multiplication2(negation, var);
		}
	}
	
	@Override
	protected LimitValue evaluateWithDomain(LimitValue limitValue, LimitPoint point) {
		if (limitValue.isFinite()) {
			Expr value = limitValue.getValue();
			// angle cases: 0 -> 0, 1 -> pi/2, 2 -> pi, 3 -> 3pi/2
			switch (Resolver.quarterTurns(value)) {
			// Pole at 0: sin is positive just to the right, so csc goes to +infinity there.
			case 0 : {
				return point.isRight() ? 
						LimitValue.POSITIVE_INFINITY : LimitValue.NEGATIVE_INFINITY;
			}
			// sin is exactly 1 and -1 at pi/2 and 3pi/2, so csc is continuous with exact values.
			case 1 : {
				return new LimitValue(BigIntValue.ONE);
			}
			// Pole at pi: sin is negative just to the right, so the signs are the reverse of case
			// 0.
			case 2 : {
				return point.isRight() ? 
						LimitValue.NEGATIVE_INFINITY : LimitValue.POSITIVE_INFINITY;
			}
			case 3 : {
				return new LimitValue(BigIntValue.ONE.negate());
			}
			default :	return new LimitValue(transformNumber(limitValue.getValue()));
			}
		} else {
			// csc keeps cycling at infinity, so there is no limit.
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
				algebra2.Expr resolvedArgument = Resolver.exactSin(resolvedIndex);
				// An exact sine of zero makes csc undefined at that angle, so NaN is returned
				// instead of a reciprocal of zero.
				if (NumberUtils.isZero(resolvedArgument)) {
					return DoubleValue.NAN;
				} else {
					return resolvedArgument.reciprocal().simplify();
				}
			}
		}
		return new Csc(simplifiedArgument, context);
	}
	
	/**
	 * This constructor differs from the main constructor by the inclusion of an 
	 * {@link config.Options Options} parameter.
	 */
	public Csc(Expression argument, Measure context, Options options) {
		super("csc", argument, options);
		if (!(argument instanceof MeasuredQuantity)) this.context = context;
	}

}
