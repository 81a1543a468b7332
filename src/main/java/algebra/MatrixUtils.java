/*
 * Matrix and element arithmetic over expression trees: element operations, determinant, adjugate,
 * inverse, products, powers, rank, trace, minors and transposition. The element helpers treat a
 * null or AlgebraMarker operand as zero. When an EvalContext is given, operands are evaluated
 * numerically and Expr values are combined directly; without one, symbolic nodes such as
 * Multiplication2 or Subtraction are built and usually simplified. Results are fresh ListResult
 * rows wrapped in a MatrixOfRows. The determinant recurses through condensation, inverse chains
 * determinant, adjugate and transpose, and rank copies the rows before echelonRank reorders them
 * in place.
 */
package algebra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eval.AlgebraMarker;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import expr.AddExpression;
import expr.Expression;
import expr.Multiplication;
import expr.Multiplication2;
import expr.Negation;
import expr.Power;
import expr.Subtraction;
import expr.NumberExpression;
import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import app.expr2.Wrapped;

/**
 * Declared abstract and holding only static methods, so it is used without instances.
 */
public abstract class MatrixUtils {
  /**
   * Null or AlgebraMarker operands count as zero, and with a frame each operand is evaluated
   * numerically first. Two Expr results are added directly; otherwise an unsimplified
   * AddExpression node is returned.
   */
  public static Expression add(Expression term1, Expression term2, EvalContext frame) throws EvalException {
    Expression t1, t2;
    if(term1 == null || term1 instanceof AlgebraMarker) t1 = BigIntValue.ZERO;
    else if(frame != null) t1 = term1.evaluateNumeric(frame);
    else t1 = term1;

    if(term2 == null || term2 instanceof AlgebraMarker) t2 = BigIntValue.ZERO;
    else if(frame != null) t2 = term2.evaluateNumeric(frame);
    else t2 = term2;

    if(t1 instanceof Expr && t2 instanceof Expr) return ((Expr)t1).add((Expr)t2);
    return new AddExpression(t1, t2);
  }

  /**
   * Builds the matrix of cofactors: entry (i,j) is the determinant of the minor without row i and
   * column j, negated when i+j is odd. The result is not transposed here; inverse does that
   * afterwards. A matrix whose row count differs from its column count throws.
   */
  public static Matrix2 adjugate(Matrix2 matrix) throws EvalException {
    int n = matrix.getRowCount();
    if(matrix.getColumns() != n) throw new EvalException("Not square");
    // base case
    if(n == 0) return new MatrixOfRows(Collections.emptyList());
    if(n == 1) {
      // A 1x1 matrix whose only element is an AlgebraMarker is returned unchanged; any other 1x1
      // gets the single cofactor 1.
      if(matrix.getElement(0, 0) instanceof AlgebraMarker) return matrix;
      return new MatrixOfRows(Collections.singletonList(new ListResult(BigIntValue.ONE)));
    }
    List<ListResult> rows = new ArrayList<ListResult>(n-1);
    for(int i=0;i<n;++i) {
      List<Expression> row = new ArrayList<Expression>(n-1);
      for(int j=0;j<n;++j) {
        Matrix2 m = minor(matrix, i, j);
        Expression d = determinant(m);
        // The low bit of i+j picks the sign: i=0, j=1 gives 1, so that minor's determinant is
        // negated, while i=1, j=1 keeps its sign.
        if(((i+j) & 1) != 0) {
          d = new Negation(d);
        }
        row.add(d.simplify());
      }
      rows.add(new ListResult(row));
    }
    return new MatrixOfRows(rows);
  }

