/*
 * Binary matrix product node. Its inverse flag, set directly or read from the parse token, selects
 * the divide operator and precedence 140 instead of multiply and 130. Three shared static
 * strategies do the work: toMatrix goes through MATRIX_PRODUCT, simplify goes through
 * PRODUCT_EVALUATOR, and numeric evaluation goes through ELEMENTWISE with the context. For two
 * matrices, both MATRIX_PRODUCT and Hadamard compute the left matrix times the inverse of the
 * right one. ProductEvaluator hands matrix pairs and scalar pairs to MATRIX_PRODUCT and simplifies
 * the scalar results.
 */
package algebra;

import java.util.ArrayList;
import java.util.List;

import app.expr2.Comparison;
import calc.expr.Expr;
import config.AnchorToken;
import config.FunctionTypes;
import eval.EvalContext;
import eval.EvalException;

public class Product extends BinaryExpression implements Comparison
{
  /**
   * Numeric evaluator for the product.
   */
  public static final ElementwiseOperation ELEMENTWISE = new Hadamard();

  /**
   * Matrix2 multiplication.
   */
  public static final ElementwiseCombiner MATRIX_PRODUCT = new MatrixMultiply();

  /**
   * Local rules for simplifying the product of two matrices.
   */
  public static final BinaryEvaluator PRODUCT_EVALUATOR = new ProductEvaluator();

  protected boolean inverse;

  public Product(Expression op1, Expression op2)
  {
    super(op1, op2);
  }

  @Override
  public int precedence()
  {
    if (inverse) {
      return 140;
    }
    else {
      return 130;
    }
  }

  @Override
  public Matrix2 toMatrix() throws EvalException
  {
    // toMatrix, simplify and evaluate each go through a shared static combiner that does not
    // read inverse. Only the operator, precedence and isStrict depend on it.
    return MATRIX_PRODUCT.combine((Expression)left, (Expression)right);
  }

  @Override
  public boolean isStrict()
  {
    return inverse;
  }

  @Override
  protected Expression withOperands(Expression op1, Expression op2)
  {
    // Keeps the inverse flag, so when a substitution changes an operand, the rebuilt node has the
    // same operator.
    return new Product(op1, op2, inverse);
  }

  @Override
  public String getOperator()
  {
    return inverse ? FunctionTypes.DIVIDE.text() : FunctionTypes.MULTIPLY.text();
  }

  public Product(Expression op1, Expression op2, boolean inverse)
  {
    super(op1, op2);
    this.inverse = inverse;
  }

  @Override
  public Expression simplify() throws EvalException
  {
    return PRODUCT_EVALUATOR.combine((Expression)left, (Expression)right);
  }

  @Override
  public Matrix2 evaluateNumeric(EvalContext ctx) throws EvalException
  {
    return ELEMENTWISE.combine((Expression)left, (Expression)right, ctx);
  }

  public Product(Expression op1, Expression op2, AnchorToken info)
  {
    super(op1, op2, info);
    // The token's inverse field sets the operator. The other constructors leave inverse false
    // unless it is passed explicitly.
    inverse = info.inverse;
  }

  /**
   * Numeric evaluator for the product.
   *
   */
  public static final class Hadamard extends ElementwiseOperation {
    @Override
		public Matrix2 combineMatrices(Matrix2 arg1, Matrix2 arg2, EvalContext ctx) throws EvalException {
			// Multiplies arg1 by the inverse of arg2.
			arg2 = MatrixUtils.inverse(arg2, ctx);
			return MatrixUtils.multiplyMatrices(arg1, arg2, ctx);
		}

    @Override
		protected Matrix2 scaleLeft(Expr scalar, Matrix2 arg, EvalContext ctx) throws EvalException {
			Matrix2 mat = MatrixUtils.inverse(arg, ctx);

			int nrows = mat.getRowCount();
			List<ListResult> rows = new ArrayList<>(nrows);

			for (int i = 0; i < nrows; i++) {
				int ncols = mat.getColumnCount(i);
				List<expr.Expression> vals = new ArrayList<>(ncols);

				for (int j = 0; j < ncols; j++) {
					Expr ele = mat.getElement(i, j).evaluateNumeric(ctx);
					vals.add(ele.coerceTo(scalar).multiply(ele));
				}

				rows.add(new ListResult(vals));
			}

			// A ListResult argument keeps its list shape: only the first built row is returned,
			// rather than a MatrixOfRows of all the rows.
			if (arg instanceof ListResult) {
				return rows.get(0);
			}
			else {
				return new MatrixOfRows(rows);
			}
		}

