/*
 * Represents base · ImaginaryPower factor · index-th root of a real radicand and supports exact
 * multiplication, powers, printing and simplification. The public constructors move a negative
 * radicand's sign out of the root: into the base for an odd index, or into an ImaginaryPower(1,
 * index) for an even nonzero index. Modifying methods work on copy(), reassign fields only on that
 * copy and return its copyIfLocked(), so the receiver's fields stay as they were. simplify() deals
 * with indices 0 and 1 directly, lowers the index when an integer radicand is a perfect square or
 * cube, and pulls prime powers out of integer radicands.
 */
package algebra2;

import java.math.BigInteger;

import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.DoubleValue;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import eval.EvalException;
import expr.Expression;
import expr.Multiplication2;
import expr.Power;

/**
 * A radical expression of the form
 * {@code base * exponent * root[index](radicand)}, where {@link #exponent} is
 * an {@link ImaginaryPower} factor.
 */
public class Radical extends Expr {

	/** The constant factor in front of the root. */
	protected RealValue base = BigIntValue.ONE;
	/** The {@link ImaginaryPower} factor in front of the root. */
	protected ImaginaryPower exponent = ImaginaryPower.ONE;
	/** The radicand. */
	protected RealValue radicand;
	/** The root index. */
	protected int index;

	/**
	 * Used only by copy(), which fills in every field. Until then radicand is null and index is
	 * zero.
	 */
	private Radical() {
	}

	@Override
	public int degree() {
		return base.signum() * exponent.degree();
	}

	/** The sign of the base times that of the imaginary-power factor. */
	@Override
	public int signum() {
		return base.signum() * exponent.signum();
	}

	/** {@inheritDoc} */
	@Override
	public int precedence() {
		// With a unit base the radical prints like a function call (170). Otherwise it is a
		// product (130), which matches the precedence appendTo passes to the base.
		if (NumberUtils.isOne(base))
			return 170;
		return 130;
	}

	@Override
	public boolean isEqualTo(Expr f) {
		// Index, base, radicand and exponent must all match under equalsValue. isEquivalent makes
		// the same check with the looser isSameValue and isEquivalent comparisons.
		if (f instanceof Radical) {
			final Radical prod = (Radical) f;
			if (index == prod.index && base.equalsValue(prod.base))
				if (radicand.equalsValue(prod.radicand))
					if (exponent.isEqualTo(prod.exponent))
						return true;
		}
		return false;
	}

	@Override
	public boolean isEquivalent(Expr f) {
		if (f instanceof Radical) {
			final Radical prod = (Radical) f;
			if (index == prod.index && base.isSameValue(prod.base))
				if (radicand.isSameValue(prod.radicand))
					if (exponent.isEquivalent(prod.exponent))
						return true;
		}
		return false;
	}

	@Override
	public Expr multiply(Expr b) {
		// An ImaginaryPower operand merges into the exponent factor, and another Radical combines
		// root with root. Anything else goes to the superclass.
		if (b instanceof ImaginaryPower)
			return multiplyExponent((ImaginaryPower) b);
		if (b instanceof Radical)
			return multiplyRadicals((Radical) b);
		return super.multiply(b);
	}

	@Override
	public Expr scale(calc.expr.Expr b) {
		// A real scalar folds into the base. Other values go to the superclass.
		if (b instanceof RealValue)
			return multiplyBase((RealValue) b);
		return super.scale(b);
	}

	@Override
	public Expr negate() {
		// Only the base changes sign. The root and the imaginary factor are kept.
		final Radical r = copy();
		r.base = base.negate2();
		return r.copyIfLocked();
	}

	/**
	 * The conjugate of the imaginary-power factor; base and root are real.
	 */
	@Override
	public Expr conjugate() {
		final Radical r = copy();
		r.exponent = exponent.conjugate();
		return r.copyIfLocked();
	}

	/** The canonical form: a Sum4 of the base, the root and the imaginary-power factor. */
	@Override
	public Expr normalize() {
		final Sum4 s = new Sum4(base);
		s.addRoot(Expr.Factory.fromValue(radicand), index);
		return s.multiplyBy(exponent);
	}

