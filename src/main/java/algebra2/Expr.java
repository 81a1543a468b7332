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
		/** A symbolic constant raised to an exact exponent. */
		public static Expr fromPower(NumberNode constant, Expr exponent) {
			return new Sum4(constant, exponent);
		}
	}

	public static final Factory FACTORY = new Factory();
	public static final Expr ZERO = new Sum4(BigIntValue.ZERO);
	public static final Expr ONE = new Sum4(BigIntValue.ONE);
	/** The unit factor of a product. */
	public static final Expr UNIT = ONE;

	/** Set by finish(): the value is complete and is copied before any change. */
	protected boolean locked;

	public abstract int signum();

	/** Same structure and the same kinds of numbers. */
	public abstract boolean isEqualTo(Expr other);

	/** The same value, whatever the kinds of numbers. */
	public abstract boolean isEquivalent(Expr other);

	/**
	 * The product as a Sum4 (a number times symbolic constants and roots).
	 */
	public Expr multiply(Expr factor) {
		return new Sum4().multiply(this).multiply(factor);
	}

	/** The product with a number. */
	public Expr scale(calc.expr.Expr factor) {
		return new Sum4(factor).multiply(this);
	}

	public Expr divideBy(calc.expr.Expr divisor) {
		return scale(BigIntValue.ONE.divide(divisor));
	}

	public Expr negate() {
		return scale(BigIntValue.ONE.negate());
	}

	public abstract Expr conjugate();

	public abstract Expr reciprocal();

	public abstract Expr copy();

	/** A copy that may be changed; by default a full copy. */
	public Expr duplicate() {
		return copy();
	}

	/** Marks this value complete; later changes go to a copy. */
	public Expr finish() {
		locked = true;
		return this;
	}

	/** This value, or a copy of it when it is complete. */
	@SuppressWarnings("unchecked")
	public <T extends Expr> T copyIfLocked() {
		return (T) (locked ? copy() : this);
	}

	/** The canonical form; by default this value. */
	public Expr normalize() {
		return this;
	}

	/** A simpler equal expression, possibly a plain number; by default this value. */
	public expr.Expression reduce() throws EvalException {
		return this;
	}

	/** Whether a sum term is written with a plus sign in front: non-negative by default. */
	public int degree() {
		return signum();
	}

	public Expr asExpr() {
		return this;
	}

	/** The numeric value. */
	public abstract calc.expr.Expr evaluate() throws EvalException;

	public Expr add(Expr other) {
		return new Sum3(this).add(other);
	}

	/** The sum with a number. */
	public Expr plusConstant(calc.expr.Expr value) {
		return add(Factory.fromValue(value));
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
