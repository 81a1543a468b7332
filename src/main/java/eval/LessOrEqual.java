/*
 * Implements the <= relation on real values. It works through the same evaluateSingle,
 * evaluatePair and fold hooks as the other ordering operators, and any non-real operand raises an
 * EvalException during evaluation.
 */
package eval;

import calc.expr.BooleanValue;
import calc.expr.Expr;
import calc.expr.RealValue;
import config.AnchorToken;
import expr.Expression;

public class LessOrEqual extends RelationalOp {

	public LessOrEqual(Expression left, Expression right) {
		super(left, right);
	}
	public int precedence() {
		return 100;
	}
	protected BooleanValue evaluateSingle(Expr expr) throws EvalException {
		if (!(expr instanceof RealValue))
			throw new EvalException("Not real value");
		// The argument is left minus right: 2 <= 7 gives -5, so TRUE, and 4 <= 4 gives 0, also
		// TRUE.
		if (expr.signum() <= 0)
			return BooleanValue.TRUE;
		else
			return BooleanValue.FALSE;
	}
	protected BooleanValue evaluatePair(Expr expr1, Expr expr2)
			throws EvalException {
		if (!(expr1 instanceof RealValue) || !(expr2 instanceof RealValue))
			throw new EvalException("Not real value");
		if (((RealValue)expr1).compareValue((RealValue)expr2) <= 0)
			return BooleanValue.TRUE;
		else
			return BooleanValue.FALSE;
	}
	/**
	 * Two real constants fold to a BooleanValue; anything else stays a symbolic LessOrEqual.
	 */
	protected Scalar fold(Expression left, Expression right) throws EvalException {
		if ((left instanceof RealValue) && (right instanceof RealValue))
			return evaluatePair((RealValue)left, (RealValue)right);
		return new LessOrEqual(left, right);
	}
	protected RelationalOp withOperands(Expression left, Expression right) {
		return new LessOrEqual(left, right);
	}
	public String getOperator() {
		return "<=";
	}
	public LessOrEqual(Expression left, Expression right, AnchorToken anchor) {
		super(left, right, anchor);
	}
}
