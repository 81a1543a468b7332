package eval;

import app.expr.BinaryExpr;

/**
 * A function definition "f(x) = body" as a row shows it: the call on the left, the body on the
 * right. Evaluating it gives the body's value.
 */
public class FunctionDefinition extends BinaryExpr {

	public FunctionDefinition(FunctionCall call, Node body) {
		super(call, body);
	}

	@Override
	protected Node create(Node left, Node right) {
		return new FunctionDefinition((FunctionCall) left, right);
	}

	@Override
	public int precedence() {
		// The level of an assignment: "=" binds loosest.
		return 90;
	}

	@Override
	public Node simplify() throws EvalException {
		return create(left, right.simplify());
	}

	@Override
	public Reference evaluateNumeric(EvalContext context) throws EvalException {
		return right.evaluateNumeric(context);
	}

	@Override
	public String getOperator() {
		return "=";
	}
}