	/**
	 * The reciprocal as a new radical (1/(b*sqrt(r)) = sqrt(r)/(b*r)), negating the {@link #base}
	 * if the resulting exponent has a negative numerator.
	 */
	@Override
	public Expr reciprocal() {
		final Radical r;
		int idx = index;
		// For an integer radicand under a square root, the radicand stays an integer: base 2,
		// radicand 3 gives base 1/6 over sqrt(3). Other cases invert both the radicand and the
		// base.
		if (idx == 2 && radicand instanceof BigIntValue) {
			r = new Radical(radicand, idx);
			r.base = BigIntValue.ONE.divide(base).divide(radicand);
		} else {
			final BigIntValue one = BigIntValue.ONE;
			r = new Radical(one.divide(radicand), index);
			r.base = one.divide(base);
		}
		// The exponent numerator is negated and simplified. A numerator that is still negative is
		// flipped back, and its sign moves into the base.
		r.exponent = new ImaginaryPower(-exponent.getNumerator(), exponent.getDenominator())
				.simplify().copyIfLocked();
		if (r.exponent.getNumerator() < 0) {
			r.exponent = r.exponent.negate().copyIfLocked();
			r.base = r.base.negate2();
		}
		return r.copyIfLocked();
	}

	/**
	 * Adds to the coefficient only, combining like terms that share the same root.
	 */
	public Expr addToBase(RealValue g) {
		final Radical f = copy();
		f.base = base.add(g);
		return f.copyIfLocked();
	}

	@Override
	public Radical copy() {
		final Radical f = new Radical();
		f.radicand = radicand;
		f.base = base;
		// The exponent goes through copyIfLocked. Radicand and base are shared references, and the
		// other methods replace them rather than change them.
		f.exponent = exponent.copyIfLocked();
		f.index = index;
		return f;
	}

	public Expr divideBase(RealValue p) {
		final Radical f = copy();
		f.base = f.base.divide(p);
		return f.copyIfLocked();
	}

	/**
	 * Euclid's algorithm on the larger and smaller argument. Example gcd(4,6): c=6, d=4, r=2, then
	 * e=4%2=0, d=2, and the loop ends with 2. The smaller argument must be nonzero, because c % d
	 * divides by it.
	 */
	protected int gcd(int a, int b) {
		int c = Math.max(a, b);
		int d = Math.min(a, b);
		int e;
		for (int r = c % d; r > 0; r = e) {
			e = d % r;
			d = r;
		}
		return d;
	}

	public int getIndex() {
		return index;
	}

	public RealValue getBase() {
		return base;
	}

	public RealValue getRadicand() {
		return radicand;
	}

	public ImaginaryPower getExponent() {
		return exponent;
	}

	@Override
	public int hashCode() {
		return index + base.hashCode() * 7 + 11 * radicand.hashCode() + 17
				* exponent.hashCode();
	}

	@Override
	public calc.expr.Expr evaluate() throws EvalException {
		// Raises the radicand to 1/index through Power.powerMapper, then multiplies by the base
		// and the evaluated imaginary factor.
		final calc.expr.Expr root = Power.powerMapper.combine(radicand,
				new Fraction(BigIntValue.ONE, new BigIntValue(index)));
		return base.multiply(exponent.evaluate()).multiply(root);
	}

	protected Expr multiplyRadicals(Radical rad) {
		int a = index;
		final int g;
		int b = rad.index;
		// Equal indices just multiply the radicands. Otherwise both are raised to a common index
		// a·b/g. Example: sqrt(2)·cbrt(3) has g=1, so u=2³=8, v=3²=9, giving root[6](72).
		if (a == b) {
			final Radical c = new Radical(radicand.multiply(rad.radicand),
					index);
			c.base = base.multiply(rad.base);
			c.exponent = exponent.multiplyExp(rad.exponent).copyIfLocked();
			return c.copyIfLocked();
		}
		g = gcd(a, b);
		final RealValue u = rad.index == g ? radicand : (RealValue) radicand
				.pow(new BigIntValue(rad.index / g));
		final RealValue v = index == g ? rad.radicand : (RealValue) rad.radicand
				.pow(new BigIntValue(index / g));
		final Radical f = new Radical(u.multiply(v), (index * rad.index) / g);
		f.base = base.multiply(rad.base);
		f.exponent = exponent.multiplyExp(rad.exponent).copyIfLocked();
		return f.copyIfLocked();
	}