  /**
   * Produces a numeric copy under the frame. A ScalarMatrix evaluates itself; other kinds are
   * rebuilt element by element, with null or AlgebraMarker entries replaced by zero.
   */
  public static Matrix2 evaluate(Matrix2 mat, EvalContext frame) throws EvalException {
    Matrix2 evaluated;
    if(mat instanceof ScalarMatrix) {
      evaluated = mat.evaluateNumeric(frame);
    } else {
      List<ListResult> evaluatedRows = new ArrayList<ListResult>();
      int rowCount = mat.getRowCount();
      int cols = mat.getColumns();
      for(int i = 0; i < rowCount; ++i) {
        List<Expression> row = new ArrayList<Expression>();
        for(int j = 0; j < cols; ++j) {
          Expression e = mat.getElement(i, j);
          if(e == null || e instanceof AlgebraMarker) e = BigIntValue.ZERO;
          else e = e.evaluateNumeric(frame);
          row.add(e);
        }
        evaluatedRows.add(new ListResult(row));
      }
      // A ListResult is a single row, so its first rebuilt row is returned as a vector instead of
      // a one-row MatrixOfRows.
      if(mat instanceof ListResult) {
        evaluated = evaluatedRows.get(0);
      } else {
        evaluated = new MatrixOfRows(evaluatedRows);
      }
    }
    return evaluated;
  }

  /**
   * Non-square input yields zero rather than an error. A 0x0 matrix yields one, the empty product.
   * A 1x1 matrix yields its element unchanged, even if that is null or an AlgebraMarker.
   */
  public static Expression determinant(Matrix2 mat) throws EvalException {
    int n = mat.getRowCount();
    if(mat.getColumns() != n) return BigIntValue.ZERO;
    if(n == 0) return BigIntValue.ONE;
    if(n == 1) return mat.getElement(0, 0);
    return expandDeterminant(mat, n);
  }

  // Condenses the matrix around a non-zero pivot in the first row and recurses on the smaller matrix
  protected static Expression expandDeterminant(Matrix2 mat, int n) throws EvalException {
    // Here n is at least 2; a 2x2 matrix is solved directly as a*d - b*c.
    if(n == 2) return determinant2x2(mat.getElement(0, 0), mat.getElement(0, 1), mat.getElement(1, 0), mat.getElement(1, 1));
    Expression pivot = null;
    int col = -1;
    // The pivot is the first element of row 0 that is not null, not an AlgebraMarker and not zero.
    // For a first row (0, 0, 5) it is 5, at column 2.
    for(int j = 0; j < n; ++j) {
      Expression e = mat.getElement(0, j);
      if(e == null || e instanceof AlgebraMarker || NumberUtils.isZero(e)) continue;
      pivot = e;
      col = j;
      break;
    }
    // A first row with no usable entry gives a zero determinant without recursing.
    if(pivot == null) return BigIntValue.ZERO;
    int nextN = n - 1;
    // The result is negated when the pivot sits in an odd column, for example column 1.
    boolean positive = (col & 1) == 0;
    List<ListResult> rows = new ArrayList<ListResult>(nextN);
    // Each row i below the first becomes n-1 entries a[i][j]*pivot - a[i][col]*a[0][j], one for
    // each column j other than col. For rows (1,2,3), (4,5,6), (7,8,10) with pivot 1 at column 0,
    // row 1 becomes (5-8, 6-12) = (-3, -6).
    for(int i = 1; i < n; ++i) {
      Expression pivot2 = mat.getElement(i, col);
      List<Expression> rowItems = new ArrayList<Expression>(nextN);
      for(int j = 0; j < n; ++j) {
        if(j != col) {
          Expression t2 = mat.getElement(0, j);
          rowItems.add(new Subtraction(new Multiplication2(mat.getElement(i, j), pivot), new Multiplication2(pivot2, t2)).simplify());
        }
      }
      rows.add(new ListResult(rowItems));
    }
    Matrix2 newMat = new MatrixOfRows(rows);
    Expression d = expandDeterminant(newMat, nextN);
    if(nextN > 2) {
      d = new Multiplication(d, new Power(pivot, new BigIntValue(n-2)));
    } else {
      d = new Multiplication(d, pivot);
    }
    if(!positive) d = new Negation(d);
    return d.simplify();
  }

  protected static Expression determinant2x2(Expression a, Expression b, Expression c, Expression d) throws EvalException {
    return new Subtraction(new Multiplication2(a, d), new Multiplication2(b, c)).simplify();
  }

