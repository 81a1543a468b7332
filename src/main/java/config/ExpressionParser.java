package config;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import algebra.Adjugate;
import algebra.Determinant;
import algebra.Eigenvalues;
import algebra.IdentityMatrix;
import algebra.ListResult;
import algebra.MatrixOfRows;
import algebra.MatrixUtils;
import algebra.MatrixVariable;
import algebra.Norm;
import algebra.Rank;
import algebra.Trace;
import algebra.Transpose;
import aggregate.CorrFunc;
import aggregate.CovFunc;
import aggregate.LengthFunc;
import aggregate.MaxFunc;
import aggregate.MeanFunc;
import aggregate.MedianFunc;
import aggregate.MinFunc;
import aggregate.ModeFunc;
import aggregate.QuantileFunc;
import aggregate.SortFunc;
import aggregate.StdevFunc;
import aggregate.SumFunc;
import aggregate.VarFunc;
import app.context.Executor;
import app.context.SolutionContext;
import app.engine.FormatSettings;
import app.engine.FormatSettings.NumberNotation;
import app.expr2.Arithmetic;
import app.expr2.BinaryOperation;
import app.expr2.Comparison;
import app.expr2.Condition;
import app.expr2.UnaryOperation;
import app.functions.ArcCos;
import app.functions.ArcCot;
import app.functions.ArcCsc;
import app.functions.ArcSec;
import app.functions.ArcSin;
import app.functions.ArcTan;
import app.functions.Cos;
import app.functions.Cot;
import app.functions.Csc;
import app.functions.Deg;
import app.functions.Dms;
import app.functions.Rad;
import app.functions.Sec;
import app.functions.Sin;
import app.functions.Tan;
import app.math.hyperbolic.HyperbolicCosecant;
import app.math.hyperbolic.HyperbolicCosine;
import app.math.hyperbolic.HyperbolicCotangent;
import app.math.hyperbolic.HyperbolicSine;
import app.math.hyperbolic.InverseHyperbolicCosecant;
import app.math.hyperbolic.InverseHyperbolicCosine;
import app.math.hyperbolic.InverseHyperbolicCotangent;
import app.math.hyperbolic.InverseHyperbolicSecant;
import app.math.hyperbolic.InverseHyperbolicSine;
import app.math.hyperbolic.InverseHyperbolicTangent;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.Decimal;
import calc.expr.Fraction;
import calc.expr.MixedFraction;
import eval.AlgebraMarker;
import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.FunctionCall;
import eval.Node;
import eval.RelationalOp;
import eval.Variable;
import expr.AbsFunction;
import expr.BinFunction;
import expr.Bracketed;
import expr.Cbrt;
import expr.Ceil;
import expr.CombinationFunction;
import expr.ConstantValue;
import expr.Degree;
import expr.EulerNumber;
import expr.Exponential;
import expr.Expression;
import expr.Factorial;
import expr.Floor;
import expr.FunctionNode;
import expr.FunctionPrime;
import expr.FractionalPart;
import expr.GcdFunction;
import expr.HexFunction;
import expr.LcmFunction;
import expr.LnFunction;
import expr.LogFunction;
import expr.ModFunction;
import expr.NamedFunction;
import expr.NumberExpression;
import expr.OctFunction;
import expr.PairwiseFunction;
import expr.PercentFunction;
import expr.Piecewise;
import expr.PlusMinusFunction;
import expr.Power;
import expr.PowerCombineFunction;
import expr.PowerFunction;
import expr.Prime;
import expr.RootExpression;
import expr.RoundFunction;
import expr.Signum;
import expr.Sqrt;
import expr.Sum;
import expr.Truncation;
import expr.UnaryPlus;
import limits.DefiniteIntegral;
import limits.Derivative;
import limits.Limit;
import measure.AngleMeasure;
import measure.Measure;

/**
 * One parse session: turns the text of one input row into a node tree and keeps the tokens it
 * read (brackets, operators, names) for the editor. Variables and user functions are looked up
 * in the context; a definition "f(x)=..." adds an executor to it.
 */
public class ExpressionParser {

	/** Builds the node of a built-in function from its arguments. */
	private interface Builder {
		Node build(ExpressionParser parser, List<Node> args, Options info) throws EvalException;
	}

	private static final Map<String, Builder> BUILDERS = new HashMap<String, Builder>();
	private static final Map<String, int[]> ARITY = new HashMap<String, int[]>();

	private static void def(String name, int min, int max, Builder b) {
		BUILDERS.put(name, b);
		ARITY.put(name, new int[] {min, max});
	}

	private static void alias(String alias, String name) {
		BUILDERS.put(alias, BUILDERS.get(name));
		ARITY.put(alias, ARITY.get(name));
	}

