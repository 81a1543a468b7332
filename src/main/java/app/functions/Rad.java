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
 * Provides the angle conversion to radian ("rad") function.
 * <p>
 * Converts supplied quantity to radian units. 
 * Typically this will result in a <tt>MeasuredQuantity</tt> object.
 */

public class Rad extends FunctionNode {
	public Rad(Expression argument) {
		super("rad", argument);
	}

	@Override
	protected Expression rebuild(Expression newArgument) {
		return new Rad(newArgument);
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
		// This converts a quantity in another angle unit to radians. A plain RealValue is already
		// radians and is only wrapped.
		MeasuredQuantity result = mq.convertTo(AngleMeasure.RADIAN);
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
			return new Rad(var);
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
		return new Rad(simplifiedArgument);
	}

	/**
	 * This constructor differs from the main constructor by the inclusion of an 
	 * {@link config.Options Options} parameter.
	 */
	public Rad(Expression argument, Options options) {
		super("rad", argument, options);
	}

}
