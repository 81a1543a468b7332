/*
 * Raises a matrix expression to a power whose right operand must be a scalar matrix. The numeric
 * path evaluates the base and passes the exponent's scalar to raiseToPower. A vector base is
 * raised component by component. Any other matrix needs an integer exponent no larger than 100 in
 * magnitude: zero gives an identity, positive values give repeated products, and negative values
 * invert first. Simplification computes the power only when the base simplifies to a literal
 * matrix and the exponent to a numeric Expr; otherwise it rebuilds a Power from the simplified
 * parts. Both printing methods bracket a base unless its precedence is strictly higher than 180,
 * and an exponent only when its precedence is lower.
 */
package algebra;

import app.expr2.BinaryTerm;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.AnchorToken;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class Power extends BinaryExpression implements BinaryTerm {
	public static final PowerEvaluator powerEvaluator = new PowerEvaluator();
	public static final ElementwiseCombiner powerSymbolic = new ElementwiseCombiner() {
		@Override
		public Matrix2 combine(Expression left, Expression right) throws EvalException {
			Matrix2 basisMatrix = left.toMatrix();
			// The right operand is cast to ScalarMatrix, so a non-scalar exponent fails with a
			// ClassCastException.
			expr.Expression exponentialExpr = ((ScalarMatrix) right).getScalar();
			return powerEvaluator.raiseToPower(basisMatrix, exponentialExpr, null);
		}

		@Override
		protected expr.Expression combineScalars(expr.Expression left, expr.Expression right) throws EvalException {
			// combine is overridden and never reaches the scalar-by-scalar path, so this throws.
			throw new EvalException();
		}
	};

	public static final BinaryEvaluator powerSimplifier = new BinaryEvaluator() {
		@Override
		public Node rewrite(Node left, Node right) throws EvalException {
			return combine((Expression) left, (Expression) right);
		}

		@Override
		public Expression combine(Expression left, Expression right) throws EvalException {
			Expression leftSimplified = left.simplify();
			Expression rightSimplified = right.simplify();

			if (leftSimplified instanceof Matrix2) {
				Matrix2 matrix = (Matrix2) leftSimplified;
				expr.Expression powerExpr = ((ScalarMatrix) rightSimplified).getScalar();
				// Only a numeric exponent is computed here; a symbolic exponent falls through and
				// keeps the Power node.
				if (powerExpr instanceof Expr) return powerEvaluator.raiseToPower(matrix, powerExpr, null);
			}

			return new Power(leftSimplified, (ScalarMatrix) rightSimplified);
		}

		@Override
		protected Expression createExpression(Expression left, Expression right) throws EvalException {
			// combine builds the Power itself, so this generic factory is not meant to be reached
			// and throws.
			throw new EvalException();
		}

		@Override
		protected expr.Expression combineScalars(expr.Expression left, expr.Expression right) throws EvalException {
			throw new EvalException();
		}
	};

	public Power(Expression arg1, ScalarMatrix arg2) {
		super(arg1, arg2);
	}

	@Override
	public int precedence() {
		return 180;
	}

	@Override
	public Matrix2 toMatrix() throws EvalException {
		return powerSymbolic.combine((Expression) left, (Expression) right);
	}

	@Override
	protected Expression withOperands(Expression left, Expression right) {
		return new Power(left, (ScalarMatrix) right);
	}

	@Override
	public String getOperator() {
		return "^";
	}

	@Override
	public void appendTo(StringBuilder builder, int outerPrecedence) {
		int thisPrecedence = precedence();
		// The base needs strictly higher precedence to go unbracketed, so a nested power or
		// transpose at 180 prints as (A^2)^3.
		if (((Expression) left).precedence() > thisPrecedence) ((Expression) left).appendTo(builder, thisPrecedence + 1);
		else {
			builder.append("(");
			((Expression) left).appendTo(builder, 0);
			builder.append(")");
		}
		builder.append(getOperator());
		// The exponent needs only equal or higher precedence, so a power in the exponent prints
		// bare, as in A^B^C.
		if (((Expression) right).precedence() >= thisPrecedence) ((Expression) right).appendTo(builder, thisPrecedence);
		else {
			builder.append("(");
			((Expression) right).appendTo(builder, 0);
			builder.append(")");
		}
	}

	@Override
	public String format(boolean forDisplay) {
		String leftStr = ((Expression) left).format(forDisplay), rightStr = ((Expression) right).format(forDisplay);
		// Applies the same bracketing rule as appendTo, with the precedence written out as 180.
		if (((Expression) left).precedence() <= 180) leftStr = "(" + leftStr + ")";
		if (((Expression) right).precedence() < 180) rightStr = "(" + rightStr + ")";
		return leftStr + "^" + rightStr;
	}

	public Power(Expression arg1, ScalarMatrix arg2, AnchorToken anchor) {
		super(arg1, arg2, anchor);
	}

	@Override
	public Expression simplify() throws EvalException {
		return powerSimplifier.combine((Expression) left, (Expression) right);
	}

	@Override
	public Matrix2 evaluateNumeric(EvalContext context) throws EvalException {
		return powerEvaluator.combine((Expression) left, (Expression) right, context);
	}

	public static final class PowerEvaluator extends ElementwiseOperation {
		@Override
		public Reference transform(Node arg1, Node arg2, EvalContext ctx) throws EvalException {
			return combine((Expression) arg1, (Expression) arg2, ctx);
		}

		@Override
		public Matrix2 combine(Expression matrixExpr, Expression powerExpr, EvalContext context) throws EvalException {
			Matrix2 matrix = matrixExpr.evaluateNumeric(context);
			expr.Expression powerMatrix = ((ScalarMatrix) powerExpr).getScalar();
			return raiseToPower(matrix, powerMatrix, context);
		}

		@Override
		protected Expr combineElements(Expr left, Expr right) {
			// Entry-level rule for the inherited element-wise path, using Expr.pow.
			return left.pow(right);
		}

		protected Matrix2 raiseToPower(Matrix2 matrix, expr.Expression power, EvalContext ctx) throws EvalException {
			// Vectors skip the integer and size checks below; each component is handled by
			// powerEachElement.
			if (matrix instanceof ListResult) return powerEachElement((ListResult) matrix, power, ctx);
			Expr powerSymbol = power.evaluateNumeric(ctx);
			// A non-integer exponent such as 2.5 is rejected here.
			if (NumberUtils.isInteger(powerSymbol) == false)
				throw new EvalException("Expected integer power: " + powerSymbol);

			// A zero power yields an identity whose size is the smaller of the row count and the
			// column count.
			int dim = Math.min(matrix.getRowCount(), matrix.getColumns());
			BigInteger exponentInteger = NumberUtils.toInteger(powerSymbol).getValue();
			// Magnitude is checked on the full BigInteger before intValue truncates it, so 101 or
			// -101 is rejected; -2 passes and becomes the inverse squared.
			if (Math.abs(exponentInteger.doubleValue()) > 100) throw new EvalException("Power is too large: " + powerSymbol);
			int n = exponentInteger.intValue();
			if (n == 0) return MatrixUtils.identity(dim);
			// An exponent of 1 returns the same matrix instance without multiplying.
			if (n > 0) return n == 1 ? matrix : MatrixUtils.power(matrix, n, ctx);
			Matrix2 inverse = MatrixUtils.inverse(matrix, ctx);
			return n == -1 ? inverse : MatrixUtils.power(inverse, -n, ctx);
		}

		protected Matrix2 powerEachElement(ListResult vec, expr.Expression power, EvalContext context)
				throws EvalException {
			// The exponent is evaluated once and then applied to every component through
			// MatrixUtils.powerScalar.
			Expr powerNum = power.evaluateNumeric(context);
			List<expr.Expression> powerList = new ArrayList<>();
			for (expr.Expression item : vec.getItems())
				powerList.add(MatrixUtils.powerScalar(item, powerNum, context));
			return new ListResult(powerList);
		}
	}
}
