package plot;

import algebra2.ExprWrapper;
import algebra2.FactorUtils;
import algebra2.PolyUtils;
import algebra2.PowerProduct;
import algebra2.Radical;
import algebra2.Sum4;
import algebra2.Sum;
import algebra2.Sum2;
import app.context.SolutionContext;
import app.engine.FormatSettings;
import app.engine.Logger2;
import app.expr2.BinaryExpression;
import app.expr2.Comparison;
import app.expr2.FunctionExpression;
import app.expr2.NamedExpression;
import app.expr2.UnaryExpression;
import app.terms.ExpressionSet;
import app.terms.TermGroup;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.Decimal;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.Fraction;
import calc.expr.MixedFraction;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.ExpressionParser;
import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;
import eval.UnsupportedOpException;
import eval.Wildcard;
import expr.AbsFunction;
import expr.AddExpression;
import app.expr2.BinaryOperation;
import expr.Bracketed;
import expr.Cbrt;
import expr.Exponential;
import expr.Expression;
import expr.Factorial;
import expr.Grouping;
import expr.Multiplication;
import expr.Multiplication2;
import expr.NamedFunction;
import expr.Negation;
import expr.PercentFunction;
import expr.PowerFunction;
import expr.Power;
import expr.PowerCombineFunction;
import expr.RootExpression;
import expr.Sqrt;
import expr.Subtraction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Produces a step-by-step rewrite of an expression. Each step goes into an ExpressionSet joined by
 * "=". Each pass rewrites as little as it can, so that the steps can be shown one by one.
 */
public class Simplifier {
	
	/**
	 * 13 significant digits, used in factorPolynomial to snap near-integer constant terms.
	 */
	private static final MathContext mathContext = new MathContext(13, RoundingMode.HALF_UP);
	
	private final Logger2 factory = Logger2.getInstance();
	
	private final ExpressionEngine evaluator;

    public Simplifier(FormatSettings settings) {
        this.evaluator = new ExpressionEngine(settings);
    }
    
    /**
     * Performs one rewrite pass. It returns the same instance when nothing changed, and callers
     * compare by identity (!=), so a rewrite must always return a new object. Once a child
     * changes, the node is only rebuilt around the new children. Combining the children waits for
     * a later pass, which keeps each change visible as its own step.
     */
    private Expression simplifyOnce(Expression expr, EvalContext ctx) throws EvalException {
		if (expr instanceof BinaryExpression) {
			BinaryExpression leaf = (BinaryExpression) expr;
			Expression l = (Expression) leaf.getLeft();
			Expression r = (Expression) leaf.getRight();
			l = stripWrappers(l);
			r = stripWrappers(r);
			Expression lr = simplifyOnce(l, ctx);
			Expression rr = simplifyOnce(r, ctx);
			if (l != lr || r != rr) {
				if (expr instanceof AddExpression)
					return sumOrDifference(lr, rr);
				else if (expr instanceof Subtraction)
					return differenceOf(lr, rr);
				else if (expr instanceof Multiplication2) {
					boolean ordered = ((Multiplication2) expr).isOrdered();
					// The ordered flag is dropped once the right operand is a plain number or a
					// comparison.
					if (ordered && (rr instanceof Expr || rr instanceof Comparison))
						ordered = false;
					return new Multiplication2(lr, rr, ordered);
				}
				else if (expr instanceof Multiplication) {
					// In this class a Multiplication node is a quotient, numerator over
					// denominator: it dispatches to divideNumbers and divideSeries. Two integers
					// therefore become a Fraction.
					if (lr instanceof BigIntValue && rr instanceof BigIntValue)
						return new Fraction((BigIntValue) lr, (BigIntValue) rr);
					else
						return new Multiplication(lr, rr, ((Multiplication) expr).isStrict());
				}
				else if (expr instanceof Power)
					return new Power(lr, rr);
				else
					throw new EvalException("Unexpected binary op: " + expr);
			}
			if (lr instanceof Expr && rr instanceof Expr) {
				if (expr instanceof AddExpression)
					return addNumbers((Expr) lr, (Expr) rr);
				else if (expr instanceof Subtraction)
					return subtractNumbers((Expr) lr, (Expr) rr);
				else if (expr instanceof Multiplication2)
					return multiplyNumbers((Expr) lr, (Expr) rr);
				else if (expr instanceof Multiplication)
					return divideNumbers((Expr) lr, (Expr) rr);
				else if (expr instanceof Power) {
					// powerNumbers returns null when it has no exact rewrite. The node's own
					// simplify() then takes over.
					Expression nr = powerNumbers((Expr) lr, (Expr) rr);
					if (nr != null)
						return nr;
					else
						return expr.simplify();
				}
				else
					throw new EvalException("Unexpected binary op: " + expr);
			}
			if (PolyUtils.isPolynomialLike(lr) && PolyUtils.isPolynomialLike(rr)) {
				algebra2.Expression ll = PolyUtils.toGeneric(lr);
				algebra2.Expression rl = PolyUtils.toGeneric(rr);
				if (expr instanceof AddExpression)
					return addSeries(ll, rl);
				else if (expr instanceof Subtraction)
					return subtractSeries(ll, rl);
				else if (expr instanceof Multiplication2)
					return multiplySeries(ll, rl);
				else if (expr instanceof Multiplication)
					return divideSeries(ll, rl);
				else if (expr instanceof Power) {
					// A null from powerByInteger returns expr itself, which counts as no change
					// and ends the loop for this node.
					Expression ret = powerByInteger(ll, rl);
					if (ret != null)
						return ret;
					else
						return expr;
				}
				else
					throw new EvalException("Unexpected binary op: " + expr);
			}
		}
		else if (expr instanceof UnaryExpression) {
			UnaryExpression unary = (UnaryExpression) expr;
			Node node = unary.getOperand();
			if (node instanceof Expression) {
				Expression inner = (Expression) node;
				inner = stripWrappers(inner);
				Expression ir = simplifyOnce(inner, ctx);
				if (unary instanceof Factorial) {
					if (inner != ir)
						return new Factorial(ir);
					if (ir instanceof BigIntValue)
						return ((BigIntValue) ir).factorial();
				}
				else if (unary instanceof Negation) {
					if (inner != ir)
						return new Negation(ir);
					if (ir instanceof Expr)
						return ((Expr) ir).negate();
					if (PolyUtils.isPolynomialLike(ir))
						return (Expression) PolyUtils.toGeneric(ir).negate().lock();
				}
				else if (unary instanceof Exponential) {
					// A numeric-like exponent is converted to factor form before the
					// operand-change check, so this rewrite takes priority.
					if (PolyUtils.isNumericLike(ir))
						return PolyUtils.toFactor(new Exponential(ir));
					if (inner != ir)
						return new Exponential(ir);
				}
				else if (unary instanceof PercentFunction) {
					// Example: 25% becomes 25/100. A non-integer operand is multiplied by 1/100
					// instead.
					if (ir instanceof BigIntValue)
						return new Fraction((BigIntValue) ir, new BigIntValue(100L));
					else
						return new Multiplication2(ir, new Fraction(1, 100));
				}
			}
		}
		else if (expr instanceof NamedExpression) {
			NamedExpression function = (NamedExpression) expr;
			Node node = function.getArgument();
			if (node instanceof Expression) {
				Expression inner = (Expression) node;
				inner = stripWrappers(inner);
				Expression io = simplifyOnce(inner, ctx);
				if (function instanceof AbsFunction) {
					if (inner != io)
						return new AbsFunction(io);
					if (io instanceof RealValue) {
						RealValue rv = (RealValue) io;
						if (rv.signum() < 0)
							return rv.negate2();
						return rv;
					}
				}
				else if (function instanceof RootExpression) {
					RootExpression root = (RootExpression) function;
					Expression power = root.getBase();
					if (inner != io) {
						if (power.equalsExactly(BigIntValue.TWO))
							return new Sqrt(io);
						else if (power.equalsExactly(BigIntValue.THREE))
							return new Cbrt(io);
						else
							return new RootExpression(io, power);
					}
					// rootOfPower needs a literal radicand and an integer degree. Anything else is
					// left to the node's own simplify().
					if (!(io instanceof Expr) || !(power instanceof BigIntValue))
						return root.simplify();
					Expression res = rootOfPower((Expr) io, (BigIntValue) power);
					if (res != null)
						return res;
				}
			}
		}
		else if (expr instanceof Bracketed) {
			// Once the bracketed content changes, the brackets are dropped and the inner result is
			// returned.
			Expression inner = (Expression) ((Bracketed) expr).unwrap();
			Expression ir = simplifyOnce(inner, ctx);
			if (inner != ir)
				return ir;
			return expr;
		}
		else if (expr instanceof Fraction) {
			Fraction fr = (Fraction) expr;
			BigInteger nom = fr.getNumerator();
			BigInteger denom = fr.getDenominator();
			// 0/d becomes 0 only for a nonzero d. 0/0 is returned unchanged. n/n gives 1 and n/-n
			// gives -1.
			if (nom.signum() == 0) {
				if (denom.signum() != 0)
					return BigIntValue.ZERO;
			}
			else if (nom.equals(denom))
				return BigIntValue.ONE;
			else if (nom.equals(denom.negate()))
				return BigIntValue.ONE.negate();
			else {
				// A mixed number is expanded to (whole*den + rest)/den as its own step.
				if (expr instanceof MixedFraction)
					expr = normalizeRemainder((MixedFraction) expr);
			}
			return expr;
		}
		else if (expr instanceof BigIntValue) {
			return expr.simplify();
		}
		else if (expr instanceof Decimal)
			return decimalToRational((Decimal) expr);
		else if (expr instanceof PowerProduct) {
			Expression ret = substituteVariables((PowerProduct) expr, ctx);
			if (ret != null)
				return ret;
		}
		return expr;
	}
	
	/**
	 * Applies simplifyOnce until it returns its input. Each result whose text differs from the
	 * previous one is added as a step. After the loop, the final form is handed on by type:
	 * numbers to normalizeRatio, polynomials to simplifyPolynomial, and anything else to numeric
	 * evaluation.
	 */
	private void simplifyToFixedPoint(Expression expr, ExpressionSet out, SolutionContext ctx) throws EvalException {
		// Counts consecutive passes that produced a new instance with unchanged text. It resets
		// whenever the text changes.
		int fixed = 0;
		Expression next = simplifyOnce(expr, ctx);
		// stop when nothing changes, or after more than 10 steps that only repeat the same text
		while (next != expr) {
			if (!expr.toString().equals(next.toString())) {
				out.addIfDistinct(next);
				fixed = 0;
			}
			else if (++fixed > 10)
				break;
			Expression following = simplifyOnce(next, ctx);
			expr = next;
			next = following;
		}
		if (expr instanceof Expr) {
			normalizeRatio((Expr) expr, out);
		}
		else if (expr instanceof Sum2) {
			simplifyPolynomial((Sum2) expr, out, ctx);
		}
		else
			fallbackSimplify(expr, out, ctx);
	}
	
