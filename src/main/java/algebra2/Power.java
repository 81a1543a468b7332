package algebra2;

import eval.EvalException;

/**
 * An exact quotient kept as base / exponent, where the divisor is usually a sum kept whole (Sum3's
 * reciprocal is 1 / sum). Multiplying it by a number scales the base.
 */
public class Power extends Expr {
	protected Expr base;
	protected Expr exponent;

	public Power(Expr base, Expr exponent) {
		this.base = base;
		this.exponent = exponent;
	}
	public Expr getBase() {
		return base;
	}
	public Expr getExponent() {
		return exponent;
	}
	/** The product of this and other: (a/b)(c/d) = (ac)/(bd). */
	public Expr combineWith(Power other) {
		return new Power(base.multiply(other.base), exponent.multiply(other.exponent)).finish();
	}
	@Override
	public int signum() {
		return base.signum() * exponent.signum();
	}
	@Override
	public boolean isEqualTo(Expr other) {
		return (other instanceof Power) && base.isEqualTo(((Power) other).base)
				&& exponent.isEqualTo(((Power) other).exponent);
	}
	@Override
	public boolean isEquivalent(Expr other) {
		return (other instanceof Power) && base.isEquivalent(((Power) other).base)
				&& exponent.isEquivalent(((Power) other).exponent);
	}
	@Override
	public Expr scale(calc.expr.Expr factor) {
		return new Power(base.scale(factor), exponent).finish();
	}
	@Override
	public Expr conjugate() {
		return new Power(base.conjugate(), exponent.conjugate()).finish();
	}
	@Override
	public Expr reciprocal() {
		return new Power(exponent, base).finish();
	}
	@Override
	public Power copy() {
		return new Power(base.copy(), exponent.copy());
	}
	@Override
	public calc.expr.Expr evaluate() throws EvalException {
		return base.evaluate().divide(exponent.evaluate());
	}
	@Override
	public expr.Expression simplify() throws EvalException {
		return this;
	}
	@Override
	public int precedence() {
		return 130;
	}
	@Override
	public void appendTo(StringBuilder sb, int level) {
		base.appendTo(sb, 130);
		sb.append("/(");
		exponent.appendTo(sb, 0);
		sb.append(')');
	}
	@Override
	public String format(boolean pseudo) {
		return base.format(pseudo) + "/(" + exponent.format(pseudo) + ")";
	}
	@Override
	public int hashCode() {
		return base.hashCode() ^ exponent.hashCode();
	}
}
