/*
 * Represents a rational expression as a numerator and denominator, each a locked Sum2, and
 * implements arithmetic, differentiation, printing and simplification on that pair. Arithmetic
 * methods dispatch on the other operand's runtime class: Sum operands go through Sum, while
 * Fraction, Sum2 and PowerProduct operands are multiplied into the numerator or denominator, and
 * any other class raises EvalException. Each modifying method first calls copyIfLocked, so a
 * fraction that was locked is copied before a field is reassigned, and the result is locked before
 * it is returned. simplify() reduces the pair with PolyUtils and marks its result as simplified so
 * a repeated call returns at once.
 */
package algebra2;

import java.util.Set;

import calc.expr.BigIntValue;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import expr.Multiplication;
import expr.NamedFunction;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * A fraction contains a numerator and denominator, both of which are
 * {@link Sum2}s; the constructor locks both of them.
 * 
 */
public class Fraction implements expr.Expression, Expression {

	/**
	 * Set to true on results built by simplify(). While it is true, simplify() returns this
	 * unchanged.
	 */
	protected boolean simplified;// whether this is already simplified
	/**
	 * Raised by each lock() call and never lowered here. Any value above zero makes copyIfLocked
	 * hand back a copy, so a shared instance never has its fields reassigned.
	 */
	protected int lockCount;
	protected Sum2 numerator;
	protected Sum2 denominator;

	/**
	 * Stores whatever lock() returns for each part. The fraction itself starts with lockCount
	 * zero, so the code that builds it may still set its fields before calling lock().
	 */
	public Fraction(Sum2 numerator, Sum2 denominator) {
		this.numerator = numerator.lock();
		this.denominator = denominator.lock();
	}

	@Override
	public LimitValue evaluateWith(LimitPoint defs) throws EvalException {
		return new Multiplication(numerator, denominator).evaluateWith(defs);
	}

	@Override
	public int sign() {
		// The sign comes from the numerator alone. The denominator's sign is not consulted.
		return numerator.sign();
	}

	@Override
	public int precedence() {
		// appendTo and format compare the parts against this value. A numerator at 140 or above
		// prints bare, but a denominator must be strictly above it.
		return 140;
	}

	@Override
	public boolean equalsExactly(Node e) {
		if (e instanceof Fraction) {
			final Fraction f = (Fraction) e;
			return numerator.equalsExactly(f.numerator)
					&& denominator.equalsExactly(f.denominator);
		}
		return false;
	}

	@Override
	public Expression subtract(Expression b) throws EvalException {
		// Wraps this as a one-term Sum and lets Sum do the subtraction. The locked result is cast
		// back to this package's Expression.
		return (Expression) new Sum(this).subtract(b).lock();
	}

	@Override
	public Expression reciprocal() {
		// Swaps the two parts. The constructor relocks them, and the new fraction is locked before
		// it is returned.
		return new Fraction(denominator, numerator).lock();
	}

	@Override
	public expr.Expression derivative(Variable x) throws EvalException {
		// Quotient rule with shortcuts. If g' is zero the result is f'/g, or 0 when f' is also
		// zero. Otherwise it is (g·f' − f·g')/g². Example: f = x, g = x+1 gives ((x+1)·1 −
		// x·1)/(x+1)² = 1/(x+1)².
		final expr.Expression df = numerator.derivative(x);
		final expr.Expression dg = denominator.derivative(x);
		if (NumberUtils.isZero(dg)) {
			if (NumberUtils.isZero(df))
				return BigIntValue.ZERO;
			return PolyUtils.toGeneric(df).divide(denominator);
		}
		// (gf' - g'f) / g^2
		final Sum2 gd = denominator.multiplySum(denominator);
		// Despite its name, g holds numerator·g', the term subtracted in the quotient rule. When
		// f' is zero only its negation remains.
		final Expression g = numerator.multiply(PolyUtils.toGeneric(dg));
		if (NumberUtils.isZero(df))
			return g.negate().divide(gd);
		return denominator.multiply(PolyUtils.toGeneric(df)).subtract(g)
				.divide(gd);
	}

	@Override
	public RealValue degreeIn(Variable x) {
		final RealValue rf = numerator.degreeIn(x);
		final RealValue rg = denominator.degreeIn(x);
		if (rg.compareTo3(rf) > 0)
			return rf.coerce(rg);
		return rg.coerce(rf);
	}