	/**
	 * Adds by bringing both sides over one denominator, as an unexpanded tree so later passes show
	 * the work. Example: a + n/d becomes (a*d + n)/d. For two quotients, a/b + c/d becomes (a*d +
	 * b*c)/(b*d), with each product distributed term by term.
	 */
	private Expression addSeries(algebra2.Expression left, algebra2.Expression right) throws EvalException {
		Expression ret = null;
		if (left instanceof PowerProduct) {
			PowerProduct li = (PowerProduct) left;
			if (right instanceof algebra2.Fraction) {
				algebra2.Fraction rf = (algebra2.Fraction) right;
				Sum2 nr = rf.getNumerator();
				Sum2 dr = rf.getDenominator();
				Expression side = multiplyByEach(li, dr.getTerms());
				side = sumOrDifference(side, nr);
				ret = new Multiplication(side, dr);
			}
		}
		else if (left instanceof Sum2) {
			List<PowerProduct> terms = ((Sum2) left).getTerms();
			if (right instanceof algebra2.Fraction) {
				algebra2.Fraction rf = (algebra2.Fraction) right;
				Expression side = pairwiseProducts(terms, rf.getDenominator().getTerms());
				side = sumOrDifference(side, rf.getNumerator());
				ret = new Multiplication(side, rf.getDenominator());
			}
		}
		else if (left instanceof algebra2.Fraction) {
			algebra2.Fraction lf = (algebra2.Fraction) left;
			List<PowerProduct> ln = lf.getNumerator().getTerms();
			if (right instanceof PowerProduct) {
				PowerProduct ri = (PowerProduct) right;
				Expression side = multiplyByEach(ri, lf.getDenominator().getTerms());
				side = sumOrDifference(lf.getNumerator(), side);
				ret = new Multiplication(side, lf.getDenominator());
			}
			else if (right instanceof Sum2) {
				Sum2 r = (Sum2) right;
				Expression side = pairwiseProducts(r.getTerms(), lf.getDenominator().getTerms());
				side = sumOrDifference(lf.getNumerator(), side);
				ret = new Multiplication(side, lf.getDenominator());
			}
			else if (right instanceof algebra2.Fraction) {
				algebra2.Fraction rf = (algebra2.Fraction) right;
				List<PowerProduct> rn = rf.getNumerator().getTerms();
				Expression nu = sumOrDifference(pairwiseProducts(ln, rf.getDenominator().getTerms()), pairwiseProducts(lf.getDenominator().getTerms(), rn));
				Expression de = pairwiseProducts(lf.getDenominator().getTerms(), rf.getDenominator().getTerms());
				ret = new Multiplication(nu, de);
			}
		}
		// Shapes not handled above fall back to the algebra2.Expression sum.
		if (ret == null)
			ret = left.add2(right).simplify();
		// This finish is shared by every *Series method. algebra2.Expression results are locked, and
		// Coefficient results go through copyIfLocked.
		if (ret instanceof algebra2.Expression)
			return (Expression) ((algebra2.Expression) ret).lock();
		if (ret instanceof algebra2.Expr)
			return ((algebra2.Expr) ret).copyIfLocked();
		return ret;
	}
	
	/**
	 * Adds two literals. Integer and fraction pairs are shown as a common-denominator quotient,
	 * not as the finished value. Complex values add part by part. An unsupported type throws
	 * EvalException.
	 */
	private Expression addNumbers(Expr left, Expr right) throws EvalException {
		if (left instanceof BigIntValue) {
			BigIntValue leftInt = (BigIntValue) left;
			if (right instanceof BigIntValue)
				return leftInt.add((BigIntValue) right);
			if (right instanceof Fraction) {
				Fraction rf = (Fraction) right;
				BigIntValue den = new BigIntValue(rf.getDenominator());
				// Example: 2 + 3/4 becomes (2*4 + 3)/4. A negative numerator turns the plus into a
				// minus.
				Expression nume = sumOrDifference(new Multiplication2(leftInt, den), new BigIntValue(rf.getNumerator()));
				return new Multiplication(nume, den);
			}
			if (right instanceof ComplexValue) {
				ComplexValue r = (ComplexValue) right;
				RealValue rr = r.getReal();
				RealValue ri = r.getImaginary();
				// A purely imaginary right side pairs the integer with its imaginary part
				// directly: 2 + 3i gives the complex 2 + 3i.
				if (rr.signum() == 0)
					return new ComplexValue(leftInt, ri);
				return new ComplexValue((RealValue) leftInt.add(rr), ri);
			}
			if (!(right instanceof Decimal))
				throw new EvalException("Unexpected right value: " + right);
			return leftInt.add((Decimal) right);
		}
		if (left instanceof Fraction) {
			Fraction leftFrac = (Fraction) left;
			Expression rf = leftFrac;
			BigInteger den = leftFrac.getDenominator();
			if (right instanceof BigIntValue) {
				BigIntValue rightInt = (BigIntValue) right;
				BigIntValue newDen = new BigIntValue(den);
				Expression nume;
				// A negative integer is written as a subtraction of its magnitude. Example: 1/3 +
				// (-2) becomes (1 - 2*3)/3.
				if (rightInt.signum() < 0) {
					Multiplication2 newDenProd = new Multiplication2(rightInt.negate(), newDen);
					nume = new Subtraction(new BigIntValue(leftFrac.getNumerator()), newDenProd);
				}
				else {
					Multiplication2 newDenProd = new Multiplication2(rightInt, newDen);
					nume = new AddExpression(new BigIntValue(leftFrac.getNumerator()), newDenProd);
				}
				return new Multiplication(nume, newDen);
			}
			if (right instanceof Fraction) {
				Fraction rightFrac = (Fraction) right;
				Expression rf2 = rightFrac;
				BigInteger den2 = rightFrac.getDenominator();
				// Denominators with a common factor g are each scaled up to the least common
				// multiple. Example: for 1/4 + 1/6, g = 2, c1 = 3 and c2 = 2, so the sum becomes
				// (1*3)/(4*3) + (1*2)/(6*2). Equal denominators simply add their numerators.
				BigInteger commonDen = den.gcd(den2);
				if (commonDen.compareTo(BigInteger.ONE) > 0) {
					if (den.equals(den2)) {
						Expression and = sumOrDifference(
								new BigIntValue(leftFrac.getNumerator()),
								new BigIntValue(rightFrac.getNumerator()));
						return new Multiplication(and, new BigIntValue(den));
					}
					RealValue c1 = new BigIntValue(den2.divide(commonDen));
					RealValue c2 = new BigIntValue(den.divide(commonDen));
					BigIntValue one = BigIntValue.ONE;
					Expression l, r;
					if (c1.isSameValue(one))
						l = rf;
					else
						l = new Multiplication(
								new Multiplication2(
										new BigIntValue(leftFrac.getNumerator()),
										c1),
								new Multiplication2(
										new BigIntValue(den),
										c1));
					if (c2.isSameValue(one))
						r = rf2;
					else
						r = new Multiplication(
								new Multiplication2(
										new BigIntValue(rightFrac.getNumerator()),
										c2),
								new Multiplication2(
										new BigIntValue(den2),
										c2));
					return new AddExpression(l, r);
				}
				else {
					BigIntValue newDen = new BigIntValue(den);
					BigIntValue newDen2 = new BigIntValue(den2);
					Multiplication2 nume;
					Expression ret;
					nume = new Multiplication2(
							new BigIntValue(leftFrac.getNumerator()),
							newDen2);
					BigInteger num = rightFrac.getNumerator();
					// When the first denominator is negative, the second product's sign is flipped
					// and the step is written as a subtraction. The value does not change.
					if (newDen.signum() < 0) {
						ret = new Subtraction(nume, new Multiplication2(newDen, new BigIntValue(num.negate())));
					}
					else {
						ret = new AddExpression(nume, new Multiplication2(newDen, new BigIntValue(num)));
					}
					return new Multiplication(ret, new Multiplication2(newDen, newDen2));
				}
			}
			if (!(right instanceof ComplexValue))
				throw new EvalException("Unexpected right value: " + right);
			ComplexValue r = (ComplexValue) right;
			RealValue rr = r.getReal();
			RealValue ri = r.getImaginary();
			if (rr.signum() == 0)
				return new ComplexValue(leftFrac, ri);
			return new ComplexValue((RealValue) leftFrac.add(rr), ri);
		}
		if (!(left instanceof ComplexValue))
			throw new EvalException("Unexpected left value: " + left);
		ComplexValue leftCom = (ComplexValue) left;
		RealValue lr = leftCom.getReal();
		RealValue li = leftCom.getImaginary();
		if (right instanceof BigIntValue)
			return new ComplexValue((RealValue) lr.add((BigIntValue) right), li);
		if (right instanceof Fraction) {
			Fraction rf = (Fraction) right;
			return new ComplexValue((RealValue) lr.add(rf), li);
		}
		if (!(right instanceof ComplexValue))
			throw new EvalException("Unexpected right value: " + right);
		ComplexValue rightCom = (ComplexValue) right;
		RealValue rr = rightCom.getReal();
		RealValue ri = rightCom.getImaginary();
		return new ComplexValue((RealValue) lr.add(rr), (RealValue) li.add(ri));
	}
	
	private Expression divideSeries(algebra2.Expression left, algebra2.Expression right) throws EvalException {
		Expression ret = null;
		if (left instanceof PowerProduct)
			ret = divideByValue((PowerProduct) left, right);
		else if (left instanceof Sum2)
			ret = sumOverList((Sum2) left, right);
		else if (left instanceof algebra2.Fraction)
			ret = productOverList((algebra2.Fraction) left, right);
		else if (left instanceof Sum) {
			Sum s = (Sum) left;
			Sum2 c = s.getConstant();
			if (c.termCount() > 0)
				ret = sumOverList(c, right);
			for (algebra2.Fraction f : (List<algebra2.Fraction>) s.getTerms()) {
				Expression nr = productOverList(f, right);
				if (ret == null)
					ret = nr;
				else
					ret = new AddExpression(ret, nr);
			}
		}
		if (ret == null)
			ret = left.divide(right).simplify();
		if (ret instanceof algebra2.Expression)
			return (Expression) ((algebra2.Expression) ret).lock();
		if (ret instanceof algebra2.Expr)
			return ((algebra2.Expr) ret).copyIfLocked();
		return ret;
	}
	
	/**
	 * Divides two literals. Integer and fraction divisions become quotients. A complex denominator
	 * is made real by multiplying both numerator and denominator, and the unfinished quotient is
	 * returned.
	 */
	private Expression divideNumbers(Expr left, Expr right) throws EvalException {
		if (left instanceof BigIntValue) {
			BigIntValue leftInt = (BigIntValue) left;
			if (right instanceof BigIntValue)
				return new Fraction(leftInt, (BigIntValue) right);
			if (right instanceof Fraction) {
				Fraction rf = (Fraction) right;
				BigIntValue num = new BigIntValue(rf.getNumerator());
				Multiplication2 nume = new Multiplication2(leftInt, new BigIntValue(rf.getDenominator()));
				// Example: 2 / (3/5) becomes (2*5)/3.
				return new Multiplication(nume, num);
			}
			if (!(right instanceof ComplexValue))
				throw new EvalException("Unexpected right value: " + right);
			ComplexValue r = (ComplexValue) right;
			RealValue rr = r.getReal();
			RealValue ri = r.getImaginary();
			// multiply numerator and denominator so that the denominator becomes real
			if (rr.signum() == 0) {
				// Example: a purely imaginary denominator is multiplied by i, so 1/(2i) becomes
				// (1*i)/(2i*i).
				ComplexValue unit = ComplexValue.I;
				return new Multiplication(new Multiplication2(leftInt, unit), new Multiplication2(r, unit));
			}
			// Otherwise the conjugate is used: 1/(1+2i) becomes (1*(1-2i))/((1+2i)(1-2i)).
			ComplexValue conj = new ComplexValue(rr, ri.negate2());
			return new Multiplication(new Multiplication2(leftInt, conj), new Multiplication2(r, conj));
		}
		if (left instanceof Fraction) {
			Fraction leftFrac = (Fraction) left;
			if (right instanceof BigIntValue) {
				BigIntValue rightInt = (BigIntValue) right;
				BigIntValue num = new BigIntValue(leftFrac.getNumerator());
				Multiplication2 den = new Multiplication2(new BigIntValue(leftFrac.getDenominator()), rightInt);
				return new Multiplication(num, den);
			}
			if (right instanceof Fraction) {
				Fraction rightFrac = (Fraction) right;
				BigIntValue den = new BigIntValue(leftFrac.getDenominator());
				BigIntValue num2 = new BigIntValue(rightFrac.getNumerator());
				Multiplication2 nume = new Multiplication2(new BigIntValue(leftFrac.getNumerator()), new BigIntValue(rightFrac.getDenominator()));
				return new Multiplication(nume, new Multiplication2(den, num2));
			}
			if (!(right instanceof ComplexValue))
				throw new EvalException("Unexpected right value: " + right);
			ComplexValue r = (ComplexValue) right;
			RealValue rr = r.getReal();
			RealValue ri = r.getImaginary();
			if (rr.signum() == 0) {
				ComplexValue unit = ComplexValue.I;
				return new Multiplication(new Multiplication2(leftFrac, unit), new Multiplication2(r, unit));
			}
			ComplexValue conj = new ComplexValue(rr, ri.negate2());
			return new Multiplication(new Multiplication2(leftFrac, conj), new Multiplication2(r, conj));
		}
		if (!(left instanceof ComplexValue))
			throw new EvalException("Unexpected left value: " + left);
		ComplexValue leftCom = (ComplexValue) left;
		RealValue lr = leftCom.getReal();
		RealValue li = leftCom.getImaginary();
		// A complex value divided by a real number divides each part separately.
		if (right instanceof BigIntValue) {
			BigIntValue rightInt = (BigIntValue) right;
			if (lr.signum() == 0)
				return new ComplexValue(BigIntValue.ZERO, li.divide(rightInt));
			return new ComplexValue(lr.divide(rightInt), li.divide(rightInt));
		}
		if (right instanceof Fraction) {
			Fraction rightFrac = (Fraction) right;
			if (lr.signum() == 0)
				return new ComplexValue(BigIntValue.ZERO, li.divide(rightFrac));
			return new ComplexValue(lr.divide(rightFrac), li.divide(rightFrac));
		}
		if (!(right instanceof ComplexValue))
			throw new EvalException("Unexpected right value: " + right);
		ComplexValue rightCom = (ComplexValue) right;
		RealValue rr = rightCom.getReal();
		RealValue ri = rightCom.getImaginary();
		// Two purely imaginary values divide to a real number, since (ai)/(bi) = a/b.
		if (lr.signum() == 0) {
			if (rr.signum() == 0)
				return li.divide(ri);
			if (ri.signum() == 0)
				return new ComplexValue(BigIntValue.ZERO, li.divide(rr));
			ComplexValue conj = new ComplexValue(rr, ri.negate2());
			return new Multiplication(new Multiplication2(leftCom, conj), new Multiplication2(rightCom, conj));
		}
		if (li.signum() == 0) {
			if (rr.signum() == 0) {
				ComplexValue unit = ComplexValue.I;
				return new Multiplication(new Multiplication2(lr, unit), new Multiplication2(rightCom, unit));
			}
			if (ri.signum() == 0)
				return lr.divide(rr);
			ComplexValue conj = new ComplexValue(rr, ri.negate2());
			return new Multiplication(new Multiplication2(lr, conj), new Multiplication2(rightCom, conj));
		}
		if (rr.signum() == 0) {
			ComplexValue unit = ComplexValue.I;
			return new Multiplication(new Multiplication2(leftCom, unit), new Multiplication2(rightCom, unit));
		}
		if (ri.signum() == 0)
			return leftCom.divide(rr);
		ComplexValue conj = new ComplexValue(rr, ri.negate2());
		return new Multiplication(new Multiplication2(leftCom, conj), new Multiplication2(rightCom, conj));
	}
	
