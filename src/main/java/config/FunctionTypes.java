package config;

import java.util.HashMap;

/**
 * The operator, relation and symbol table shared by the parser and the nodes that print
 * themselves.
 */
public final class FunctionTypes {
	private FunctionTypes() {
	}

	public static final FunctionType MULTIPLY = new FunctionType("*");
	public static final FunctionType MULTIPLY_SYMBOL = new FunctionType("*");
	public static final FunctionType TIMES = new FunctionType("*");
	public static final FunctionType JUXTAPOSE = new FunctionType("");
	public static final FunctionType CROSS = new FunctionType("\u00d7");
	public static final FunctionType CROSS_SYMBOL = new FunctionType("\u00d7");
	public static final FunctionType DOT = new FunctionType("\u00b7");
	public static final FunctionType DIVIDE = new FunctionType("/");
	public static final FunctionType DIVIDE_ELEMENTWISE = new FunctionType("./");
	/** The fraction-bar division, binding like an implicit product. */
	public static final FunctionType STRICT_OPERATOR = new FunctionType("/");
	/** The division sign, binding like an explicit product. */
	public static final FunctionType DEFAULT_OPERATOR = new FunctionType("\u00f7");
	/** The polar complex operator: magnitude, then angle. */
	public static final FunctionType PAIRWISE = new FunctionType("\u2220");
	public static final FunctionType DERIVATIVE = new FunctionType("d");
	public static final FunctionType DEGREE_SYMBOL = new FunctionType("\u00b0");
	public static final FunctionType EULER_SYMBOL = new FunctionType("e");
	public static final FunctionType PI_ASCII = new FunctionType("pi");
	public static final FunctionType PI_UNICODE = new FunctionType("\u03c0");
	public static final FunctionType PRIME_SYMBOL = new FunctionType("\u2032");
	public static final FunctionType PRIME_TEXT = new FunctionType("'");
	public static final FunctionType DOUBLE_PRIME_SYMBOL = new FunctionType("\u2033");
	public static final FunctionType DOUBLE_PRIME_TEXT = new FunctionType("''");
	/** Prime mark of a function, as text. */
	public static final FunctionType T = new FunctionType("'");
	/** Prime mark of a function, as a symbol. */
	public static final FunctionType U = new FunctionType("\u2032");

	public static final RelationType EQUAL = new RelationType("=");
	public static final RelationType NOT_EQUAL = new RelationType("<>");
	public static final RelationType LESS_THAN = new RelationType("<");
	public static final RelationType LESS_EQUAL = new RelationType("<=");
	public static final RelationType GREATER_THAN = new RelationType(">");
	public static final RelationType GREATER_EQUAL = new RelationType(">=");

	/**
	 * The built-in function names the parser knows, each mapped to its type; an alias maps to the
	 * type of the name it stands for ("asin" to "arcsin").
	 */
	public static final HashMap<String, FunctionType> builtins = new HashMap<String, FunctionType>();
	public static final HashMap<String, FunctionType> builtinFunctions = builtins;

	static {
		String[] names = {"sin", "cos", "tan", "cot", "sec", "csc", "arcsin", "arccos", "arctan",
				"arccot", "arcsec", "arccsc", "deg", "rad", "dms", "sinh", "cosh", "coth", "csch",
				"arsinh", "arcosh", "artanh", "arcoth", "arsech", "arcsch", "ln", "log", "exp",
				"sqrt", "cbrt", "root", "abs", "sgn", "floor", "ceil", "trunc", "frac", "dec", "hex",
				"oct", "bin", "round", "gcd", "lcm", "mod", "nCr", "det", "adj", "rank", "tr",
				"norm", "identity", "eigenvalue", "mean", "avg", "median", "mode", "min", "max",
				"length", "sort", "quantile", "var", "varp", "stdev", "stdevp", "cov", "covp",
				"corr", "corrp", "sum", "lim", "int", "cond"};
		for (String n : names)
			builtins.put(n, new FunctionType(n));
		builtins.put("asin", builtins.get("arcsin"));
		builtins.put("acos", builtins.get("arccos"));
		builtins.put("atan", builtins.get("arctan"));
	}
}