	/**
	 * Multiplies the numerator by a whole Sum2. The copy made by copyIfLocked keeps this
	 * fraction's own field untouched.
	 */
	public Fraction multiplyNumeratorByRoot(Sum2 root) throws EvalException {
		final Fraction f = copyIfLocked();
		f.numerator = f.numerator.multiplySum(root).lock();
		return f.lock();
	}

	@Override
	public Expression divide(Expression b) throws EvalException {
		// Division by a Sum becomes multiplication by its reciprocal, which multiply then hands
		// back to the Sum.
		if (b instanceof Sum)
			return multiply(b.reciprocal());
		if (b instanceof Fraction) {
			final Fraction frac = (Fraction) b;
			// (a/b) ÷ (c/d) is built directly as (a·d)/(b·c). No cancellation happens until
			// simplify().
			final Fraction f2 = new Fraction(numerator.multiplySum(
					frac.denominator), denominator.multiplySum(frac.numerator));
			return f2.lock();
		} else if (b instanceof Sum2)
			return multiplyDenominatorByRoot((Sum2) b);
		else if (b instanceof PowerProduct)
			return multiplyDenominatorByPoly((PowerProduct) b);
		else
			throw new EvalException("Incompatible class: " + b.getClass());
	}

	public Fraction multiplyFraction(Fraction f2) throws EvalException {
		final Fraction f = copyIfLocked();
		f.numerator = f.numerator.multiplySum(f2.numerator).lock();
		f.denominator = f.denominator.multiplySum(f2.denominator).lock();
		return f.lock();
	}

	/**
	 * Each modifying method calls this first. On a locked instance the reassignments then land on
	 * a fresh Fraction and leave the shared one as it was.
	 */
	public Fraction copyIfLocked() {
		return lockCount > 0 ? copy() : this;
	}

	@Override
	public Fraction negate() {
		final Fraction f = copyIfLocked();
		f.numerator = f.numerator.negate().lock();
		return f.lock();
	}

	@Override
	public Fraction copy() {
		// The copy shares the same part objects, which the constructor locks again. The copy
		// starts unlocked and not simplified.
		return new Fraction(numerator, denominator);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses sameTerms on both parts. Because hashCode XORs the two part hashes, a
		// fraction and its reciprocal share a hash, but equals still tells them apart.
		if (obj instanceof Fraction)
			return equalsShallow((Node) obj);
		return false;
	}

	/**
	 * Multiplies the denominator by a single power-product term rather than by a whole sum.
	 */
	public Fraction multiplyDenominatorByPoly(PowerProduct m) {
		final Fraction f = copyIfLocked();
		f.denominator = f.denominator.multiplyTerm(m).lock();
		return f.lock();
	}

	@Override
	public int hashCode() {
		return numerator.hashCode() ^ denominator.hashCode();
	}

	public Fraction multiplyDenominatorByRoot(Sum2 s) throws EvalException {
		final Fraction f = copyIfLocked();
		f.denominator = f.denominator.multiplySum(s).lock();
		return f.lock();
	}

	public Sum2 getDenominator() {
		return denominator;
	}

	public Sum2 getNumerator() {
		return numerator;
	}

	@Override
	public Fraction lock() {
		lockCount++;
		return this;
	}

	public Fraction multiplyNumeratorByPoly(PowerProduct powerProduct) {
		final Fraction f = copyIfLocked();
		f.numerator = f.numerator.multiplyTerm(powerProduct).lock();
		return f.lock();
	}

	@Override
	public Expression add2(Expression b) throws EvalException {
		// Addition is delegated to Sum in the same way as subtract.
		return (Expression) new Sum(this).add2(b).lock();
	}

	@Override
	public Expression multiply(Expression b) throws EvalException {
		// Sum is checked first, so a Sum operand controls the product from its side. Fraction
		// multiplies both parts, Sum2 scales the numerator, and PowerProduct scales it by one
		// term.
		if (b instanceof Sum)
			return b.multiply(this);
		if (b instanceof Fraction)
			return multiplyFraction((Fraction) b);
		if (b instanceof Sum2)
			return multiplyNumeratorByRoot((Sum2) b);
		if (b instanceof PowerProduct)
			return multiplyNumeratorByPoly((PowerProduct) b);
		else
			throw new EvalException("Incompatible class: " + b.getClass());
	}

