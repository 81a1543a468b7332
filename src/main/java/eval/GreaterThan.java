package eval;

import calc.expr.BooleanValue;
import calc.expr.Expr;
import calc.expr.RealValue;
import config.AnchorToken;
import expr.Expression;

/**
 * Relational ">" node. Precedence 100 is shared with the other ordering operators and sits above
 * NotEqual's 90.
 */
public class GreaterThan extends RelationalOp {

	public GreaterThan(Expression left, Expression right) {
		super(left, right);
	}
	public int precedence() {
		return 100;
	}
	/**
	 * Receives left minus right, so the relation holds when that difference is positive.
	 */
	protected BooleanValue evaluateSingle(Expr expr) throws EvalException {
		if (!(expr instanceof RealValue))
			throw new EvalException("Not real value");
		if (expr.signum() > 0)
			return BooleanValue.TRUE;
		else
			return BooleanValue.FALSE;
	}
	/**
	 * Compares the two sides directly. Both must be real, or EvalException is raised.
	 */
	protected BooleanValue evaluatePair(Expr expr1, Expr expr2)
			throws EvalException {
		if (!(expr1 instanceof RealValue) || !(expr2 instanceof RealValue))
			throw new EvalException("Not real value");
		if (((RealValue)expr1).compareValue((RealValue)expr2) > 0)
			return BooleanValue.TRUE;
		else
			return BooleanValue.FALSE;
	}
	/**
	 * Only two real constants fold to a BooleanValue. Anything else becomes a new node over the
	 * simplified operands.
	 */
	protected Scalar fold(Expression left, Expression right) throws EvalException {
		if ((left instanceof RealValue) && (right instanceof RealValue))
			return evaluatePair((RealValue)left, (RealValue)right);
		return new GreaterThan(left, right);
	}
	protected RelationalOp withOperands(Expression left, Expression right) {
		return new GreaterThan(left, right);
	}
	public String getOperator() {
		return ">";
	}
	public GreaterThan(Expression left, Expression right, AnchorToken anchor) {
		super(left, right, anchor);
	}
}