	/**
	 * Multiplies only the imaginary factor. Base, radicand and index are kept.
	 */
	protected Expr multiplyExponent(ImaginaryPower x) {
		final Radical f = copy();
		f.exponent = f.exponent.multiplyExp(x).copyIfLocked();
		return f.copyIfLocked();
	}

	protected Expr multiplyBase(RealValue p) {
		final Radical ep = copy();
		ep.base = ep.base.multiply(p);
		return ep.copyIfLocked();
	}

	/**
	 * A negative base is made positive, and the exponent factor is negated instead. The loop then
	 * folds the base into the radicand index times, so base 2 with sqrt(3) gives 3·2·2 = 12. The
	 * new radical keeps the default base of one.
	 */
	public Expr pow(BigIntValue p) {
		final int n = p.getValue().intValue();
		RealValue base = this.base;
		ImaginaryPower exponent = this.exponent;
		if (base.signum() < 0) {
			base = base.negate2();
			exponent = exponent.negate();
		}
		RealValue p2 = radicand;
		for (int k = 0; k < index; k++) {
			p2 = p2.multiply(base);
		}
		int e = this.index;
		final Radical r = new Radical(p2, e * n);
		r.exponent = exponent.multiplyDenominator(p).addToNumerator(
				new BigIntValue(r.exponent.getNumerator()));
		r.exponent = r.exponent.copyIfLocked();
		return r.copyIfLocked();
	}

	/**
	 * The base is left out of the key, so 2·sqrt(3) and 5·sqrt(3) produce the same key.
	 */
	public String toKey() {
		return radicand.toString() + "^" + index + "|"
				+ exponent.toFractionString();
	}

	public Expr subtractFromBase(RealValue p) {
		final Radical f = copy();
		f.base = f.base.subtract(p);
		return f.copyIfLocked();
	}

	/** {@inheritDoc} */
	@Override
	public void appendTo(StringBuilder buf, int precedence) {
		final String rn;
		{
			// A unit base is omitted, and a base printing as "-1" becomes a bare minus. Any other
			// base is followed by "*".
			boolean basIsOne = NumberUtils.isOne(base);
			if (!basIsOne) {
				if ("-1".equals(base.toString()))
					buf.append("-");
				else {
					base.appendTo(buf, 130);
					buf.append("*");
				}
			}
		}
		{
			int num;
			// The imaginary factor is not printed when its numerator is 0 or when it equals
			// 1/index. In that case a "-" goes inside the root instead, so ImaginaryPower(1,2)
			// with radicand 3 prints sqrt(-3). This undoes what the constructor stored.
			if ((num = exponent.getNumerator()) == 0
					|| (num == 1 && index == exponent.getDenominator()))
				;
			else {
				exponent.appendTo(buf, 130);
				buf.append("*");
			}
			rn = index == 2 ? ("sqrt") : (index == 3 ? "cbrt" : "root["
					+ index + "]");
			buf.append(rn);
			buf.append("(");
			buf.append(num == 1 && index == exponent.getDenominator() ? "-"
					: "");
		}
		radicand.appendTo(buf, 0);
		buf.append(")");
	}

	@Override
	public String format(boolean pretty) {
		// Same layout as appendTo, built from strings. An exponent string starting with '-' after
		// a nonempty base is put in parentheses.
		final StringBuilder buf = new StringBuilder();
		final String rn;
		{
			String b = "";
			boolean basIsOne = NumberUtils.isOne(base);
			if (!basIsOne) {
				b = base.format(pretty);
				b = "-1".equals(b) ? "-" : b;
			}
			int num;
			if ((num = exponent.getNumerator()) == 0
					|| (num == 1 && index == exponent.getDenominator()))
				buf.append(b);
			else {
				String s = exponent.format(pretty);
				if (s.charAt(0) == '-' && b.length() > 0)
					buf.append(b + "(" + s + ")");
				else
					buf.append(b + s);
			}
			rn = index == 2 ? "sqrt" : (index == 3 ? "cbrt" : "root["
					+ index + "]");
			buf.append(rn);
			buf.append(
					"("
							+ (num == 1 && index == exponent.getDenominator() ? "-"
									: "") + radicand.format(pretty) + ")");
			return buf.toString();
		}
	}

