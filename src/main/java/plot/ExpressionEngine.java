package plot;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;

import algebra2.PowerProduct;
import algebra2.Sum2;
import app.context.Executor;
import app.context.SolutionContext;
import app.engine.FormatSettings;
import app.terms.ComparableWrapper;
import app.terms.ExpressionSet;
import app.terms.Interval;
import app.terms.IntervalUnion;
import app.terms.TermGroup;
import calc.expr.BigIntValue;
import calc.expr.BooleanValue;
import calc.expr.ComplexValue;
import calc.expr.ComplexValue2;
import calc.expr.Decimal;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.ExpressionParser;
import eval.AlgebraMarker;
import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;
import eval.RelationalOp;
import eval.UndefinedVariableException;
import eval.Variable;
import expr.AddExpression;
import expr.Expression;
import expr.Multiplication;
import expr.NamedFunction;
import expr.NumberExpression;
import expr.Negation;
import expr.Sqrt;
import expr.Subtraction;
import measure.AngleMeasure;
import measure.MeasuredQuantity;

/**
 * The front end the worksheet, graphs and library talk to: parses text, evaluates it in a
 * context, solves equations and inequalities, and shapes the results for display as the
 * format settings say.
 */
public class ExpressionEngine {
	/** Significant digits kept when two computed values are compared. */
	public static final MathContext LOW_PRECISION = new MathContext(12);
	/** Significant digits a computed (approximate) value is shown with. */
	private static final MathContext DISPLAY_PRECISION = new MathContext(15);

	private final FormatSettings settings;

	public ExpressionEngine(FormatSettings settings) {
		this.settings = settings;
	}

	// ---------------------------------------------------------------- parsing

