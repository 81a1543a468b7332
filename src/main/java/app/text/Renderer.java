package app.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import algebra.ListResult;
import algebra.Matrix2;
import algebra2.ExprWrapper;
import algebra2.PowerProduct;
import algebra2.Sum;
import algebra2.Sum2;
import algebra2.Sum4;
import app.expr2.BinaryExpression;
import app.expr2.FunctionExpression;
import app.expr2.NamedExpression;
import app.expr2.UnaryExpression;
import app.expr2.Wrapped;
import calc.expr.Expr;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import config.Derivation;
import config.Visitable;
import eval.Node;
import eval.Variable;
import expr.AbsFunction;
import expr.NumberNode;
import expr.RootExpression;
import expr.Sqrt;

/**
 * Writes an expression tree as MathML: names as mi, numbers as mn, operators as mo, a quotient as
 * mfrac, a power as msup, roots as msqrt and mroot, matrices as a bracketed mtable, functions as
 * their name applied to a bracketed argument list. Brackets go where the tree's precedences need
 * them. A node parsed from the text carries its span of the text as the start and end attributes.
 * The exact algebra's results (algebra2: sums of terms, quotients, coefficients times powers and
 * roots) are written the same way, in the order and with the signs their format gives them.
 */
public class Renderer {

	/** Writes no spans: the formula is a label, not a row being edited. */
	protected boolean label;

	protected MathMLBuilder out;

	/** Writes the node as one formula into the builder. */
	public void render(Node node, MathMLBuilder builder) {
		MathMLBuilder previous = out;
		out = builder;
		try {
			builder.start();
			write(node);
		} finally {
			out = previous;
		}
	}

	protected void write(Node node) {
		if (node == null)
			return;
		Map attrs = spanOf(node);
		if (node instanceof Fraction) {
			Fraction f = (Fraction) node;
			if (f.signum() < 0)
				out.token("mo", null, "-");
			out.open("mfrac", attrs);
			out.token("mn", null, f.getNumerator().abs().toString());
			out.token("mn", null, f.getDenominator().toString());
			out.close();
		} else if (node instanceof Matrix2 && !(node instanceof ListResult)) {
			writeMatrix((Matrix2) node, attrs);
		} else if (node instanceof NumberNode) {
			// a named constant: e, pi
			out.token("mi", attrs, node.format(false));
		} else if (node instanceof Wrapped) {
			// brackets the text has
			out.open("mrow", attrs);
			out.token("mo", null, "(");
			write(((Wrapped) node).unwrap());
			out.token("mo", null, ")");
			out.close();
		} else if (node instanceof Expr) {
			out.token("mn", attrs, node.format(false));
		} else if (node instanceof Sqrt) {
			out.open("msqrt", attrs);
			write(((Sqrt) node).getArgument());
			out.close();
		} else if (node instanceof RootExpression) {
			out.open("mroot", attrs);
			write(((RootExpression) node).getArgument());
			write(((RootExpression) node).getBase());
			out.close();
		} else if (node instanceof AbsFunction) {
			out.open("mrow", attrs);
			out.token("mo", null, "|");
			write(((AbsFunction) node).getArgument());
			out.token("mo", null, "|");
			out.close();
		} else if (node instanceof ExprWrapper) {
			write((Node) ((ExprWrapper) node).getWrapped());
		} else if (node instanceof Sum2) {
			writeTerms(((Sum2) node).getTerms(), attrs);
		} else if (node instanceof Sum) {
			List terms = new ArrayList(((Sum) node).getConstant().getTerms());
			terms.addAll(((Sum) node).getTerms());
			writeTerms(terms, attrs);
		} else if (node instanceof PowerProduct || node instanceof algebra2.Fraction) {
			writeTerms(Collections.singletonList(node), attrs);
		} else if (node instanceof Sum4) {
			Sum4 s = (Sum4) node;
			writeProduct(s.getConstant(), s.getTerms(), s.getRootTerms(), attrs);
		} else if (node instanceof NamedExpression) {
			NamedExpression f = (NamedExpression) node;
			writeCall(f.getName(), java.util.Collections.singletonList(f.getArgument()), attrs);
		} else if (node instanceof Variable) {
			// a name, its index written as a subscript
			Variable v = (Variable) node;
			if (v.getIndex() != null) {
				out.open("msub", attrs);
				out.token("mi", null, v.getName());
				write(v.getIndex());
				out.close();
			} else {
				out.token("mi", attrs, v.getName());
			}
		} else if (node instanceof BinaryExpression) {
			writeBinary((BinaryExpression) node, attrs);
		} else if (node instanceof UnaryExpression) {
			writeUnary((UnaryExpression) node, attrs);
		} else if (node instanceof FunctionExpression) {
			FunctionExpression f = (FunctionExpression) node;
			writeCall(f.getName(), f.getArguments(), attrs);
		} else if (node instanceof ListResult) {
			out.open("mrow", attrs);
			out.token("mo", null, "{");
			writeList(((ListResult) node).getItems());
			out.token("mo", null, "}");
			out.close();
		} else {
			out.token("mtext", attrs, node.format(false));
		}
	}