	/**
	 * For each variable that wraps an expression and carries a positive integer power, this folds
	 * the wrapped expression into the product. Examples: (b^e)^p becomes b^(e*p), and e^(u) to the
	 * p becomes e^(u*p). A wrapped product is split so that each factor is raised to the power
	 * numer. Shapes it cannot handle set wrapped to null and stay as they are.
	 */
	private Expression substituteVariables(PowerProduct product, EvalContext ctx) throws EvalException {
		for (Map.Entry entry : (Set<Map.Entry>) (Set) product.getPowers().entrySet()) {
			NamedFunction var = (NamedFunction) entry.getKey();
			RealValue power = (RealValue) entry.getValue();
			if (var instanceof ExprWrapper && power instanceof BigIntValue && power.signum() > 0) {
				ExprWrapper wrapper = (ExprWrapper) var;
				Expression wrapped = wrapper.getWrapped();
				RealValue numer = BigIntValue.ONE;
				if (!NumberUtils.isOne(power)) {
					if (wrapped instanceof Power) {
						BinaryExpression p = (Power) wrapped;
						Expression exprPower = stripWrappers((Expression) p.getRight());
						wrapped = new Power((Expression) p.getLeft(), new Multiplication2(exprPower, power));
					}
					else if (wrapped instanceof Exponential) {
						Expression inner = (Expression) ((Exponential) wrapped).getOperand();
						inner = stripWrappers(inner);
						wrapped = new Exponential(new Multiplication2(inner, power));
					}
					else if (wrapped instanceof Sqrt) {
						BigInteger exponent = ((BigIntValue) power).getValue();
						Expression base = null;
						// an even power of a square root drops the root
						if (!exponent.testBit(0)) {
							Sqrt sq = (Sqrt) wrapped;
							base = new ExprWrapper((Expression) sq.getArgument());
							if (!exponent.equals(BigInteger.valueOf(2L)))
								numer = power.divide(BigIntValue.TWO);
						}
						wrapped = base;
					}
					else if (wrapped instanceof Multiplication2) {
						numer = power;
					}
					else
						wrapped = null;
				}
				else if (wrapped instanceof Power) {
					BinaryExpression p = (Power) wrapped;
					Expression exprPower = stripWrappers((Expression) p.getRight());
					Expression far = simplifyOnce(exprPower, ctx);
					if (far instanceof RealValue) {
						numer = (RealValue) far;
						wrapped = (Expression) p.getLeft();
					}
					else if (far != exprPower)
						wrapped = new Power((Expression) p.getLeft(), far);
					else
						wrapped = null;
				}
				else if (wrapped instanceof Exponential) {
					Expression inner = stripWrappers((Expression) ((Exponential) wrapped).getOperand());
					Expression far = simplifyOnce(inner, ctx);
					if (far != inner)
						wrapped = new Exponential(far);
					else
						wrapped = null;
				}
				else if (!(wrapped instanceof Multiplication2))
					wrapped = null;
				if (wrapped != null) {
					// rest is derived from product by dividePower before the replacement factors
					// are attached. The loop then continues with the new product.
					PowerProduct rest = product.dividePower(wrapper, power);
					if (wrapped instanceof Multiplication2) {
						BinaryExpression mult = (Multiplication2) wrapped;
						Expression lf = simplifyOnce((Expression) mult.getLeft(), ctx);
						Expression rf = simplifyOnce((Expression) mult.getRight(), ctx);
						PowerProduct mul;
						// Numeric factors go into the coefficient raised to numer. Named ones
						// become powers, and other expressions are wrapped again.
						if (lf instanceof Expr)
							mul = rest.multiplyByConstant(((Expr) lf).pow(numer));
						else if (lf instanceof NamedFunction)
							mul = rest.multiplyPower((NamedFunction) lf, numer);
						else
							mul = rest.multiplyPower(new ExprWrapper(lf), numer);
						if (rf instanceof Expr)
							product = mul.multiplyByConstant(((Expr) rf).pow(numer));
						else if (rf instanceof NamedFunction)
							product = mul.multiplyPower((NamedFunction) rf, numer);
						else
							product = mul.multiplyPower(new ExprWrapper(rf), numer);
					}
					else if (wrapped instanceof NamedFunction)
						product = rest.multiplyPower((NamedFunction) wrapped, numer);
					else
						product = rest.multiplyPower(new ExprWrapper(wrapped), numer);
				}
			}
		}
		return product.lock();
	}
	
	/**
	 * Multiplies by distributing. A monomial times a multi-term sum becomes one product per term.
	 * A single-term Sum2 is not distributed and goes to the algebra2.Expression product. A quotient has its
	 * numerator distributed, and the denominator stays below.
	 */
	private Expression multiplySeries(algebra2.Expression left, algebra2.Expression right) throws EvalException {
		Expression ret = null;
		if (left instanceof PowerProduct) {
			PowerProduct l = (PowerProduct) left;
			if (right instanceof Sum2 && ((Sum2) right).termCount() > 1)
				ret = multiplyByEach(l, ((Sum2) right).getTerms());
			else if (right instanceof algebra2.Fraction) {
				algebra2.Fraction f = (algebra2.Fraction) right;
				ret = multiplyByEach(l, f.getNumerator().getTerms());
				ret = new Multiplication(ret, f.getDenominator());
			}
			else if (right instanceof Sum) {
				Sum s = (Sum) right;
				Sum2 c = s.getConstant();
				if (c.termCount() > 0)
					ret = multiplyByEach(l, c.getTerms());
				for (algebra2.Fraction f : (List<algebra2.Fraction>) s.getTerms()) {
					Expression nr = multiplyByEach(l, f.getNumerator().getTerms());
					nr = new Multiplication(nr, f.getDenominator());
					if (ret == null)
						ret = nr;
					else
						ret = new AddExpression(ret, nr);
				}
			}
		}
		else if (left instanceof Sum2)
			ret = multiplyVector((Sum2) left, right);
		else if (left instanceof algebra2.Fraction)
			ret = multiplyProduct((algebra2.Fraction) left, right);
		else if (left instanceof Sum) {
			Sum s = (Sum) left;
			Sum2 c = s.getConstant();
			if (c.termCount() > 0)
				ret = multiplyVector(c, right);
			for (algebra2.Fraction f : (List<algebra2.Fraction>) s.getTerms()) {
				Expression nr = multiplyProduct(f, right);
				if (ret == null)
					ret = nr;
				else
					ret = new AddExpression(ret, nr);
			}
		}
		if (ret == null)
			ret = left.multiply(right).simplify();
		if (ret instanceof algebra2.Expression)
			return (Expression) ((algebra2.Expression) ret).lock();
		if (ret instanceof algebra2.Expr)
			return ((algebra2.Expr) ret).copyIfLocked();
		return ret;
	}
	
