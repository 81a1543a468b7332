package algebra;

import app.expr2.NamedFunction;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;

/**
 * Base class for a matrix function with a single argument.
 *
 */
public abstract class UnaryExpression extends NamedFunction implements Expression {
	/**
	 * Creates a new node with the given label and argument.
	 * @param label Name of the function.
	 * @param arg Argument to the function.
	 */
	public UnaryExpression(String label, Expression arg) {
		super(label, arg);
	}

	@Override
	public Matrix2 toMatrix() throws EvalException {
		// A missing argument throws EvalException here, as it does in simplify and evaluate.
		if (argument == null) throw new EvalException();

		Matrix2 mat = ((Expression)argument).toMatrix();
		// toMatrix and evaluate differ only in how the argument is obtained. Both apply
		// applyFunction to the resulting matrix.
		mat = applyFunction(mat);
		return mat;
	}

	@Override
	public ArgumentType type() {
		return ArgumentType.Matrix;
	}

	@Override
	public Expression substitute(Variable var, Node value) throws EvalException {
		Expression op = ((Expression)argument).substitute(var, value);

		// An unchanged argument returns this same instance, so callers can compare by reference.
		if (op == argument) {
			return this;
		}
		else {
			return withOperand(op);
		}
	}

	@Override
	public Expression simplify() throws EvalException {
		if (argument == null) throw new EvalException();
		// wrapDerivative receives the argument's derivative, not the original argument.
		return wrapDerivative(((Expression)argument).simplify());
	}

	@Override
	public Matrix2 evaluateNumeric(EvalContext ctx) throws EvalException {
		if (argument == null) throw new EvalException();

		Matrix2 arg = ((Expression)argument).evaluateNumeric(ctx);
		arg = applyFunction(arg);
		return arg;
	}

	/**
	 * Applies this function to a matrix.
	 * @param arg Matrix2 argument of this function.
	 * @return Evaluated result of applying this function to the matrix argument.
	 * @throws EvalException if the function cannot be applied.
	 */
	protected abstract Matrix2 applyFunction(Matrix2 arg) throws EvalException;

	/**
	 * Returns the derivative of this unary expression.
	 * @param arg Derivative of the argument.
	 * @return Derivative of this expression.
	 * @throws EvalException if an evaluation error occurs.
	 */
	protected abstract Expression wrapDerivative(Expression arg) throws EvalException;

	/**
	 * Creates a function of the same type with the specified argument.
	 * @param arg Argument to pass to the new function.
	 * @return New function.
	 */
	protected abstract Expression withOperand(Expression arg);

	public UnaryExpression(String label, Expression arg, Options opts) {
		super(label, arg, opts);
	}
}
