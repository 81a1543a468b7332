/*
 * Logical implication operator, printed as "->" with the low precedence 10; simplify returns the
 * node unchanged.
 */
package eval;

import calc.expr.BooleanValue;

public class Implies extends BooleanBinaryOp {

	public Implies(Node left, Node right) {
		super(left, right);
	}
	public int precedence() {
		return 10;
	}
	protected Scalar withOperands(Node left, Node right) {
		return new Implies(left, right);
	}
	public String getOperator() {
		return "->";
	}
	public Scalar simplify() {return this;}
	public BooleanValue evaluateNumeric(EvalContext context) {
		return null;
	}
}
