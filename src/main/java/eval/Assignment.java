package eval;

import calc.expr.BooleanValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.AnchorToken;
import expr.Expression;

/**
 * Relational "=" node. It also stands for a definition or a solution "x = value", whose target
 * is the left side and whose value is the right side.
 */
public class Assignment extends RelationalOp {

	public Assignment(Expression left, Expression right) {
		super(left, right);
	}
	public Assignment(Expression left, Expression right, AnchorToken anchor) {
		super(left, right, anchor);
	}
	public int precedence() {
		return 90;
	}
	public Expression getTarget() {
		return (Expression)left;
	}
	public Expression getValue() {
		return (Expression)right;
	}
	/**
	 * Receives left minus right, so the relation holds when that difference is zero.
	 */
	protected BooleanValue evaluateSingle(Expr expr) {
		if (NumberUtils.isZero(expr))
			return BooleanValue.TRUE;
		else
			return BooleanValue.FALSE;
	}
	protected BooleanValue evaluatePair(Expr expr1, Expr expr2)
			throws EvalException {
		if ((expr1 instanceof RealValue) && (expr2 instanceof RealValue)) {
			if (((RealValue)expr1).compareValue((RealValue)expr2) == 0)
				return BooleanValue.TRUE;
			else
				return BooleanValue.FALSE;
		}
		if (expr1.isSameValue(expr2))
			return BooleanValue.TRUE;
		return BooleanValue.FALSE;
	}
	protected Scalar fold(Expression left, Expression right) throws EvalException {
		if ((left instanceof Expr) && (right instanceof Expr))
			return evaluatePair((Expr)left, (Expr)right);
		if (left.equalsExactly(right))
			return BooleanValue.TRUE;
		return new Assignment(left, right);
	}
	protected RelationalOp withOperands(Expression left, Expression right) {
		return new Assignment(left, right);
	}
	public String getOperator() {
		return "=";
	}
}