    @Override
		protected Expr combineElements(Expr op1, Expr op2) {
			return op2.coerceTo(op1).divide(op2);
		}
  }

  /**
   * Matrix2 multiplication.
   *
   */
  public static final class MatrixMultiply extends ElementwiseCombiner {
    @Override
		protected Matrix2 combineMatrices(Matrix2 arg1, Matrix2 arg2) throws EvalException {
			// We compute arg1*inverse(arg2).
			arg2 = MatrixUtils.inverse(arg2, null);
			// ElementwiseCombiner supplies no context, so null is passed here. The Hadamard
			// version above passes the caller's ctx instead.
			return MatrixUtils.multiplyMatrices(arg1, arg2, null);
		}

    @Override
		protected Matrix2 combineScalarWithMatrix(expr.Expression arg1, Matrix2 arg2) throws EvalException {
			// The scalar is multiplied into each element of the inverse of arg2, not of arg2
			// itself, and arg1 stays on the left of each product.
			Matrix2 mat = MatrixUtils.inverse(arg2, null);

			int nrows = mat.getRowCount();
			List<ListResult> rows = new ArrayList<>(nrows);

			for (int i = 0; i < nrows; i++) {
				int ncols = mat.getColumnCount(i);
				List<expr.Expression> vals = new ArrayList<>(ncols);

				for (int j = 0; j < ncols; j++) {
					expr.Expression val2 = mat.getElement(i, j);
					vals.add(MatrixUtils.multiplyExpressions(arg1, val2, null));
				}

				rows.add(new ListResult(vals));
			}

			if (arg2 instanceof ListResult) {
				return rows.get(0);
			}
			else {
				return new MatrixOfRows(rows);
			}
		}

    @Override
		protected expr.Expression combineScalars(expr.Expression arg1, expr.Expression arg2) throws EvalException {
			// Scalar pairs become the quotient of arg1 by arg2. ProductEvaluator.combineScalars
			// and the inherited matrix-with-scalar paths of both base classes also end up here.
			return MatrixUtils.quotient(arg1, arg2, null);
		}
  }

  /**
   * Local rules for simplifying the product of two matrices.
   *
   */
  private static final class ProductEvaluator extends BinaryEvaluator {
    @Override
		protected Expression createExpression(Expression arg1, Expression arg2) {
			// Used when an operand is not a matrix after simplifying. The two-argument constructor
			// leaves inverse false, so the rebuilt node formats with the multiply operator.
			return new Product(arg1, arg2);
		}

    @Override
		public Matrix2 combineMatrices(Matrix2 arg1, Matrix2 arg2) throws EvalException {
			// The result of MATRIX_PRODUCT is returned as it is.
			arg1 = MATRIX_PRODUCT.combineMatrices(arg1, arg2);
			return arg1;
		}

    @Override
		protected Matrix2 combineScalarWithMatrix(expr.Expression arg1, Matrix2 arg2) throws EvalException {
			Matrix2 mat = MatrixUtils.inverse(arg2, null);

			int nrows = mat.getRowCount();
			List<ListResult> rows = new ArrayList<>(nrows);

			for (int i = 0; i < nrows; i++) {
				int ncols = mat.getColumnCount(i);
				List<expr.Expression> vals = new ArrayList<>(ncols);

				for (int j = 0; j < ncols; j++) {
					expr.Expression val2 = mat.getElement(i, j);
					// Unlike the MatrixMultiply version, each product is simplified before it is
					// stored, so simplify yields reduced elements.
					vals.add(MatrixUtils.multiplyExpressions(arg1, val2, null).simplify());
				}

				rows.add(new ListResult(vals));
			}

			if (arg2 instanceof ListResult) {
				return rows.get(0);
			}
			else {
				return new MatrixOfRows(rows);
			}
		}

    @Override
		protected expr.Expression combineScalars(expr.Expression arg1, expr.Expression arg2) throws EvalException {
			// The quotient from MATRIX_PRODUCT is simplified here, so scalar results of simplify
			// come back in reduced form.
			return MATRIX_PRODUCT.combineScalars(arg1, arg2).simplify();
		}
  }
}