  /**
   * Operands are normalized as in add: null or AlgebraMarker becomes zero, and a frame triggers
   * numeric evaluation.
   */
  public static Expression quotient(Expression term1, Expression term2, EvalContext frame) throws EvalException {
    Expression t1, t2;
    if(term1 == null || term1 instanceof AlgebraMarker) t1 = BigIntValue.ZERO;
    else if(frame != null) t1 = term1.evaluateNumeric(frame);
    else t1 = term1;

    if(term2 == null || term2 instanceof AlgebraMarker) t2 = BigIntValue.ZERO;
    else if(frame != null) t2 = term2.evaluateNumeric(frame);
    else t2 = term2;

    if(t1 instanceof Expr && t2 instanceof Expr) {
      Expr e1 = (Expr)t1;
      Expr e2 = (Expr)t2;
      return e2.coerceTo(e1).divide(e2);
    }
    return new Multiplication(t1, t2);
  }

  /**
   * An n of 0 gives a matrix with no rows.
   */
  public static MatrixOfRows identity(int n) {
    return diagonal(n, BigIntValue.ONE);
  }

  /**
   * The same value instance is placed in each diagonal cell, with BigIntValue.ZERO elsewhere.
   */
  public static MatrixOfRows diagonal(int n, Expression value) {
    List<ListResult> rows = new ArrayList<ListResult>();
    for(int i = 0; i < n; ++i) {
      List<Expression> row = new ArrayList<Expression>();
      for(int j = 0; j < n; ++j) {
        if(i == j) {
          row.add(value);
        } else {
          row.add(BigIntValue.ZERO);
        }
      }
      rows.add(new ListResult(row));
    }
    return new MatrixOfRows(rows);
  }

  /**
   * Throws when the determinant is zero, after evaluating it under the frame if one is given.
   * Otherwise the transposed adjugate is combined with the determinant, wrapped in a ScalarMatrix,
   * through CrossProduct. With a frame the result is evaluated numerically; without one it is
   * simplified.
   */
  protected static Matrix2 inverse(Matrix2 matrix, EvalContext frame) throws EvalException {
    Expression det = determinant(matrix);
    if(frame != null) det = det.evaluateNumeric(frame);
    // The zero check runs before the adjugate is built, so a singular matrix fails without
    // computing any cofactors.
    if(NumberUtils.isZero(det)) throw new EvalException("Determinant is zero");
    Matrix2 adj = adjugate(matrix);
    adj = transpose(adj);
    Expression scalar = new Multiplication(BigIntValue.ONE, det).simplify();
    if(frame != null) {
      return new CrossProduct(adj, new ScalarMatrix(scalar)).evaluateNumeric(frame);
    } else {
      return (Matrix2)new CrossProduct(adj, new ScalarMatrix(scalar)).simplify();
    }
  }

  /**
   * Row i of the product pairs term1's row i with each column of term2. The shared length is the
   * smaller of that row's column count and term2's row count, so mismatched shapes are truncated
   * rather than rejected: a 2x3 times a 2x2 sums only k = 0 and 1.
   */
  public static Matrix2 multiplyMatrices(Matrix2 term1, Matrix2 term2, EvalContext frame) throws EvalException {
    int rows2 = term1.getRowCount();
    int cols = term2.getColumns();
    List<ListResult> rows = new ArrayList<ListResult>(rows2);
    for(int i = 0; i < rows2; ++i) {
      int cols2 = term1.getColumnCount(i);
      cols2 = Math.min(cols2, term2.getRowCount());
      List<Expression> columns = new ArrayList<Expression>(cols2);
      for(int j = 0; j < cols; ++j) {
        Expression itemResult = BigIntValue.ZERO;
        for(int k = 0; k < cols2; ++k) {
          Expression t1 = term1.getElement(i, k);
          Expression t2 = term2.getElement(k, j);
          Expression itemTerm;
          Expression t1b, t2b;
          // Each factor is normalized like the scalar helpers: null or AlgebraMarker becomes zero,
          // and a frame forces numeric evaluation.
          if(t1 == null || t1 instanceof AlgebraMarker) t1b = BigIntValue.ZERO;
          else if(frame != null) t1b = t1.evaluateNumeric(frame);
          else t1b = t1;

          if(t2 == null || t2 instanceof AlgebraMarker) t2b = BigIntValue.ZERO;
          else if(frame != null) t2b = t2.evaluateNumeric(frame);
          else t2b = t2;

          if(t1b instanceof Expr && t2b instanceof Expr) {
            Expr t1c = (Expr)t1b;
            Expr t2c = (Expr)t2b;
            itemTerm = t2c.coerceTo(t1c).multiply(t2c);
          } else {
            itemTerm = new Multiplication2(t1b, t2b);
          }
          // The running sum stays an Expr while every term is numeric. Once a symbolic term
          // appears, the sum becomes a simplified AddExpression, and later terms are added
          // symbolically.
          if(itemResult instanceof Expr && itemTerm instanceof Expr) {
            Expr rc = (Expr)itemResult;
            Expr tc = (Expr)itemTerm;
            itemResult = rc.add(tc);
          } else {
            itemResult = new AddExpression(itemResult, itemTerm).simplify();
          }
        }
        columns.add(itemResult);
      }
      rows.add(new ListResult(columns));
    }
    return new MatrixOfRows(rows);
  }

