/*
 * Base for single-operand nodes. substitute rebuilds through the subclass's create only when the
 * operand's substitute returns a different reference, and type always reports Any.
 */
package app.expr;

import eval.Node;
import eval.Variable;
import eval.EvalException;

import app.expr2.AbstractUnaryExpression;

import config.ExpressionMetadata;

public abstract class UnaryExpr extends AbstractUnaryExpression {
	public UnaryExpr(Node operand) {
		super(operand);
	}

	public UnaryExpr(Node operand, ExpressionMetadata m) {
		super(operand, m);
	}

	protected abstract Node create(Node operand);

	@Override
	public Node substitute(Variable symbol, Node value) throws EvalException {
		Node o = operand.substitute(symbol, value);

		// Identity check: an unchanged operand returns this node, so no copy is made.
		if (o != operand) {
			return create(o);
		}

		return this;
	}

	/**
	 * This method does not do any type propagation work; it always reports
	 * Any.
	 */
	@Override
	public Node.ArgumentType type() {
		return Node.ArgumentType.Any;
	}
}