	/**
	 * Parses one row with its parse session. A syntax error comes back unchecked, with the
	 * parser's message, so the row shows it.
	 */
	public Node parseSafe(String text, ExpressionParser parser) {
		try {
			return parser.parse(text);
		} catch (EvalException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	/**
	 * Parses and simplifies text exactly with no context (a graph's axis label: 90° stays in
	 * degrees, 90/180π a multiple of π); null when it has no value.
	 */
	public Node parseExpression(String text) {
		try {
			Node node = new ExpressionParser().parse(text);
			return node instanceof Expression ? ((Expression) node).simplify() : compute(node, new SolutionContext());
		} catch (EvalException | RuntimeException ex) {
			return null;
		}
	}

	/** The number text stands for (a graph range, a setting), or null. */
	public Expr evaluateString(String text) {
		try {
			Node node = new ExpressionParser().parse(text);
			Reference r = node.evaluateNumeric(new EvalContext());
			return r instanceof Expr ? (Expr) r : null;
		} catch (EvalException | RuntimeException ex) {
			return null;
		}
	}

	/** Parses and evaluates one row in ctx (replaying rows into a context). */
	public Node evaluate(String text, SolutionContext ctx) {
		ExpressionParser parser = new ExpressionParser(ctx, settings);
		return evaluate(parseSafe(text, parser), parser, ctx);
	}

	/** Parses and evaluates text in ctx, for display; errors come back unchecked. */
	public Node evaluateWith(String text, SolutionContext ctx) {
		return evaluate(text, ctx);
	}

	/** The result of text in ctx, or null when it cannot be parsed or evaluated. */
	public Node parseAndEvaluate(String text, SolutionContext ctx) {
		try {
			return evaluate(text, ctx);
		} catch (RuntimeException ex) {
			return null;
		}
	}

	/**
	 * A user function from its name, its parameter list ("x,y") and its body text; the body is
	 * parsed when first used.
	 */
	public Executor parseFunction(String name, String params, String body) {
		List<Variable> vars = new ArrayList<Variable>();
		if (params != null) {
			for (String p : params.split(",")) {
				if (p.trim().length() > 0)
					vars.add(new NamedFunction(p.trim(), null));
			}
		}
		Executor e = new Executor(name, vars);
		e.getParamNames().add(body);
		return e;
	}

	// ---------------------------------------------------------------- evaluation

	/** Evaluates a parsed row and shapes the result for display. */
	public Node formatResult(Node node, ExpressionParser parser, SolutionContext ctx) {
		return evaluate(node, parser, ctx);
	}

	/** The parsed row as it is shown without evaluation. */
	public Node wrapResult(Node node, Object location) {
		if (location instanceof Executor)
			return (Executor) location;
		return node;
	}

	/** Evaluates a parsed row in ctx; errors come back unchecked with the engine's message. */
	public Node evaluate(Node node, ExpressionParser parser, SolutionContext ctx) {
		try {
			return compute(node, ctx);
		} catch (EvalException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	/** The input as the first step of a simplification. */
	public Node formatInput(Node input, boolean decimal) {
		return input;
	}

	/** The last step of a simplification as it is shown. */
	public Node formatOutput(Node output) {
		if (output instanceof Expr)
			return display((Expr) output);
		return output;
	}

	private Node compute(Node node, SolutionContext ctx) throws EvalException {
		if (node instanceof AlgebraMarker || node instanceof Executor)
			return node;
		if (node instanceof Assignment) {
			Assignment a = (Assignment) node;
			if (a.getTarget() instanceof Variable) {
				// a definition: "a = 5"
				Variable target = (Variable) a.getTarget();
				Node right = a.getValue();
				// a matrix stands in the relation wrapped as a scalar
				if (right instanceof NumberExpression)
					right = ((NumberExpression) right).unwrap();
				Node value = valueOf(right, ctx);
				ctx.setVariable(target, value);
				ctx.setResult(value);
				Node shown = value instanceof Expr ? display((Expr) value) : value;
				if (shown instanceof Expression)
					return new Assignment((Expression) target, (Expression) shown);
				return new Assignment((Expression) target, new NumberExpression(shown));
			}
		}
		if (node instanceof RelationalOp) {
			Variable unknown = unknownOf(node, ctx);
			if (unknown != null)
				return solve((RelationalOp) node, unknown, ctx);
		}
		Node value = valueOf(node, ctx);
		ctx.setResult(value);
		if (value instanceof Expr)
			return display((Expr) value);
		return value;
	}

	/** The value of a node, or its simplified form when it has free variables. */
	private Node valueOf(Node node, EvalContext ctx) throws EvalException {
		try {
			return node.evaluateNumeric(ctx);
		} catch (UndefinedVariableException ex) {
			return node.simplify();
		}
	}

	/** The first variable of a relation that the context does not know, or null. */
	private Variable unknownOf(Node node, EvalContext ctx) {
		try {
			node.evaluateNumeric(ctx);
			return null;
		} catch (UndefinedVariableException ex) {
			return ex.getVariable();
		} catch (EvalException | RuntimeException ex) {
			return null;
		}
	}

	// ---------------------------------------------------------------- display

	/** A computed value as the settings show it: rounding, precision, angle unit, notation, form. */
	private Expr display(Expr value) {
		boolean complex = value instanceof ComplexValue;
		Expr e = roundForDisplay(value, complex);
		e = applyAngleMode(e, false, true);
		e = applyPrecision(e);
		if (settings != null) {
			FormatSettings.NumberNotation n = settings.getNumberNotation();
			if (n != null && n != FormatSettings.NumberNotation.AUTO)
				e = NumberUtils.withRounding(e, n);
			if (settings.getComplexFormat() == FormatSettings.ComplexFormat.POLAR
					&& e instanceof ComplexValue && !(e instanceof ComplexValue2))
				e = toPolar((ComplexValue) e);
		}
		return e;
	}

	/**
	 * Cuts the noise of a computed value (0.30000000000000004 to 0.3) and drops an imaginary part
	 * that is zero.
	 */
	public Expr roundForDisplay(Expr value, boolean complex) {
		if (value instanceof ComplexValue && !(value instanceof ComplexValue2)) {
			ComplexValue c = (ComplexValue) value;
			if (NumberUtils.isZero(c.getImaginary()))
				return roundForDisplay(c.getReal(), false);
			if (complex && isNoise(c.getImaginary(), c.getReal()))
				return roundForDisplay(c.getReal(), false);
		}
		if (value instanceof DoubleValue || value instanceof ComplexValue
				|| (value instanceof Decimal && value.isApproximate()))
			return NumberUtils.roundTo(value, DISPLAY_PRECISION);
		return value;
	}

	private static boolean isNoise(RealValue part, RealValue other) {
		double p = Math.abs(NumberUtils.toDouble(part));
		double o = Math.abs(NumberUtils.toDouble(other));
		return p < 1e-12 * Math.max(1, o);
	}

	/** Applies the rounding setting (mode, significant digits and decimal places) to an inexact value. */
	public Expr applyPrecision(Expr value) {
		if (settings == null || settings.getRoundingMode() == null
				|| settings.getRoundingMode() == FormatSettings.RoundingMode2.OFF)
			return value;
		if (value instanceof ComplexValue && !(value instanceof ComplexValue2)) {
			ComplexValue c = (ComplexValue) value;
			return new ComplexValue(applyPrecision(c.getReal()), applyPrecision(c.getImaginary()));
		}
		BigDecimal d;
		if (value instanceof Decimal)
			d = ((Decimal) value).getValue();
		else if (value instanceof DoubleValue || value instanceof Fraction)
			d = new BigDecimal(NumberUtils.toDouble(value), MathContext.DECIMAL64);
		else
			return value;
		// the coarser of the two limits rounds, once: decimal places, or significant digits counted
		// from the first non-zero digit
		int places = settings.getDecimalPlaces();
		if (d.signum() != 0 && settings.getSignificantDigits() > 0)
			places = Math.min(places, settings.getSignificantDigits() - d.precision() + d.scale());
		d = d.setScale(places, roundingMode(settings.getRoundingMode()));
		return new Decimal(d.stripTrailingZeros().scale() < 0 ? d.setScale(0) : d.stripTrailingZeros(), true);
	}

	public RealValue applyPrecision(RealValue value) {
		return (RealValue) applyPrecision((Expr) value);
	}

	private static RoundingMode roundingMode(FormatSettings.RoundingMode2 mode) {
		switch (mode) {
		case CEILING: return RoundingMode.CEILING;
		case FLOOR: return RoundingMode.FLOOR;
		case HALFDOWN:
		case HALFTOZERO: return RoundingMode.HALF_DOWN;
		case HALFTOEVEN: return RoundingMode.HALF_EVEN;
		case TRUNCATE: return RoundingMode.DOWN;
		default: return RoundingMode.HALF_UP;
		}
	}

	/**
	 * An angle (a quantity in angle units) in the unit of the settings; with plain, as a bare
	 * number of that unit.
	 */
	public Expr applyAngleMode(Expr value, boolean keepUnit, boolean plain) {
		if (!(value instanceof MeasuredQuantity))
			return value;
		MeasuredQuantity q = (MeasuredQuantity) value;
		if (!(q.getMeasure() instanceof AngleMeasure))
			return value;
		boolean degrees = settings != null && settings.getAngleUnit() == FormatSettings.AngleUnit.DEGREES;
		MeasuredQuantity c = q.convertTo(degrees ? AngleMeasure.DEGREE : AngleMeasure.RADIAN);
		if (plain && !keepUnit)
			return roundForDisplay(c.getValue(), false);
		return c;
	}

	/** The value of an expression, rounded for display. */
	public Expr evaluateRounded(Expression expr, EvalContext ctx) throws EvalException {
		return roundForDisplay(expr.evaluateNumeric(ctx), false);
	}

	/** A value as an exact fraction where it has one. */
	public Expr toFraction(Expr value) {
		if (value instanceof Decimal)
			return NumberUtils.reduceRational(NumberUtils.toRational((Decimal) value));
		if (value instanceof DoubleValue)
			return NumberUtils.exactFromDouble(((DoubleValue) value).getValue());
		return value;
	}

	/** One step "exact = rounded" of a simplification, the rounded value only when it differs. */
	public Node buildPair(Node label, Expr value, Expr edit, Expr rounded, SolutionContext ctx) {
		ctx.setResult(rounded);
		if (rounded.isSameValue(edit))
			return edit;
		return new Assignment(edit, rounded);
	}

	/** Magnitude and angle, the angle in the unit of the settings. */
	private Expr toPolar(ComplexValue c) {
		double re = NumberUtils.toDouble(c.getReal());
		double im = NumberUtils.toDouble(c.getImaginary());
		double angle = Math.atan2(im, re);
		RealValue a = new DoubleValue(angle);
		if (settings != null && settings.getAngleUnit() == FormatSettings.AngleUnit.DEGREES)
			a = new MeasuredQuantity(new DoubleValue(Math.toDegrees(angle)), AngleMeasure.DEGREE);
		return NumberUtils.roundTo(new ComplexValue2(new DoubleValue(Math.hypot(re, im)), a), DISPLAY_PRECISION);
	}

	// ---------------------------------------------------------------- solving

	/** Solves "left = right" or "left < right" ... for one unknown. */
	private Node solve(RelationalOp rel, Variable unknown, SolutionContext ctx) throws EvalException {
		NamedFunction var = unknown instanceof NamedFunction ? (NamedFunction) unknown : new NamedFunction(unknown);
		Expression f = new Subtraction((Expression) rel.getLeft(), (Expression) rel.getRight());
		List<Expression> exact = null;
		Expr[] c = sampledCoefficients(f, var, ctx);
		if (c != null)
			exact = roots(c);
		if (rel instanceof Assignment) {
			ExpressionSet out = ExpressionSet.joined(",");
			List<Expression> roots = exact != null ? exact : numericRoots(f, var, ctx);
			List<Expression> distinct = new ArrayList<Expression>();
			for (Expression r : roots) {
				boolean seen = false;
				for (Expression d : distinct)
					seen |= d.equalsExactly(r);
				if (!seen)
					distinct.add(r);
			}
			for (Expression r : distinct) {
				Expression shown = r;
				try {
					Expression s = r.simplify();
					shown = s instanceof Expr ? display((Expr) s) : s;
				} catch (EvalException | RuntimeException ex) {
					// an irrational root the exact algebra cannot reduce is shown as built
				}
				out.add(new Assignment(var, shown));
			}
			if (roots.isEmpty())
				throw new EvalException("No solution");
			return out;
		}
		// inequality: the real roots cut the line; each piece and each root is tested
		List<Double> cuts = new ArrayList<Double>();
		for (Expression r : exact != null ? exact : numericRoots(f, var, ctx)) {
			Expr v = r.evaluateNumeric(ctx);
			if (v instanceof RealValue)
				cuts.add(NumberUtils.toDouble(v));
		}
		java.util.Collections.sort(cuts);
		IntervalUnion union = new IntervalUnion();
		double prev = Double.NEGATIVE_INFINITY;
		Expr prevValue = DoubleValue.NEG_INFINITY;
		boolean prevIncluded = false;
		Interval open = null;
		for (int i = 0; i <= cuts.size(); i++) {
			double next = i < cuts.size() ? cuts.get(i) : Double.POSITIVE_INFINITY;
			Expr nextValue = i < cuts.size() ? exactValue(exact, cuts.get(i), ctx) : DoubleValue.POS_INFINITY;
			double mid = Double.isInfinite(prev) ? (Double.isInfinite(next) ? 0 : next - 1)
					: Double.isInfinite(next) ? prev + 1 : (prev + next) / 2;
			boolean inside = holds(rel, var, mid, ctx);
			boolean atNext = i < cuts.size() && holds(rel, var, next, ctx);
			if (inside) {
				union.addInterval(new Interval(bound(prevValue), bound(nextValue), !prevIncluded, !atNext));
			} else if (atNext) {
				union.addInterval(new Interval(bound(nextValue), bound(nextValue), false, false));
			}
			prev = next;
			prevValue = nextValue;
			prevIncluded = atNext;
		}
		return union;
	}

	/** An interval end: the value, compared as itself. */
	private static ComparableWrapper bound(Expr value) {
		return new ComparableWrapper(value, value);
	}

	private Expr exactValue(List<Expression> exact, double cut, EvalContext ctx) throws EvalException {
		if (exact != null) {
			for (Expression r : exact) {
				Expr v = r.evaluateNumeric(ctx);
				if (v instanceof RealValue && NumberUtils.toDouble(v) == cut) {
					return r instanceof RealValue ? (Expr) r : roundForDisplay(v, false);
				}
			}
		}
		return roundForDisplay(new DoubleValue(cut), false);
	}

	private boolean holds(RelationalOp rel, NamedFunction var, double x, SolutionContext ctx) {
		try {
			EvalContext c = new app.context.ChildContext(ctx);
			c.setVariable(var, new DoubleValue(x));
			Reference r = rel.evaluateNumeric(c);
			return r instanceof BooleanValue && ((BooleanValue) r).getValue();
		} catch (EvalException | RuntimeException ex) {
			return false;
		}
	}

	/**
	 * The roots of a polynomial in var: exact for degree one and two, numeric above. The
	 * coefficients must be numbers.
	 */
	public TermGroup solveSet(Sum2 poly, NamedFunction var, EvalContext ctx) throws EvalException {
		return new TermGroup(var, false, roots(coefficients(poly, var)));
	}

	/** The roots of the polynomial with coefficients c (constant first): exact up to degree two. */
	private List<Expression> roots(Expr[] c) throws EvalException {
		int n = c.length - 1;
		List<Expression> roots = new ArrayList<Expression>();
		if (n < 1)
			throw new EvalException(NumberUtils.isZero(c[0]) ? "Any value is a solution" : "No solution");
		if (n == 1) {
			roots.add(c[0].negate().divide(c[1]));
		} else if (n == 2) {
			Expr a = c[2], b = c[1], k = c[0];
			Expr d = b.multiply(b).subtract(new BigIntValue(4).multiply(a).multiply(k));
			Expr twoA = new BigIntValue(2).multiply(a);
			if (NumberUtils.isZero(d)) {
				// a double root, listed twice as the factorisation needs
				roots.add(b.negate().divide(twoA));
				roots.add(b.negate().divide(twoA));
			} else {
				Expression sq = new Sqrt(d).simplify();
				if (sq instanceof Expr) {
					Expr r = (Expr) sq;
					roots.add(b.negate().subtract(r).divide(twoA));
					roots.add(b.negate().subtract(r.negate()).divide(twoA));
				} else {
					roots.add(new Multiplication(new Subtraction(b.negate(), sq), twoA));
					roots.add(new Multiplication(new AddExpression(b.negate(), sq), twoA));
				}
			}
		} else {
			for (Expr r : numericRoots(c))
				roots.add(r);
		}
		return roots;
	}

	/**
	 * The coefficients (constant first) of f as a polynomial in var, found from its exact values
	 * at a few rational points by divided differences; null when f is no polynomial of degree up
	 * to eight with exact coefficients.
	 */
	private static Expr[] sampledCoefficients(Expression f, NamedFunction var, EvalContext ctx) {
		final int m = 10;
		Expr[] x = new Expr[m], dd = new Expr[m];
		try {
			for (int k = 0; k < m; k++) {
				x[k] = new Fraction(7 * k + k * k, 7);
				EvalContext c = new app.context.ChildContext(ctx);
				c.setVariable(var, x[k]);
				Expr y = f.evaluateNumeric(c);
				if (!(y instanceof RealValue) || y.isApproximate())
					return null;
				dd[k] = y;
			}
			// dd[k] becomes the divided difference f[x0..xk]
			Expr[] col = dd.clone();
			Expr[] newton = new Expr[m];
			newton[0] = col[0];
			int degree = -1;
			for (int j = 1; j < m; j++) {
				boolean zero = true;
				for (int k = m - 1; k >= j; k--) {
					col[k] = col[k].subtract(col[k - 1]).divide(x[k].subtract(x[k - j]));
					zero &= NumberUtils.isZero(col[k]);
				}
				newton[j] = col[j];
				if (zero) {
					degree = j - 1;
					break;
				}
			}
			if (degree < 0)
				return null;
			// expand the Newton form: p = n0 + (x-x0)(n1 + (x-x1)(n2 + ...))
			Expr[] p = new Expr[] {newton[degree]};
			for (int j = degree - 1; j >= 0; j--) {
				Expr[] q = new Expr[p.length + 1];
				Arrays.fill(q, BigIntValue.ZERO);
				for (int i = 0; i < p.length; i++) {
					q[i + 1] = q[i + 1].subtract(p[i].negate());
					q[i] = q[i].subtract(p[i].multiply(x[j]));
				}
				q[0] = q[0].subtract(newton[j].negate());
				p = q;
			}
			return p;
		} catch (EvalException | RuntimeException ex) {
			return null;
		}
	}

	/** The n roots (complex where need be) of a polynomial in var, by simultaneous iteration. */
	public Expr[] solveNumeric(Sum2 poly, NamedFunction var, int degree) throws EvalException {
		return numericRoots(coefficients(poly, var));
	}

	private static Expr[] numericRoots(Expr[] c) {
		int n = c.length - 1;
		double[] re = new double[n + 1], im = new double[n + 1];
		for (int i = 0; i <= n; i++) {
			Expr v = c[i];
			if (v instanceof ComplexValue) {
				re[i] = NumberUtils.toDouble(((ComplexValue) v).getReal());
				im[i] = NumberUtils.toDouble(((ComplexValue) v).getImaginary());
			} else {
				re[i] = NumberUtils.toDouble(v);
			}
		}
		// monic
		double lr = re[n], li = im[n], ln = lr * lr + li * li;
		for (int i = 0; i <= n; i++) {
			double r = (re[i] * lr + im[i] * li) / ln, m = (im[i] * lr - re[i] * li) / ln;
			re[i] = r;
			im[i] = m;
		}
		double[] zr = new double[n], zi = new double[n];
		for (int k = 0; k < n; k++) {
			zr[k] = Math.cos(0.4 + 2 * Math.PI * k / n) * 0.9;
			zi[k] = Math.sin(0.4 + 2 * Math.PI * k / n) * 0.9;
		}
		for (int iter = 0; iter < 500; iter++) {
			double change = 0;
			for (int k = 0; k < n; k++) {
				// p(z)
				double pr = 1, pi = 0;
				for (int i = n - 1; i >= 0; i--) {
					double t = pr * zr[k] - pi * zi[k] + re[i];
					pi = pr * zi[k] + pi * zr[k] + im[i];
					pr = t;
				}
				double qr = 1, qi = 0;
				for (int j = 0; j < n; j++) {
					if (j == k)
						continue;
					double dr = zr[k] - zr[j], di = zi[k] - zi[j];
					double t = qr * dr - qi * di;
					qi = qr * di + qi * dr;
					qr = t;
				}
				double qn = qr * qr + qi * qi;
				if (qn == 0)
					qn = 1e-300;
				double wr = (pr * qr + pi * qi) / qn, wi = (pi * qr - pr * qi) / qn;
				zr[k] -= wr;
				zi[k] -= wi;
				change = Math.max(change, Math.hypot(wr, wi));
			}
			if (change < 1e-15)
				break;
		}
		Expr[] out = new Expr[n];
		for (int k = 0; k < n; k++) {
			if (Math.abs(zi[k]) < 1e-10 * Math.max(1, Math.abs(zr[k])))
				out[k] = new DoubleValue(zr[k]);
			else
				out[k] = new ComplexValue(new DoubleValue(zr[k]), new DoubleValue(zi[k]));
		}
		Arrays.sort(out, ComplexValue.COMPARATOR);
		return out;
	}

	/** The coefficients of a polynomial in var, constant first. */
	private static Expr[] coefficients(Sum2 poly, NamedFunction var) throws EvalException {
		int n = 0;
		for (Object o : poly.getTerms()) {
			PowerProduct t = (PowerProduct) o;
			n = Math.max(n, degree(t, var));
		}
		Expr[] c = new Expr[n + 1];
		Arrays.fill(c, BigIntValue.ZERO);
		for (Object o : poly.getTerms()) {
			PowerProduct t = (PowerProduct) o;
			int d = degree(t, var);
			SortedMap powers = t.getPowers();
			if (powers.size() > (d > 0 ? 1 : 0))
				throw new EvalException("Cannot solve for more than one variable");
			c[d] = c[d].subtract(t.getCoefficient().evaluateNumeric(new EvalContext()).negate());
		}
		while (n > 0 && NumberUtils.isZero(c[n]))
			n--;
		return Arrays.copyOf(c, n + 1);
	}

	private static int degree(PowerProduct t, NamedFunction var) throws EvalException {
		RealValue d = t.degreeIn(var);
		double v = NumberUtils.toDouble(d);
		if (v != Math.rint(v) || v < 0)
			throw new EvalException("Not a polynomial");
		return (int) v;
	}

	/** Real roots of a function of var that is not a polynomial: sign changes on a grid, then bisection. */
	private List<Expression> numericRoots(Expression f, NamedFunction var, EvalContext ctx) throws EvalException {
		List<Expression> roots = new ArrayList<Expression>();
		int steps = 2000;
		double lo = -10, hi = 10, h = (hi - lo) / steps;
		double xPrev = lo, yPrev = at(f, var, lo, ctx);
		for (int i = 1; i <= steps; i++) {
			double x = lo + i * h, y = at(f, var, x, ctx);
			if (!Double.isNaN(y) && !Double.isNaN(yPrev)) {
				if (y == 0) {
					roots.add(roundForDisplay(new DoubleValue(x), false));
				} else if (yPrev != 0 && Math.signum(y) != Math.signum(yPrev)) {
					double a = xPrev, b = x, fa = yPrev;
					for (int k = 0; k < 100; k++) {
						double m = (a + b) / 2, fm = at(f, var, m, ctx);
						if (Math.signum(fm) == Math.signum(fa)) {
							a = m;
							fa = fm;
						} else {
							b = m;
						}
					}
					double r = (a + b) / 2;
					// a jump (tan at pi/2) is no root
					if (Math.abs(at(f, var, r, ctx)) < 1e-6)
						roots.add(NumberUtils.roundTo(new DoubleValue(r), new MathContext(12)));
				}
			}
			xPrev = x;
			yPrev = y;
		}
		return roots;
	}

	private static double at(Expression f, NamedFunction var, double x, EvalContext ctx) {
		try {
			EvalContext c = new app.context.ChildContext(ctx);
			c.setVariable(var, new DoubleValue(x));
			Expr v = f.evaluateNumeric(c);
			return v instanceof RealValue ? NumberUtils.toDouble(v) : Double.NaN;
		} catch (EvalException | RuntimeException ex) {
			return Double.NaN;
		}
	}
}