  /**
   * Without a frame each item becomes a simplified Multiplication2 with the scalar. With a frame
   * the item is evaluated and cast to Expr before multiplying. Null or AlgebraMarker items become
   * zero.
   */
  public static ListResult scaleVector(ListResult result, Expr scalar, EvalContext frame) throws EvalException {
    int n = result.getColumns();
    List<Expression> columns = new ArrayList<Expression>(n);
    for(int i = 0; i < n; ++i) {
      Expression t1 = result.getItem(i);
      Expression itemTerm;
      if(t1 == null || t1 instanceof AlgebraMarker) {
        itemTerm = BigIntValue.ZERO;
      } else if(frame == null) {
        itemTerm = new Multiplication2(t1, scalar).simplify();
      } else {
        t1 = t1.evaluateNumeric(frame);
        itemTerm = ((Expr) t1).multiply(scalar);
      }
      columns.add(itemTerm);
    }
    return new ListResult(columns);
  }

  /**
   * One element raised to a power; evaluated when a frame is given, else left as a Power node.
   */
  public static Expression powerScalar(Expression term, Expr power, EvalContext frame) throws EvalException {
    Expression t;
    if(term == null || term instanceof AlgebraMarker) t = BigIntValue.ZERO;
    else if(frame != null) t = term.evaluateNumeric(frame);
    else t = term;

    // Numeric bases are combined with the exponent through Power.powerMapper; anything else stays
    // a Power node.
    if(t instanceof Expr) {
      return expr.Power.powerMapper.combine((Expr)t, power);
    }
    return new expr.Power(t, power);
  }

  /**
   * Operands are normalized as in add. Two Expr values are multiplied directly; otherwise an
   * unsimplified Multiplication2 is returned.
   */
  public static Expression multiplyExpressions(Expression term1, Expression term2, EvalContext frame) throws EvalException {
    Expression t1, t2;
    if(term1 == null || term1 instanceof AlgebraMarker) t1 = BigIntValue.ZERO;
    else if(frame != null) t1 = term1.evaluateNumeric(frame);
    else t1 = term1;

    if(term2 == null || term2 instanceof AlgebraMarker) t2 = BigIntValue.ZERO;
    else if(frame != null) t2 = term2.evaluateNumeric(frame);
    else t2 = term2;

    if(t1 instanceof Expr && t2 instanceof Expr) {
      Expr e1 = (Expr)t1;
      Expr e2 = (Expr)t2;
      return e2.coerceTo(e1).multiply(e2);
    }
    return new Multiplication2(t1, t2);
  }