	/**
	 * Multiplies two literals. Products that involve a fraction or two complex parts are returned
	 * as unexpanded trees, so the multiplication shows up as a step.
	 */
	private Expression multiplyNumbers(Expr left, Expr right) throws EvalException {
		if (left instanceof BigIntValue) {
			BigIntValue leftInt = (BigIntValue) left;
			if (right instanceof BigIntValue)
				return leftInt.multiply((BigIntValue) right);
			if (right instanceof Fraction) {
				Fraction rf = (Fraction) right;
				BigIntValue den = new BigIntValue(rf.getDenominator());
				// Example: 2 * 3/5 becomes (2*3)/5.
				Multiplication2 nume = new Multiplication2(leftInt, new BigIntValue(rf.getNumerator()));
				return new Multiplication(nume, den);
			}
			if (right instanceof ComplexValue) {
				ComplexValue r = (ComplexValue) right;
				RealValue rr = r.getReal();
				RealValue ri = r.getImaginary();
				if (rr.signum() == 0)
					return new ComplexValue(BigIntValue.ZERO, leftInt.multiply(ri));
				return new ComplexValue(leftInt.multiply(rr), leftInt.multiply(ri));
			}
			if (!(right instanceof Decimal))
				throw new EvalException("Unexpected right value: " + right);
			return leftInt.multiply((Decimal) right);
		}
		if (left instanceof Fraction) {
			Fraction leftFrac = (Fraction) left;
			if (right instanceof BigIntValue) {
				BigIntValue rightInt = (BigIntValue) right;
				BigIntValue den = new BigIntValue(leftFrac.getDenominator());
				Multiplication2 nume = new Multiplication2(new BigIntValue(leftFrac.getNumerator()), rightInt);
				return new Multiplication(nume, den);
			}
			if (right instanceof Fraction) {
				Fraction rightFrac = (Fraction) right;
				BigIntValue den = new BigIntValue(leftFrac.getDenominator());
				BigIntValue den2 = new BigIntValue(rightFrac.getDenominator());
				Multiplication2 nume = new Multiplication2(new BigIntValue(leftFrac.getNumerator()), new BigIntValue(rightFrac.getNumerator()));
				return new Multiplication(nume, new Multiplication2(den, den2));
			}
			if (!(right instanceof ComplexValue))
				throw new EvalException("Unexpected right value: " + right);
			ComplexValue r = (ComplexValue) right;
			RealValue rr = r.getReal();
			RealValue ri = r.getImaginary();
			if (rr.signum() == 0)
				return new ComplexValue(BigIntValue.ZERO, leftFrac.multiply(ri));
			return new ComplexValue(leftFrac.multiply(rr), leftFrac.multiply(ri));
		}
		if (!(left instanceof ComplexValue))
			throw new EvalException("Unexpected left value: " + left);
		ComplexValue leftCom = (ComplexValue) left;
		RealValue lr = leftCom.getReal();
		RealValue li = leftCom.getImaginary();
		if (right instanceof BigIntValue) {
			BigIntValue rightInt = (BigIntValue) right;
			if (lr.signum() == 0)
				return new ComplexValue(BigIntValue.ZERO, li.multiply(rightInt));
			return new ComplexValue(lr.multiply(rightInt), li.multiply(rightInt));
		}
		if (right instanceof Fraction) {
			Fraction rightFrac = (Fraction) right;
			if (lr.signum() == 0)
				return new ComplexValue(BigIntValue.ZERO, li.multiply(rightFrac));
			return new ComplexValue(lr.multiply(rightFrac), li.multiply(rightFrac));
		}
		if (!(right instanceof ComplexValue))
			throw new EvalException("Unexpected right value: " + right);
		ComplexValue rightCom = (ComplexValue) right;
		RealValue rr = rightCom.getReal();
		RealValue ri = rightCom.getImaginary();
		BigIntValue zero = BigIntValue.ZERO;
		// When both sides are purely real or purely imaginary, the product is computed at once.
		// Otherwise it is expanded.
		if (lr.signum() == 0) {
			if (rr.signum() == 0)
				return leftCom.multiply(rightCom);
			if (ri.signum() == 0)
				return leftCom.multiply(rightCom);
			Multiplication2 first = new Multiplication2(new ComplexValue(zero, li), rr);
			Multiplication2 second = new Multiplication2(new ComplexValue(zero, li), new ComplexValue(zero, ri));
			return new AddExpression(first, second);
		}
		if (li.signum() == 0) {
			if (rr.signum() == 0)
				return leftCom.multiply(rightCom);
			if (ri.signum() == 0)
				return leftCom.multiply(rightCom);
			Multiplication2 first = new Multiplication2(lr, rr);
			Multiplication2 second = new Multiplication2(lr, new ComplexValue(zero, ri));
			return new AddExpression(first, second);
		}
		if (rr.signum() == 0) {
			Multiplication2 first = new Multiplication2(lr, new ComplexValue(zero, ri));
			Multiplication2 second = new Multiplication2(new ComplexValue(zero, li), new ComplexValue(zero, ri));
			return new AddExpression(first, second);
		}
		if (ri.signum() == 0) {
			Multiplication2 first = new Multiplication2(lr, rr);
			Multiplication2 second = new Multiplication2(new ComplexValue(zero, li), rr);
			return new AddExpression(first, second);
		}
		// Full expansion: (a+bi)(c+di) becomes a*c + a*di + bi*c + bi*di. Zero parts are left out
		// in the branches above.
		Multiplication2 first = new Multiplication2(lr, rr);
		Multiplication2 second = new Multiplication2(lr, new ComplexValue(zero, ri));
		Multiplication2 third = new Multiplication2(new ComplexValue(zero, li), rr);
		Multiplication2 fourth = new Multiplication2(new ComplexValue(zero, li), new ComplexValue(zero, ri));
		AddExpression sum = new AddExpression(first, second);
		AddExpression sum2 = new AddExpression(sum, third);
		return new AddExpression(sum2, fourth);
	}
	
	/**
	 * Raises a series to an exponent. Integer exponents with |n| <= 20 are expanded. A fractional
	 * exponent is handled only for a monomial whose coefficient is purely rational and whose
	 * variables all have power 1. Every other case returns null, and the caller keeps the
	 * expression.
	 */
	private Expression powerByInteger(algebra2.Expression left, algebra2.Expression right) throws EvalException {
		Expression nr = right.simplify();
		if (nr instanceof BigIntValue) {
			BigInteger bi = ((BigIntValue) nr).getValue();
			// doubleValue turns very large exponents into infinity, which fails this test. That
			// makes the intValue call below exact.
			if (Math.abs(bi.doubleValue()) <= 20.0) {
				int sig = bi.intValue();
				if (sig == 0)
					return BigIntValue.ONE;
				if (sig == 1)
					return left;
				Expression ret0;
				if (sig == -1)
					ret0 = divideSeries(new PowerProduct().lock(), left);
				else if (sig == 2)
					ret0 = multiplySeries(left, left);
				else {
					if (sig < 0) {
						// Other negative powers raise the reciprocal to the magnitude.
						left = left.reciprocal();
						sig = -sig;
					}
					ret0 = PolyUtils.powerOfGeneric(left, sig);
				}
				if (ret0 instanceof algebra2.Expression)
					return (Expression) ((algebra2.Expression) ret0).lock();
				if (ret0 instanceof algebra2.Expr)
					return ((algebra2.Expr) ret0).copyIfLocked();
				return ret0;
			}
		}
		else if (nr instanceof Fraction) {
			Fraction fr = (Fraction) nr;
			if (left instanceof PowerProduct && fr.getDenominator().signum() != 0) {
				PowerProduct pp = (PowerProduct) left;
				algebra2.Expr coeff = pp.getCoefficient();
				if (coeff instanceof Sum4) {
					Sum4 rp = (Sum4) coeff;
					if (rp.getRootTerms().size() > 0)
						return null;
					algebra2.Expr leading = algebra2.Expr.ONE;
					Expr base = rp.getConstant();
					if (!(base instanceof RealValue))
						return null;
					// Example: (4x)^(1/2) becomes a radical of 4^1 with index 2, times x^(1/2). A
					// coefficient of 1 contributes nothing.
					if (!NumberUtils.isOne(base)) {
						Expr raised = base.pow(new BigIntValue(fr.getNumerator()));
						leading = leading.multiply(new Radical((RealValue) raised, new BigIntValue(fr.getDenominator())));
					}
					PowerProduct ret = new PowerProduct(leading);
					for (Map.Entry entry : (Set<Map.Entry>) (Set) pp.getPowers().entrySet()) {
						NamedFunction var = (NamedFunction) entry.getKey();
						RealValue power = (RealValue) entry.getValue();
						if (!NumberUtils.isOne(power))
							return null;
						ret = ret.multiplyPower(var, power.multiply(fr));
					}
					return ret.lock();
				}
			}
		}
		return null;
	}
	
	/**
	 * Raises a literal to a literal, as an exact tree where possible. It returns null for complex
	 * exponents and for a fractional power of a fraction or a complex value.
	 */
	private Expression powerNumbers(Expr left, Expr right) throws EvalException {
		Expression ret = left;
		boolean fracExp = right instanceof Fraction;
		if (fracExp) {
			Fraction rf = (Fraction) right;
			RealValue reduced = rf.simplify();
			// An exponent not in lowest terms is reduced first, as a separate step.
			if (rf != reduced)
				return new Power(left, reduced);
		}
		if (left instanceof BigIntValue) {
			BigIntValue leftInt = (BigIntValue) left;
			BigIntValue one = BigIntValue.ONE;
			// A base of 1, or a zero exponent, gives 1. This also holds for a complex exponent
			// when the base is 1.
			if (!left.isSameValue(one)) {
				if (!(right instanceof BigIntValue)) {
					// Example: 8^(2/3) becomes the root with index 3 of 8^2. Only index 2 becomes
					// Sqrt, and a negative exponent gives 1 over the root.
					if (fracExp) {
						Fraction rightFrac = (Fraction) right;
						int sign = rightFrac.signum();
						if (sign < 0)
							rightFrac = rightFrac.negate();
						BigInteger num = rightFrac.getNumerator();
						RealValue degree = new BigIntValue(rightFrac.getDenominator());
						if (!num.equals(BigInteger.ONE))
							ret = new Power(left, new BigIntValue(num));
						RootExpression root;
						if (degree.isSameValue(BigIntValue.TWO))
							root = new Sqrt(ret);
						else
							root = new RootExpression(ret, degree);
						if (sign < 0)
							return new Multiplication(one, root);
						return root;
					}
					if (!(right instanceof ComplexValue))
						throw new EvalException("Unexpected right value: " + right);
					return null;
				}
				BigIntValue rightInt = (BigIntValue) right;
				int sign = rightInt.signum();
				if (sign > 0)
					return leftInt.pow(rightInt);
				if (sign != 0) {
					// Example: 2^-1 becomes the Fraction 1/2, and 2^-3 becomes 1/(2^3).
					RealValue positive = rightInt.negate();
					if (positive.isSameValue(one))
						return new Fraction(one, leftInt);
					Power power = new Power(leftInt, positive);
					return new Multiplication(one, power);
				}
			}
			return one;
		}
		if (left instanceof Fraction) {
			Fraction leftFrac = (Fraction) left;
			if (right instanceof BigIntValue) {
				BigIntValue rightInt = (BigIntValue) right;
				int sign = rightInt.signum();
				if (sign > 0) {
					BigIntValue one = BigIntValue.ONE;
					if (rightInt.isSameValue(one))
						return leftFrac;
					// Example: (a/b)^n becomes a^n / b^n. With numerator 1 it becomes 1 / b^n. A
					// negative n inverts first: (2/3)^-2 becomes (3/2)^2.
					if (leftFrac.getNumerator().equals(BigInteger.ONE))
						return new Multiplication(one, new Power(new BigIntValue(leftFrac.getDenominator()), rightInt));
					return new Multiplication(
							new Power(new BigIntValue(leftFrac.getNumerator()), rightInt),
							new Power(new BigIntValue(leftFrac.getDenominator()), rightInt));
				}
				if (sign == 0)
					return BigIntValue.ONE;
				Fraction inverse = new Fraction(leftFrac.getDenominator(), leftFrac.getNumerator());
				RealValue positive = rightInt.negate();
				if (positive.isSameValue(BigIntValue.ONE))
					return inverse;
				return new Power(inverse, positive);
			}
			if (fracExp)
				return null;
			if (!(right instanceof ComplexValue))
				throw new EvalException("Unexpected right value: " + right);
			return null;
		}
		if (!(left instanceof ComplexValue))
			throw new EvalException("Unexpected left value: " + left);
		ComplexValue leftComplex = (ComplexValue) left;
		if (right instanceof BigIntValue) {
			BigIntValue rightInt = (BigIntValue) right;
			int sign = rightInt.signum();
			if (sign > 0) {
				if (rightInt.isSameValue(BigIntValue.ONE))
					return leftComplex;
				// Powers of a complex value are written as repeated products. Examples: z^2 = z*z
				// and z^3 = z*z*z. An even n gives (z*z)^(n/2), such as z^6 = (z*z)^3, and an odd
				// n gives z * z^(n-1).
				if (rightInt.isSameValue(BigIntValue.TWO))
					return new Multiplication2(leftComplex, leftComplex);
				if (rightInt.isSameValue(BigIntValue.THREE))
					return new Multiplication2(new Multiplication2(leftComplex, leftComplex), leftComplex);
				BigInteger exponent = rightInt.getValue();
				if (!exponent.testBit(0)) {
					Multiplication2 square = new Multiplication2(leftComplex, leftComplex);
					return new Power(square, new BigIntValue(exponent.shiftRight(1)));
				}
				Power rest = new Power(leftComplex, new BigIntValue(exponent.subtract(BigInteger.ONE)));
				return new Multiplication2(leftComplex, rest);
			}
			if (sign == 0)
				return BigIntValue.ONE;
			RealValue positive = rightInt.negate();
			BigIntValue one = BigIntValue.ONE;
			// A negative exponent gives 1 over the positive power.
			if (positive.isSameValue(one))
				return new Multiplication(one, leftComplex);
			Power power = new Power(leftComplex, positive);
			return new Multiplication(one, power);
		}
		if (fracExp)
			return null;
		if (!(right instanceof ComplexValue))
			throw new EvalException("Unexpected right value: " + right);
		return null;
	}
	