	@Override
	public Expression simplify() throws EvalException {
		// A zero base gives zero whatever the root.
		if (NumberUtils.isZero(base))
			return BigIntValue.ZERO;
		final int idx = index;
		// root index 0
		if (idx == 0) {
			// Index 0 is handled by the radicand's position. 0 gives 0. For a positive radicand,
			// exactly 1 gives NaN, above 1 gives +∞ and below 1 gives 0. For a negative one,
			// exactly −1 gives NaN, above −1 gives 0 and below −1 gives +∞.
			if (radicand.signum() == 0)
				return BigIntValue.ZERO;
			else if (radicand.signum() > 0) {
				final int cmp = radicand.compareTo3(BigIntValue.ONE);
				if (cmp == 0)
					return DoubleValue.NAN;
				else if (cmp > 0)
					return DoubleValue.POS_INFINITY;
				else
					return BigIntValue.ZERO;
			} else {
				final int cmp = radicand.compareTo3(BigIntValue.ONE.negate());
				if (cmp == 0)
					return DoubleValue.NAN;
				else if (cmp > 0)
					return BigIntValue.ZERO;
				else
					return DoubleValue.POS_INFINITY;
			}
		}
		// root index 1
		else if (idx == 1) {
			// Index 1 is no root at all: the value is base·radicand, multiplied by the simplified
			// imaginary factor when its numerator is nonzero.
			final calc.expr.Expr value = base.multiply(radicand);
			if (exponent.getNumerator() != 0) {
				final Expression expReal = exponent.simplify();
				if (expReal instanceof calc.expr.Expr)
					return value.coerceTo((calc.expr.Expr) expReal).multiply(
							value);
				return new Multiplication2(value, expReal).simplify();
			}
			return value.simplify();
		}
		// Works on a reduced copy so that the receiver keeps its fields.
		final Radical working = copy();
		working.radicand = radicand.reduce();
		working.base = base.reduce();
		// The double square root is only a guess; s² is then checked exactly with BigInteger. A
		// match halves the index, so root[4](9) becomes sqrt(3), and simplification continues on
		// that.
		if (idx % 2 == 0 && working.radicand instanceof BigIntValue) {
			final BigInteger p = ((BigIntValue) working.radicand).getValue();
			final BigInteger s = BigInteger.valueOf(Math.round(Math
					.sqrt(p.doubleValue())));
			if (s.pow(2).equals(p)) {
				final Radical e = new Radical(new BigIntValue(s), index / 2);
				e.base = base;
				e.exponent = exponent.copyIfLocked();
				return e.simplify();
			}
		}
		if (idx == 2 && working.radicand instanceof BigIntValue) {
			final BigInteger p2 = ((BigIntValue) working.radicand).getValue();
			// Square root with an exponent denominator of 4 and an even radicand p2 = 2·s². The
			// result is a complex value scaled by s, with signs set by the exponent numerator: 1
			// gives (b, b) and −3 gives (−b, −b). Example: radicand 8 gives p=4 and s=2.
			if (exponent.denominator == 4 && !p2.testBit(0)) {
				BigInteger p = p2.divide(BigInteger.valueOf((long) 2));
				final BigInteger s = BigInteger.valueOf(Math
						.round(Math.sqrt(p.doubleValue())));
				if (s.pow(2).equals(p)) {
					final BigIntValue z = new BigIntValue(s);
					final int e = exponent.numerator;
					if (e == 1)
						return new ComplexValue(base, base).multiply(z);
					else if (e == 3)
						return new ComplexValue(base.negate2(), base)
								.multiply(z);
					else if (e == -1)
						return new ComplexValue(base, base.negate2())
								.multiply(z);
					else if (e == -3)
						return new ComplexValue(base.negate2(), base.negate2())
								.multiply(z);
				}
			}
		}
		// Same exact check for cubes: root[3](27) becomes root[1](3), which the index-1 branch
		// turns into 3·base.
		if (idx % 3 == 0 && working.radicand instanceof BigIntValue) {
			final BigIntValue p = ((BigIntValue) working.radicand);
			final BigInteger s = BigInteger.valueOf(Math.round(Math
					.cbrt(p.getValue().doubleValue())));
			if (s.pow(3).equals(p.getValue())) {
				final Radical e = new Radical(new BigIntValue(s), index / 3);
				e.base = base;
				e.exponent = exponent.copyIfLocked();
				return e.simplify();
			}
		}
		// For a fractional radicand whose numerator is divisible by 2 (or 3), the radicand is
		// multiplied by that prime once per index and the base is divided by it once. With
		// radicand 2/3 and index 2, the radicand becomes 8/3 and the base is halved.
		if (working.radicand instanceof Fraction) {
			final Fraction f = (Fraction) working.radicand;
			final BigInteger numerator = f.getNumerator();
			if (numerator.signum() == 0)
				;
			else {
				if (numerator.mod(BigInteger.valueOf(2)).signum() == 0) {
					for (int k = 0; k < index; k++)
						working.radicand = working.radicand.multiply(BigIntValue.TWO);
					working.base = working.base.divide(BigIntValue.TWO);
				}
				if (numerator.mod(BigInteger.valueOf(3)).signum() == 0) {
					for (int k = 0; k < index; k++)
						working.radicand = working.radicand.multiply(BigIntValue.THREE);
					working.base = working.base.divide(BigIntValue.THREE);
				}
				working.radicand = working.radicand.reduce();
				working.base = working.base.reduce();
			}
		} else if (working.radicand instanceof BigIntValue) {
			// integer radicand: move prime factors whose exponent reaches the
			// index out of the root
			final int[] primes = FactorUtils.factorize(working.radicand);
			int pg = 1;
			if (primes != null) {
				for (int c = 0; c < primes.length; c += 2) {
					final int k;
					if ((k = primes[c + 1] / index) > 0) {
						final int p = primes[c + 0];
						for (int h = 0; h < k; h++)
							pg *= p;
						primes[c + 1] -= k * index;
					}
				}
				if (pg > 1) {
					final RealValue r1 = FactorUtils.fromFactors(primes, 1);
					working.base = new BigIntValue(pg).multiply(working.base);
					working.radicand = r1;
					// If nothing remains under the root, the bare base is returned when there is
					// no imaginary factor. Otherwise the radical is kept.
					if (working.radicand.isSameValue(BigIntValue.ONE))
						return working.exponent.numerator == 0 ? working.base
								: working.copyIfLocked();
				}
			}
		}
		return working.copyIfLocked();
	}

	/**
	 * 
	 * @param p
	 *            the radicand
	 * @param index
	 *            the root index
	 */
	public Radical(RealValue p, int index) {
		radicand = p;
		this.index = index;
		// An even nonzero index stores a negative radicand as its absolute value with an
		// ImaginaryPower(1, index) factor. An odd index moves the sign into the base, so
		// root[3](−8) becomes base −1 with radicand 8. For index 0 the sign stays in the radicand.
		if (radicand.signum() < 0) {
			if ((index & 0x1) == 0) {
				if (index != 0) {
					exponent = new ImaginaryPower(1, index);
					radicand = radicand.negate2();
				}
			} else {
				radicand = radicand.negate2();
				base = base.negate2();
			}
		}
	}

	/**
	 * Construct a new root expression from the given radicand raised to a power
	 * of (1/n).
	 * 
	 * @param radicand
	 *            the radicand.
	 * @param root
	 *            the root index.
	 */
	public Radical(RealValue radicand, BigIntValue root) {
		// The root is narrowed to an int through intValue before it is stored.
		this(radicand, root.getValue().intValue());
	}
}