  /**
   * A ListResult input returns its single negated row as a vector, as evaluate does.
   */
  public static Matrix2 negate(Matrix2 mat, EvalContext frame) throws EvalException {
    List<ListResult> evaluatedRows = new ArrayList<ListResult>();
    int rowCount = mat.getRowCount();
    int cols = mat.getColumns();
    for(int i = 0; i < rowCount; ++i) {
      List<Expression> row = new ArrayList<Expression>();
      for(int j = 0; j < cols; ++j) {
        Expression e = mat.getElement(i, j);
        // Without a frame, elements are negated as they stand. Expr values use their own negate;
        // anything else becomes a simplified Negation.
        if(e == null || e instanceof AlgebraMarker) e = BigIntValue.ZERO;
        else if(frame != null) e = e.evaluateNumeric(frame);
        if(e instanceof Expr) {
          e = ((Expr)e).negate();
        } else {
          e = new Negation(e).simplify();
        }
        row.add(e);
      }
      evaluatedRows.add(new ListResult(row));
    }
    if(mat instanceof ListResult) {
      return evaluatedRows.get(0);
    }
    return new MatrixOfRows(evaluatedRows);
  }

  public static Expression negateExpression(Expression term1, EvalContext frame) throws EvalException {
    Expression t1;
    if(term1 == null || term1 instanceof AlgebraMarker) t1 = BigIntValue.ZERO;
    else if(frame != null) t1 = term1.evaluateNumeric(frame);
    else t1 = term1;

    if(t1 instanceof Expr) {
      Expr e1 = (Expr)t1;
      return e1.negate();
    }
    return new Negation(t1).simplify();
  }

  // Exponentiation by repeated squaring; returns null for a power below 1
  public static Matrix2 power(Matrix2 term, int power, EvalContext frame) throws EvalException {
    Matrix2 result = null;
    // Powers are consumed bit by bit. For power=5: bit set, result=T, power 4, halved to 2,
    // term=T^2. Then halved to 1, term=T^4. Then result=T*T^4, power 0, stop.
    while(power > 0) {
      if((power & 1) != 0) {
        if(result == null) {
          result = term;
        } else {
          result = multiplyMatrices(result, term, frame);
        }
        power--;
        // Stops once the last bit is used, so no squaring is done that would never be used.
        if(power == 0) break;
      }
      power /= 2;
      term = multiplyMatrices(term, term, frame);
    }
    return result;
  }

  public static Expression divide(Expression term1, Expression term2, EvalContext frame) throws EvalException {
    Expression t1, t2;
    if(term1 == null || term1 instanceof AlgebraMarker) t1 = BigIntValue.ZERO;
    else if(frame != null) t1 = term1.evaluateNumeric(frame);
    else t1 = term1;

    if(term2 == null || term2 instanceof AlgebraMarker) t2 = BigIntValue.ZERO;
    else if(frame != null) t2 = term2.evaluateNumeric(frame);
    else t2 = term2;

    if(t1 instanceof Expr && t2 instanceof Expr) {
      Expr e1 = (Expr)t1;
      Expr e2 = (Expr)t2;
      return e2.coerceTo(e1).pow(e2);
    }
    // When the operands are not both Expr, an exponent of zero gives one, an exponent of one gives
    // the simplified base, and anything else gives a simplified Power node.
    if(NumberUtils.isZero(t2)) return BigIntValue.ONE;
    if(NumberUtils.isOne(t2)) return t1.simplify();
    return new Power(t1, t2).simplify();
  }

  public static int rank(Matrix2 mat, EvalContext frame) throws EvalException {
    int rows = mat.getRowCount();
    int cols = mat.getColumns();
    int min = Math.min(rows, cols);
    if(min == 0) return 0;
    // A single row or column is handled without elimination. A ScalarMatrix has rank 0 or 1 from
    // its scalar; a ListResult has rank 1 if any item is nonzero.
    if(min == 1) {
      // deal with row or col vectors specially
      if(mat instanceof ScalarMatrix) {
        if(NumberUtils.isZero(((ScalarMatrix)mat).getScalar())) return 0;
        return 1;
      } else if(mat instanceof ListResult) {
        for(int i = 0; i < cols; ++i) {
          Expression item = mat.getElement(0, i);
          if(NumberUtils.isZero(item)) continue;
          return 1;
        }
        return 0;
      }
    }
    // Any other kind is cast to MatrixOfRows. Its rows are copied into a new list because
    // echelonRank swaps and replaces entries in the list it receives.
    List<ListResult> rowList = new ArrayList<ListResult>(((MatrixOfRows)mat).getRows());
    return echelonRank(rowList, cols, frame);
  }