	static {
		def("sin", 1, 1, (p, a, o) -> new Sin(s(a, 0), p.angleMeasure(), o));
		def("cos", 1, 1, (p, a, o) -> new Cos(s(a, 0), p.angleMeasure(), o));
		def("tan", 1, 1, (p, a, o) -> new Tan(s(a, 0), p.angleMeasure(), o));
		def("cot", 1, 1, (p, a, o) -> new Cot(s(a, 0), p.angleMeasure(), o));
		def("sec", 1, 1, (p, a, o) -> new Sec(s(a, 0), p.angleMeasure(), o));
		def("csc", 1, 1, (p, a, o) -> new Csc(s(a, 0), p.angleMeasure(), o));
		def("arcsin", 1, 1, (p, a, o) -> new ArcSin(s(a, 0), o));
		def("arccos", 1, 1, (p, a, o) -> new ArcCos(s(a, 0), o));
		def("arctan", 1, 1, (p, a, o) -> new ArcTan(s(a, 0), o));
		def("arccot", 1, 1, (p, a, o) -> new ArcCot(s(a, 0), o));
		def("arcsec", 1, 1, (p, a, o) -> new ArcSec(s(a, 0), o));
		def("arccsc", 1, 1, (p, a, o) -> new ArcCsc(s(a, 0), o));
		alias("asin", "arcsin");
		alias("acos", "arccos");
		alias("atan", "arctan");
		def("deg", 1, 1, (p, a, o) -> new Deg(s(a, 0), o));
		def("rad", 1, 1, (p, a, o) -> new Rad(s(a, 0), o));
		def("dms", 1, 1, (p, a, o) -> new Dms(s(a, 0), o));
		def("sinh", 1, 1, (p, a, o) -> new HyperbolicSine(s(a, 0), o));
		def("cosh", 1, 1, (p, a, o) -> new HyperbolicCosine(s(a, 0), o));
		def("coth", 1, 1, (p, a, o) -> new HyperbolicCotangent(s(a, 0), o));
		def("csch", 1, 1, (p, a, o) -> new HyperbolicCosecant(s(a, 0), o));
		def("arsinh", 1, 1, (p, a, o) -> new InverseHyperbolicSine(s(a, 0), o));
		def("arcosh", 1, 1, (p, a, o) -> new InverseHyperbolicCosine(s(a, 0), o));
		def("artanh", 1, 1, (p, a, o) -> new InverseHyperbolicTangent(s(a, 0), o));
		def("arcoth", 1, 1, (p, a, o) -> new InverseHyperbolicCotangent(s(a, 0), o));
		def("arsech", 1, 1, (p, a, o) -> new InverseHyperbolicSecant(s(a, 0), o));
		def("arcsch", 1, 1, (p, a, o) -> new InverseHyperbolicCosecant(s(a, 0), o));
		def("ln", 1, 1, (p, a, o) -> new LnFunction(s(a, 0), o));
		def("log", 1, 2, (p, a, o) -> a.size() == 1 ? new LogFunction(s(a, 0), o)
				: new LogFunction(s(a, 0), s(a, 1), o));
		def("exp", 1, 1, (p, a, o) -> new Exponential(s(a, 0)));
		def("sqrt", 1, 1, (p, a, o) -> new Sqrt(s(a, 0), o));
		def("cbrt", 1, 1, (p, a, o) -> new Cbrt(s(a, 0), o));
		def("abs", 1, 1, (p, a, o) -> new AbsFunction(s(a, 0), o));
		def("sgn", 1, 1, (p, a, o) -> new Signum(s(a, 0), false, o));
		def("floor", 1, 1, (p, a, o) -> new Floor(s(a, 0), o));
		def("ceil", 1, 1, (p, a, o) -> new Ceil(s(a, 0), o));
		def("trunc", 1, 1, (p, a, o) -> new Truncation(s(a, 0), o));
		def("frac", 1, 1, (p, a, o) -> new FractionalPart(s(a, 0), o));
		def("dec", 1, 1, (p, a, o) -> new expr.Decimal(s(a, 0), o));
		def("hex", 1, 1, (p, a, o) -> new HexFunction(s(a, 0), o));
		def("oct", 1, 1, (p, a, o) -> new OctFunction(s(a, 0), o));
		def("bin", 1, 1, (p, a, o) -> new BinFunction(s(a, 0), o));
		def("round", 1, 2, (p, a, o) -> new RoundFunction(scalars(a), o));
		def("gcd", 2, -1, (p, a, o) -> new GcdFunction(scalars(a), o));
		def("lcm", 2, -1, (p, a, o) -> new LcmFunction(scalars(a), o));
		def("mod", 2, 2, (p, a, o) -> new ModFunction(scalars(a), o));
		def("nCr", 2, 2, (p, a, o) -> new CombinationFunction(scalars(a), o));
		def("det", 1, 1, (p, a, o) -> new Determinant(m(a, 0), o));
		def("adj", 1, 1, (p, a, o) -> new Adjugate(m(a, 0), o));
		def("rank", 1, 1, (p, a, o) -> new Rank(m(a, 0), o));
		def("tr", 1, 1, (p, a, o) -> new Trace(m(a, 0), o));
		def("norm", 1, 1, (p, a, o) -> new Norm(m(a, 0), o));
		def("identity", 1, 1, (p, a, o) -> new IdentityMatrix(s(a, 0), o));
		def("eigenvalue", 1, 1, (p, a, o) -> new Eigenvalues(m(a, 0), o));
		def("mean", 1, -1, (p, a, o) -> new MeanFunc(values(a), true, o));
		def("avg", 1, -1, (p, a, o) -> new MeanFunc(values(a), false, o));
		def("median", 1, -1, (p, a, o) -> new MedianFunc(values(a), o));
		def("mode", 1, -1, (p, a, o) -> new ModeFunc(values(a), o));
		def("min", 1, -1, (p, a, o) -> new MinFunc(values(a), o));
		def("max", 1, -1, (p, a, o) -> new MaxFunc(values(a), o));
		def("length", 1, -1, (p, a, o) -> new LengthFunc(values(a), o));
		def("sort", 1, -1, (p, a, o) -> new SortFunc(values(a), o));
		def("quantile", 2, -1, (p, a, o) -> new QuantileFunc(values(a), o));
		def("var", 1, -1, (p, a, o) -> new VarFunc(values(a), true, o));
		def("varp", 1, -1, (p, a, o) -> new VarFunc(values(a), false, o));
		def("stdev", 1, -1, (p, a, o) -> new StdevFunc(values(a), true, o));
		def("stdevp", 1, -1, (p, a, o) -> new StdevFunc(values(a), false, o));
		def("cov", 1, -1, (p, a, o) -> new CovFunc(values(a), true, o));
		def("covp", 1, -1, (p, a, o) -> new CovFunc(values(a), false, o));
		def("corr", 1, -1, (p, a, o) -> new CorrFunc(values(a), true, o));
		def("corrp", 1, -1, (p, a, o) -> new CorrFunc(values(a), false, o));
		def("cond", 1, -1, (p, a, o) -> {
			throw new EvalException("Expected cond(value|condition, ...)");
		});
		// "sum" with one argument list is the aggregate; sum[i=a,b](...) is the iterated sum
		def("sum", 1, -1, (p, a, o) -> new SumFunc(values(a), o));
	}

