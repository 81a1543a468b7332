package app.functions;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import eval.EvalException;
import expr.Expression;
import expr.FunctionNode;
import limits.LimitPoint;
import limits.LimitValue;
import measure.AngleMeasure;
import measure.MeasuredQuantity;
import config.Options;

/**
 * Provides the degree minute second conversion ("dms") function.
 * <p>
 * Converts angle values to the "degree, minute, second" form. 
 * (&deg;'") Typically this will result in a <tt>MeasuredQuantity</tt> object.
 */

public class Dms extends FunctionNode {
	public Dms(Expression argument) {
		super("dms", argument);
	}

	@Override
	protected Expression rebuild(Expression newArgument) {
		return new Dms(newArgument);
	}

	/**
	 * A plain RealValue is read as radians. Any other non-MeasuredQuantity number, complex
	 * included, throws EvalException.
	 */
	@Override
	protected Expr transformNumber(Expr argument) throws EvalException {
		MeasuredQuantity mq = null;
		if (argument instanceof MeasuredQuantity) {
			mq = (MeasuredQuantity)argument;
		} else if (argument instanceof RealValue) {
			mq = new MeasuredQuantity((RealValue)argument, AngleMeasure.RADIAN);
		} else {
			throw new EvalException("Unsupported");
		}
		// The target is always degree-minute-second, whatever unit the input carries.
		MeasuredQuantity result = mq.convertTo(AngleMeasure.DEGREE_MINUTE_SECOND);
		// Without parts the quantity prints split into degrees, minutes and seconds.
		return new MeasuredQuantity(result.getValue(), result.getMeasure(), false);
	}

	@Override
	protected Expression derive(Expression var) throws EvalException {
		if (NumberUtils.isZero(var)) {
			return BigIntValue.ZERO;
		} else if (var instanceof Expr) {
			return transformNumber((Expr)var);
		} else {
			return new Dms(var);
		}
	}

	@Override
	protected LimitValue evaluateWithDomain(LimitValue limitValue, LimitPoint point) throws EvalException {
		// The limit is taken pointwise, with no special case for the side of approach. Inputs that
		// transformNumber rejects throw here.
		return new LimitValue(transformNumber(limitValue.getValue()));
	}
	
	@Override
	protected Expression simplifyOperand(Expression simplifiedArgument) {
		// No numeric folding happens here. Conversion happens only once a number reaches
		// transformNumber.
		return new Dms(simplifiedArgument);
	}

	/**
	 * This constructor differs from the main constructor by the inclusion of an 
	 * {@link config.Options Options} parameter.
	 */
	public Dms(Expression argument, Options options) {
		super("dms", argument, options);
	}

}