	/**
	 * Takes the integer root of a literal by pulling whole prime powers out of the radical. It
	 * returns null if the degree is not 1..1023, if the value cannot be factored, or if the value
	 * is neither an integer nor a fraction.
	 */
	private Expression rootOfPower(Expr value, BigIntValue degree) {
		// A bit length of 10 or less means the degree lies in 1..1023.
		if (degree.getValue().bitLength() <= 10 && degree.signum() > 0) {
			if (value instanceof BigIntValue) {
				// prime factors and their exponents, in pairs
				int[] factors = FactorUtils.factorize(value);
				if (factors != null) {
					int n = degree.getValue().intValue();
					int outside = 1;
					// Example: 72 = 2^3 * 3^2 with n = 2. The factor 2*3 = 6 comes outside and 2
					// stays inside, giving 6 times the square root of 2.
					for (int idx = 0; idx < factors.length; idx += 2) {
						int expIdx = idx + 1;
						int times = factors[expIdx] / n;
						if (times > 0) {
							int prime = factors[idx];
							for (int k = 0; k < times; k++)
								outside *= prime;
							factors[expIdx] -= times * n;
						}
					}
					RealValue inside = FactorUtils.fromFactors(factors, 1);
					BigIntValue one = BigIntValue.ONE;
					if (inside.isSameValue(one)) {
						// A negative perfect power gives -outside for an odd n. For an even n it
						// gives outside times the n-th root of -1.
						if (value.signum() < 0) {
							if (n % 2 == 0) {
								algebra2.Expr rad = new Radical(one.negate(), degree);
								return (outside != 1 ? rad.scale(new BigIntValue(outside)) : rad).copyIfLocked();
							}
							return new BigIntValue(-outside);
						}
						return new BigIntValue(outside);
					}
					RealValue radicand = value.signum() < 0 ? inside.negate2() : inside;
					algebra2.Expr rad = new Radical(radicand, degree);
					return (outside != 1 ? rad.scale(new BigIntValue(outside)) : rad).copyIfLocked();
				}
			}
			else if (value instanceof Fraction) {
				Fraction fr = (Fraction) value;
				RealValue reduced = fr.simplify();
				// A fraction is reduced before its root is taken. Numerator and denominator roots
				// with the same index are merged into one radical.
				if (reduced != fr)
					return rootOfPower(reduced, degree);
				BigInteger num = fr.getNumerator();
				BigInteger den = fr.getDenominator();
				Expression top = rootOfPower(new BigIntValue(num), degree);
				Expression bottom = rootOfPower(new BigIntValue(den), degree);
				if (top != null && bottom != null) {
					if (top instanceof Radical && bottom instanceof Radical) {
						Radical topRoot = (Radical) top;
						Radical bottomRoot = (Radical) bottom;
						if (topRoot.getIndex() == bottomRoot.getIndex()) {
							RealValue radicand = topRoot.getRadicand();
							BigIntValue one = BigIntValue.ONE;
							if (radicand.isSameValue(one) && bottomRoot.getRadicand().isSameValue(one))
								return null;
							return topRoot.multiply(bottomRoot.reciprocal());
						}
					}
					return new Multiplication(top, bottom);
				}
			}
		}
		return null;
	}
	
	/**
	 * Subtraction counterpart of addSeries, using the same common-denominator layouts with a minus
	 * sign. Example: a/b - c/d becomes (a*d - b*c)/(b*d).
	 */
	private Expression subtractSeries(algebra2.Expression left, algebra2.Expression right) throws EvalException {
		Expression ret = null;
		if (left instanceof PowerProduct) {
			PowerProduct li = (PowerProduct) left;
			if (right instanceof algebra2.Fraction) {
				algebra2.Fraction rf = (algebra2.Fraction) right;
				Expression side = multiplyByEach(li, rf.getDenominator().getTerms());
				side = differenceOf(side, rf.getNumerator());
				ret = new Multiplication(side, rf.getDenominator());
			}
		}
		else if (left instanceof Sum2) {
			List<PowerProduct> terms = ((Sum2) left).getTerms();
			if (right instanceof algebra2.Fraction) {
				algebra2.Fraction rf = (algebra2.Fraction) right;
				Expression side = pairwiseProducts(terms, rf.getDenominator().getTerms());
				side = differenceOf(side, rf.getNumerator());
				ret = new Multiplication(side, rf.getDenominator());
			}
		}
		else if (left instanceof algebra2.Fraction) {
			algebra2.Fraction lf = (algebra2.Fraction) left;
			List<PowerProduct> ln = lf.getNumerator().getTerms();
			if (right instanceof PowerProduct) {
				PowerProduct ri = (PowerProduct) right;
				Expression side = multiplyByEach(ri, lf.getDenominator().getTerms());
				side = differenceOf(lf.getNumerator(), side);
				ret = new Multiplication(side, lf.getDenominator());
			}
			else if (right instanceof Sum2) {
				Sum2 r = (Sum2) right;
				Expression side = pairwiseProducts(r.getTerms(), lf.getDenominator().getTerms());
				side = differenceOf(lf.getNumerator(), side);
				ret = new Multiplication(side, lf.getDenominator());
			}
			else if (right instanceof algebra2.Fraction) {
				algebra2.Fraction rf = (algebra2.Fraction) right;
				List<PowerProduct> rn = rf.getNumerator().getTerms();
				Expression nu = differenceOf(pairwiseProducts(ln, rf.getDenominator().getTerms()), pairwiseProducts(lf.getDenominator().getTerms(), rn));
				Expression de = pairwiseProducts(lf.getDenominator().getTerms(), rf.getDenominator().getTerms());
				ret = new Multiplication(nu, de);
			}
		}
		if (ret == null)
			ret = left.subtract(right).simplify();
		if (ret instanceof algebra2.Expression)
			return (Expression) ((algebra2.Expression) ret).lock();
		if (ret instanceof algebra2.Expr)
			return ((algebra2.Expr) ret).copyIfLocked();
		return ret;
	}
	
	/**
	 * Subtraction counterpart of addNumbers. Signs are arranged so that the written step has no
	 * doubled minus.
	 */
	private Expression subtractNumbers(Expr left, Expr right) throws EvalException {
		if (left instanceof BigIntValue) {
			BigIntValue leftInt = (BigIntValue) left;
			if (right instanceof BigIntValue)
				return leftInt.add((BigIntValue) right);
			if (right instanceof Fraction) {
				Fraction rf = (Fraction) right;
				BigIntValue den = new BigIntValue(rf.getDenominator());
				Expression nume = differenceOf(new Multiplication2(leftInt, den), new BigIntValue(rf.getNumerator()));
				return new Multiplication(nume, den);
			}
			if (right instanceof ComplexValue) {
				ComplexValue r = (ComplexValue) right;
				RealValue rr = r.getReal();
				RealValue ri = r.getImaginary();
				// Subtracting a complex value negates its imaginary part. Example: 2 - 3i gives
				// the complex 2 - 3i.
				if (rr.signum() == 0)
					return new ComplexValue(leftInt, ri.negate2());
				return new ComplexValue(leftInt.add(rr), ri.negate2());
			}
			if (!(right instanceof Decimal))
				throw new EvalException("Unexpected right value: " + right);
			return leftInt.subtract(right);
		}
		if (left instanceof Fraction) {
			Fraction leftFrac = (Fraction) left;
			Expression rf = leftFrac;
			BigInteger den = leftFrac.getDenominator();
			if (right instanceof BigIntValue) {
				BigIntValue rightInt = (BigIntValue) right;
				BigIntValue newDen = new BigIntValue(den);
				Expression nume;
				// Example: 1/3 - (-2) becomes (1 + 2*3)/3, and 1/3 - 2 becomes (1 - 2*3)/3.
				if (rightInt.signum() < 0) {
					Multiplication2 newDenProd = new Multiplication2(rightInt.negate(), newDen);
					nume = new AddExpression(new BigIntValue(leftFrac.getNumerator()), newDenProd);
				}
				else {
					Multiplication2 newDenProd = new Multiplication2(rightInt, newDen);
					nume = new Subtraction(new BigIntValue(leftFrac.getNumerator()), newDenProd);
				}
				return new Multiplication(nume, newDen);
			}
			if (right instanceof Fraction) {
				Fraction rightFrac = (Fraction) right;
				Expression rf2 = rightFrac;
				BigInteger den2 = rightFrac.getDenominator();
				BigInteger commonDen = den.gcd(den2);
				if (commonDen.compareTo(BigInteger.ONE) > 0) {
					if (den.equals(den2)) {
						Expression diff = differenceOf(
								new BigIntValue(leftFrac.getNumerator()),
								new BigIntValue(rightFrac.getNumerator()));
						return new Multiplication(diff, new BigIntValue(den));
					}
					RealValue c1 = new BigIntValue(den2.divide(commonDen));
					RealValue c2 = new BigIntValue(den.divide(commonDen));
					BigIntValue one = BigIntValue.ONE;
					Expression l, r;
					if (c1.isSameValue(one))
						l = rf;
					else
						l = new Multiplication(
								new Multiplication2(
										new BigIntValue(leftFrac.getNumerator()),
										c1),
								new Multiplication2(
										new BigIntValue(den),
										c1));
					if (c2.isSameValue(one))
						r = rf2;
					else
						r = new Multiplication(
								new Multiplication2(
										new BigIntValue(rightFrac.getNumerator()),
										c2),
								new Multiplication2(
										new BigIntValue(den2),
										c2));
					return new Subtraction(l, r);
				}
				else {
					BigIntValue commonNewDen = new BigIntValue(den);
					BigIntValue commonNewDen2 = new BigIntValue(den2);
					Multiplication2 nume = new Multiplication2(
							new BigIntValue(
									leftFrac.getNumerator()),
							commonNewDen2);
					BigInteger num = rightFrac.getNumerator();
					Expression ret;
					if (commonNewDen.signum() < 0) {
						ret = new AddExpression(nume, new Multiplication2(commonNewDen, new BigIntValue(num.negate())));
					}
					else {
						ret = new Subtraction(nume, new Multiplication2(commonNewDen, new BigIntValue(num)));
					}
					return new Multiplication(ret, new Multiplication2(commonNewDen, commonNewDen2));
				}
			}
			if (!(right instanceof ComplexValue))
				throw new EvalException("Unexpected right value: " + right);
			ComplexValue r = (ComplexValue) right;
			RealValue rr = r.getReal();
			RealValue ri = r.getImaginary();
			if (rr.signum() == 0)
				return new ComplexValue(leftFrac, ri.negate2());
			return new ComplexValue(leftFrac.add(rr), ri.negate2());
		}
		if (!(left instanceof ComplexValue))
			throw new EvalException("Unexpected left value: " + left);
		ComplexValue leftCom = (ComplexValue) left;
		RealValue lr = leftCom.getReal();
		RealValue li = leftCom.getImaginary();
		if (right instanceof BigIntValue)
			return new ComplexValue(lr.add((BigIntValue) right), li);
		if (right instanceof Fraction) {
			Fraction rf = (Fraction) right;
			return new ComplexValue((RealValue) lr.subtract((Expr) rf), li);
		}
		if (!(right instanceof ComplexValue))
			throw new EvalException("Unexpected right value: " + right);
		ComplexValue rightCom = (ComplexValue) right;
		RealValue rr = rightCom.getReal();
		RealValue ri = rightCom.getImaginary();
		return new ComplexValue(lr.add(rr), li.add(ri));
	}
	
	/**
	 * Replaces the last step with an Assignment of that step to expr, so both show on one line.
	 * This is used for decimal approximations. out must not be empty, or the removal throws.
	 */
	private void replaceLast(ExpressionSet out, Expression expr) {
		List items = out.getItems();
		Node rem = (Node) items.remove(items.size() - 1);
		out.addIfDistinct(new Assignment((Expression) rem, expr));
	}
	
	/**
	 * Improper means |numerator| >= denominator, with a nonzero denominator. Example: 7/4 is
	 * improper and 3/4 is not.
	 */
	private boolean isImproperFraction(Fraction fr) {
		BigInteger num = fr.getNumerator();
		BigInteger denom = fr.getDenominator();
		return num.abs().compareTo(denom) >= 0
				&& denom.signum() != 0;
	}
	
	/**
	 * Writes left + right. A negative right side becomes a subtraction of its magnitude: a + (-3)
	 * becomes a - 3, and a + (-u) becomes a - u.
	 */
	private Expression sumOrDifference(Expression left, Expression right) {
		if (right instanceof Expr) {
			Expr rn = (Expr) right;
			if (rn.signum() < 0)
				return new Subtraction(left, rn.negate());
		}
		else if (right instanceof algebra2.Expression) {
			algebra2.Expression rp = (algebra2.Expression) right;
			if (rp.sign() < 0)
				return new Subtraction(left, (Expression) rp.negate().lock());
		}
		else if (right instanceof Negation)
			return new Subtraction(left, (Expression) ((Negation) right).getOperand());
		return new AddExpression(left, right);
	}
	