  /**
   * Returns a copy without the given row and column; the element references are shared, not
   * copied. An index outside the range removes nothing along that dimension. An empty input gives
   * an empty matrix.
   */
  public static Matrix2 minor(Matrix2 matrix, int row, int col) {
    int rowCount = matrix.getRowCount();
    int colCount = matrix.getColumns();
    if(rowCount <= 0 || colCount <= 0) return new MatrixOfRows(Collections.emptyList());
    List<ListResult> rows = new ArrayList<ListResult>(rowCount-1);
    for(int i=0;i<rowCount;++i) {
      if(i == row) continue;
      List<Expression> r = new ArrayList<Expression>(colCount-1);
      for(int j=0;j<colCount;++j) {
        if(j == col) continue;
        r.add(matrix.getElement(i, j));
      }
      ListResult result = new ListResult(r);
      rows.add(result);
    }
    return new MatrixOfRows(rows);
  }

  /**
   * Computes the element-wise difference vector1 - vector2 over the longer length, with null or
   * AlgebraMarker items counted as zero. Without a frame each entry is a simplified Subtraction;
   * with one it is a numeric subtract. echelonRank relies on this difference to cancel entries.
   */
  public static ListResult addVectors(ListResult vector1, ListResult vector2, EvalContext frame) throws EvalException {
    int l1 = vector1.getColumns();
    int l2 = vector2.getColumns();
    int l = Math.max(l1, l2);
    List<Expression> columns = new ArrayList<Expression>(l);
    for(int i = 0; i < l; ++i) {
      Expression t1, t2;
      t1 = vector1.getItem(i);
      if(t1 == null || t1 instanceof AlgebraMarker) t1 = BigIntValue.ZERO;
      t2 = vector2.getItem(i);
      if(t2 == null || t2 instanceof AlgebraMarker) t2 = BigIntValue.ZERO;
      Expression itemTerm;
      if(frame == null) itemTerm = new Subtraction(t1, t2).simplify();
      else {
        t1 = t1.evaluateNumeric(frame);
        t2 = t2.evaluateNumeric(frame);
        itemTerm = ((Expr) t1).subtract((Expr) t2);
      }
      columns.add(itemTerm);
    }
    return new ListResult(columns);
  }

  /**
   * Operands are normalized as in add. Two Expr values are handled directly; otherwise an
   * unsimplified Subtraction is returned.
   */
  public static Expression subtract(Expression term1, Expression term2, EvalContext frame) throws EvalException {
    Expression t1, t2;
    if(term1 == null || term1 instanceof AlgebraMarker) t1 = BigIntValue.ZERO;
    else if(frame != null) t1 = term1.evaluateNumeric(frame);
    else t1 = term1;

    if(term2 == null || term2 instanceof AlgebraMarker) t2 = BigIntValue.ZERO;
    else if(frame != null) t2 = term2.evaluateNumeric(frame);
    else t2 = term2;

    if(t1 instanceof Expr && t2 instanceof Expr) {
      Expr e1 = (Expr)t1;
      Expr e2 = (Expr)t2;
      return e2.coerceTo(e1).subtract(e2);
    }
    return new Subtraction(t1, t2);
  }

  /**
   * Converts a parse node into a matrix operand. algebra.Expression is tested before
   * expr.Expression because the two names differ only by package. A scalar expression becomes a
   * ScalarMatrix, a Variable its subscripted form, and Wrapped nodes are unwrapped recursively.
   * Anything else becomes a MatrixReference.
   */
  public static algebra.Expression toMatrix(Node node) {
    if(node instanceof algebra.Expression) return (algebra.Expression)node;
    if(node instanceof Expression) return new ScalarMatrix((Expression)node);
    if(node instanceof Variable) {
      return ((Variable)node).asSubscripted();
    }
    if(node instanceof Wrapped) {
      Node n = ((Wrapped)node).unwrap();
      return toMatrix(n);
    }
    return new MatrixReference(node);
  }