	@Override
	public String toString() {
		return format(false);
	}

	@Override
	public Node.ArgumentType type() {
		return Node.ArgumentType.Number;
	}

	@Override
	public Set variables() {
		final Set s = numerator.variables();
		s.addAll(denominator.variables());
		return s;
	}

	@Override
	public void appendTo(StringBuilder buf, int precedence) {
		precedence();
		// A numerator below precedence 140 is wrapped in parentheses. The denominator test is
		// strict, so a denominator of equal precedence is also wrapped, giving a/(b/c) instead of
		// a/b/c.
		if (numerator.precedence() >= 140)
			numerator.appendTo(buf, 140);
		else {
			buf.append("(");
			numerator.appendTo(buf, 0);
			buf.append(")");
		}
		buf.append("/");
		if (denominator.precedence() > 140)
			denominator.appendTo(buf, 141);
		else {
			buf.append("(");
			denominator.appendTo(buf, 0);
			buf.append(")");
		}
	}

	@Override
	public boolean equalsShallow(Node e) {
		if (e instanceof Fraction) {
			final Fraction f = (Fraction) e;
			return numerator.sameTerms(f.numerator)
					&& denominator.sameTerms(f.denominator);
		}
		return false;
	}

	@Override
	public String format(boolean pretty) {
		final StringBuilder buf = new StringBuilder();
		// Mirrors appendTo's bracketing rules, but builds the text from each part's
		// format(pretty).
		if (numerator.precedence() >= 140)
			buf.append(numerator.format(pretty));
		else {
			buf.append("(");
			buf.append(numerator.format(pretty));
			buf.append(")");
		}
		buf.append("/");
		if (denominator.precedence() > 140)
			buf.append(denominator.format(pretty));
		else {
			buf.append("(");
			buf.append(denominator.format(pretty));
			buf.append(")");
		}
		return buf.toString();

	}