	/** The names of the constructs with a bracketed head: lim[..](..), int[..](..), sum[..](..), root[..](..). */
	private static final String[] HEADED = {"lim", "int", "sum", "\u03a3", "root"};

	// ---------------------------------------------------------------- session state

	private final EvalContext context;
	private final FormatSettings settings;
	private final List<Variable> params;
	private final List<Derivation> nodes = new ArrayList<Derivation>();
	private String text;
	private int pos;
	private Node location;
	private boolean functionDefined;
	private boolean decimalMode;
	/** Index names of the sum or limit being read: variables even where they name a constant (i). */
	private final java.util.Set<String> bound = new java.util.HashSet<String>();

	public ExpressionParser() {
		this(new EvalContext(), null, null);
	}

	public ExpressionParser(EvalContext context) {
		this(context, null, null);
	}

	public ExpressionParser(List<Variable> params) {
		this(new EvalContext(), null, params);
	}

	public ExpressionParser(SolutionContext context, FormatSettings settings) {
		this(context, settings, null);
	}

	private ExpressionParser(EvalContext context, FormatSettings settings, List<Variable> params) {
		this.context = context != null ? context : new EvalContext();
		this.settings = settings;
		this.params = params;
	}

	/** The tokens read by the last parse, in the order they were made. */
	public List<Derivation> getNodes() {
		return nodes;
	}

	/** The target of a definition or assignment in the last input ("a" of "a=5"), or null. */
	public Node getLocation() {
		return location;
	}

	/** True when the last input defined a function. */
	public boolean isFunctionDefined() {
		return functionDefined;
	}

	/** True when the last input had a decimal literal, so its results are shown as decimals. */
	public boolean getMode() {
		return decimalMode;
	}

	/**
	 * A result shown for a definition keeps the definition in front of it: "a = result".
	 */
	public Node wrapWithLabel(Node result) {
		if (location instanceof Variable && result instanceof Expression
				&& !(result instanceof Assignment) && !functionDefined)
			return new Assignment((Expression) location, (Expression) result);
		return result;
	}

	/**
	 * The operand a graph or table evaluates: the right side of "y = ...", a matrix as a scalar
	 * wrapper, anything else as it is.
	 */
	public Node toOperand(Node node) {
		if (node instanceof Assignment)
			node = ((Assignment) node).getValue();
		if (node instanceof Expression)
			return node;
		return new NumberExpression(node);
	}

	/**
	 * Parses one input. An empty input gives an AlgebraMarker.
	 */
	public Node parse(String input) throws EvalException {
		text = input == null ? "" : input;
		pos = 0;
		nodes.clear();
		bound.clear();
		location = null;
		functionDefined = false;
		decimalMode = false;
		skipSpace();
		if (pos >= text.length())
			return new AlgebraMarker(true);
		Node definition = tryDefinition();
		if (definition != null)
			return linkTokens(definition);
		Node result = parseRelation();
		skipSpace();
		if (pos < text.length()) {
			char c = text.charAt(pos);
			if (c == ')' || c == ']' || c == '}')
				throw new EvalException("Unbalanced bracket: " + c);
			throw new EvalException("Unexpected: " + text.substring(pos));
		}
		if (result instanceof Assignment) {
			Node target = ((Assignment) result).getTarget();
			if (target instanceof Variable)
				location = target;
		}
		return linkTokens(result);
	}

	/**
	 * Gives each operator the brackets right after it, and each function name the mark after it
	 * (the ′ of a derivative) and the brackets after those, as the editor's backspace reads them.
	 */
	private Node linkTokens(Node result) {
		for (Derivation d : nodes) {
			if (d instanceof AnchorToken) {
				((AnchorToken) d).target = tokenAt(BracketToken.class, d.end);
			} else if (d instanceof Options) {
				Options o = (Options) d;
				o.derivation = tokenAt(ExpressionMetadata.class, o.end);
				o.group = tokenAt(BracketToken.class, o.derivation != null ? o.derivation.end : o.end);
			}
		}
		return result;
	}

	/** The last token of the kind that starts at i, spaces skipped; the outermost of nested pairs. */
	private <T extends Derivation> T tokenAt(Class<T> kind, int i) {
		while (i < text.length() && text.charAt(i) == ' ')
			i++;
		T found = null;
		for (Derivation d : nodes) {
			if (kind.isInstance(d) && d.start == i)
				found = kind.cast(d);
		}
		return found;
	}

	// ---------------------------------------------------------------- definitions

