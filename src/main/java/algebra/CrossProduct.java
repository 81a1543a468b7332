/*
 * Combines two matrix expressions as a cross product, a dot product or a matrix product. The
 * column flag picks dot over cross and is reported through isInclusive. The implicit flag changes
 * precedence, operator text and ordering. Six shared static strategies, a plain and a flagged form
 * of each of three kinds, do the work: evaluateNumeric uses the evaluators, toMatrix the symbolic
 * combiners and simplify the builders. The symbolic and builder forms pass matrix pairs back to
 * the matching evaluator with a null context, so all three paths share the same vector and matrix
 * rules.
 */
package algebra;

import app.expr2.AbstractBinaryExpression;
import app.expr2.Condition;
import calc.expr.BigIntValue;
import calc.expr.Expr;
import config.AnchorToken;
import config.FunctionTypes;
import eval.EvalContext;
import eval.EvalException;
import java.util.ArrayList;
import java.util.List;

public class CrossProduct extends BinaryExpression implements Condition {
	/**
	 * The flagged variants run with inner mode on, so a pair of vectors gives a dot product; the
	 * plain variants give a cross product.
	 */
	public static final ElementwiseOperation plainEvaluator = new CrossEvaluator(false);
	public static final ElementwiseOperation flaggedEvaluator = new CrossEvaluator(true);
	public static final ElementwiseCombiner plainSymbolic = new CrossSymbolic(false);
	public static final ElementwiseCombiner flaggedSymbolic = new CrossSymbolic(true);
	public static final BinaryEvaluator plainBuilder = new CrossBuilder(false);
	public static final BinaryEvaluator flaggedBuilder = new CrossBuilder(true);

	/**
	 * When true, precedence rises from 130 to 140, the operator prints as an empty string,
	 * isOrdered reports true, and simplify keeps the flag on rebuilt nodes.
	 */
	protected boolean implicit;
	/**
	 * Selects the flagged strategies and the DOT operator text instead of CROSS; matchesExact
	 * compares it through isInclusive.
	 */
	protected boolean column;

	/**
	 * Both flags stay false, giving a visible, non-implicit cross product.
	 */
	public CrossProduct(Expression a, Expression b) {
		super(a, b);
	}

	@Override
	public int precedence() {
		return implicit ? 140 : 130;
	}

	@Override
	public boolean isInclusive() {
		return column;
	}

	@Override
	public Matrix2 toMatrix() throws EvalException {
		return column ? flaggedSymbolic.combine((Expression) left, (Expression) right)
				: plainSymbolic.combine((Expression) left, (Expression) right);
	}

	@Override
	protected boolean matchesExact(app.expr2.BinaryExpression other) {
		// Only the inclusive flag and both operands are compared, so two nodes that differ only in
		// the implicit flag still match.
		if (other instanceof Condition == false) return false;
		return column == ((Condition) other).isInclusive() && ((Expression) left).equalsExactly(other.getLeft())
				&& ((Expression) right).equalsExactly(other.getRight());
	}

	@Override
	protected Expression withOperands(Expression left, Expression right) {
		// Carries both flags over so a rebuilt node keeps its meaning and printed form.
		return new CrossProduct(left, right, implicit, column);
	}

	@Override
	public String getOperator() {
		return implicit ? "" : (column ? FunctionTypes.DOT : FunctionTypes.CROSS).text();
	}

	@Override
	public boolean isOrdered() {
		return implicit;
	}

	public CrossProduct(Expression arg1, Expression arg2, boolean implicit, boolean inner) {
		super(arg1, arg2);
		this.implicit = implicit;
		this.column = inner;
	}

	@Override
	public Expression simplify() throws EvalException {
		// The shared builders are created with implicit false and would rebuild a visible
		// operator, so an implicit node needs a fresh builder that carries both flags.
		if (implicit) return new CrossBuilder(column, true).combine((Expression) left, (Expression) right);
		return column ? flaggedBuilder.combine((Expression) left, (Expression) right)
				: plainBuilder.combine((Expression) left, (Expression) right);
	}

	@Override
	public Matrix2 evaluateNumeric(EvalContext context) throws EvalException {
		return column ? flaggedEvaluator.combine((Expression) left, (Expression) right, context)
				: plainEvaluator.combine((Expression) left, (Expression) right, context);
	}

	public CrossProduct(Expression arg1, Expression arg2, AnchorToken anchor) {
		super(arg1, arg2, anchor);
		// Both flags come from the anchor token rather than from arguments.
		this.implicit = anchor.implicit;
		this.column = anchor.inner;
	}

	public static final class CrossEvaluator extends ElementwiseOperation {
		boolean innerMode;

		public CrossEvaluator(boolean innerMode) {
			this.innerMode = innerMode;
		}