	/**
	 * A monomial divided by a quotient n/d becomes (p*d)/n, with d distributed term by term. A Sum
	 * is first turned into a single quotient.
	 */
	private Expression divideByValue(PowerProduct product, algebra2.Expression value) throws EvalException {
		if (value instanceof algebra2.Fraction) {
			algebra2.Fraction f = (algebra2.Fraction) value;
			Expression ret = multiplyByEach(product, f.getDenominator().getTerms());
			return new Multiplication(ret, f.getNumerator());
		}
		if (value instanceof Sum) {
			algebra2.Fraction f = ((Sum) value).toFraction();
			Multiplication2 ret = new Multiplication2(product, f.getDenominator());
			return new Multiplication(ret, f.getNumerator());
		}
		return product.divide(value).simplify();
	}
	
	private Expression sumOverList(Sum2 left, algebra2.Expression right) throws EvalException {
		if (right instanceof algebra2.Fraction) {
			algebra2.Fraction f = (algebra2.Fraction) right;
			List<PowerProduct> terms = f.getDenominator().getTerms();
			Expression ret = pairwiseProducts(left.getTerms(), terms);
			return new Multiplication(ret, f.getNumerator());
		}
		if (right instanceof Sum) {
			algebra2.Fraction f = ((Sum) right).toFraction();
			Multiplication2 ret = new Multiplication2(left, f.getDenominator());
			return new Multiplication(ret, f.getNumerator());
		}
		return left.divide(right).simplify();
	}
	
	private Expression productOverList(algebra2.Fraction left, algebra2.Expression right) throws EvalException {
		if (right instanceof Sum2) {
			List<PowerProduct> terms = ((Sum2) right).getTerms();
			Expression den = pairwiseProducts(left.getDenominator().getTerms(), terms);
			return new Multiplication(left.getNumerator(), den);
		}
		if (right instanceof algebra2.Fraction) {
			algebra2.Fraction f = (algebra2.Fraction) right;
			Multiplication2 nume = new Multiplication2(left.getNumerator(), f.getDenominator());
			Multiplication2 den = new Multiplication2(left.getDenominator(), f.getNumerator());
			return new Multiplication(nume, den);
		}
		if (right instanceof Sum) {
			algebra2.Fraction f = ((Sum) right).toFraction();
			Multiplication2 nume = new Multiplication2(left.getNumerator(), f.getDenominator());
			Multiplication2 den = new Multiplication2(left.getDenominator(), f.getNumerator());
			return new Multiplication(nume, den);
		}
		return left.divide(right).simplify();
	}
	
	private Expression multiplyVector(Sum2 left, algebra2.Expression right) throws EvalException {
		List<PowerProduct> terms = left.getTerms();
		if (right instanceof PowerProduct) {
			if (left.termCount() > 1)
				return multiplyAllBy(terms, (PowerProduct) right);
			return left.multiply(right).simplify();
		}
		if (right instanceof Sum2)
			return pairwiseProducts(terms, ((Sum2) right).getTerms());
		if (right instanceof algebra2.Fraction) {
			algebra2.Fraction f = (algebra2.Fraction) right;
			Expression ret = pairwiseProducts(terms, f.getNumerator().getTerms());
			return new Multiplication(ret, f.getDenominator());
		}
		Expression ret = null;
		if (right instanceof Sum) {
			Sum s = (Sum) right;
			Sum2 c = s.getConstant();
			if (c.termCount() > 0)
				ret = pairwiseProducts(terms, c.getTerms());
			for (algebra2.Fraction f : (List<algebra2.Fraction>) s.getTerms()) {
				Expression nr = pairwiseProducts(terms, f.getNumerator().getTerms());
				Multiplication quotient = new Multiplication(nr, f.getDenominator());
				if (ret == null)
					ret = quotient;
				else
					ret = new AddExpression(ret, quotient);
			}
		}
		return ret;
	}
	
	private Expression multiplyProduct(algebra2.Fraction left, algebra2.Expression right) {
		List<PowerProduct> terms = left.getNumerator().getTerms();
		if (right instanceof PowerProduct) {
			Expression ret = multiplyAllBy(terms, (PowerProduct) right);
			return new Multiplication(ret, left.getDenominator());
		}
		if (right instanceof Sum2) {
			Expression ret = pairwiseProducts(terms, ((Sum2) right).getTerms());
			return new Multiplication(ret, left.getDenominator());
		}
		if (right instanceof algebra2.Fraction) {
			algebra2.Fraction f = (algebra2.Fraction) right;
			Expression ret = pairwiseProducts(terms, f.getNumerator().getTerms());
			Expression den = pairwiseProducts(left.getDenominator().getTerms(), f.getDenominator().getTerms());
			return new Multiplication(ret, den);
		}
		Expression ret = null;
		if (right instanceof Sum) {
			Sum s = (Sum) right;
			Sum2 c = s.getConstant();
			if (c.termCount() > 0) {
				Expression nr = pairwiseProducts(terms, c.getTerms());
				ret = new Multiplication(nr, left.getDenominator());
			}
			for (algebra2.Fraction f : (List<algebra2.Fraction>) s.getTerms()) {
				Expression nr = pairwiseProducts(terms, f.getNumerator().getTerms());
				Expression den = pairwiseProducts(left.getDenominator().getTerms(), f.getDenominator().getTerms());
				Multiplication quotient = new Multiplication(nr, den);
				if (ret == null)
					ret = quotient;
				else
					ret = new AddExpression(ret, quotient);
			}
		}
		return ret;
	}
	
	/**
	 * Multiplies every term of the first list by every term of the second, as one left-nested sum.
	 * Example: (a+b)(c+d) becomes a*c + a*d + b*c + b*d. An empty list gives 0.
	 */
	private Expression pairwiseProducts(List<PowerProduct> terms1, List<PowerProduct> terms2) {
		Expression ret = null;
		for (PowerProduct left : terms1) {
			for (PowerProduct right : terms2) {
				Multiplication2 step = new Multiplication2(left, right);
				if (ret == null)
					ret = step;
				else
					ret = new AddExpression(ret, step);
			}
		}
		if (ret == null)
			return BigIntValue.ZERO;
		return ret;
	}
	
	private Expression multiplyAllBy(List<PowerProduct> terms1, PowerProduct term2) {
		Expression ret = null;
		for (PowerProduct left : terms1) {
			Multiplication2 ml = new Multiplication2(left.lock(), term2.lock());
			if (ret == null)
				ret = ml;
			else
				ret = new AddExpression(ret, ml);
		}
		// An empty term list still returns a product, 0 times term2, rather than a bare 0.
		if (ret == null)
			return new Multiplication2(BigIntValue.ZERO, term2.lock());
		return ret;
	}
	
	private Expression multiplyByEach(PowerProduct term1, List<PowerProduct> terms2) {
		Expression ret = null;
		for (PowerProduct right : terms2) {
			Multiplication2 ml = new Multiplication2(term1.lock(), right.lock());
			if (ret == null)
				ret = ml;
			else
				ret = new AddExpression(ret, ml);
		}
		if (ret == null)
			return new Multiplication2(term1.lock(), BigIntValue.ZERO);
		return ret;
	}
	
	/**
	 * Mirror of sumOrDifference: a - (-3) becomes a + 3.
	 */
	private Expression differenceOf(Expression left, Expression right) {
		if (right instanceof Expr) {
			Expr rn = (Expr) right;
			if (rn.signum() < 0)
				return new AddExpression(left, rn.negate());
		}
		else if (right instanceof algebra2.Expression) {
			algebra2.Expression rp = (algebra2.Expression) right;
			if (rp.sign() < 0)
				return new AddExpression(left, (Expression) rp.negate().lock());
		}
		else if (right instanceof Negation)
			return new AddExpression(left, (Expression) ((Negation) right).getOperand());
		return new Subtraction(left, right);
	}
	
	/**
	 * Entry point for a literal input. An integer is shown as its prime factors. A mixed number or
	 * a decimal is rewritten as a quotient first. Then the fixed-point loop runs.
	 */
	protected void simplifyNumber(Expr expr, ExpressionSet out, SolutionContext ctx) throws EvalException {
		Expression added = expr;
		if (expr instanceof BigIntValue) {
			expandInteger((BigIntValue) expr, out, ctx);
			return;
		}
		else if (expr instanceof Fraction) {
			if (expr instanceof MixedFraction) {
				added = normalizeRemainder((MixedFraction) expr);
				if (added != expr)
					out.addIfDistinct(added);
			}
			simplifyToFixedPoint(added, out, ctx);
			return;
		}
		else if (expr instanceof Decimal) {
			Expression rational = decimalToRational((Decimal) expr);
			if (rational != expr)
				out.addIfDistinct(rational);
			simplifyToFixedPoint(rational, out, ctx);
			return;
		}
		else if (expr instanceof ComplexValue) {
			Expression expanded = expandComplex((ComplexValue) expr);
			if (expanded != expr)
				out.addIfDistinct(expanded);
			simplifyToFixedPoint(expanded, out, ctx);
		}
	}
	
	/**
	 * Normalizes an operand before one pass. It drops one level of brackets. It folds a real
	 * number plus or minus a purely imaginary value into one ComplexValue: 3 + 2i gives (3, 2), 3
	 * - 2i gives (3, -2), and 2i - 3 gives (-3, 2). A number times a named function becomes a
	 * monomial. A complex value with zero imaginary part becomes its real part.
	 */
	protected Expression stripWrappers(Expression expr) {
		if (expr instanceof Bracketed)
			expr = (Expression) ((Bracketed) expr).unwrap();
		if (expr instanceof AddExpression) {
			BinaryExpression binary = (AddExpression) expr;
			Expression left = (Expression) binary.getLeft();
			Expression right = (Expression) binary.getRight();
			if (left instanceof RealValue && right instanceof ComplexValue) {
				ComplexValue complex = (ComplexValue) right;
				if (complex.getReal().signum() == 0)
					expr = new ComplexValue((RealValue) left, complex.getImaginary());
			}
			else if (left instanceof ComplexValue && right instanceof RealValue) {
				ComplexValue complex = (ComplexValue) left;
				if (complex.getReal().signum() == 0)
					expr = new ComplexValue((RealValue) right, complex.getImaginary());
			}
		}
		else if (expr instanceof Subtraction) {
			BinaryExpression binary = (Subtraction) expr;
			Expression left = (Expression) binary.getLeft();
			Expression right = (Expression) binary.getRight();
			if (left instanceof RealValue && right instanceof ComplexValue) {
				ComplexValue complex = (ComplexValue) right;
				if (complex.getReal().signum() == 0)
					expr = new ComplexValue((RealValue) left, complex.getImaginary().negate2());
			}
			else if (left instanceof ComplexValue && right instanceof RealValue) {
				ComplexValue complex = (ComplexValue) left;
				if (complex.getReal().signum() == 0)
					expr = new ComplexValue(((RealValue) right).negate2(), complex.getImaginary());
			}
		}
		else if (expr instanceof Multiplication2) {
			BinaryExpression binary = (Multiplication2) expr;
			Expression left = (Expression) binary.getLeft();
			Expression right = (Expression) binary.getRight();
			if (left instanceof Expr && right instanceof NamedFunction)
				expr = new PowerProduct((Expr) left).multiplyPower((NamedFunction) right, BigIntValue.ONE).lock();
		}
		if (expr instanceof ComplexValue) {
			ComplexValue complex = (ComplexValue) expr;
			if (complex.getImaginary().signum() == 0)
				expr = complex.getReal();
		}
		return expr;
	}
	
	/**
	 * Falls back to numeric evaluation and adds the exact, angle-adjusted and rounded values as
	 * one step. Any failure is swallowed, and out is left as it was.
	 */
	protected void fallbackSimplify(Expression expr, ExpressionSet out, SolutionContext ctx) {
		try {
			Expr value = evaluator.evaluateRounded(expr, ctx);
			Expr edit = evaluator.applyAngleMode(value, false, true);
			Expr rounded = evaluator.applyPrecision(edit);
			out.addIfDistinct(evaluator.buildPair(null, value, edit, rounded, ctx));
		} catch (EvalException | RuntimeException e) {}
	}
	
