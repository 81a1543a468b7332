package algebra2;

import calc.expr.BigIntValue;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import expr.NumberNode;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * An exact constant: a product of a number, symbolic constants (pi, e), roots and powers of i
 * (Sum4, Radical, ImaginaryPower, Product) or a sum of such terms (Sum3). It is built up by the
 * operations below and turned into a number by evaluate().
 */
public abstract class Expr implements expr.Expression {

	/** Builds exact constants from numbers and symbolic constants. */
	public static class Factory {
		/** The number as an exact constant. */
		public static Expr fromValue(calc.expr.Expr value) {
			return new Sum4(value);
		}
		/** A symbolic constant such as pi or e as an exact constant. */
		public static Expr fromConstant(NumberNode constant) {
			return new Sum4(constant);
		}
	}

	public static final Factory FACTORY = new Factory();
	public static final Expr ZERO = new Sum4(BigIntValue.ZERO);
	public static final Expr ONE = new Sum4(BigIntValue.ONE);

	public abstract int signum();

	/** Same structure and the same kinds of numbers. */
	public abstract boolean isEqualTo(Expr other);

	/** The same value, whatever the kinds of numbers. */
	public abstract boolean isEquivalent(Expr other);

	public abstract Expr multiply(Expr factor);

	public abstract Expr scale(calc.expr.Expr factor);

	public abstract Expr negate();

	public abstract Expr reciprocal();

	public abstract Expr copy();

	/** The numeric value. */
	public abstract calc.expr.Expr evaluate() throws EvalException;

	public Expr add(Expr other) {
		return new Sum3(this).add(other);
	}

	public Expr subtract(Expr other) {
		return add(other.negate());
	}

	public Expr divide(Expr divisor) {
		return multiply(divisor.reciprocal());
	}

	@Override
	public boolean equalsExactly(Node other) {
		return (other instanceof Expr) && isEqualTo((Expr) other);
	}

	@Override
	public boolean equalsShallow(Node other) {
		return (other instanceof Expr) && isEquivalent((Expr) other);
	}

	@Override
	public boolean equals(Object other) {
		return (other instanceof Expr) && isEqualTo((Expr) other);
	}

	/** A constant does not change with any variable. */
	@Override
	public expr.Expression derivative(Variable v) {
		return BigIntValue.ZERO;
	}

	@Override
	public Expr substitute(Variable v, Node value) {
		return this;
	}

	@Override
	public LimitValue evaluateWith(LimitPoint point) throws EvalException {
		return new LimitValue(evaluate());
	}

	@Override
	public calc.expr.Expr evaluateNumeric(EvalContext context) throws EvalException {
		return evaluate();
	}

	@Override
	public Node.ArgumentType type() {
		return Node.ArgumentType.Number;
	}

	@Override
	public String toString() {
		return format(false);
	}
}