	/** "f(x,y)=body" with f not built in: defines a user function. */
	private Node tryDefinition() throws EvalException {
		int save = pos;
		int start = pos;
		String name = readName();
		if (name == null || BUILDERS.containsKey(name) || isConstant(name)) {
			pos = save;
			return null;
		}
		skipSpace();
		if (!peek('(')) {
			pos = save;
			return null;
		}
		pos++;
		List<Variable> vars = new ArrayList<Variable>();
		while (true) {
			skipSpace();
			String p = readName();
			if (p == null) {
				pos = save;
				return null;
			}
			vars.add(new NamedFunction(p, null));
			skipSpace();
			if (peek(',')) {
				pos++;
				continue;
			}
			if (peek(')')) {
				pos++;
				break;
			}
			pos = save;
			return null;
		}
		skipSpace();
		if (!peek('=') || text.startsWith("==", pos)) {
			pos = save;
			return null;
		}
		Scope scope = token(new Scope(), start, pos);
		pos++;
		Node body = parseRelation();
		skipSpace();
		if (pos < text.length())
			throw new EvalException("Unexpected: " + text.substring(pos));
		List<Node> results = new ArrayList<Node>();
		results.add(body);
		Executor e = new Executor(name, vars, results, scope);
		context.addExecutor(e);
		functionDefined = true;
		location = e;
		return e;
	}

	// ---------------------------------------------------------------- grammar

	/** relation := sum (relop sum)* ; precedence 90 (=, <>) and 100 (<, <=, >, >=). */
	private Node parseRelation() throws EvalException {
		Node left = parseSum();
		while (true) {
			skipSpace();
			int start = pos;
			RelationType rel = readRelation();
			if (rel == null)
				return left;
			AnchorToken t = token(new AnchorToken(), start, pos);
			Node right = parseSum();
			left = RelationalOp.RelationalFactory.create(rel, s(left), s(right));
		}
	}

	private RelationType readRelation() {
		String[][] ops = {{"<=", "<="}, {">=", ">="}, {"<>", "<>"}, {"!=", "<>"}, {"\u2264", "<="},
				{"\u2265", ">="}, {"\u2260", "<>"}, {"=", "="}, {"<", "<"}, {">", ">"}};
		for (String[] op : ops) {
			if (text.startsWith(op[0], pos)) {
				pos += op[0].length();
				switch (op[1]) {
				case "<=": return FunctionTypes.LESS_EQUAL;
				case ">=": return FunctionTypes.GREATER_EQUAL;
				case "<>": return FunctionTypes.NOT_EQUAL;
				case "<": return FunctionTypes.LESS_THAN;
				case ">": return FunctionTypes.GREATER_THAN;
				default: return FunctionTypes.EQUAL;
				}
			}
		}
		return null;
	}

	/** sum := product (('+'|'-') product)* ; precedence 120. */
	private Node parseSum() throws EvalException {
		Node left = parseProduct();
		while (true) {
			skipSpace();
			if (pos >= text.length())
				return left;
			char c = text.charAt(pos);
			if (c != '+' && c != '-' && c != '\u2212')
				return left;
			AnchorToken t = token(new AnchorToken(), pos, pos + 1);
			pos++;
			Node right = parseProduct();
			if (right instanceof PercentFunction && percentMode()) {
				// a ± p%: the percentage of a itself
				if (c == '+')
					left = new PowerFunction(s(left), (Expression) right, t);
				else
					left = new PowerCombineFunction(s(left), (Expression) right, t);
			} else if (c == '+')
				left = BinaryOperation.Companion.create(left, right, t);
			else
				left = Arithmetic.Companion.create(left, right, t);
		}
	}

	/** product := polar (('*'|'×'|'·'|'÷') polar)* ; explicit operators, precedence 130. */
	private Node parseProduct() throws EvalException {
		Node left = parsePolar();
		while (true) {
			skipSpace();
			if (pos >= text.length())
				return left;
			char c = text.charAt(pos);
			AnchorToken t;
			if (c == '*' || c == '\u00d7' || c == '\u00b7' || c == '\u22c5') {
				t = token(new AnchorToken(), pos, pos + 1);
				t.cross = c == '\u00d7';
				t.inner = c == '\u00b7' || c == '\u22c5';
				pos++;
				left = multiply(left, parsePolar(), t);
			} else if (c == '\u00f7') {
				t = token(new AnchorToken(), pos, pos + 1);
				t.inverse = true;
				t.enabled = false;
				pos++;
				left = divide(left, parsePolar(), t);
			} else {
				return left;
			}
		}
	}

	/** polar := implicit ('∠' implicit)? ; precedence 135. */
	private Node parsePolar() throws EvalException {
		Node left = parseImplicit();
		skipSpace();
		if (peek('\u2220')) {
			AnchorToken t = token(new AnchorToken(), pos, pos + 1);
			pos++;
			Node right = parseImplicit();
			return new PairwiseFunction(s(left), s(right), t);
		}
		return left;
	}

	/**
	 * implicit := unary (unary | '/' unary)* : operands side by side, as in 2x or 3(x+1), and the
	 * fraction bar '/', which binds as tightly; precedence 140.
	 */
	private Node parseImplicit() throws EvalException {
		Node left = parseUnary();
		while (true) {
			skipSpace();
			if (peek('/')) {
				AnchorToken t = token(new AnchorToken(), pos, pos + 1);
				t.inverse = true;
				t.enabled = true;
				pos++;
				left = divide(left, parseUnary(), t);
				continue;
			}
			if (!startsOperand())
				return left;
			AnchorToken t = token(new AnchorToken(), pos, pos);
			t.implicit = true;
			t.enabled = true;
			left = multiply(left, parsePostfix(), t);
		}
	}