	/**
	 * Factors a polynomial in its first variable using the roots from solveSet. It does nothing
	 * for degree <= 1, or when no roots come back, or when the first root is a Wildcard.
	 */
	protected void factorPolynomial(Sum2 func, ExpressionSet out) throws EvalException {
		NamedFunction symbol = func.variables().iterator().next();
		if (func.degreeIn(symbol).compareTo3(BigIntValue.ONE) <= 0)
			return;
		func.lock();
		TermGroup group = evaluator.solveSet(func, symbol, new EvalContext());
		group.resolve(null);
		List roots = group.values();
		int n = roots.size();
		if (n > 0 && !(roots.get(0) instanceof Wildcard)) {
			boolean cubic = n > 2;
			Expression[] powers = new Expression[n];
			List<Expression> factors = new ArrayList<>();
			boolean complex = group.isOrdered();
			boolean numeric = complex;
			for (int u = 0; u < n; u++) {
				Expression root = (Expression) roots.get(u);
				if (root instanceof Expr) {
					powers[u] = root;
				}
				else {
					// A root that does not reduce to a literal is evaluated and rounded for
					// display. If substituting it back does not give exactly zero, the factoring
					// is marked numeric.
					powers[u] = root.simplify();
					if (!(powers[u] instanceof Expr)) {
						try {
							EvalContext rctx = new EvalContext();
							Expr value = evaluator.evaluateRounded(root, rctx);
							powers[u] = evaluator.roundForDisplay(value, complex);
							rctx.bind(symbol, powers[u]);
							if (!NumberUtils.isZero(func.evaluateNumeric(rctx)))
								numeric = true;
						} catch (EvalException | RuntimeException e) {}
					}
				}
			}
			
			// For a cubic with inexact roots, the roots are solved numerically again, rounded and
			// sorted. If all three then substitute to exactly zero, the result counts as exact.
			if (numeric && n == 3) {
				Expr[] nums = evaluator.solveNumeric(func, symbol, n);
				for (int u = 0; u < n; u++)
					nums[u] = evaluator.roundForDisplay(nums[u], true);
				Arrays.sort(nums, ComplexValue.COMPARATOR);
				System.arraycopy(nums, 0, powers, 0, n);
				EvalContext rctx = new EvalContext();
				boolean reltive = true;
				for (int u = 0; u < n; u++) {
					rctx.bind(symbol, powers[u]);
					if (!NumberUtils.isZero(func.evaluateNumeric(rctx)))
						reltive = false;
				}
				numeric = !reltive;
			}
			
			for (int u = 0; u < n; u++) {
				Expression root = powers[u];
				if (root != null) {
					Expression e;
					// A zero root gives the bare variable as its factor.
					if (NumberUtils.isZero(root))
						e = symbol;
					else if (cubic) {
						Expression rt = powers[u];
						if (rt instanceof ComplexValue) {
							ComplexValue value = (ComplexValue) rt;
							e = null;
							for (int v = u + 1; v < n; v++) {
								Expression candidate = powers[v];
								if (candidate instanceof ComplexValue) {
									ComplexValue other = (ComplexValue) candidate;
									double r = NumberUtils.toDouble(AbsFunction.magnitude((ComplexValue) value.subtract((Expr) other.conjugate())))
											/ NumberUtils.toDouble(AbsFunction.magnitude(value));
									// a conjugate pair gives the real quadratic x^2 - 2*re*x + |z|^2
									if (r < 1e-15) {
										Sum2 quad = new Sum2();
										RealValue two = BigIntValue.TWO;
										quad = quad.addTerm(new PowerProduct().multiplyPower(symbol, two));
										RealValue linear = value.getReal().multiply(two).negate2();
										quad = quad.addTerm(new PowerProduct((RealValue) linear.simplify()).multiplyPower(symbol, BigIntValue.ONE));
										Expr re = evaluator.roundForDisplay(value.multiply(other), complex);
										if (re instanceof ComplexValue)
											re = ((ComplexValue) re).getReal();
										String display = re.toString();
										// A product that prints with twelve zeros or nines after
										// the point is rounded to 13 significant digits. Example:
										// 4.000000000000001 gives 4, and 2.999999999999999 gives
										// 3.
										if (display.contains(".000000000000") || display.contains(".999999999999")) {
											BigDecimal decimal;
											if (re instanceof Decimal)
												decimal = ((Decimal) re).getValue().round(mathContext);
											else if (re instanceof DoubleValue) {
												double w = ((DoubleValue) re).getValue();
												decimal = new BigDecimal(Double.toString(w), mathContext);
											}
											else
												decimal = null;
											if (decimal != null) {
												if (decimal.stripTrailingZeros().scale() <= 0)
													re = new BigIntValue(decimal.toBigInteger());
												else
													re = new Decimal(decimal);
											}
										}
										e = quad.addTerm(new PowerProduct(re)).simplify();
										if (e instanceof Sum2)
											e = ((Sum2) e).lock();
										else if (e instanceof algebra2.Expr)
											e = ((algebra2.Expr) e).copyIfLocked();
										// Marks the conjugate partner as used, so it does not add
										// a second factor.
										powers[v] = null;
										break;
									}
								}
							}
							if (e == null)
								e = differenceOf(symbol, powers[u]);
						}
						else
							e = differenceOf(symbol, powers[u]);
					}
					else
						e = differenceOf(symbol, powers[u]);
					// Equal roots next to each other merge into a power. Example: (x-1)(x-1)(x-1)
					// becomes (x-1)^3. This relies on equal roots being adjacent in powers.
					if (u > 0 && powers[u].equalsExactly(powers[u - 1])) {
						int last = factors.size() - 1;
						Expression prev = factors.get(last);
						if (prev instanceof Power) {
							Power power = (Power) prev;
							prev = new Power(e, ((BigIntValue) power.getRight()).add(BigIntValue.ONE));
						}
						else
							prev = new Power(e, BigIntValue.TWO);
						factors.set(last, prev);
					}
					else
						factors.add(e);
				}
			}
			// The coefficient of the first term is put in front. A coefficient of -1 is shown as a
			// negation.
			algebra2.Expr coeff = func.getTerms().get(0).getCoefficient();
			Expression ret = factors.get(0);
			if (!NumberUtils.isOne(coeff)) {
				if (coeff.toString().equals("-1"))
					ret = new Negation(ret);
				else
					ret = new Multiplication2(coeff, ret);
			}
			for (int u = 1; u < factors.size(); u++)
				ret = new Multiplication2(ret, factors.get(u));
			// numeric roots whose product does not expand back exactly are shown as an approximation
			boolean cplexRet = numeric && !PolyUtils.toPolynomial(ret.simplify()).equalsExactly(func);
			if (cplexRet) {
				replaceLast(out, ret);
			}
			else
				out.addIfDistinct(ret);
		}
	}
	
	/**
	 * A polynomial with no variables is evaluated numerically. Only multi-term polynomials for
	 * which isUnivariateMonomial holds are factored.
	 */
	protected void simplifyPolynomial(Sum2 poly, ExpressionSet out, SolutionContext ctx) throws EvalException {
		if (poly.variables().isEmpty())
			fallbackSimplify(poly, out, ctx);
		else if (poly.termCount() > 1 && PolyUtils.isUnivariateMonomial(poly))
			factorPolynomial(poly, out);
	}
	
	/**
	 * Emits steps for a complex value: reduced parts, then a mixed-number form if either part is
	 * improper, then decimal parts. If either decimal is inexact or does not multiply back to its
	 * numerator, the last step is replaced by a rounded approximation.
	 */
	protected void simplifyComplex(ComplexValue value, ExpressionSet out) {
		RealValue re = value.getReal();
		RealValue im = value.getImaginary();
		RealValue reducedRe = (RealValue) re.simplify();
		RealValue reducedIm = (RealValue) im.simplify();
		if (reducedRe != re || reducedIm != im)
			out.addIfDistinct(new ComplexValue(reducedRe, reducedIm));
		RealValue decimalIm = null;
		boolean imDecimal = false;
		boolean mixed;
		RealValue decimalRe;
		boolean approximate;
		boolean hasDecimal;
		if (reducedRe instanceof Fraction) {
			Fraction fr = (Fraction) reducedRe;
			if (isImproperFraction(fr)) {
				reducedRe = new MixedFraction(fr);
				mixed = true;
			}
			else
				mixed = false;
			if (fr.getDenominator().signum() != 0) {
				decimalRe = NumberUtils.toDecimal(fr);
				RealValue check = decimalRe.multiply(new BigIntValue(fr.getDenominator()));
				approximate = decimalRe.isApproximate() || check.compareTo3(new BigIntValue(fr.getNumerator())) != 0;
				hasDecimal = true;
			}
			else {
				decimalRe = null;
				approximate = false;
				hasDecimal = false;
			}
		}
		else {
			decimalRe = reducedRe;
			mixed = false;
			approximate = false;
			hasDecimal = false;
		}
		if (reducedIm instanceof Fraction) {
			Fraction fr = (Fraction) reducedIm;
			if (isImproperFraction(fr)) {
				reducedIm = new MixedFraction(fr);
				mixed = true;
			}
			if (fr.getDenominator().signum() != 0) {
				decimalIm = NumberUtils.toDecimal(fr);
				RealValue check = decimalIm.multiply(new BigIntValue(fr.getDenominator()));
				if (decimalIm.isApproximate() || check.compareTo3(new BigIntValue(fr.getNumerator())) != 0)
					approximate = true;
				imDecimal = true;
			}
			// When the imaginary part is a fraction, its result decides whether decimal steps are
			// produced.
			hasDecimal = imDecimal;
		}
		else
			decimalIm = reducedIm;
		if (mixed)
			out.addIfDistinct(new ComplexValue(reducedRe, reducedIm));
		if (hasDecimal) {
			if (approximate) {
				RealValue roundedRe = evaluator.applyPrecision(decimalRe);
				RealValue roundedIm = evaluator.applyPrecision(decimalIm);
				replaceLast(out, new ComplexValue(roundedRe, roundedIm));
				return;
			}
			out.addIfDistinct(new ComplexValue(decimalRe, decimalIm));
		}
	}
	
	/**
	 * Shows a fraction cancelled, reduced, as a mixed number, and as a decimal. An inexact decimal
	 * replaces the last step with a rounded approximation. Example: 1/3 ends as the previous step
	 * = a rounded 0.333….
	 */
	protected void simplifyFraction(Fraction fr, ExpressionSet out) {
		Expr reduced = fr.simplify();
		if (reduced != fr) {
			BigInteger gcd = fr.getNumerator().gcd(fr.getDenominator());
			// show the common factor being cancelled
			if (gcd.signum() > 0 && !gcd.equals(BigInteger.ONE) && reduced.signum() != 0) {
				BigInteger numerator = fr.getNumerator();
				BigInteger denominator = fr.getDenominator();
				if (denominator.signum() < 0)
					gcd = gcd.negate();
				BigIntValue common = new BigIntValue(gcd);
				Expression top;
				if (numerator.equals(gcd))
					top = new BigIntValue(numerator);
				else
					top = new Multiplication2(new BigIntValue(numerator.divide(gcd)), common);
				Expression bottom;
				if (denominator.equals(gcd))
					bottom = new BigIntValue(denominator);
				else
					bottom = new Multiplication2(new BigIntValue(denominator.divide(gcd)), common);
				// When numerator and denominator both equal the common factor, no cancellation
				// step is shown.
				if (!(top instanceof BigIntValue) || !(bottom instanceof BigIntValue))
					out.addIfDistinct(new Multiplication(top, bottom));
			}
			out.addIfDistinct(reduced);
			if (!(reduced instanceof Fraction))
				return;
			fr = (Fraction) reduced;
		}
		if (isImproperFraction(fr))
			out.addIfDistinct(new MixedFraction(fr));
		if (fr.getDenominator().signum() != 0) {
			RealValue decimal = NumberUtils.toDecimal(fr);
			RealValue check = decimal.multiply(new BigIntValue(fr.getDenominator()));
			if (!decimal.isApproximate() && check.compareTo3(new BigIntValue(fr.getNumerator())) == 0) {
				out.addIfDistinct(decimal);
				return;
			}
			replaceLast(out, evaluator.applyPrecision(decimal));
		}
	}
	
