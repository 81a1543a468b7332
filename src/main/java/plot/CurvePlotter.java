package plot;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.context.ChildContext;
import app.engine.Direction;
import app.engine.Graph2DOptions;
import app.engine.Graph2DTask;
import app.engine.Graph2DTask.Form2D;
import app.engine.GraphBranch;
import app.engine.Page2D;
import app.engine.Path2D;
import app.engine.Point2D;
import app.engine.PointType;
import app.engine.Progression;
import app.engine.Segment;
import app.engine.SparseDoubleMap;
import calc.expr.BooleanValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.ExpressionParser;
import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;
import eval.RelationalOp;
import eval.UndefinedVariableException;
import eval.Variable;
import expr.Expression;
import expr.NamedFunction;
import expr.Subtraction;

/**
 * Samples the curves of a 2D graph task into pages: one path of points per branch, broken where
 * the function is undefined or jumps, with its special points (roots, extrema, inflections,
 * discontinuities), the points where a curve meets a line x or y = value, and the crossings of
 * two curves. A page covers the positions startOffset..endOffset; position p stands for the value
 * the options' step gives it (p times the step, from the range start when the options are
 * shifted). Every loop gives up as soon as the context is cancelled.
 */
public class CurvePlotter {
	/** Significant digits of the values shown in tables. */
	public static final MathContext mathContext = new MathContext(10, RoundingMode.HALF_EVEN);

	/** Halvings when a root, a jump or a crossing is narrowed down. */
	private static final int BISECTIONS = 60;

	/** Free variables looked for in one input before giving up. */
	private static final int MAX_VARIABLES = 8;

	// ---- parsing ----