		@Override
		public Matrix2 combineMatrices(Matrix2 leftMatrix, Matrix2 rightMatrix, EvalContext ctx) throws EvalException {
			// Only two plain vectors take the vector path; a vector paired with a matrix, or two
			// matrices, goes to matrix multiplication.
			if (leftMatrix instanceof ListResult && rightMatrix instanceof ListResult) {
				ListResult lxv = (ListResult) leftMatrix;
				ListResult rxv = (ListResult) rightMatrix;

				// two vectors: dot product in inner mode, otherwise a cross product of at most 3 components
				if (innerMode) return innerProduct(lxv, rxv, ctx);
				// A cross product is defined for up to three components, so longer vectors raise
				// an EvalException.
				if (lxv.size() > 3 || rxv.size() > 3) throw new EvalException();
				return crossComponents(lxv, rxv, ctx);
			}
			return MatrixUtils.multiplyMatrices(leftMatrix, rightMatrix, ctx);
		}

		@Override
		protected Expr combineElements(Expr leftNum, Expr rightNum) {
			return leftNum.multiply(rightNum);
		}

		/**
		 * Computes (a1b2 - a2b1, a2b0 - a0b2, a0b1 - a1b0) and simplifies each component; for
		 * example (1,0,0) x (0,1,0) gives (0*0-0*1, 0*0-1*0, 1*1-0*0) = (0,0,1).
		 */
		protected ListResult crossComponents(ListResult lxv, ListResult rxv, EvalContext ctx) throws EvalException {
			List<expr.Expression> crossList = new ArrayList<>(3);
			expr.Expression a1b2 = MatrixUtils.multiplyExpressions(lxv.getItem(1), rxv.getItem(2), ctx),
					a2b1 = MatrixUtils.multiplyExpressions(lxv.getItem(2), rxv.getItem(1), ctx),
					a2b0 = MatrixUtils.multiplyExpressions(lxv.getItem(2), rxv.getItem(0), ctx),
					a0b2 = MatrixUtils.multiplyExpressions(lxv.getItem(0), rxv.getItem(2), ctx),
					a0b1 = MatrixUtils.multiplyExpressions(lxv.getItem(0), rxv.getItem(1), ctx),
					a1b0 = MatrixUtils.multiplyExpressions(lxv.getItem(1), rxv.getItem(0), ctx);
			expr.Expression i0 = MatrixUtils.subtract(a1b2, a2b1, ctx).simplify();
			expr.Expression i1 = MatrixUtils.subtract(a2b0, a0b2, ctx).simplify();
			expr.Expression i2 = MatrixUtils.subtract(a0b1, a1b0, ctx).simplify();

			crossList.add(i0);
			crossList.add(i1);
			crossList.add(i2);

			return new ListResult(crossList);
		}

		protected ScalarMatrix innerProduct(ListResult lxv, ListResult rxv, EvalContext ctx) throws EvalException {
			// Only the shorter length is summed, so extra components are ignored; (1,2,3)·(4,5)
			// gives 1*4 + 2*5 = 14, and an empty vector gives zero wrapped as a scalar.
			int n = Math.min(lxv.size(), rxv.size());
			expr.Expression sum = BigIntValue.ZERO;
			for (int row = 0; row < n; row++) {
				expr.Expression product = MatrixUtils.multiplyExpressions(lxv.getItem(row), rxv.getItem(row), ctx);
				sum = MatrixUtils.add(sum, product, ctx);
			}
			return new ScalarMatrix(sum.simplify());
		}
	}

	public static final class CrossSymbolic extends ElementwiseCombiner {
		boolean flagged;

		public CrossSymbolic(boolean flagged) {
			this.flagged = flagged;
		}

		@Override
		protected Matrix2 combineMatrices(Matrix2 left, Matrix2 right) throws EvalException {
			// No evaluation context is available on the symbolic path, so null is passed through
			// to the evaluator.
			return flagged ? flaggedEvaluator.combineMatrices(left, right, null) : plainEvaluator.combineMatrices(left,
					right, null);
		}

		@Override
		protected expr.Expression combineScalars(expr.Expression leftExpr, expr.Expression rightExpr) throws EvalException {
			return MatrixUtils.multiplyExpressions(leftExpr, rightExpr, null);
		}
	}

	private static final class CrossBuilder extends BinaryEvaluator {
		boolean flagged;
		boolean implicit;

		public CrossBuilder(boolean flagged) {
			this.flagged = flagged;
		}

		public CrossBuilder(boolean flagged, boolean implicit) {
			this.flagged = flagged;
			this.implicit = implicit;
		}

		@Override
		protected Expression createExpression(Expression left, Expression right) {
			return new CrossProduct(left, right, implicit, flagged);
		}

		@Override
		public Matrix2 combineMatrices(Matrix2 left, Matrix2 right) throws EvalException {
			return flagged ? flaggedEvaluator.combineMatrices(left, right, null) : plainEvaluator.combineMatrices(left,
					right, null);
		}

		@Override
		protected expr.Expression combineScalars(expr.Expression left, expr.Expression right) throws EvalException {
			// Multiplying two scalars is the same in both modes, so the plain combiner serves
			// either flag, and its product is simplified here.
			return plainSymbolic.combineScalars(left, right).simplify();
		}
	}
}