	@Override
	public expr.Expression simplify() throws EvalException {
		// Both parts are simplified first. The later branches work on their polynomial forms.
		if (simplified)
			return this;
		expr.Expression newNumerator = numerator.simplify();
		expr.Expression newDenominator = denominator.simplify();
		// When the simplified numerator is a plain number and the denominator is not, a zero
		// numerator reduces the whole fraction to zero.
		if (newNumerator instanceof calc.expr.Expr) {
			if (newDenominator instanceof calc.expr.Expr) {
				final calc.expr.Expr nn = (calc.expr.Expr) newNumerator;
				final calc.expr.Expr nd = (calc.expr.Expr) newDenominator;
				return nd.coerceTo(nn).divide(nd);
			} else if (NumberUtils.isZero(newNumerator))
				return BigIntValue.ZERO;
		}
		// A numeric denominator divides every coefficient of the numerator polynomial. The result
		// is marked simplified and returned.
		Sum2 nn = PolyUtils.toPolynomial(newNumerator);
		if (newDenominator instanceof calc.expr.Expr) {
			final Sum2 p = nn.divideByConstant(((calc.expr.Expr) newDenominator));
			p.simplified = true;
			return p.lock();
		}
		Sum2 nd = PolyUtils.toPolynomial(newDenominator);
		// Taken only when the denominator is a univariate term and the numerator uses every
		// variable of the denominator. The gcd is then taken in that single variable, and both
		// parts are divided by it, keeping only the quotient at index 0.
		if (PolyUtils.isUnivariateTerm(nd)) {
			final Set nnv = nn.variables();
			final Set v2 = nd.variables();
			if (nnv.containsAll(v2)) {
				final NamedFunction f = (NamedFunction) v2.iterator().next();
				final Sum2 g = PolyUtils.gcdInVariable(nn, nd, f);
				if (g.termCount() > 0) {
					// divide out the common factor
					nn = PolyUtils.divideWithRemainder(nn, g)[0];
					nd = PolyUtils.divideWithRemainder(nd, g)[0];
				}
				// A denominator of degree zero is a constant factor, so its coefficients divide
				// those of the numerator.
				if (NumberUtils.isZero(nd.maxDegree())) {
					// the denominator is a constant factor
					return nn.divideCoefficients(PolyUtils.toFactor(nd.simplify()))
							.simplify();
				} else {
					// Long division gives [quotient, remainder]. A zero remainder returns the
					// quotient alone, and a nonzero quotient returns it plus
					// remainder/denominator, as in (x²+1)/x → x + 1/x. A zero quotient falls
					// through to the final normalisation.
					Sum2[] qr = PolyUtils.divideWithRemainder(nn, nd);
					if (NumberUtils.isZero(qr[1])) {
						// the remainder is zero
						Sum2 z = qr[0];
						z.simplified = true;
						return z.lock();
					} else if (!NumberUtils.isZero(qr[0])) {
						// quotient plus remainder over the denominator
						Sum z = new Sum(qr[0]);
						PolyUtils.normalizeRationalPair(qr = new Sum2[] {
								qr[1], nd });
						z = z.addTerm(new Fraction(qr[0], qr[1]));
						z.simplified = true;
						return z.lock();
					}
				}
			}
		} else if (PolyUtils.isMonicIntegral(nn)
				&& PolyUtils.isMonicIntegral(nd)) {
			Set nnv = nn.variables();
			Set v2 = nd.variables();
			// powers by which both numerator and denominator get multiplied
			PowerProduct factor = new PowerProduct();
			{
				for (NamedFunction f : (Set<NamedFunction>) v2) {
					// e is the denominator's lowerBound for f. If it is negative, f^(−e) goes into
					// the factor. If it is positive and the numerator has f, its bound n decides:
					// a negative n adds f^(e−n), and a positive n adds f to the minus min(n, e).
					// For n=2, e=1 that is f^−1.
					RealValue e = nd.lowerBound(f);
					int a = e.signum();
					if (a < 0) {
						factor = factor.multiplyPower(f, e.negate2());
						nnv.remove(f);
						continue;
					} else if (a <= 0 || !nnv.contains(f))
						continue;
					final RealValue n = nn.lowerBound(f);
					if (n.signum() < 0)
						factor = factor.multiplyPower(f, e.subtract(n));
					else if (n.signum() > 0) {
						if (n.compareTo3(e) >= 0)
							factor = factor.multiplyPower(f, e.negate2());
						else
							factor = factor.multiplyPower(f, n.negate2());
					}
				}
			}
			// The factor is applied only when it has variables. The variable sets are then
			// recomputed, since multiplying can change which variables appear.
			if (factor.variables().size() > 0) {
				nn = nn.multiplyTerm(factor);
				nd = nd.multiplyTerm(factor);
				nnv = nn.variables();
				v2 = nd.variables();
			}
			// Same constant-denominator and long-division steps as the univariate branch, now on
			// the rescaled pair.
			if (nnv.containsAll(v2)) {
				if (NumberUtils.isZero(nd.maxDegree())) {
					// the denominator is a constant factor
					return nn.divideCoefficients(PolyUtils.toFactor(nd.simplify()))
							.simplify();
				} else {
					Sum2[] qr = PolyUtils.divideWithRemainder(nn, nd);
					if (NumberUtils.isZero(qr[1])) {
						// the remainder is zero
						Sum2 z = qr[0];
						z.simplified = true;
						return z.lock();
					} else if (!NumberUtils.isZero(qr[0])) {
						// quotient plus remainder over the denominator
						Sum z = new Sum(qr[0]);
						PolyUtils.normalizeRationalPair(qr = new Sum2[] {
								qr[1], nd });
						z = z.addTerm(new Fraction(qr[0], qr[1]));
						z.simplified = true;
						return z.lock();
					}
				}
			}
		}

		// Fallback: PolyUtils normalises the pair in place, and the result is wrapped in a
		// fraction marked simplified.
		final Sum2[] ret = new Sum2[] { nn, nd };
		PolyUtils.normalizeRationalPair(ret);
		final Fraction frac = new Fraction(ret[0], ret[1]);
		frac.simplified = true;
		return frac.lock();
	}

	@Override
	public calc.expr.Expr evaluateNumeric(EvalContext context)
			throws EvalException {
		return new Multiplication(numerator, denominator)
				.evaluateNumeric(context);
	}

	@Override
	public Expression substitute(Variable x, Node e) throws EvalException {
		// Substitutes only when e is polynomial-like, dividing the substituted numerator by the
		// substituted denominator. Any other e leaves this fraction unchanged.
		if (PolyUtils.isPolynomialLike(e)) {
			final Expression g = PolyUtils.toGeneric(e);
			return numerator.substitute(x, g).divide(
					denominator.substitute(x, g));
		}
		return this;
	}
}