	/** True when the next character can start an operand written without an operator. */
	private boolean startsOperand() {
		if (pos >= text.length())
			return false;
		char c = text.charAt(pos);
		return Character.isLetterOrDigit(c) || c == '(' || c == '[' || c == '{' || c == '\u221a'
				|| c == '\u03c0' || c == '.' || c == '\u03a3';
	}

	/** unary := ('-'|'+'|'±') unary | postfix ; precedence 150. */
	private Node parseUnary() throws EvalException {
		skipSpace();
		if (pos < text.length()) {
			char c = text.charAt(pos);
			if (c == '-' || c == '\u2212' || c == '+' || c == '\u00b1') {
				ExpressionMetadata m = token(new ExpressionMetadata(), pos, pos + 1);
				pos++;
				Node operand = parseUnary();
				if (c == '+')
					return new UnaryPlus(s(operand), m);
				if (c == '\u00b1')
					return new PlusMinusFunction(s(operand));
				return UnaryOperation.Companion.create(operand, m);
			}
		}
		return parsePostfix();
	}

	/** postfix := power ('!'|'%'|'°'|'′'|'″'|'^T')* */
	private Node parsePostfix() throws EvalException {
		Node node = parsePower();
		while (pos < text.length()) {
			char c = text.charAt(pos);
			int start = pos;
			if (c == '!' && !text.startsWith("!=", pos)) {
				pos++;
				node = new Factorial(s(node), token(new ExpressionMetadata(), start, pos));
			} else if (c == '%') {
				pos++;
				node = new PercentFunction(s(node), token(new ExpressionMetadata(), start, pos));
			} else if (c == '\u00b0') {
				pos++;
				node = new Degree(s(node), token(new ExpressionMetadata(), start, pos));
			} else if (c == '\u2032' || c == '\'' || c == '\u2033') {
				boolean twice = c == '\u2033' || text.startsWith("''", pos);
				pos += text.startsWith("''", pos) ? 2 : 1;
				node = new Prime(s(node), new NamedFunction("x", null), twice,
						token(new ExpressionMetadata(), start, pos));
			} else if (text.startsWith("^T", pos) && !continuesName(pos + 2)) {
				pos += 2;
				node = new Transpose(m(node), token(new ExpressionMetadata(), start, pos));
			} else {
				break;
			}
		}
		return node;
	}

	/** power := primary ('^' unary)? ; right associative, precedence 180. */
	private Node parsePower() throws EvalException {
		Node base = parsePrimary();
		skipSpace();
		if (peek('^') && !(text.startsWith("^T", pos) && !continuesName(pos + 2))) {
			AnchorToken t = token(new AnchorToken(), pos, pos + 1);
			pos++;
			Node exponent = parseUnary();
			return power(base, exponent, t);
		}
		return base;
	}

	private Node parsePrimary() throws EvalException {
		skipSpace();
		if (pos >= text.length())
			throw new EvalException("Missing operand");
		char c = text.charAt(pos);
		if (Character.isDigit(c) || c == '.')
			return parseNumber();
		if (c == '(') {
			int start = pos;
			pos++;
			Node inner = parseRelation();
			BracketToken b = closeBracket(start, "(", ")", 0, false);
			if (inner instanceof Expression)
				return new Bracketed((Expression) inner, b);
			if (inner instanceof algebra.Expression)
				return new algebra.Parenthesized((algebra.Expression) inner, b);
			return inner;
		}
		if (c == '[' || c == '{')
			return parseList();
		if (c == '|') {
			int start = pos;
			pos++;
			Node inner = parseSum();
			closeBracket(start, "|", "|", 1, false);
			return new AbsFunction(s(inner), token(new Options(), start, start + 1));
		}
		if (c == '\u221a') {
			int start = pos;
			pos++;
			Node arg = parsePostfix();
			return new Sqrt(s(arg), token(new Options(), start, start + 1));
		}
		if (c == '\u03c0') {
			pos++;
			return new ConstantValue(token(new TextToken(), pos - 1, pos));
		}
		if (c == '\u03a3') {
			pos++;
			return parseHeaded("sum", pos - 1);
		}
		if (Character.isLetter(c))
			return parseName();
		if (c == ')' || c == ']' || c == '}')
			throw new EvalException("Unbalanced bracket: " + c);
		throw new EvalException("Unexpected: " + c);
	}

	/** Integer or decimal literal, with an optional exponent (1.5E3). */
	private Node parseNumber() throws EvalException {
		int start = pos;
		while (pos < text.length() && Character.isDigit(text.charAt(pos)))
			pos++;
		boolean decimal = false;
		if (pos < text.length() && text.charAt(pos) == '.') {
			decimal = true;
			pos++;
			while (pos < text.length() && Character.isDigit(text.charAt(pos)))
				pos++;
		}
		boolean exponent = false;
		if (pos < text.length() && (text.charAt(pos) == 'E')) {
			int e = pos + 1;
			if (e < text.length() && (text.charAt(e) == '-' || text.charAt(e) == '+'))
				e++;
			if (e < text.length() && Character.isDigit(text.charAt(e))) {
				exponent = true;
				pos = e;
				while (pos < text.length() && Character.isDigit(text.charAt(pos)))
					pos++;
			}
		}
		String literal = text.substring(start, pos);
		if (literal.equals("."))
			throw new EvalException("Invalid number");
		if (!decimal && !exponent) {
			Node mixed = tryMixedFraction(start, literal);
			if (mixed != null)
				return mixed;
			token(new TextToken(), start, pos);
			return new BigIntValue(new BigInteger(literal));
		}
		token(new TextToken(), start, pos);
		decimalMode = true;
		BigDecimal value = new BigDecimal(literal);
		return new Decimal(value, exponent ? NumberNotation.SCIENTIFIC : NumberNotation.AUTO);
	}

