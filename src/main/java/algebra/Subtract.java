/*
 * Subtracts one matrix expression from another, at precedence 120. Three shared strategies hold
 * the logic. The numeric evaluator subtracts evaluated entries with Expr.subtract. The symbolic
 * combiner subtracts entry expressions through MatrixUtils with a null context. The simplifier
 * rebuilds Subtract nodes and simplifies each scalar difference by reusing the symbolic combiner.
 */
package algebra;

import app.expr2.Arithmetic;
import calc.expr.Expr;
import config.AnchorToken;
import eval.EvalContext;
import eval.EvalException;

public class Subtract extends BinaryExpression implements Arithmetic {
	public static final ElementwiseOperation subtractEvaluator = new ElementwiseOperation() {
		@Override
		protected Expr combineElements(Expr leftNum, Expr rightNum) {
			return leftNum.subtract(rightNum);
		}
	};
	public static final ElementwiseCombiner subtractSymbolic = new ElementwiseCombiner() {
		@Override
		protected expr.Expression combineScalars(expr.Expression leftExpr, expr.Expression rightExpr) throws EvalException {
			return MatrixUtils.subtract(leftExpr, rightExpr, null);
		}
	};
	public static final BinaryEvaluator subtractSimplifier = new BinaryEvaluator() {
		@Override
		protected Expression createExpression(Expression left, Expression right) {
			return new Subtract(left, right);
		}

		@Override
		protected expr.Expression combineScalars(expr.Expression left, expr.Expression right) throws EvalException {
			// Reuses the symbolic scalar subtraction, then simplifies the difference so simplify
			// does not return an unreduced expression.
			return subtractSymbolic.combineScalars(left, right).simplify();
		}
	};

	public Subtract(Expression left, Expression right) {
		super(left, right);
	}

	@Override
	public int precedence() {
		return 120;
	}

	@Override
	public Matrix2 toMatrix() throws EvalException {
		return subtractSymbolic.combine((Expression) left, (Expression) right);
	}

	@Override
	protected Expression withOperands(Expression left, Expression right) {
		return new Subtract(left, right);
	}

	@Override
	public String getOperator() {
		return "-";
	}

	public Subtract(Expression left, Expression right, AnchorToken anchor) {
		super(left, right, anchor);
	}

	@Override
	public Expression simplify() throws EvalException {
		return subtractSimplifier.combine((Expression) left, (Expression) right);
	}

	@Override
	public Matrix2 evaluateNumeric(EvalContext context) throws EvalException {
		return subtractEvaluator.combine((Expression) left, (Expression) right, context);
	}
}
