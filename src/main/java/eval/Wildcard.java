/*
 * A placeholder expression that carries text and an optional Derivation source. It can be printed,
 * compared and substituted, but evaluation, differentiation and limits all throw an EvalException.
 */
package eval;

import calc.expr.Expr;
import config.Derivation;
import config.Visitable;
import expr.Expression;
import limits.LimitPoint;
import limits.LimitValue;

public class Wildcard implements expr.Expression, Visitable {
	private final String text;
	private Derivation source;
	public Wildcard(String text) {
		this.text = text;
	}
	public Wildcard(String text, Derivation source) {
		this.text = text;
		this.source = source;
	}
	public LimitValue evaluateWith(LimitPoint limitPoint) throws EvalException {
		throw new EvalException("Unknown expression");
	}
	public int precedence() {
		return 190;
	}
	/**
	 * equalsExactly, equalsShallow and hashCode all use the formatted text, so two wildcards with
	 * the same text are equal.
	 */
	public boolean equalsExactly(Node other) {
		if (other instanceof Wildcard)
			return format(false).equals(other.format(false));
		return false;
	}
	public expr.Expression derivative(Variable var) throws EvalException {
		throw new EvalException("Unknown expression");
	}
	public Derivation getInfo() {
		return source;
	}
/**	Get the text.
 */
	public String getText() {return text;}
	public int hashCode() {
		return format(false).hashCode();
	}
/**	Wildcard's string value.
 * 
 */
	public String toString() {return format(false);}
	public ArgumentType type() {
		return ArgumentType.Number;
	}
	/**
	 * Writes the bare text, or nothing when it is empty, while format wraps it: text a gives ?a?,
	 * and null or empty text gives ?.
	 */
	public void appendTo(StringBuilder sb, int level) {
		if ((text != null) && (text.length() > 0))
			sb.append(text);
	}
	public boolean equalsShallow(Node other) {
		if (other instanceof Wildcard)
			return format(false).equals(other.format(false));
		return false;
	}
	public String format(boolean pseudo) {
		if ((text == null) || (text.length() == 0))
			return "?";
		return "?" + text + "?";
	}
	/**
	 * Substitution and simplification always return this wildcard unchanged.
	 */
	public Expression substitute(Variable var, Node expr) {
		return this;
	}
	public Expression simplify() {
		return this;
	}
	public Expr evaluateNumeric(EvalContext context) throws EvalException {
		throw new EvalException("Unknown expression");
	}
}