	/** "3 1/2": a whole number, one space and a fraction of integers is a mixed fraction. */
	private Node tryMixedFraction(int start, String whole) {
		int i = pos;
		if (i >= text.length() || text.charAt(i) != ' ')
			return null;
		int ns = ++i;
		while (i < text.length() && Character.isDigit(text.charAt(i)))
			i++;
		int ne = i;
		if (ne == ns || i >= text.length() || text.charAt(i) != '/')
			return null;
		int ds = ++i;
		while (i < text.length() && Character.isDigit(text.charAt(i)))
			i++;
		int de = i;
		if (de == ds || (i < text.length() && (Character.isLetterOrDigit(text.charAt(i))
				|| text.charAt(i) == '^' || text.charAt(i) == '.' || text.charAt(i) == '(')))
			return null;
		FractionStyle style = new FractionStyle();
		style.whole = token(new TextToken(), start, pos);
		style.numerator = token(new TextToken(), ns, ne);
		style.denominator = token(new TextToken(), ds, de);
		pos = de;
		token(style, start, pos);
		return new MixedFraction(new BigIntValue(new BigInteger(whole)),
				new Fraction(new BigInteger(text.substring(ns, ne)), new BigInteger(text.substring(ds, de))), style);
	}

	/** [a,b,c] and {a,b,c} are lists; [[a,b],[c,d]] or [a,b;c,d] is a matrix by rows. */
	private Node parseList() throws EvalException {
		int start = pos;
		char open = text.charAt(pos);
		String close = open == '[' ? "]" : "}";
		pos++;
		List<List<Expression>> rows = new ArrayList<List<Expression>>();
		List<Expression> row = new ArrayList<Expression>();
		List<ListResult> nested = new ArrayList<ListResult>();
		skipSpace();
		if (!peek(close.charAt(0))) {
			while (true) {
				Node item = parseRelation();
				if (item instanceof ListResult)
					nested.add((ListResult) item);
				else
					row.add(s(item));
				skipSpace();
				if (peek(',')) {
					pos++;
				} else if (peek(';')) {
					pos++;
					rows.add(row);
					row = new ArrayList<Expression>();
				} else {
					break;
				}
			}
		}
		closeBracket(start, String.valueOf(open), close, 0, false);
		if (!nested.isEmpty()) {
			if (!row.isEmpty() || !rows.isEmpty())
				throw new EvalException("Mixed rows and values");
			return new MatrixOfRows(nested);
		}
		if (!rows.isEmpty()) {
			rows.add(row);
			List<ListResult> list = new ArrayList<ListResult>();
			for (List<Expression> r : rows)
				list.add(new ListResult(r));
			return new MatrixOfRows(list);
		}
		return new ListResult(row);
	}

	/** A name: constant, variable, built-in or user function, or a bracketed construct. */
	private Node parseName() throws EvalException {
		int start = pos;
		String name = readName();
		// d/dx(...) and d^2/dx^2(...)
		if (name.equals("d") && (peek('/') || peek('^'))) {
			Node d = tryDerivative(start);
			if (d != null)
				return d;
		}
		for (String h : HEADED) {
			if (h.equals(name) && peek('['))
				return parseHeaded(name, start);
		}
		Executor user = context.getExecutor(name);
		skipSpace();
		if (user != null && peek('('))
			return new FunctionCall(user, readArguments(name, start), token(new Options(), start, start + name.length()));
		if (BUILDERS.containsKey(name))
			return callBuiltin(name, start);
		if (isConstant(name) || isKnownVariable(name))
			return variableOrConstant(name, start);
		if (name.length() > 1 && peek('(') && !isKnownVariable(name))
			throw new EvalException("Unknown function: " + name);
		if (name.length() > 1) {
			// a run of letters with no meaning of its own: a function name followed by its
			// argument (sinx), else a product of one-letter variables (xy)
			for (int n = name.length() - 1; n > 0; n--) {
				String head = name.substring(0, n);
				if (BUILDERS.containsKey(head)) {
					pos = start + n;
					return callBuiltin(head, start);
				}
			}
			pos = start + 1;
			name = name.substring(0, 1);
		}
		return variableOrConstant(name, start);
	}

	private Node variableOrConstant(String name, int start) {
		if (!isConstant(name) || bound.contains(name))
			return variable(name, start);
		Derivation t = token(new TextToken(), start, pos);
		switch (name) {
		case "pi":
			return new ConstantValue(t);
		case "e":
			return new EulerNumber(t);
		default:
			return ComplexValue.I;
		}
	}

	/** The percent setting: a + p% adds p percent of a. */
	private boolean percentMode() {
		return settings != null && settings.getToggle() == FormatSettings.Toggle.ON;
	}

	/** The unit a plain number stands for in a trigonometric function. */
	private Measure angleMeasure() {
		if (settings != null && settings.getAngleUnit() == FormatSettings.AngleUnit.DEGREES)
			return AngleMeasure.DEGREE;
		return AngleMeasure.RADIAN;
	}

	private boolean isConstant(String name) {
		return name.equals("pi") || name.equals("e") || name.equals("i");
	}

	private boolean isKnownVariable(String name) {
		Variable v = new Variable(name, null);
		if (context.containsVariable(v))
			return true;
		if (params != null) {
			for (Variable p : params) {
				if (p.getName().equals(name))
					return true;
			}
		}
		return false;
	}

