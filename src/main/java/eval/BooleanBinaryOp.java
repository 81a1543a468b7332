/*
 * Base for binary operators with a Boolean result type; each subclass supplies withOperands so
 * that substitution can rebuild a node of its own operator.
 */
package eval;

import app.expr2.AbstractBinaryExpression;
import config.AnchorToken;

public abstract class BooleanBinaryOp extends AbstractBinaryExpression
	implements Scalar {

	public BooleanBinaryOp(Node left, Node right) {
		super(left, right);
	}
	public ArgumentType type() {
		return ArgumentType.Boolean;
	}
	public BooleanBinaryOp(Node left, Node right, AnchorToken anchor) {
		super(left, right, anchor);
	}
	
    /**
     * Returns this when neither operand changed by identity, so callers can test for a no-op
     * substitution with ==.
     */
    public Scalar substitute(Variable var, Node expr) throws EvalException {
    	Node newLeft = left.substitute(var, expr);
    	Node newRight = right.substitute(var, expr);
    	if ((newLeft == left) && (newRight == right))
    		return this;
    	return withOperands(newLeft, newRight);
    }
	protected abstract Scalar withOperands(Node newLeft, Node newRight);
}