	protected void normalizeRatio(Expr expr, ExpressionSet out) {
		if (expr instanceof Fraction) {
			simplifyFraction((Fraction) expr, out);
			return;
		}
		if (expr instanceof ComplexValue)
			simplifyComplex((ComplexValue) expr, out);
	}
	
	/**
	 * Runs one structural pass before the fixed-point loop. It rebuilds only the nodes whose
	 * children changed. It also applies display rewrites for percentages and small factorials.
	 */
	protected Expression simplifyRecursive(Expression expr, EvalContext ctx) {
		if (expr instanceof BinaryExpression) {
			BinaryExpression binary = (BinaryExpression) expr;
			Expression left = (Expression) binary.getLeft();
			Expression right = (Expression) binary.getRight();
			Expression a = simplifyRecursive(left, ctx);
			Expression b = simplifyRecursive(right, ctx);
			if (left != a || right != b) {
				// Example: a plus 5% becomes a * (5 + 100)/100 once the percentage is already
				// 5/100. Otherwise it becomes a * (100 + p)%. The else branch requires the right
				// operand to be a PercentFunction.
				if (expr instanceof PowerFunction) {
					Expression op;
					if (b instanceof Fraction) {
						Fraction perc = (Fraction) b;
						op = new Fraction(
								perc.getNumerator().add(BigInteger.valueOf(100L)),
								perc.getDenominator());
					}
					else {
						Expression inner = (Expression) ((PercentFunction) right).getOperand();
						op = new PercentFunction(sumOrDifference(new BigIntValue(100L), inner));
					}
					return new Multiplication2(a, op);
				}
				if (expr instanceof AddExpression)
					return sumOrDifference(a, b);
				// Decrease form of the above: a with 5% becomes a * (100 - 5)/100. The else branch
				// requires a PercentFunction operand.
				if (expr instanceof PowerCombineFunction) {
					Expression op;
					if (b instanceof Fraction) {
						Fraction perc = (Fraction) b;
						op = new Multiplication(
								differenceOf(new BigIntValue(100L), new BigIntValue(perc.getNumerator())),
								new BigIntValue(perc.getDenominator()));
					}
					else {
						Expression inner = (Expression) ((PercentFunction) right).getOperand();
						op = new PercentFunction(differenceOf(new BigIntValue(100L), inner));
					}
					return new Multiplication2(a, op);
				}
				if (expr instanceof Subtraction)
					return differenceOf(a, b);
				if (expr instanceof Multiplication2)
					return new Multiplication2(a, b, ((Multiplication2) expr).isOrdered());
				if (expr instanceof Multiplication) {
					if (a instanceof BigIntValue && b instanceof BigIntValue)
						return new Fraction((BigIntValue) a, (BigIntValue) b);
					return new Multiplication(a, b, ((Multiplication) expr).isStrict());
				}
				if (expr instanceof Power)
					return new Power(a, b);
			}
		}
		else if (expr instanceof UnaryExpression) {
			UnaryExpression unary = (UnaryExpression) expr;
			Node node = unary.getOperand();
			if (node instanceof Expression) {
				Expression inner = (Expression) node;
				Expression a = simplifyRecursive(inner, ctx);
				if (unary instanceof PercentFunction) {
					if (a instanceof BigIntValue)
						return new Fraction((BigIntValue) a, new BigIntValue(100L));
					return new Multiplication2(a, new Fraction(1, 100));
				}
				if (unary instanceof Factorial) {
					// small factorials are written out as a product
					boolean fact = false;
					if (a instanceof BigIntValue) {
						BigInteger b = ((BigIntValue) a).getValue();
						// Example: only n from 3 to 10 is written out, so 4! becomes 2*3*4. 1! and
						// 2! are kept. The product is returned even when the operand did not
						// change.
						if (b.signum() > 0 && b.compareTo(BigInteger.TEN) <= 0) {
							int n = b.intValue();
							if (n > 2) {
								expr = new Multiplication2(BigIntValue.TWO, BigIntValue.THREE);
								for (int m = 4; m <= n; m++)
									expr = new Multiplication2(expr, new BigIntValue(m));
								fact = true;
							}
						}
					}
					if (!fact && node != a)
						return new Factorial(a);
					return expr;
				}
				if (node != a && unary instanceof Negation)
					return new Negation(a);
			}
		}
		else if (expr instanceof NamedExpression) {
			NamedExpression function = (NamedExpression) expr;
			Node node = function.getArgument();
			if (node instanceof Expression) {
				Expression a = simplifyRecursive((Expression) node, ctx);
				if (node != a && function instanceof RootExpression) {
					Expression power = ((RootExpression) function).getBase();
					if (power.equalsExactly(BigIntValue.TWO))
						return new Sqrt(a);
					else if (power.equalsExactly(BigIntValue.THREE))
						return new Cbrt(a);
					else
						return new RootExpression(a, power);
				}
			}
		}
		else if (expr instanceof Expr) {
			return simplifyLeaf((Expr) expr);
		}
		else if (expr instanceof Bracketed) {
			Expression inner = (Expression) ((Bracketed) expr).unwrap();
			Expression a = simplifyRecursive(inner, ctx);
			return inner != a ? new Bracketed(a) : expr;
		}
		else if (expr instanceof Grouping) {
			Expression inner = ((Grouping) expr).getBody();
			if (inner != null)
				return inner;
		}
		return expr;
	}
	
	/**
	 * Simplifies both parts of a complex value. If neither changes, the same instance is returned.
	 * A zero real part gives im*i, and a negative imaginary part is written as re - |im|i.
	 */
	protected Expression expandComplex(ComplexValue value) {
		RealValue re = value.getReal();
		RealValue im = value.getImaginary();
		Expression simpleRe = simplifyLeaf(re);
		Expression simpleIm = simplifyLeaf(im);
		if (re == simpleRe && im == simpleIm)
			return value;
		boolean realNumber = simpleRe instanceof RealValue;
		if (realNumber && simpleIm instanceof RealValue)
			return new ComplexValue((RealValue) simpleRe, (RealValue) simpleIm);
		if (realNumber && ((RealValue) simpleRe).signum() == 0)
			return new Multiplication2(simpleIm, ComplexValue.I);
		if (simpleIm instanceof RealValue) {
			RealValue imag = (RealValue) simpleIm;
			if (imag.signum() < 0)
				return new Subtraction(simpleRe, new ComplexValue(BigIntValue.ZERO, imag.negate2()));
			return new AddExpression(simpleRe, new ComplexValue(BigIntValue.ZERO, imag));
		}
		return new AddExpression(simpleRe, new Multiplication2(simpleIm, ComplexValue.I));
	}
	
	/**
	 * Example: 0.25 has unscaled value 25 and scale 2, giving 25/100, which is reduced in a later
	 * step. The scale bound keeps 10^scale within reach. A scale of 0 or below gives an integer.
	 */
	protected Expression decimalToRational(Decimal value) {
		BigDecimal decimal = value.getValue();
		int scale = decimal.scale();
		if (scale > 0 && scale < 10000) {
			BigInteger numerator = decimal.unscaledValue();
			BigInteger denominator = BigInteger.TEN.pow(scale);
			return new Fraction(numerator, denominator);
		}
		if (scale > -10000 && scale <= 0)
			return new BigIntValue(decimal.toBigInteger());
		// A decimal outside those bounds is rebuilt from its value when it has source text. This
		// yields a new instance, which counts as a change.
		if (value.getInfo() != null)
			return new Decimal(value.getValue());
		return value;
	}
	
	/**
	 * Rewrites a mixed number as an improper quotient. Example: whole 2, denominator 3 and
	 * numerator 7 give rest 7 - 2*3 = 1, so the result is (2*3 + 1)/3. For whole -2 and numerator
	 * -7, rest is -1, giving -((2*3 + 1)/3). A zero whole part returns the input unchanged.
	 */
	protected Expression normalizeRemainder(MixedFraction fr) {
		BigIntValue whole = fr.getWhole();
		int sign = whole.signum();
		if (sign != 0) {
			BigIntValue den = new BigIntValue(fr.getDenominator());
			BigIntValue rest = new BigIntValue(fr.getNumerator().subtract(whole.getValue().multiply(fr.getDenominator())));
			if (sign > 0) {
				AddExpression nume = new AddExpression(new Multiplication2(whole.simplify(), den), rest);
				return new Multiplication(nume, den);
			}
			AddExpression nume = new AddExpression(new Multiplication2(whole.negate(), den), rest.negate());
			return new Negation(new Multiplication(nume, den));
		}
		return fr;
	}
	
	/**
	 * Rewrites a single literal. Literals carrying source text are rebuilt from their value,
	 * giving a new instance that counts as a change. Mixed numbers, decimals and complex values
	 * are expanded.
	 */
	protected Expression simplifyLeaf(Expr expr) {
		if (expr instanceof MixedFraction)
			return normalizeRemainder((MixedFraction) expr);
		if (expr instanceof Fraction) {
			Fraction fr = (Fraction) expr;
			return fr.getInfo() != null ? new Fraction(fr.getNumerator(), fr.getDenominator()) : expr;
		}
		if (expr instanceof BigIntValue) {
			BigIntValue value = (BigIntValue) expr;
			return value.getInfo() != null ? new BigIntValue(value.getValue()) : expr;
		}
		if (expr instanceof Decimal)
			return decimalToRational((Decimal) expr);
		return expr instanceof ComplexValue ? expandComplex((ComplexValue) expr) : expr;
	}
	
	/**
	 * Public entry. The first step is the formatted input. Only when there is more than one step
	 * is the last step replaced by its output format. Input that is not an Expression is evaluated
	 * directly.
	 */
	public Node simplify(Node input, ExpressionParser parser, SolutionContext ctx) {
		if (input instanceof Expression) {
			ExpressionSet out = ExpressionSet.joined("=");
			out.addIfDistinct(evaluator.formatInput(input, parser.getMode()));
			simplifyInto((Expression) input, out, ctx);
			List items = out.getItems();
			int size = items.size();
			ctx.setResult(null);
			int last = size - 1;
			// the result is the last step that is a reference
			for (int idx = last; idx >= 0; idx--) {
				Node item = (Node) items.get(idx);
				if (item instanceof Assignment)
					item = ((Assignment) item).getValue();
				if (item instanceof Reference) {
					ctx.setResult(item);
					break;
				}
			}
			if (size > 1)
				items.set(last, evaluator.formatOutput((Node) items.get(last)));
			return out;
		}
		return evaluator.evaluate(input, parser, ctx);
	}
	
	/**
	 * Runs the structural pass and then the fixed-point loop. Any failure falls back to numeric
	 * evaluation, with the steps already added left in place.
	 */
	protected void simplifyInto(Expression expr, ExpressionSet out, SolutionContext ctx) {
		try {
			if (expr instanceof Expr) {
				simplifyNumber((Expr) expr, out, ctx);
				return;
			}
			Expression added = simplifyRecursive(expr, ctx);
			// The recursive pass is added as a step only if its text differs from the input.
			if (!added.toString().equals(expr.toString()))
				out.addIfDistinct(added);
			simplifyToFixedPoint(added, out, ctx);
		} catch (EvalException e) {
			e.printStackTrace();
			fallbackSimplify(expr, out, ctx);
		} catch (RuntimeException e) {
			factory.log("Process exception: " + expr, e);
			fallbackSimplify(expr, out, ctx);
		}
	}
	
	/**
	 * Shows an integer as its prime factorization. Example: 12 becomes 2^2 * 3, which is then
	 * simplified further. A result that is still an integer, or null factors, adds nothing.
	 */
	protected void expandInteger(BigIntValue expr, ExpressionSet out, SolutionContext ctx) {
		int[] factors = FactorUtils.factorize(expr);
		if (factors != null) {
			Expression inter = FactorUtils.factorsToExpression(factors, expr.signum());
			if (!(inter instanceof BigIntValue)) {
				out.addIfDistinct(inter);
				simplifyInto(inter, out, ctx);
			}
		}
	}
}
