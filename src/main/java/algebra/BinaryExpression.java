package algebra;

import app.expr2.AbstractBinaryExpression;
import config.AnchorToken;
import eval.EvalException;
import eval.Node;
import eval.Variable;

/**
 * Base class for a binary expression on matrices.
 *
 */
public abstract class BinaryExpression extends AbstractBinaryExpression implements Expression {
	public BinaryExpression(Expression left, Expression right) {
		super(left, right);
	}

	@Override
	public ArgumentType type() {
		return ArgumentType.Matrix;
	}

	public BinaryExpression(Expression left, Expression right, AnchorToken token) {
		super(left, right, token);
	}

	@Override
	public Expression substitute(Variable var, Node value) throws EvalException {
		Expression op1 = ((Expression)left).substitute(var, value);
		Expression op2 = ((Expression)right).substitute(var, value);

		// Returning this when neither operand changed lets callers detect a no-op substitution by
		// reference comparison.
		if ((op1 == left) && (op2 == right)) {
			return this;
		}
		else {
			return withOperands(op1, op2);
		}
	}

	/**
	 * Creates a new expression of the same type with the given operands.
	 * @param op1 New first operand.
	 * @param op2 New second operand.
	 * @return New expression.
	 */
	protected abstract Expression withOperands(Expression op1, Expression op2);
}
