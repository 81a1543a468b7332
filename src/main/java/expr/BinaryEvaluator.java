/*
 * Adapts a node-level binary transform to numeric work. transform casts both nodes to Expression,
 * and applyTo evaluates the left operand and then the right one in the same context. Subclasses
 * supply only combine.
 */
package expr;

import app.expr2.AbstractBinaryExpression;
import calc.expr.Expr;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;

public abstract class BinaryEvaluator implements AbstractBinaryExpression.BinaryTransformer {

	@Override
	public Reference transform(Node a, Node b, EvalContext ctx) throws EvalException {
		return applyTo((Expression) a, (Expression) b, ctx);
	}
	
	public Expr applyTo(Expression a, Expression b, EvalContext ctx) throws EvalException {
		Expr na = a.evaluateNumeric(ctx);
		Expr nb = b.evaluateNumeric(ctx);
		return combine(na, nb);
	}
	
	public abstract Expr combine(Expr a, Expr b) throws EvalException;

}
