package plot;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.context.ChildContext;
import app.engine.Graph3DBranch;
import app.engine.Graph3DOptions;
import app.engine.Graph3DTask;
import app.engine.Page3D;
import app.engine.Vertex3D;
import calc.expr.DoubleValue;
import calc.expr.NumberUtils;
import config.ExpressionParser;
import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import expr.Expression;
import expr.NamedFunction;

/**
 * Fills the vertices of a 3D page with the values of z = f(x, y): vertex (i, j) stands for
 * x = startX + i * stepX and y = startY + j * stepY. A vertex where the function fails gets NaN.
 */
public class Plotter {

	/**
	 * Parses "f(x, y)" or "z = f(x, y)" into a task; the two free variables, in name order, are
	 * var0 and var1 (x and y when there are fewer). Input that does not parse throws
	 * IllegalArgumentException with the parser's message.
	 */
	public Graph3DTask parseInput(String text, EvalContext ctx) {
		Graph3DTask task = new Graph3DTask();
		task.input = text;
		Node node;
		try {
			node = new ExpressionParser(ctx).parse(text);
		} catch (EvalException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		Expression body;
		if (node instanceof Assignment && ((Assignment) node).getTarget() instanceof NamedFunction) {
			task.leftVar = (NamedFunction) ((Assignment) node).getTarget();
			body = ((Assignment) node).getValue();
		} else if (node instanceof Expression) {
			body = (Expression) node;
		} else {
			throw new IllegalArgumentException("Not a function: " + text);
		}
		task.func = body;
		Set<Variable> vars = CurvePlotter.freeVariables(body, ctx);
		task.vars = vars;
		TreeSet<String> names = new TreeSet<String>();
		for (Variable v : vars) {
			names.add(v.getName());
		}
		if (task.leftVar == null) {
			task.leftVar = new NamedFunction("z", null);
		}
		names.remove(task.leftVar.getName());
		String first = names.isEmpty() ? "x" : names.pollFirst();
		String second = names.isEmpty() ? ("y".equals(first) ? "z" : "y") : names.pollFirst();
		task.var0 = new NamedFunction(first, null);
		task.var1 = new NamedFunction(second, null);
		task.type = Graph3DTask.Form3D.detect(task.var0, task.var1, task.leftVar, false);
		List<Graph3DBranch> branches = new java.util.ArrayList<Graph3DBranch>();
		branches.add(new Graph3DBranch(body, null, null));
		task.branches = branches;
		return task;
	}

	/**
	 * Computes the value of every vertex of the page, then each vertex's gradient from its
	 * neighbours, and the page's lines. Stops, leaving the page unfinished, once the context is
	 * cancelled.
	 */
	public void fillTable(Page3D page, Graph3DOptions options, EvalContext ctx, Graph3DTask task) {
		double stepX = options.stepX != null ? NumberUtils.toDouble(options.stepX) : 1.0;
		double stepY = options.stepY != null ? NumberUtils.toDouble(options.stepY) : 1.0;
		double startX = start(options.startX, ctx);
		double startY = start(options.startY, ctx);
		Expression expr = expressionOf(task, page.key.surface);
		if (page.cells == null) {
			page.createCells();
		}
		ChildContext local = new ChildContext(ctx);
		for (Vertex3D vertex : page.cells) {
			if (ctx.isCancelled()) {
				return;
			}
			vertex.value = valueAt(expr, task, local, startX + vertex.x * stepX, startY + vertex.y * stepY);
		}
		int columns = page.sizeX + 1;
		int rows = page.sizeY + 1;
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < columns; i++) {
				Vertex3D vertex = page.getCell(i, j);
				Vertex3D left = page.getCell(Math.max(i - 1, 0), j);
				Vertex3D right = page.getCell(Math.min(i + 1, columns - 1), j);
				Vertex3D down = page.getCell(i, Math.max(j - 1, 0));
				Vertex3D up = page.getCell(i, Math.min(j + 1, rows - 1));
				vertex.gradientX = right == left ? 0 : (right.value - left.value) / ((right.x - left.x) * stepX);
				vertex.gradientY = up == down ? 0 : (up.value - down.value) / ((up.y - down.y) * stepY);
			}
		}
		page.computeLines(stepX, stepY);
	}

	/** A range start, or 0 when there is none or it has no real value. */
	private static double start(String text, EvalContext ctx) {
		double value = CurvePlotter.Axis.bound(text, ctx);
		return Double.isNaN(value) ? 0 : value;
	}

	/** The surface's branch expression, or the task's function. */
	private static Expression expressionOf(Graph3DTask task, int surface) {
		List branches = task.branches;
		if (branches != null && surface >= 0 && surface < branches.size()) {
			return ((Graph3DBranch) branches.get(surface)).expr;
		}
		return task.func instanceof Expression ? (Expression) task.func : null;
	}

	private static double valueAt(Expression expr, Graph3DTask task, EvalContext ctx, double x, double y) {
		if (expr == null) {
			return Double.NaN;
		}
		try {
			ctx.setVariable(task.var0, new DoubleValue(x));
			ctx.setVariable(task.var1, new DoubleValue(y));
			return CurvePlotter.toDouble(expr.evaluateNumeric(ctx));
		} catch (EvalException | RuntimeException e) {
			return Double.NaN;
		}
	}
}
