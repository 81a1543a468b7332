package eval;

import java.util.Arrays;
import java.util.List;

import calc.expr.BooleanValue;

/**
 * Logical AND of two relations, as in a < x and x <= b.
 */
public class Function extends BooleanBinaryOp {

	public Function(Node left, Node right) {
		super(left, right);
	}
	public int precedence() {
		return 10;
	}
	public List getArguments() {
		return Arrays.asList(left, right);
	}
	protected Scalar withOperands(Node left, Node right) {
		return new Function(left, right);
	}
	public String getOperator() {
		return " and ";
	}
	public Scalar simplify() throws EvalException {
		return withOperands(left.simplify(), right.simplify());
	}
	public BooleanValue evaluateNumeric(EvalContext context) throws EvalException {
		Reference a = left.evaluateNumeric(context);
		Reference b = right.evaluateNumeric(context);
		if ((a == BooleanValue.TRUE) && (b == BooleanValue.TRUE))
			return BooleanValue.TRUE;
		return BooleanValue.FALSE;
	}
}