  /**
   * The reverse direction: a ScalarMatrix yields its scalar, Wrapped nodes are unwrapped
   * recursively, and any other node is wrapped in a NumberExpression.
   */
  public static Expression toExpression(Node node) {
    if(node instanceof Expression) return (Expression)node;
    if(node instanceof ScalarMatrix) return ((ScalarMatrix)node).getScalar();
    if(node instanceof Wrapped) {
      Node n = ((Wrapped)node).unwrap();
      return toExpression(n);
    }
    return new NumberExpression(node);
  }

  /**
   * Sums the diagonal up to the smaller dimension, so a 2x3 matrix adds (0,0) and (1,1). Null or
   * AlgebraMarker entries are skipped, or replaced by zero when first. The sum is simplified once,
   * at the end.
   */
  public static Expression trace(Matrix2 matrix) throws EvalException {
    int n = Math.min(matrix.getRowCount(), matrix.getColumns());
    if(n == 0) return BigIntValue.ZERO;
    Expression result = matrix.getElement(0, 0);
    if(result == null || result instanceof AlgebraMarker) result = BigIntValue.ZERO;
    if(n == 1) return result;
    for(int i = 1; i < n; ++i) {
      Expression item = matrix.getElement(i, i);
      if(item == null || item instanceof AlgebraMarker) continue;
      result = new AddExpression(result, item);
    }
    result = result.simplify();
    return result;
  }

  /**
   * Row j of the result is column j of the input, so a 1x3 becomes a 3x1. The result is a
   * MatrixOfRows even for a ListResult input, and null or AlgebraMarker entries become zero.
   */
  public static Matrix2 transpose(Matrix2 matrix) {
    List<ListResult> rows = new ArrayList<ListResult>();
    int rowCount = matrix.getRowCount();
    int cols = matrix.getColumns();
    for(int j = 0; j < cols; ++j) {
      List<Expression> row = new ArrayList<Expression>();
      for(int i = 0; i < rowCount; ++i) {
        Expression e = matrix.getElement(i, j);
        if(e == null || e instanceof AlgebraMarker) e = BigIntValue.ZERO;
        row.add(e);
      }
      rows.add(new ListResult(row));
    }
    return new MatrixOfRows(rows);
  }

  // Gaussian elimination on the rows; the number of pivots found is the rank
  public static int echelonRank(List<ListResult> mat, int n, EvalContext frame) throws EvalException {
    // w counts the pivots found so far and is also the index where the next pivot row is placed.
    int w = 0; // pivot
    int m = mat.size();
    // Runs while rows remain below the last pivot. The column advances whether or not a pivot is
    // found.
    for(int col = 0; w < m; ++col) {
      Expr pivotValue = null;
      ListResult pivotRow = null;
      for(int row = w; row < m; ++row) {
        ListResult thisRow = mat.get(row);
        Expression item = thisRow.getItem(col);
        if(item == null || item instanceof AlgebraMarker) item = BigIntValue.ZERO;
        else if(frame != null) item = item.evaluateNumeric(frame);
        if(!(item instanceof Expr)) throw new EvalException("Can't compute rank");
        Expr e = (Expr)item;

        if(NumberUtils.isZero(e)) continue;
        // Moves the pivot row up to position w by swapping it with the row already there.
        if(row != w) {
          mat.set(row, mat.get(w));
          mat.set(w, thisRow);
        }

        pivotValue = e;
        pivotRow = thisRow;
        break;
      }
      if(pivotRow == null) {
        // When no nonzero entry exists at or below row w and this is the last column, the rank is
        // w.
        if(col + 1 >= n) return w;
        continue; // nothing in the column -- go to next column
      }
      w++;

      // Fraction-free elimination: each later row becomes row*pivotValue - pivotRow*row[col],
      // which zeroes its entry in col. With pivot row (2,4) and row (3,1): (6,2) - (6,12) =
      // (0,-10).
      for(int row = w; row < m; ++row) {
        ListResult thisRow = mat.get(row);
        Expr factorE = thisRow.getItem(col).evaluateNumeric(frame);
        ListResult toSubtract = scaleVector(pivotRow, factorE, frame);

        // pivotValue should not be zero
        Expr f = pivotValue;
        ListResult vector2 = scaleVector(thisRow, f, frame);
        vector2 = addVectors(vector2, toSubtract, frame);
        mat.set(row, vector2);
      }
    }
    return w;
  }
}
