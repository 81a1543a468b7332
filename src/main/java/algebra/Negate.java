/*
 * Represents unary minus over matrix expressions. Numeric evaluation negates the operand's
 * evaluated matrix. toMatrix negates each entry through a shared elementwise operation. simplify
 * simplifies the operand first, then either negates every entry of a resulting literal matrix or
 * wraps the simplified operand in a new Negate.
 */
package algebra;

import app.expr2.AbstractUnaryExpression;
import app.expr2.UnaryOperation;
import config.ExpressionMetadata;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;

public class Negate extends UnaryExpr implements UnaryOperation {
	public static final AbstractUnaryExpression.UnaryTransformer negateEvaluator = new AbstractUnaryExpression.UnaryTransformer() {
		@Override
		public Reference transform(Node arg, EvalContext ctx) throws EvalException {
			return negateValue((Expression) arg, ctx);
		}

		public Matrix2 negateValue(Expression operand, EvalContext ctx) throws EvalException {
			// The operand is fully evaluated with the caller's context, but the negation itself is
			// given a null context.
			return MatrixUtils.negate(operand.evaluateNumeric(ctx), null);
		}
	};
	public static final ElementwiseOp negateElements = new ElementwiseOp() {
		@Override
		protected expr.Expression applyToElement(expr.Expression operand) throws EvalException {
			return MatrixUtils.negateExpression(operand, null);
		}
	};
	public static final AbstractUnaryExpression.UnaryRewriter negateSimplifier = new AbstractUnaryExpression.UnaryRewriter() {
		@Override
		public Node rewrite(Node arg) throws EvalException {
			return simplifyNegate((Expression) arg);
		}

		public Expression simplifyNegate(Expression operand) throws EvalException {
			Expression simp = operand.simplify();
			if (simp instanceof Matrix2) {
				Matrix2 matrix = (Matrix2) simp;
				// Goes straight to the row-wise path, so a simplified operand that is any Matrix2
				// is negated entry by entry.
				return negateElements.applyRowwise(matrix);
			}
			else return new Negate(simp);
		}
	};

	public Negate(Expression m) {
		super(m);
	}

	@Override
	public Matrix2 toMatrix() throws EvalException {
		return negateElements.applyElementwise((Expression) operand);
	}

	@Override
	protected Expression withOperand(Expression operand) {
		return new Negate(operand);
	}

	@Override
	public String getOperator() {
		return "-";
	}

	@Override
	public boolean isPrefix() {
		// True means the minus sign is printed before its operand.
		return true;
	}

	public Negate(Expression operand, ExpressionMetadata metadata) {
		super(operand, metadata);
	}

	@Override
	public Expression simplify() throws EvalException {
		return (Expression) negateSimplifier.rewrite((Expression) operand);
	}

	@Override
	public Matrix2 evaluateNumeric(EvalContext context) throws EvalException {
		return (Matrix2) negateEvaluator.transform((Expression) operand, context);
	}
}