	private Node variable(String name, int start) {
		VariableInfo info = token(new VariableInfo(), start, pos);
		Node bound = context.lookup(new Variable(name, null));
		if (bound instanceof algebra.Expression)
			return new MatrixVariable(name, null, info);
		return new NamedFunction(name, null, info);
	}

	/**
	 * A built-in call: name(args) or name followed by one operand (sin x, sin 2x); name′(x) is
	 * its derivative.
	 */
	private Node callBuiltin(String name, int start) throws EvalException {
		skipSpace();
		if (name.equals("cond") && peek('('))
			return parseCond(start);
		if (peek('\u2032') || peek('\'')) {
			int ps = pos;
			pos++;
			ExpressionMetadata m = token(new ExpressionMetadata(), ps, pos);
			Node f = callBuiltin(name, start);
			if (!(f instanceof FunctionNode))
				throw new EvalException("No derivative of " + name);
			return new FunctionPrime((FunctionNode) f, new NamedFunction("x", null), false, m);
		}
		List<Node> args;
		if (peek('(')) {
			args = readArguments(name, start);
		} else {
			if (pos >= text.length())
				throw new EvalException("Missing argument: " + name);
			args = new ArrayList<Node>();
			args.add(parsePower());
		}
		int[] arity = ARITY.get(name);
		if (args.size() < arity[0] || (arity[1] >= 0 && args.size() > arity[1]))
			throw new EvalException("Wrong number of arguments: " + name);
		Options info = token(new Options(), start, start + name.length());
		info.text = name;
		return BUILDERS.get(name).build(this, args, info);
	}

	/** cond(e1|c1, e2|c2, ...): each value with the condition it holds under. */
	private Node parseCond(int start) throws EvalException {
		int open = pos;
		pos++;
		List<Expression> values = new ArrayList<Expression>();
		List<Node> conditions = new ArrayList<Node>();
		while (true) {
			values.add(s(parseSum()));
			skipSpace();
			if (!peek('|'))
				throw new EvalException("Expected | in cond");
			token(new TextToken(), pos, pos + 1);
			pos++;
			conditions.add(parseRelation());
			skipSpace();
			if (!peek(','))
				break;
			pos++;
		}
		closeBracket(open, "(", ")", values.size(), true);
		token(new Options(), start, open);
		return new Piecewise(values, conditions);
	}

	/** (a, b, ...) after a function name; the bracket token records the arity. */
	private List<Node> readArguments(String name, int nameStart) throws EvalException {
		int start = pos;
		pos++;
		List<Node> args = new ArrayList<Node>();
		skipSpace();
		if (!peek(')')) {
			while (true) {
				args.add(parseRelation());
				skipSpace();
				if (!peek(','))
					break;
				pos++;
			}
		}
		closeBracket(start, "(", ")", args.size(), true);
		return args;
	}

	/** lim[x=a](f), int[a,b](f)dx, sum[i=a,b](f), root[n](x) */
	private Node parseHeaded(String name, int start) throws EvalException {
		int open = pos;
		pos++;
		List<Node> head = new ArrayList<Node>();
		int direction = 0;
		String index = null;
		if (name.equals("lim") || name.equals("sum")) {
			// sum[i=1,n]: the name before '=' is the index
			int save = pos;
			skipSpace();
			String v = readName();
			skipSpace();
			if (v != null && peek('=')) {
				index = v;
				bound.add(v);
			}
			pos = save;
		}
		while (true) {
			Node n = parseRelationNoLimitSign();
			head.add(n);
			skipSpace();
			if (name.equals("lim") && (peek('+') || peek('-')) && nextIs(pos + 1, ']')) {
				direction = text.charAt(pos) == '+' ? 1 : -1;
				pos++;
			}
			if (!peek(','))
				break;
			pos++;
		}
		closeBracket(open, "[", "]", head.size(), true);
		skipSpace();
		if (!peek('('))
			throw new EvalException("Missing argument: " + name);
		List<Node> body = readArguments(name, start);
		if (index != null)
			bound.remove(index);
		if (body.size() != 1)
			throw new EvalException("Wrong number of arguments: " + name);
		Expression arg = s(body.get(0));
		switch (name) {
		case "lim": {
			if (head.size() != 1 || !(head.get(0) instanceof Assignment))
				throw new EvalException("Expected lim[x=a]");
			Assignment a = (Assignment) head.get(0);
			if (!(a.getTarget() instanceof NamedFunction))
				throw new EvalException("Expected a variable");
			return new Limit(arg, (NamedFunction) a.getTarget(), a.getValue(), direction,
					token(new FunctionInfo(), start, pos));
		}
		case "int": {
			if (head.size() != 2)
				throw new EvalException("Expected int[a,b]");
			Variable v = new NamedFunction("x", null);
			skipSpace();
			if (text.startsWith("d", pos) && pos + 1 < text.length()
					&& Character.isLetter(text.charAt(pos + 1))) {
				int vs = pos + 1;
				pos += 2;
				while (pos < text.length() && Character.isDigit(text.charAt(pos)))
					pos++;
				v = new NamedFunction(text.substring(vs, pos), null);
			}
			return new DefiniteIntegral(arg, v, s(head.get(0)), s(head.get(1)),
					token(new Function(), start, pos));
		}
		case "root":
			if (head.size() != 1)
				throw new EvalException("Expected root[n]");
			return new RootExpression(arg, s(head.get(0)), token(new Options(), start, open));
		default:
			if (head.size() != 2)
				throw new EvalException("Expected sum[i=a,b]");
			return new Sum(head.get(0), s(head.get(1)), arg, token(new Options(), start, open));
		}
	}

