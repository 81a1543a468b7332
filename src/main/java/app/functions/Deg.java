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
 * Provides the angle conversion to degree ("deg") function.
 * <p>
 * Converts supplied quantity to degree (&deg;) units. 
 * Typically this will result in a <tt>MeasuredQuantity</tt> object.
 */

public class Deg extends FunctionNode {
	public Deg(Expression argument) {
		super("deg", argument);
	}

	@Override
	protected Expression rebuild(Expression newArgument) {
		return new Deg(newArgument);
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
		// The target is always degrees, whatever angle unit the input carries.
		MeasuredQuantity result = mq.convertTo(AngleMeasure.DEGREE);
		result.setEnabled(false);
		return result;
	}

	@Override
	protected Expression derive(Expression var) throws EvalException {
		if (NumberUtils.isZero(var)) {
			return BigIntValue.ZERO;
		} else if (var instanceof Expr) {
			return transformNumber((Expr)var);
		} else {
			return new Deg(var);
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
		return new Deg(simplifiedArgument);
	}

	/**
	 * This constructor differs from the main constructor by the inclusion of an 
	 * {@link config.Options Options} parameter.
	 */
	public Deg(Expression argument, Options options) {
		super("deg", argument, options);
	}

}
