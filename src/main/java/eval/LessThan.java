/*
 * Implements the strict < relation on real values. Evaluation goes through the RelationalOp hooks:
 * evaluateSingle takes the sign of the difference, evaluatePair compares two values, and fold
 * reduces constants.
 */
package eval;

import calc.expr.BooleanValue;
import calc.expr.Expr;
import calc.expr.RealValue;
import config.AnchorToken;
import expr.Expression;

public class LessThan extends RelationalOp {

	public LessThan(Expression left, Expression right) {
		super(left, right);
	}
	public int precedence() {
		return 100;
	}
	protected BooleanValue evaluateSingle(Expr expr) throws EvalException {
		if (!(expr instanceof RealValue))
			throw new EvalException("Not real value");
		// Strictness is the sign test: 4 < 4 gives a difference of 0, so FALSE, and 3 < 4 gives
		// -1, so TRUE.
		if (expr.signum() < 0)
			return BooleanValue.TRUE;
		else
			return BooleanValue.FALSE;
	}
	protected BooleanValue evaluatePair(Expr expr1, Expr expr2)
			throws EvalException {
		if (!(expr1 instanceof RealValue) || !(expr2 instanceof RealValue))
			throw new EvalException("Not real value");
		if (((RealValue)expr1).compareValue((RealValue)expr2) < 0)
			return BooleanValue.TRUE;
		else
			return BooleanValue.FALSE;
	}
	/**
	 * Two real constants fold to a BooleanValue; anything else stays a symbolic LessThan.
	 */
	protected Scalar fold(Expression left, Expression right) throws EvalException {
		if ((left instanceof RealValue) && (right instanceof RealValue))
			return evaluatePair((RealValue)left, (RealValue)right);
		return new LessThan(left, right);
	}
	protected RelationalOp withOperands(Expression left, Expression right) {
		return new LessThan(left, right);
	}
	public String getOperator() {
		return "<";
	}
	public LessThan(Expression left, Expression right, AnchorToken anchor) {
		super(left, right, anchor);
	}
}
