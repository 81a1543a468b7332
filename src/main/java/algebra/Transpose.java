/*
 * Represents the postfix matrix transpose, printed as ^T at precedence 180. The numeric path
 * evaluates the operand and transposes the result. The shared elementwise operation replaces
 * row-wise mapping with a whole-matrix transpose, and its per-entry rule is identity, so a scalar
 * comes back unchanged. simplify transposes a literal matrix produced by simplifying the operand,
 * or else wraps that simplified operand in a new Transpose.
 */
package algebra;

import app.expr2.AbstractUnaryExpression;
import config.ExpressionMetadata;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;

public class Transpose extends UnaryExpr {
	public static final AbstractUnaryExpression.UnaryTransformer transposeEvaluator = new AbstractUnaryExpression.UnaryTransformer() {
		@Override
		public Reference transform(Node arg, EvalContext ctx) throws EvalException {
			return transposeValue((Expression) arg, ctx);
		}

		public Matrix2 transposeValue(Expression operand, EvalContext ctx) throws EvalException {
			Matrix2 m_n = operand.evaluateNumeric(ctx);
			return MatrixUtils.transpose(m_n);
		}
	};
	public static final ElementwiseOp transposeElements = new ElementwiseOp() {
		@Override
		protected expr.Expression applyToElement(expr.Expression value) {
			// A scalar is its own transpose, so applyElementwise's scalar branch returns the value
			// unchanged.
			return value;
		}

		@Override
		public Matrix2 applyRowwise(Matrix2 matrix) {
			// Overrides the entry-by-entry rebuild, so both toMatrix and the simplifier transpose
			// the whole matrix here.
			return MatrixUtils.transpose(matrix);
		}
	};
	public static final AbstractUnaryExpression.UnaryRewriter transposeSimplifier = new AbstractUnaryExpression.UnaryRewriter() {
		@Override
		public Node rewrite(Node arg) throws EvalException {
			return simplifyTranspose((Expression) arg);
		}

		public Expression simplifyTranspose(Expression operand) throws EvalException {
			Expression simp = operand.simplify();
			// Only a literal matrix can be transposed now; anything else keeps a symbolic
			// Transpose around the simplified operand.
			if (simp instanceof Matrix2) {
				Matrix2 matrix = (Matrix2) simp;
				return transposeElements.applyRowwise(matrix);
			}
			else return new Transpose(simp);
		}
	};

	public Transpose(Expression m) {
		super(m);
	}

	@Override
	public int precedence() {
		return 180;
	}

	@Override
	public Matrix2 toMatrix() throws EvalException {
		return transposeElements.applyElementwise((Expression) operand);
	}

	@Override
	protected Expression withOperand(Expression operand) {
		return new Transpose(operand);
	}

	@Override
	public String getOperator() {
		return "^T";
	}

	@Override
	public boolean isPrefix() {
		return false;
	}

	@Override
	public void appendTo(StringBuilder builder, int outerPrecedence) {
		int thisPrecedence = precedence();
		// Same bracketing rule as Power: an operand at precedence 180, such as another transpose,
		// prints as (A^T)^T.
		if (((Expression) operand).precedence() > thisPrecedence) ((Expression) operand).appendTo(builder, thisPrecedence + 1);
		else {
			builder.append("(");
			((Expression) operand).appendTo(builder, 0);
			builder.append(")");
		}
		builder.append("^T");
	}

	@Override
	public String format(boolean forDisplay) {
		String operandStr = ((Expression) operand).format(forDisplay);
		if (((Expression) operand).precedence() <= 180) operandStr = "(" + operandStr + ")";
		return operandStr + "^T";
	}

	public Transpose(Expression operand, ExpressionMetadata metadata) {
		super(operand, metadata);
	}

	@Override
	public Expression simplify() throws EvalException {
		return (Expression) transposeSimplifier.rewrite((Expression) operand);
	}

	@Override
	public Matrix2 evaluateNumeric(EvalContext context) throws EvalException {
		return (Matrix2) transposeEvaluator.transform((Expression) operand, context);
	}
}