	private void writeBinary(BinaryExpression node, Map attrs) {
		String op = node.getOperator();
		int prec = node.precedence();
		switch (op) {
		case "/":
			// the bar groups numerator and denominator, so their own brackets go
			out.open("mfrac", attrs);
			write(unbracket(node.getLeft()));
			write(unbracket(node.getRight()));
			out.close();
			return;
		case "^":
			out.open("msup", attrs);
			writeOperand(node.getLeft(), prec, true);
			write(unbracket(node.getRight()));
			out.close();
			return;
		default:
			// The token of a binary node is its operator's.
			out.open("mrow", null);
			writeOperand(node.getLeft(), prec, false);
			out.token("mo", attrs, symbol(op));
			writeOperand(node.getRight(), prec + 1, false);
			out.close();
		}
	}

	private void writeUnary(UnaryExpression node, Map attrs) {
		String op = node.getOperator();
		int prec = node.precedence();
		if ("e^".equals(op)) {
			out.open("msup", attrs);
			out.token("mi", null, "e");
			write(node.getOperand());
			out.close();
		} else if ("^T".equals(op)) {
			out.open("msup", attrs);
			writeOperand(node.getOperand(), prec, true);
			out.token("mi", null, "T");
			out.close();
		} else if (node.isPrefix()) {
			out.open("mrow", attrs);
			out.token("mo", null, symbol(op));
			writeOperand(node.getOperand(), prec, false);
			out.close();
		} else {
			out.open("mrow", attrs);
			writeOperand(node.getOperand(), prec, true);
			out.token("mo", null, symbol(op));
			out.close();
		}
	}

	private void writeCall(String name, List args, Map attrs) {
		out.open("mrow", attrs);
		out.token("mi", null, name);
		out.token("mo", null, "\u2061");
		out.open("mrow", null);
		out.token("mo", null, "(");
		writeList(args);
		out.token("mo", null, ")");
		out.close();
		out.close();
	}

	/** Terms of an exact sum: a negative one is written as a minus and its negation. */
	private void writeTerms(List terms, Map attrs) {
		out.open("mrow", attrs);
		if (terms.isEmpty())
			out.token("mn", null, "0");
		for (int i = 0; i < terms.size(); i++) {
			algebra2.Expression term = (algebra2.Expression) terms.get(i);
			if (term.sign() < 0) {
				out.token("mo", null, symbol("-"));
				term = ((algebra2.Expression) term.copy()).negate();
			} else if (i > 0) {
				out.token("mo", null, "+");
			}
			if (term instanceof PowerProduct) {
				PowerProduct p = (PowerProduct) term;
				writeProduct(p.getCoefficient(), p.getPowers(), Collections.emptyMap(), null);
			} else {
				out.open("mfrac", null);
				write(((algebra2.Fraction) term).getNumerator());
				write(((algebra2.Fraction) term).getDenominator());
				out.close();
			}
		}
		out.close();
	}

