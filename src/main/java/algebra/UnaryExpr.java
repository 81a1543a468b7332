/*
 * Base for unary matrix expressions: it reports the Matrix argument type, forwards both
 * constructor forms, and implements substitution. Substitution recurses into the operand and
 * rebuilds through the subclass's withOperand only when the operand changes.
 */
package algebra;

import app.expr2.AbstractUnaryExpression;
import config.ExpressionMetadata;
import eval.EvalException;
import eval.Node;
import eval.Variable;

/**
 * Base for unary matrix expressions. The argument type is always Matrix2.
 */
public abstract class UnaryExpr extends AbstractUnaryExpression implements Expression {
	public UnaryExpr(Expression operand) {
		super(operand);
	}

	@Override
	public Node.ArgumentType type() {
		return Node.ArgumentType.Matrix;
	}

	public UnaryExpr(Expression operand, ExpressionMetadata metadata) {
		super(operand, metadata);
	}

	@Override
	public Expression substitute(Variable variable, Node replacement) throws EvalException {
		Expression original_m = (Expression) operand;
		Expression substituted_m = original_m.substitute(variable, replacement);
		// Identity comparison: if substitution returned the same operand object, this node is
		// returned as is instead of a copy.
		if (substituted_m == operand) return this;
		return withOperand(substituted_m);
	}

	/**
	 * Subclasses return a new node of their own kind around the given operand; substitute relies
	 * on this to rebuild.
	 */
	protected abstract Expression withOperand(Expression operand);
}
