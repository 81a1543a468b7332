/*
 * Implements the <> relation. Unlike the ordering operators it accepts non-real values, judging
 * them by value sameness or, for symbolic operands, by exact structural equality.
 */
package eval;

import calc.expr.BooleanValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.AnchorToken;
import expr.Expression;

public class NotEqual extends RelationalOp {

	public NotEqual(Expression left, Expression right) {
		super(left, right);
	}
	public int precedence() {
		return 90;
	}
	/**
	 * The argument is left minus right, so only a zero difference counts as equal and gives FALSE.
	 */
	protected BooleanValue evaluateSingle(Expr expr) {
		if (NumberUtils.isZero(expr))
			return BooleanValue.FALSE;
		else
			return BooleanValue.TRUE;
	}
	protected BooleanValue evaluatePair(Expr expr1, Expr expr2)
			throws EvalException {
		if ((expr1 instanceof RealValue) && (expr2 instanceof RealValue)) {
			if (((RealValue)expr1).compareValue((RealValue)expr2) == 0)
				return BooleanValue.FALSE;
			else
				return BooleanValue.TRUE;
		} else {
			// Pairs that are not both real are compared with isSameValue instead of with an
			// ordering.
			if (expr1.isSameValue(expr2))
				return BooleanValue.FALSE;
			return BooleanValue.TRUE;
		}
	}
	protected Scalar fold(Expression left, Expression right) throws EvalException {
		if ((left instanceof Expr) && (right instanceof Expr))
			return evaluatePair((Expr)left, (Expr)right);
		// Symbolic operands that are exactly equal, such as x and x, fold to FALSE without
		// evaluation; otherwise a symbolic NotEqual is kept.
		if (left.equalsExactly(right))
			return BooleanValue.FALSE;
		return new NotEqual(left, right);
	}
	protected RelationalOp withOperands(Expression left, Expression right) {
		return new NotEqual(left, right);
	}
	public String getOperator() {
		return "<>";
	}
	public NotEqual(Expression left, Expression right, AnchorToken anchor) {
		super(left, right, anchor);
	}
}