	/**
	 * A coefficient (left out when one) times factors raised to their powers and roots of
	 * radicands by degree. Names stand side by side; other factors (a wrapped sin(x)) take a dot.
	 */
	private void writeProduct(Node coefficient, Map powers, Map roots, Map attrs) {
		if (powers.isEmpty() && roots.isEmpty()) {
			write(coefficient);
			return;
		}
		out.open("mrow", attrs);
		boolean first = "1".equals(coefficient.format(false));
		if (!first)
			writeOperand(coefficient, 130, false);
		for (Object o : powers.entrySet()) {
			Node factor = (Node) ((Map.Entry) o).getKey();
			Node power = (Node) ((Map.Entry) o).getValue();
			if (!first)
				out.token("mo", null, symbol(factor instanceof Variable
						&& ((Variable) factor).getKind() != Variable.Kind.Normal ? "*" : ""));
			first = false;
			if (NumberUtils.isOne((expr.Expression) power)) {
				writeOperand(factor, 140, false);
			} else {
				out.open("msup", null);
				writeOperand(factor, 180, true);
				write(power);
				out.close();
			}
		}
		for (Object o : roots.entrySet()) {
			int degree = (Integer) ((Map.Entry) o).getKey();
			if (!first)
				out.token("mo", null, symbol(""));
			first = false;
			out.open(degree == 2 ? "msqrt" : "mroot", null);
			write((Node) ((Map.Entry) o).getValue());
			if (degree != 2)
				out.token("mn", null, String.valueOf(degree));
			out.close();
		}
		out.close();
	}

	private void writeList(List items) {
		for (int i = 0; i < items.size(); i++) {
			if (i > 0)
				out.token("mo", null, ",");
			write((Node) items.get(i));
		}
	}

	private void writeMatrix(Matrix2 m, Map attrs) {
		Map fence = new HashMap();
		fence.put("open", "[");
		fence.put("close", "]");
		out.open("mfenced", fence);
		out.open("mtable", attrs);
		for (int r = 0; r < m.getRowCount(); r++) {
			out.open("mtr", null);
			for (int c = 0; c < m.getColumnCount(r); c++) {
				out.open("mtd", null);
				write(m.getElement(r, c));
				out.close();
			}
			out.close();
		}
		out.close();
		out.close();
	}

	/**
	 * Writes an operand, in brackets when it binds more loosely than its operator: below prec, or
	 * at prec too when tight (a base or a postfix operand).
	 */
	private void writeOperand(Node operand, int prec, boolean tight) {
		int p = operand.precedence();
		if (p < prec || (tight && p == prec)) {
			out.open("mrow", null);
			out.token("mo", null, "(");
			write(operand);
			out.token("mo", null, ")");
			out.close();
		} else {
			write(operand);
		}
	}

	private static Node unbracket(Node node) {
		return node instanceof Wrapped ? ((Wrapped) node).unwrap() : node;
	}

	/** The sign an operator is shown with. */
	private static String symbol(String op) {
		switch (op) {
		case "":
			return "\u2062";
		case "*":
			return "\u22c5";
		case "-":
			return "\u2212";
		case "<=":
			return "\u2264";
		case ">=":
			return "\u2265";
		case "<>":
			return "\u2260";
		case "->":
			return "\u2192";
		default:
			return op.trim();
		}
	}

	private Map spanOf(Node node) {
		if (label || !(node instanceof Visitable))
			return null;
		return span(((Visitable) node).getInfo());
	}

	private static Map span(Derivation info) {
		if (info == null || info.end <= info.start)
			return null;
		Map attrs = new HashMap();
		attrs.put("start", String.valueOf(info.start));
		attrs.put("end", String.valueOf(info.end));
		return attrs;
	}
}