	/**
	 * Parses "f", "y = f" or a relation "f < g" into a task. The dependent and the free variable
	 * come from the left side, the free variables of the input and the form (null to detect it):
	 * y(x), x(y), r(θ), x(t), y(t). A relation gives a hidden task whose two branches are its
	 * sides, or, a relation of x and y, a task derived from it (its curve, or the region where it
	 * holds). Input that does not parse throws IllegalArgumentException with the parser's message.
	 */
	public Graph2DTask parseFunctionSpec(String text, EvalContext ctx, Form2D form) {
		Graph2DTask task = new Graph2DTask();
		task.input = text;
		Node node;
		try {
			node = new ExpressionParser(ctx).parse(text);
		} catch (EvalException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		task.func = node;
		List<Expression> sides = new ArrayList<Expression>();
		NamedFunction dependent = null;
		if (node instanceof Assignment && ((Assignment) node).getTarget() instanceof NamedFunction) {
			dependent = (NamedFunction) ((Assignment) node).getTarget();
			sides.add(((Assignment) node).getValue());
		} else if (node instanceof RelationalOp) {
			task.hidden = true;
			sides.add((Expression) ((RelationalOp) node).getLeft());
			sides.add((Expression) ((RelationalOp) node).getRight());
		} else if (node instanceof Expression) {
			sides.add((Expression) node);
		} else {
			throw new IllegalArgumentException("Not a function: " + text);
		}
		Set<Variable> vars = new HashSet<Variable>();
		for (Expression side : sides) {
			vars.addAll(freeVariables(side, ctx));
		}
		task.vars = vars;

		NamedFunction free = null;
		if (vars.size() == 1) {
			free = new NamedFunction(vars.iterator().next());
		} else if (task.hidden && vars.size() == 2 && vars.contains(new NamedFunction("y", null))
				&& (form == null || form == Form2D.Y_fX)) {
			// A relation of x and y is a curve, or a region, of the plane: the task derived from
			// it is drawn as its branches y(x) (curvesOf).
			for (Variable v : vars) {
				if ("y".equals(v.getName())) {
					dependent = new NamedFunction(v);
				} else {
					free = new NamedFunction(v);
				}
			}
			task.hidden = false;
			task.derived = true;
		}
		String independent = form == null ? null : defaultIndependent(form);
		if (independent != null) {
			task.var1 = new NamedFunction(independent, null);
		} else if (free != null && (dependent == null || !free.equals(dependent))) {
			task.var1 = free;
		} else {
			task.var1 = new NamedFunction(dependent != null ? defaultIndependent(dependent.getName()) : "x", null);
		}
		if (dependent == null) {
			dependent = new NamedFunction(form != null ? defaultDependent(form) : defaultDependent(task.var1.getName()), null);
		}
		task.var0 = dependent;
		task.type = form != null ? form : Form2D.detect(task.var0, task.var1, true);

		List<GraphBranch> branches = new ArrayList<GraphBranch>();
		for (Expression side : sides) {
			branches.add(new GraphBranch(side, null));
		}
		task.branches = branches;
		return task;
	}

	/**
	 * The variables an expression needs besides those the context knows, found by evaluating it
	 * and binding each variable it reports missing.
	 */
	static Set<Variable> freeVariables(Node expr, EvalContext ctx) {
		Set<Variable> found = new HashSet<Variable>();
		ChildContext probe = new ChildContext(ctx);
		for (int i = 0; i < MAX_VARIABLES; i++) {
			try {
				expr.evaluateNumeric(probe);
				break;
			} catch (UndefinedVariableException e) {
				Variable v = e.getVariable();
				if (v == null || !found.add(v)) {
					break;
				}
				probe.setVariable(v, new DoubleValue(0.5));
			} catch (EvalException | RuntimeException e) {
				break;
			}
		}
		return found;
	}

	private static String defaultIndependent(Form2D form) {
		switch (form) {
			case X_fY:
				return "y";
			case R_fA:
				return "\u03b8";
			case X_fT:
			case Y_fT:
				return "t";
			default:
				return "x";
		}
	}

	private static String defaultIndependent(String dependent) {
		String name = dependent.toLowerCase();
		if (name.startsWith("x")) {
			return "y";
		}
		if (name.startsWith("r")) {
			return "\u03b8";
		}
		return "x";
	}

	private static String defaultDependent(Form2D form) {
		switch (form) {
			case X_fY:
			case X_fT:
				return "x";
			case R_fA:
				return "r";
			default:
				return "y";
		}
	}

	private static String defaultDependent(String independent) {
		String name = independent.toLowerCase();
		if (name.startsWith("y")) {
			return "x";
		}
		if (name.startsWith("\u03b8")) {
			return "r";
		}
		return "y";
	}

	// ---- evaluation ----

	/**
	 * The value of a constant expression, or NaN where it fails.
	 */
	public Expr computeValue(Expression expr, EvalContext ctx) {
		try {
			return expr.evaluateNumeric(new ChildContext(ctx));
		} catch (EvalException | RuntimeException e) {
			return DoubleValue.NAN;
		}
	}

	/**
	 * The value of expr with var bound to x, or NaN where it fails.
	 */
	public Expr evaluateWith(Expression expr, EvalContext ctx, Variable var, RealValue x) {
		if (expr == null) {
			return DoubleValue.NAN;
		}
		try {
			ChildContext local = new ChildContext(ctx);
			local.setVariable(var, x);
			return expr.evaluateNumeric(local);
		} catch (EvalException | RuntimeException e) {
			return DoubleValue.NAN;
		}
	}

	/** A real result as a double; anything else, an error or an infinity is NaN. */
	static double toDouble(Expr value) {
		if (!(value instanceof RealValue)) {
			return Double.NaN;
		}
		double d = NumberUtils.toDouble(value);
		return Double.isInfinite(d) ? Double.NaN : d;
	}

	/**
	 * One branch as a function of the task's free variable: NaN outside the branch's bounds and
	 * where the engine fails.
	 */
	static class Curve {
		final Expression expr;
		final Expression slope;
		final Variable var;
		final double startX;
		final double endX;
		final GraphBranch branch;
		final ChildContext ctx;

		Curve(GraphBranch branch, Expression expr, Variable var, EvalContext ctx) {
			this.branch = branch;
			this.expr = expr;
			this.slope = branch != null ? branch.getSlope() : null;
			this.var = var;
			this.startX = branch != null && branch.getStartX() != null ? NumberUtils.toDouble(branch.getStartX()) : Double.NEGATIVE_INFINITY;
			this.endX = branch != null && branch.getEndX() != null ? NumberUtils.toDouble(branch.getEndX()) : Double.POSITIVE_INFINITY;
			this.ctx = new ChildContext(ctx);
		}

		double valueAt(double x) {
			if (Double.isNaN(x) || x < startX || x > endX) {
				return Double.NaN;
			}
			return evaluate(expr, x);
		}

		double slopeAt(double x) {
			return slope == null ? Double.NaN : evaluate(slope, x);
		}

		private double evaluate(Expression e, double x) {
			if (ctx.isCancelled()) {
				return Double.NaN;
			}
			try {
				ctx.setVariable(var, new DoubleValue(x));
				return CurvePlotter.toDouble(e.evaluateNumeric(ctx));
			} catch (EvalException | RuntimeException ex) {
				return Double.NaN;
			}
		}
	}

	/**
	 * The curves of a task, one per branch, or one for its function when it has no branches; for
	 * a task derived from a relation of x and y, its lower and its upper branch y(x).
	 */
	static List<Curve> curvesOf(Graph2DTask task, EvalContext ctx) {
		List<Curve> curves = new ArrayList<Curve>();
		if (task == null) {
			return curves;
		}
		if (task.derived && task.func instanceof RelationalOp) {
			curves.add(new ImplicitCurve(task, 0, ctx));
			curves.add(new ImplicitCurve(task, 1, ctx));
		} else if (task.branches != null && !task.branches.isEmpty()) {
			for (Object o : task.branches) {
				GraphBranch branch = (GraphBranch) o;
				curves.add(new Curve(branch, branch.getExpr(), task.var1, ctx));
			}
		} else if (task.func instanceof Expression) {
			curves.add(new Curve(null, (Expression) task.func, task.var1, ctx));
		}
		return curves;
	}

	/**
	 * One branch y(x) of a relation F(x, y) = 0 (F the left side less the right) where F is
	 * quadratic or linear in y: at each x, F's values at y = -1, 0, 1 give its coefficients in y,
	 * and the branch is the lower (0) or upper (1) root, the lower one being the only root of a
	 * linear F. A root where F is not near zero is none (F is of another kind in y there). Of an
	 * inequality, shade tells which side of the branch holds it, and closed that it holds between
	 * the two branches.
	 */
	static final class ImplicitCurve extends Curve {
		private final Expression f;
		private final Variable y;
		private final int root;
		private final RelationalOp relation;
		Direction shade;
		boolean closed;

		ImplicitCurve(Graph2DTask task, int root, EvalContext ctx) {
			super(null, null, task.var1, ctx);
			this.relation = (RelationalOp) task.func;
			this.f = new Subtraction((Expression) relation.getLeft(), (Expression) relation.getRight());
			this.y = task.var0;
			this.root = root;
		}

		@Override
		double valueAt(double x) {
			return roots(x)[root];
		}

		/** The lower and the upper root at x; a single root is the lower one. */
		private double[] roots(double x) {
			double m = at(x, -1), c = at(x, 0), p = at(x, 1);
			double a = (p + m) / 2 - c, b = (p - m) / 2;
			double d = b * b - 4 * a * c;
			if (!(d >= 0)) {
				return new double[] {Double.NaN, Double.NaN};
			}
			// the two roots without cancellation: q / a and c / q (q = 0: twice 0)
			double q = -(b + (b < 0 ? -1 : 1) * Math.sqrt(d)) / 2;
			double other = q != 0 ? c / q : q / a;
			double r1 = isRoot(x, q / a, a, b, c) ? q / a : Double.NaN;
			double r2 = isRoot(x, other, a, b, c) ? other : Double.NaN;
			if (Double.isNaN(r1) || Double.isNaN(r2)) {
				return new double[] {Double.isNaN(r1) ? r2 : r1, Double.NaN};
			}
			return new double[] {Math.min(r1, r2), Math.max(r1, r2)};
		}

		private boolean isRoot(double x, double r, double a, double b, double c) {
			double scale = Math.abs(a) * r * r + Math.abs(b * r) + Math.abs(c);
			return !Double.isInfinite(r) && Math.abs(at(x, r)) <= 1e-9 * (1 + scale);
		}

		private double at(double x, double yValue) {
			if (ctx.isCancelled() || Double.isNaN(yValue)) {
				return Double.NaN;
			}
			try {
				ctx.setVariable(var, new DoubleValue(x));
				ctx.setVariable(y, new DoubleValue(yValue));
				return CurvePlotter.toDouble(f.evaluateNumeric(ctx));
			} catch (EvalException | RuntimeException ex) {
				return Double.NaN;
			}
		}

		/**
		 * Takes the branch on from its last point before a gap (or back from its first after
		 * one) to the edge where it has a root no more, there meeting its other branch.
		 */
		void closeEdges(Point2D head) {
			for (Point2D p = head; p != null && p.next != null; p = p.next) {
				boolean from = Double.isNaN(p.next.valueY);
				if (Double.isNaN(p.valueY) == from || p.spline != null) {
					continue;
				}
				double in = from ? p.valueX : p.next.valueX;
				double out = from ? p.next.valueX : p.valueX;
				for (int i = 0; i < BISECTIONS; i++) {
					double m = (in + out) / 2;
					if (Double.isNaN(valueAt(m))) {
						out = m;
					} else {
						in = m;
					}
				}
				p.spline = new SparseDoubleMap();
				p.spline.put(in, splinePoint(p.position, in, valueAt(in)));
			}
		}

		/** Which side of the branch an inequality holds, read beside its first point that has one. */
		void findShade(Point2D head) {
			for (Point2D p = head; p != null && !(relation instanceof Assignment); p = p.next) {
				if (Double.isNaN(p.valueY)) {
					continue;
				}
				double h = 1e-6 * (1 + Math.abs(p.valueY));
				boolean below = holds(p.valueX, p.valueY - h);
				boolean above = holds(p.valueX, p.valueY + h);
				if (below != above) {
					shade = above ? Direction.Up : Direction.Down;
					closed = root == 0 ? above && !Double.isNaN(roots(p.valueX)[1]) : below;
					return;
				}
			}
		}

		private boolean holds(double x, double yValue) {
			try {
				ctx.setVariable(var, new DoubleValue(x));
				ctx.setVariable(y, new DoubleValue(yValue));
				Reference value = relation.evaluateNumeric(ctx);
				return value instanceof BooleanValue && ((BooleanValue) value).getValue();
			} catch (EvalException | RuntimeException e) {
				return false;
			}
		}
	}

	/** The curves a page holds one path for: the task's, then a parametric task's y(t) ones. */
	static List<Curve> pathCurves(Graph2DTask task, EvalContext ctx) {
		List<Curve> curves = curvesOf(task, ctx);
		if (task.type == Form2D.X_fT && task.child != null) {
			// A page of x(t) holds x(t) as path 0 and y(t) as path 1.
			curves = curves.isEmpty() ? curves : new ArrayList<Curve>(curves.subList(0, 1));
			List<Curve> child = curvesOf(task.child, ctx);
			if (!child.isEmpty()) {
				curves.add(child.get(0));
			}
		}
		return curves;
	}

	// ---- positions ----

	/**
	 * Maps positions to values of the free variable: the options' step is a number, an angle
	 * such as "1°" or an expression of the variable (a logarithmic scale); shifted options count
	 * from the range start, and values past the range bounds are left out.
	 */
	static final class Axis {
		final Progression progression;
		final double start;
		final double end;

		Axis(Graph2DOptions options, Graph2DTask task, EvalContext ctx) {
			String step = options.step;
			double from = bound(options.start, ctx);
			double to = bound(options.end, ctx);
			Progression progression = null;
			if (step != null) {
				try {
					progression = new Progression.DecimalProgression(new BigDecimal(step.trim()));
				} catch (NumberFormatException e) {
					progression = parseStep(step, task.var1, ctx);
				}
			}
			if (progression == null) {
				progression = new Progression.LinearProgression(1.0);
			}
			if (options.shifted && !Double.isNaN(from)) {
				if (!(progression instanceof Progression.LinearProgression)) {
					progression = new Progression.LinearProgression(stepValue(progression));
				}
				progression.setOffset(new DoubleValue(from));
			}
			this.progression = progression;
			double eps = Math.abs(stepValue(progression)) * 1e-9;
			this.start = Double.isNaN(from) ? Double.NEGATIVE_INFINITY : Math.min(from, to) - eps;
			this.end = Double.isNaN(to) ? Double.POSITIVE_INFINITY : Math.max(from, to) + eps;
		}

		private static Progression parseStep(String step, Variable var, EvalContext ctx) {
			try {
				Node node = new ExpressionParser(ctx).parse(step);
				if (!(node instanceof Expression)) {
					return null;
				}
				Expression expr = (Expression) node;
				if (var != null && freeVariables(expr, ctx).contains(var)) {
					return new Progression.ExprProgression(expr, new ChildContext(ctx), var);
				}
				double value = toDouble(expr.evaluateNumeric(new ChildContext(ctx)));
				return Double.isNaN(value) ? null : new Progression.LinearProgression(value);
			} catch (EvalException | RuntimeException e) {
				return null;
			}
		}

		private static double stepValue(Progression progression) {
			try {
				return NumberUtils.toDouble(progression.pointAtIndex(1)) - NumberUtils.toDouble(progression.pointAtIndex(0));
			} catch (EvalException | RuntimeException e) {
				return 1.0;
			}
		}

		static double bound(String text, EvalContext ctx) {
			if (text == null || text.trim().isEmpty()) {
				return Double.NaN;
			}
			try {
				return Double.parseDouble(text.trim());
			} catch (NumberFormatException e) {
				try {
					Node node = new ExpressionParser(ctx).parse(text);
					Reference value = node.evaluateNumeric(new ChildContext(ctx));
					return value instanceof Expr ? toDouble((Expr) value) : Double.NaN;
				} catch (EvalException | RuntimeException ex) {
					return Double.NaN;
				}
			}
		}

		/** The value at a position, or NaN when it lies outside the range. */
		double valueAt(long position) {
			double value;
			try {
				value = NumberUtils.toDouble(progression.pointAtIndex(position));
			} catch (EvalException | RuntimeException e) {
				return Double.NaN;
			}
			return value < start || value > end ? Double.NaN : value;
		}
	}

	// ---- points ----

	/**
	 * Samples every path of a page: each position of the page and the first of the next one, so
	 * that adjacent pages join. A value the function lacks (NaN) breaks the path; a jump between
	 * two samples is narrowed down and broken too, and both are kept as discontinuities.
	 */
	public void plotCurves(Page2D page, Graph2DOptions options, Graph2DTask task, EvalContext ctx) {
		if (task.type == Form2D.P_xy) {
			plotPoints(page, task, ctx);
			return;
		}
		Axis axis = new Axis(options, task, ctx);
		List<Curve> curves = pathCurves(task, ctx);
		long first = page.startOffset();
		long last = page.endOffset();
		List<Path2D> paths = new ArrayList<Path2D>();
		for (Curve curve : curves) {
			Path2D path = new Path2D();
			if (curve.branch != null) {
				path.lineStyle = curve.branch.lineStyle;
				path.shadeType = curve.branch.shadeType;
			}
			List<Point2D> special = new ArrayList<Point2D>();
			Point2D head = null;
			Point2D tail = null;
			for (long p = first; p <= last; p++) {
				if (ctx.isCancelled()) {
					return;
				}
				double x = axis.valueAt(p);
				if (Double.isNaN(x)) {
					continue;
				}
				Point2D point = new Point2D(p);
				point.valueX = x;
				point.valueY = curve.valueAt(x);
				point.slope = curve.slopeAt(x);
				if (head == null) {
					head = point;
				} else {
					tail.next = point;
				}
				tail = point;
			}
			if (task.type != Form2D.X_fT && task.type != Form2D.Y_fT) {
				findBreaks(head, curve, special, last, ctx);
			}
			if (curve instanceof ImplicitCurve) {
				ImplicitCurve implicit = (ImplicitCurve) curve;
				implicit.closeEdges(head);
				implicit.findShade(head);
				path.shadeType = implicit.shade;
				path.closedPath = implicit.closed;
			}
			fillSlopes(head);
			path.point = head;
			path.setSpecial(special);
			paths.add(path);
		}
		if (!ctx.isCancelled()) {
			page.setPaths(paths);
		}
	}

	/** Point lists: the whole list goes on the page holding position 0. */
	private void plotPoints(Page2D page, Graph2DTask task, EvalContext ctx) {
		List<Path2D> paths = new ArrayList<Path2D>();
		if (page.startOffset() <= 0 && page.endOffset() > 0 && task.branches != null) {
			for (Object o : task.branches) {
				GraphBranch branch = (GraphBranch) o;
				if (!(branch.getExpr() instanceof ExpressionSeries)) {
					continue;
				}
				ExpressionSeries series = (ExpressionSeries) branch.getExpr();
				Path2D path = new Path2D();
				path.lineStyle = branch.lineStyle;
				Point2D tail = null;
				for (int i = 0; i < series.size(); i++) {
					if (ctx.isCancelled()) {
						return;
					}
					Expr arg = computeValue(series.getArgExpression(i), ctx);
					Point2D point = new Point2D(i);
					point.valueX = toDouble(arg);
					point.valueY = arg instanceof RealValue
							? toDouble(evaluateWith(series.getValueExpression(i), ctx, task.var1, (RealValue) arg))
							: Double.NaN;
					point.slope = Double.NaN;
					if (tail == null) {
						path.point = point;
					} else {
						tail.next = point;
					}
					tail = point;
				}
				paths.add(path);
			}
		}
		if (!ctx.isCancelled()) {
			page.setPaths(paths);
		}
	}

	/** Slopes the branch gives no expression for come from the neighbouring samples. */
	private static void fillSlopes(Point2D head) {
		Point2D prev = null;
		for (Point2D p = head; p != null; prev = p, p = p.next) {
			if (!Double.isNaN(p.slope)) {
				continue;
			}
			Point2D next = p.next;
			if (prev != null && next != null && prev.spline == null && p.spline == null
					&& !Double.isNaN(prev.valueY) && !Double.isNaN(next.valueY) && !Double.isNaN(p.valueY)) {
				p.slope = (next.valueY - prev.valueY) / (next.valueX - prev.valueX);
			}
		}
	}

	/**
	 * Marks the discontinuities of one path: a lone undefined sample between defined ones is a
	 * hole (the limits agree) or a pole; a jump between two defined samples that stays when the
	 * interval is halved is broken by a NaN point in the left sample's spline, with the last
	 * values on either side.
	 */
	private static void findBreaks(Point2D head, Curve curve, List<Point2D> special, long last, EvalContext ctx) {
		Point2D prev = null;
		double prevDiff = Double.NaN;
		for (Point2D p = head; p != null && p.next != null; prev = p, p = p.next) {
			if (ctx.isCancelled()) {
				return;
			}
			Point2D next = p.next;
			double a = p.valueX;
			double b = next.valueX;
			double ya = p.valueY;
			double yb = next.valueY;
			if (Double.isNaN(ya)) {
				// The first sample of a page has its left neighbour on the page before.
				double left = prev != null ? prev.valueY : curve.valueAt(2 * a - b);
				if (!Double.isNaN(left) && !Double.isNaN(yb) && p.position < last) {
					Point2D mark = classifyGap(curve, a, b - a);
					mark.position = p.position;
					special.add(mark);
				}
				prevDiff = Double.NaN;
				continue;
			}
			if (Double.isNaN(yb)) {
				prevDiff = Double.NaN;
				continue;
			}
			double diff = Math.abs(yb - ya);
			Point2D after = next.next;
			double nextDiff = after != null && !Double.isNaN(after.valueY) ? Math.abs(after.valueY - yb) : Double.NaN;
			// Only an interval that changes sign or changes much more than its neighbours is
			// halved; a continuous function shows it no jump.
			boolean suspect = (ya > 0) != (yb > 0) && ya != 0 && yb != 0
					|| !(diff <= 2 * prevDiff) && !(diff <= 2 * nextDiff) && diff > 0;
			prevDiff = diff;
			if (!suspect) {
				continue;
			}
			double l = a, r = b, yl = ya, yr = yb;
			double gap = Double.NaN;
			double width = Math.abs(b - a) * 1e-7;
			for (int i = 0; i < BISECTIONS && Math.abs(r - l) > width; i++) {
				double m = (l + r) / 2;
				double ym = curve.valueAt(m);
				if (Double.isNaN(ym)) {
					gap = m;
					break;
				}
				if (Math.abs(ym - yl) > Math.abs(yr - ym)) {
					r = m;
					yr = ym;
				} else {
					l = m;
					yl = ym;
				}
			}
			if (Double.isNaN(gap) && !(Math.abs(yr - yl) > 0.25 * diff)) {
				continue;
			}
			double at = Double.isNaN(gap) ? (l + r) / 2 : gap;
			SparseDoubleMap spline = new SparseDoubleMap();
			if (Double.isNaN(gap)) {
				spline.put(l, splinePoint(p.position, l, yl));
			}
			spline.put(at, splinePoint(p.position, at, Double.NaN));
			if (Double.isNaN(gap)) {
				spline.put(r, splinePoint(p.position, r, yr));
			}
			p.spline = spline;
			if (p.position < last) {
				Point2D mark = new Point2D(at, Double.NaN, PointType.DiscontinuityV);
				mark.position = p.position;
				special.add(mark);
			}
		}
	}

	private static Point2D splinePoint(long position, double x, double y) {
		Point2D point = new Point2D(position);
		point.valueX = x;
		point.valueY = y;
		point.slope = Double.NaN;
		return point;
	}

	/** A hole where both sides tend to one value, else a pole or jump. */
	private static Point2D classifyGap(Curve curve, double x, double step) {
		double h = Math.abs(step) * 1e-6;
		double left = curve.valueAt(x - h);
		double right = curve.valueAt(x + h);
		if (!Double.isNaN(left) && !Double.isNaN(right)
				&& Math.abs(left - right) <= 1e-4 * (1 + Math.abs(left) + Math.abs(right))) {
			return new Point2D(x, (left + right) / 2, PointType.DiscontinuityS);
		}
		return new Point2D(x, Double.NaN, PointType.DiscontinuityV);
	}

	// ---- special points ----

	/**
	 * Adds the roots, maxima, minima and inflections of every path of a sampled page to its
	 * special points. options.printTails samples beyond either end of the page let points at its
	 * edges be found; each point is kept by the page whose interval holds it.
	 */
	public void plotSpecials(Page2D page, Graph2DOptions options, Graph2DTask task, EvalContext ctx) {
		List paths = page.getPaths();
		if (paths == null || task.type == Form2D.P_xy) {
			return;
		}
		Axis axis = new Axis(options, task, ctx);
		List<Curve> curves = pathCurves(task, ctx);
		long first = page.startOffset();
		long last = page.endOffset();
		int tails = Math.max(options.printTails, 0);
		for (int k = 0; k < paths.size() && k < curves.size(); k++) {
			Path2D path = (Path2D) paths.get(k);
			Curve curve = curves.get(k);
			List<Point2D> samples = new ArrayList<Point2D>();
			for (long p = first - tails; p < first; p++) {
				addSample(samples, axis, curve, p);
			}
			for (Point2D p = path.point; p != null; p = p.next) {
				samples.add(p);
			}
			for (long p = last + 1; p <= last + tails; p++) {
				addSample(samples, axis, curve, p);
			}
			List<Point2D> found = new ArrayList<Point2D>();
			List<Point2D> old = path.getSpecial();
			if (old != null) {
				found.addAll(old);
			}
			findSpecials(samples, curve, first, last, found, ctx);
			if (ctx.isCancelled()) {
				return;
			}
			path.setSpecial(found);
		}
	}

	private static void addSample(List<Point2D> samples, Axis axis, Curve curve, long p) {
		double x = axis.valueAt(p);
		if (!Double.isNaN(x)) {
			Point2D point = new Point2D(p);
			point.valueX = x;
			point.valueY = curve.valueAt(x);
			samples.add(point);
		}
	}

	/** Whether the interval from sample i to the next one holds no break. */
	private static boolean joined(List<Point2D> s, int i) {
		Point2D a = s.get(i);
		Point2D b = s.get(i + 1);
		return !Double.isNaN(a.valueY) && !Double.isNaN(b.valueY) && a.spline == null && b.position == a.position + 1;
	}

	private static void findSpecials(List<Point2D> s, Curve curve, long first, long last, List<Point2D> out, EvalContext ctx) {
		int n = s.size();
		int lastSign = 0;
		int lastSignIndex = -1;
		for (int i = 0; i < n; i++) {
			if (ctx.isCancelled()) {
				return;
			}
			Point2D p = s.get(i);
			boolean owned = p.position >= first && p.position < last;
			// A run of samples at zero counts once, at its first sample.
			if (owned && p.valueY == 0 && !(i > 0 && joined(s, i - 1) && s.get(i - 1).valueY == 0)) {
				out.add(special(p.position, p.valueX, 0, PointType.Root));
			}
			if (i + 1 >= n || !joined(s, i)) {
				lastSign = 0;
				continue;
			}
			Point2D q = s.get(i + 1);
			if (owned && p.valueY != 0 && q.valueY != 0 && (p.valueY > 0) != (q.valueY > 0)) {
				double x = solve(curve, 0, p.valueX, q.valueX, p.valueY);
				out.add(special(p.position, x, 0, PointType.Root));
			}
			if (i == 0 || !joined(s, i - 1)) {
				continue;
			}
			Point2D o = s.get(i - 1);
			double d1 = p.valueY - o.valueY;
			double d2 = q.valueY - p.valueY;
			if (owned && (d1 > 0 && d2 < 0 || d1 < 0 && d2 > 0)) {
				boolean max = d1 > 0;
				double x = extremum(curve, o.valueX, q.valueX, max);
				double y = curve.valueAt(x);
				out.add(special(p.position, x, y, max ? PointType.Max : PointType.Min));
				if (Math.abs(y) < 1e-12 * (1 + Math.abs(o.valueY) + Math.abs(q.valueY)) && p.valueY != 0) {
					out.add(special(p.position, x, 0, PointType.Root));
				}
			}
			// Second differences that change sign mark an inflection; those within rounding of
			// zero (a straight piece) are passed over.
			double second = d2 - d1;
			double scale = 1e-9 * (Math.abs(o.valueY) + Math.abs(p.valueY) + Math.abs(q.valueY));
			if (Math.abs(second) <= scale) {
				continue;
			}
			int sign = second > 0 ? 1 : -1;
			if (lastSign != 0 && sign != lastSign) {
				Point2D from = s.get(lastSignIndex);
				if (from.position >= first && from.position < last) {
					double h = (q.valueX - p.valueX) / 2;
					double x = inflection(curve, from.valueX, p.valueX, h, lastSign);
					out.add(special(from.position, x, curve.valueAt(x), PointType.Inflection));
				}
			}
			lastSign = sign;
			lastSignIndex = i;
		}
	}

	private static Point2D special(long position, double x, double y, PointType type) {
		Point2D point = new Point2D(x, y, type);
		point.position = position;
		return point;
	}

	/** Where the curve takes the value level between a and b, ya being its value at a. */
	private static double solve(Curve curve, double level, double a, double b, double ya) {
		boolean below = ya < level;
		for (int i = 0; i < BISECTIONS; i++) {
			double m = (a + b) / 2;
			if (m == a || m == b) {
				break;
			}
			double ym = curve.valueAt(m);
			if (Double.isNaN(ym)) {
				break;
			}
			if (ym == level) {
				return m;
			}
			if ((ym < level) == below) {
				a = m;
			} else {
				b = m;
			}
		}
		return (a + b) / 2;
	}

	/** Golden-section search for the maximum (or minimum) of the curve between a and b. */
	private static double extremum(Curve curve, double a, double b, boolean max) {
		final double ratio = (Math.sqrt(5) - 1) / 2;
		double c = b - ratio * (b - a);
		double d = a + ratio * (b - a);
		double fc = curve.valueAt(c);
		double fd = curve.valueAt(d);
		for (int i = 0; i < BISECTIONS * 2 && Math.abs(b - a) > 1e-15 * (Math.abs(a) + Math.abs(b)) + 1e-300; i++) {
			if (max ? fc > fd : fc < fd) {
				b = d;
				d = c;
				fd = fc;
				c = b - ratio * (b - a);
				fc = curve.valueAt(c);
			} else {
				a = c;
				c = d;
				fc = fd;
				d = a + ratio * (b - a);
				fd = curve.valueAt(d);
			}
		}
		return (a + b) / 2;
	}

	/** Halves [a, b] on the sign of the second difference with step h; signA is its sign at a. */
	private static double inflection(Curve curve, double a, double b, double h, int signA) {
		for (int i = 0; i < BISECTIONS; i++) {
			double m = (a + b) / 2;
			if (m == a || m == b) {
				break;
			}
			double second = curve.valueAt(m + h) - 2 * curve.valueAt(m) + curve.valueAt(m - h);
			if (Double.isNaN(second)) {
				break;
			}
			if ((second > 0 ? 1 : -1) == signA) {
				a = m;
			} else {
				b = m;
			}
			h = Math.min(h, Math.abs(b - a));
		}
		return (a + b) / 2;
	}

	// ---- intercepts and intersections ----

	/**
	 * Finds, on every path of the page, where the curve takes the given value (meets the line
	 * x or y = value across its axis) and keeps the points in the path's spline under value.
	 */
	public void collectCrossingsForAll(Page2D page, double value, Graph2DTask task, EvalContext ctx) {
		List paths = page.getPaths();
		if (paths == null) {
			return;
		}
		List<Curve> curves = pathCurves(task, ctx);
		long last = page.endOffset();
		for (int k = 0; k < paths.size() && k < curves.size(); k++) {
			Path2D path = (Path2D) paths.get(k);
			List<Point2D> points = crossings(path, curves.get(k), value, last, ctx);
			if (ctx.isCancelled()) {
				return;
			}
			for (Point2D point : points) {
				point.valueY = value;
			}
			putSegment(path, value, points);
		}
	}

	/**
	 * For a parametric pair: where x(t) (or, for the y(t) task, y(t)) takes the value, with the
	 * other coordinate at that t as the point's valueX. Kept in path 0 (or 1) under value.
	 */
	public void findSeriesIntersections(Page2D page, double value, Graph2DTask task, EvalContext ctx) {
		List paths = page.getPaths();
		boolean isChild = task.parent != null;
		int own = isChild ? 1 : 0;
		Graph2DTask other = isChild ? task.parent : task.child;
		List<Curve> curves = curvesOf(task, ctx);
		List<Curve> others = curvesOf(other, ctx);
		if (paths == null || paths.size() <= own || curves.isEmpty() || others.isEmpty()) {
			return;
		}
		Path2D path = (Path2D) paths.get(own);
		List<Point2D> points = crossings(path, curves.get(0), value, page.endOffset(), ctx);
		if (ctx.isCancelled()) {
			return;
		}
		Curve coordinate = others.get(0);
		for (Point2D point : points) {
			point.valueX = coordinate.valueAt(point.valueX);
			point.valueY = value;
		}
		putSegment(path, value, points);
	}

	private static void putSegment(Path2D path, double key, List<Point2D> points) {
		Segment segment = new Segment();
		segment.points = points;
		synchronized (path) {
			SparseDoubleMap spline = path.spline != null ? path.spline.clone() : new SparseDoubleMap();
			spline.put(key, segment);
			path.spline = spline;
		}
	}

	/** The variable values (as valueX) where the sampled curve of a path takes the value level. */
	private static List<Point2D> crossings(Path2D path, Curve curve, double level, long last, EvalContext ctx) {
		List<Point2D> points = new ArrayList<Point2D>();
		for (Point2D p = path.point; p != null; p = p.next) {
			if (ctx.isCancelled()) {
				break;
			}
			if (p.position >= last) {
				break;
			}
			if (p.valueY == level) {
				points.add(special(p.position, p.valueX, level, PointType.Intersection));
				continue;
			}
			Point2D q = p.next;
			if (q == null || p.spline != null || Double.isNaN(p.valueY) || Double.isNaN(q.valueY)
					|| q.valueY == level || (p.valueY > level) == (q.valueY > level)) {
				continue;
			}
			double x = solve(curve, level, p.valueX, q.valueX, p.valueY);
			points.add(special(p.position, x, level, PointType.Intersection));
		}
		return points;
	}

	/**
	 * Where the curves of two tasks of the same explicit form cross on one page. The segment's
	 * joints tell, for the span before each point and after the last, whether the first curve
	 * lies above the second.
	 */
	public Segment findCrossIntersections(Page2D page, Page2D otherPage, Graph2DTask task, Graph2DTask otherTask, EvalContext ctx) {
		List paths = page.getPaths();
		List<Curve> curves = curvesOf(task, ctx);
		List<Curve> others = curvesOf(otherTask, ctx);
		List<Point2D> points = new ArrayList<Point2D>();
		if (paths != null) {
			for (int k = 0; k < paths.size() && k < curves.size(); k++) {
				for (Curve other : others) {
					points.addAll(meetings((Path2D) paths.get(k), curves.get(k), other, page.endOffset(), ctx));
				}
			}
		}
		Collections.sort(points);
		Segment segment = new Segment();
		segment.points = points;
		segment.joints = joints(page, points, curves.isEmpty() || others.isEmpty() ? null : curves.get(0),
				others.isEmpty() ? null : others.get(0), null);
		return segment;
	}

	/**
	 * Where the branches of one task meet each other: for a relation such as f < g, the points
	 * where its sides are equal. The joints tell where the relation holds, and closed whether it
	 * holds at the points themselves.
	 */
	public Segment findAllIntersections(Page2D page, Graph2DTask task, EvalContext ctx) {
		List paths = page.getPaths();
		List<Curve> curves = curvesOf(task, ctx);
		List<Point2D> points = new ArrayList<Point2D>();
		if (paths != null) {
			for (int i = 0; i < paths.size() && i < curves.size(); i++) {
				for (int j = i + 1; j < curves.size(); j++) {
					points.addAll(meetings((Path2D) paths.get(i), curves.get(i), curves.get(j), page.endOffset(), ctx));
				}
			}
		}
		Collections.sort(points);
		Segment segment = new Segment();
		segment.points = points;
		Node relation = task.func instanceof RelationalOp ? task.func : null;
		segment.joints = joints(page, points, curves.size() > 1 ? curves.get(0) : null,
				curves.size() > 1 ? curves.get(1) : null, relation);
		if (relation != null && !points.isEmpty()) {
			segment.closed = holds(relation, curves.get(0), points.get(0).valueX);
		}
		return segment;
	}

	/** Where curve a (sampled in path) and curve b take the same value. */
	private static List<Point2D> meetings(Path2D path, Curve a, Curve b, long last, EvalContext ctx) {
		List<Point2D> points = new ArrayList<Point2D>();
		double prevX = Double.NaN;
		double prevD = Double.NaN;
		long prevPosition = 0;
		boolean prevJoined = false;
		for (Point2D p = path.point; p != null; p = p.next) {
			if (ctx.isCancelled()) {
				break;
			}
			double d = p.valueY - b.valueAt(p.valueX);
			if (p.position < last && d == 0) {
				points.add(special(p.position, p.valueX, p.valueY, PointType.Intersection));
			} else if (prevJoined && !Double.isNaN(d) && !Double.isNaN(prevD) && prevD != 0 && d != 0 && (d > 0) != (prevD > 0)) {
				Curve difference = new Difference(a, b);
				double x = solve(difference, 0, prevX, p.valueX, prevD);
				double y = a.valueAt(x);
				// A sign change across a break of the other curve is no meeting.
				if (Math.abs(difference.valueAt(x)) <= 1e-6 * (1 + Math.abs(y))) {
					points.add(special(prevPosition, x, y, PointType.Intersection));
				}
			}
			prevX = p.valueX;
			prevD = d;
			prevPosition = p.position;
			prevJoined = p.spline == null && p.position < last;
		}
		return points;
	}

	/** a - b as a curve, for narrowing down where they meet. */
	private static final class Difference extends Curve {
		private final Curve a;
		private final Curve b;

		Difference(Curve a, Curve b) {
			super(a.branch, a.expr, a.var, a.ctx);
			this.a = a;
			this.b = b;
		}

		@Override
		double valueAt(double x) {
			return a.valueAt(x) - b.valueAt(x);
		}
	}

	private static List<Boolean> joints(Page2D page, List<Point2D> points, Curve a, Curve b, Node relation) {
		List<Boolean> joints = new ArrayList<Boolean>();
		Point2D head = page.getPaths() != null && !page.getPaths().isEmpty() ? ((Path2D) page.getPaths().get(0)).point : null;
		if (head == null || a == null || b == null) {
			for (int i = 0; i <= points.size(); i++) {
				joints.add(Boolean.FALSE);
			}
			return joints;
		}
		Point2D tail = head;
		while (tail.next != null) {
			tail = tail.next;
		}
		double from = head.valueX;
		for (int i = 0; i <= points.size(); i++) {
			double to = i < points.size() ? points.get(i).valueX : tail.valueX;
			double mid = (from + to) / 2;
			if (relation != null) {
				joints.add(holds(relation, a, mid));
			} else {
				joints.add(a.valueAt(mid) - b.valueAt(mid) > 0);
			}
			from = to;
		}
		return joints;
	}

	/** Whether a relation holds with the free variable of curve c at x. */
	private static boolean holds(Node relation, Curve c, double x) {
		try {
			c.ctx.setVariable(c.var, new DoubleValue(x));
			Reference value = relation.evaluateNumeric(c.ctx);
			return value instanceof BooleanValue && ((BooleanValue) value).getValue();
		} catch (EvalException | RuntimeException e) {
			return false;
		}
	}
}
