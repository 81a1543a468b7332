/*
 * Wraps one operand so that numeric results are re-rounded for binary notation through
 * NumberUtils.withRounding. Non-numeric operands stay wrapped in a new node built without options.
 * The derivative and limit paths apply the same conversion to their values.
 */
package expr;

import app.engine.FormatSettings.NumberNotation;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.Options;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * Operator that displays a formatted number in binary.
 */
public class BinFunction  extends FunctionNode {

	public BinFunction(Expression operand) {
		super("bin", operand);
	}

	public BinFunction(Expression operand, Options options) {
		super("bin", operand, options);
	}

	@Override
	protected Expression rebuild(Expression args) {
		return new BinFunction(args);
	}

	@Override
	protected Expr transformNumber(Expr value) {
		return NumberUtils.withRounding(value, NumberNotation.BINARY);
	}

	@Override
	protected Expression simplifyOperand(Expression operand) {
		if (operand instanceof Expr) {
			return transformNumber((Expr) operand);
		} else {
			return new BinFunction(operand);
		}
	}

	/**
	 * Formatting is applied to the operand's derivative exactly as simplifyOperand applies it to
	 * an operand.
	 */
	@Override
	protected Expression derive(Expression operand) {
		if (operand instanceof Expr) {
			return transformNumber((Expr) operand);
		} else {
			return new BinFunction(operand);
		}
	}

	@Override
	protected LimitValue evaluateWithDomain(LimitValue limit, LimitPoint point) {
		return new LimitValue(transformNumber(limit.getValue()));
	}

}