	/** Inside lim[x=a+]: the sign before ']' is the direction, not an addition. */
	private Node parseRelationNoLimitSign() throws EvalException {
		int end = text.indexOf(']', pos);
		if (end > 0 && (text.charAt(end - 1) == '+' || text.charAt(end - 1) == '-')) {
			String saved = text;
			text = saved.substring(0, end - 1);
			try {
				Node n = parseRelation();
				return n;
			} finally {
				text = saved;
			}
		}
		return parseRelation();
	}

	/** d/dx(f), d/dx f, d^2/dx^2(f); null when the text is not a derivative. */
	private Node tryDerivative(int start) throws EvalException {
		int save = pos;
		Expression order = null;
		if (peek('^')) {
			pos++;
			order = s(parsePrimary());
		}
		if (!peek('/')) {
			pos = save;
			return null;
		}
		pos++;
		if (!(peek('d') && pos + 1 < text.length() && Character.isLetter(text.charAt(pos + 1)))) {
			pos = save;
			return null;
		}
		pos++;
		int vs = pos;
		while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))
				&& !(pos > vs && Character.isLetter(text.charAt(pos))))
			pos++;
		List<Variable> vars = new ArrayList<Variable>();
		vars.add(new NamedFunction(text.substring(vs, pos), null));
		List<Expression> orders = new ArrayList<Expression>();
		if (peek('^') && order != null) {
			pos++;
			orders.add(s(parsePrimary()));
		} else {
			orders.add(null);
		}
		Intersection info = token(new Intersection(), start, pos);
		skipSpace();
		Node operand;
		if (peek('(')) {
			operand = parsePostfix();
			if (operand instanceof Bracketed)
				operand = ((Bracketed) operand).unwrap();
		} else {
			info.lenient = true;
			operand = parseImplicit();
		}
		return new Derivative(s(operand), order, vars, orders, info);
	}

	// ---------------------------------------------------------------- node building

	/** a*b: the scalar product, the matrix product, the cross/dot product or the untyped product. */
	private static Node multiply(Node l, Node r, AnchorToken t) {
		// Condition builds the product family (Multiplication2, CrossProduct, QuotientExpr)
		return Condition.Companion.create(l, r, t);
	}

	/** a/b: the scalar quotient, the product by the inverse matrix or the untyped quotient. */
	private static Node divide(Node l, Node r, AnchorToken t) {
		// Comparison builds the quotient family (Multiplication, Product, ProductExpr)
		return Comparison.Companion.create(l, r, t);
	}

	private static Node power(Node base, Node exponent, AnchorToken t) throws EvalException {
		if (base instanceof algebra.Expression)
			return new algebra.Power((algebra.Expression) base, new algebra.ScalarMatrix(s(exponent)), t);
		if (base instanceof EulerNumber)
			return new Exponential(s(exponent));
		return new Power(s(base), s(exponent), t);
	}

	/** The scalar form of a node. */
	private static Expression s(Node n) throws EvalException {
		if (n instanceof Expression)
			return (Expression) n;
		if (n == null)
			throw new EvalException("Missing operand");
		return new NumberExpression(n);
	}

	private static Expression s(List<Node> args, int i) throws EvalException {
		return s(args.get(i));
	}

	/** The matrix form of a node. */
	private static algebra.Expression m(Node n) {
		if (n instanceof algebra.Expression)
			return (algebra.Expression) n;
		return MatrixUtils.toMatrix(n);
	}

	private static algebra.Expression m(List<Node> args, int i) {
		return m(args.get(i));
	}

	private static List<Expression> scalars(List<Node> args) throws EvalException {
		List<Expression> list = new ArrayList<Expression>();
		for (Node n : args)
			list.add(s(n));
		return list;
	}

	/** Arguments of an aggregate: a list argument is passed whole, for the aggregate to expand. */
	private static List<Expression> values(List<Node> args) throws EvalException {
		return scalars(args);
	}

	// ---------------------------------------------------------------- tokens

	private <T extends Derivation> T token(T t, int start, int end) {
		t.start = start;
		t.end = end;
		t.text = text.substring(Math.min(start, text.length()), Math.min(end, text.length()));
		nodes.add(t);
		return t;
	}

	/**
	 * Reads the closer of a bracket opened at start, failing when it is missing, and records the
	 * pair.
	 */
	private BracketToken closeBracket(int start, String open, String close, int arity, boolean linked)
			throws EvalException {
		skipSpace();
		if (!text.startsWith(close, pos)) {
			if (pos >= text.length())
				throw new EvalException("Unbalanced bracket: missing " + close);
			throw new EvalException("Unbalanced bracket: expected " + close);
		}
		pos += close.length();
		BracketToken b = token(new BracketToken(), start, pos);
		b.open = open;
		b.close = close;
		b.openText = open;
		b.closeText = close;
		// both characters are in the text, so neither end is locked
		b.autoPair = true;
		b.wrapsSelection = true;
		b.arity = arity;
		b.linked = linked;
		b.parenthesized = open.equals("(");
		return b;
	}

	// ---------------------------------------------------------------- characters

	private String readName() {
		int start = pos;
		if (pos >= text.length() || !Character.isLetter(text.charAt(pos)))
			return null;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
			pos++;
		return text.substring(start, pos);
	}

	private boolean continuesName(int i) {
		return i < text.length() && Character.isLetterOrDigit(text.charAt(i));
	}

	private boolean nextIs(int i, char c) {
		while (i < text.length() && text.charAt(i) == ' ')
			i++;
		return i < text.length() && text.charAt(i) == c;
	}

	private boolean peek(char c) {
		return pos < text.length() && text.charAt(pos) == c;
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}
}
