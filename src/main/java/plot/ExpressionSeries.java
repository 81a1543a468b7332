package plot;

import java.util.ArrayList;
import java.util.List;

import algebra.ListResult;
import algebra.Matrix2;
import app.expr2.ExpressionWrapper;
import calc.expr.Expr;
import calc.expr.RealValue;
import eval.AlgebraMarker;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;
import eval.Variable;
import expr.Expression;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * A point list as a graph branch or table column: a list x1, y1, x2, y2, ... (or a matrix of
 * rows x, y) split into arguments and values, where a value may name the variable and so is
 * computed at its argument. As a function of the variable it gives the value of the point whose
 * argument equals it.
 */
public class ExpressionSeries extends ExpressionWrapper implements Expression {
	private final Variable var;
	private final List<Expression> args = new ArrayList<Expression>();
	private final List<Expression> values = new ArrayList<Expression>();

	public ExpressionSeries(algebra.Expression list, Variable var) {
		super(list);
		this.var = var;
	}

	/**
	 * Splits the list into arguments and values; a missing last value is an empty marker. A list
	 * that is no literal is evaluated first.
	 */
	public void prepare(EvalContext ctx) throws EvalException {
		args.clear();
		values.clear();
		Matrix2 matrix = wrapped instanceof Matrix2 ? (Matrix2) wrapped : ((algebra.Expression) wrapped).evaluateNumeric(ctx);
		if (matrix instanceof ListResult) {
			List items = ((ListResult) matrix).getItems();
			for (int i = 0; i < items.size(); i += 2) {
				args.add((Expression) items.get(i));
				values.add(i + 1 < items.size() ? (Expression) items.get(i + 1) : new AlgebraMarker(true));
			}
		} else {
			for (int row = 0; row < matrix.getRowCount(); row++) {
				args.add(matrix.getElement(row, 0));
				values.add(matrix.getColumnCount(row) > 1 ? matrix.getElement(row, 1) : new AlgebraMarker(true));
			}
		}
	}

	public int size() {
		return args.size();
	}

	public Expression getArgExpression(int index) {
		return args.get(index);
	}

	public Expression getValueExpression(int index) {
		return values.get(index);
	}

	/**
	 * The value of the point whose argument equals the variable's value.
	 */
	@Override
	public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
		Reference x = var.evaluateNumeric(ctx);
		for (int i = 0; i < args.size(); i++) {
			Expr arg = args.get(i).evaluateNumeric(ctx);
			if (arg instanceof RealValue && x instanceof RealValue
					&& ((RealValue) arg).compareValue((RealValue) x) == 0) {
				return values.get(i).evaluateNumeric(ctx);
			}
		}
		throw new EvalException("No point at " + x);
	}

	@Override
	public LimitValue evaluateWith(LimitPoint pt) {
		return LimitValue.NAN;
	}

	@Override
	public Expression derivative(Variable v) throws EvalException {
		throw new EvalException("A point list has no derivative");
	}

	@Override
	public Expression substitute(Variable v, Node t) {
		return this;
	}

	@Override
	public Expression simplify() {
		return this;
	}
}
