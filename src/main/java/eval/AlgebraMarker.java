package eval;

import calc.expr.Expr;
import config.Derivation;
import config.Visitable;
import expr.Expression;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * Stands for an empty input or a missing argument. It prints as nothing and has no value.
 */
public class AlgebraMarker implements Expression, Visitable {
	private final boolean blank;

	public AlgebraMarker() {
		this(false);
	}
	public AlgebraMarker(boolean blank) {
		this.blank = blank;
	}
	public Derivation getInfo() {
		return null;
	}
	public boolean isBlank() {
		return blank;
	}
	public int precedence() {
		return 200;
	}
	public void appendTo(StringBuilder sb, int level) {
	}
	public String format(boolean pseudo) {
		return "";
	}
	public String toString() {
		return format(false);
	}
	public boolean equalsExactly(Node other) {
		return other instanceof AlgebraMarker;
	}
	public boolean equalsShallow(Node other) {
		return other instanceof AlgebraMarker;
	}
	public int hashCode() {
		return 0;
	}
	public boolean equals(Object other) {
		return other instanceof AlgebraMarker;
	}
	public Expression substitute(Variable var, Node expr) {
		return this;
	}
	public Expression simplify() {
		return this;
	}
	public Expression derivative(Variable v) throws EvalException {
		throw new EvalException("Missing value");
	}
	public LimitValue evaluateWith(LimitPoint pt) throws EvalException {
		throw new EvalException("Missing value");
	}
	public Expr evaluateNumeric(EvalContext context) throws EvalException {
		throw new EvalException("Missing value");
	}
	public ArgumentType type() {
		return ArgumentType.Number;
	}
}
