/*
 * Base for two-operand expression nodes. It supplies substitution through the subclass's create
 * factory and a fixed Any type.
 */
package app.expr;

import eval.Node;
import eval.EvalException;
import eval.Variable;

import app.expr2.AbstractBinaryExpression;

import config.AnchorToken;

public abstract class BinaryExpr extends AbstractBinaryExpression {

	public BinaryExpr(Node left, Node right) {
		super(left, right);
	}

	public BinaryExpr(Node left, Node right, AnchorToken t) {
		super(left, right, t);
	}

	protected abstract Node create(Node left, Node right);

	@Override
	public Node substitute(Variable symbol, Node value) throws EvalException {
		Node l = left.substitute(symbol, value);
		Node r = right.substitute(symbol, value);

		// Reference comparison: if neither child changed, this node itself is returned, so
		// unchanged subtrees stay shared. Only a changed child causes a new node to be built by
		// create.
		if (l != left || r != right) {
			return create(l, r);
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
