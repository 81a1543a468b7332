/*
 * Holds a sum as a Sum2 constant part plus a list of Fraction terms. Arithmetic dispatches on the
 * argument's runtime type among Sum, Fraction, Sum2 and PowerProduct, and throws EvalException for
 * any other type. Changes are copy-on-write: each mutator starts from copyIfLocked(), stores
 * locked parts and returns a locked result, so a Sum handed out by one operation is copied before
 * the next operation changes it. toFraction() merges everything over one denominator and is the
 * path taken by simplify() and reciprocal(), while evaluateWith() folds the limit values of the
 * parts through combine().
 */
package algebra2;

import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import limits.Growth;
import limits.LimitPoint;
import limits.LimitValue;
import app.expr2.ListUtil;
import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.RealValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Sum implements Expression
{
	/**
	 * When true, simplify() returns this unchanged.
	 */
	protected boolean simplified;
	/**
	 * Counts lock() calls. Any positive value makes copyIfLocked() return a copy, so a locked Sum
	 * is not changed in place.
	 */
	protected int lockCount;
	
	/**
	 * Holds only locked Fraction instances; order matters to sign(), format() and equalsExactly().
	 */
	protected List terms = new ArrayList();
	/**
	 * The part of the sum without a denominator. An empty Sum2 (termCount 0) means there is no
	 * constant, and sign(), format(), precedence() and the multiply and divide methods test for
	 * that case.
	 */
	protected Sum2 constant;
	
	/**
	 * Every constructor locks the constant it stores, and this one also locks the term, so stored
	 * parts are always locked. The Sum itself starts unlocked, with a lock count of zero.
	 */
	public Sum(Fraction term)
	{
		constant = new Sum2().lock();

		terms.add(term.lock());
	}
	
	public Sum(PowerProduct factor)
	{
		constant = new Sum2(factor).lock();
	}
	
	public Sum()
	{
		constant = new Sum2().lock();
	}

	public Sum(Sum2 constant)
	{
		this.constant = constant.lock();
	}
	
	@Override
	public eval.Node.ArgumentType type()
	{
		return Node.ArgumentType.Number;
	}
	
	public Expression add2(Expression arg) throws EvalException
	{
		// Fractions are appended to the term list, while Sum2 and PowerProduct arguments merge
		// into the constant. Matching terms are not combined here.
		if (arg instanceof Sum)
		{
			return addSum((Sum)arg);
		}
		if (arg instanceof Fraction)
		{
			return addTerm((Fraction)arg);
		}
		if (arg instanceof Sum2)
		{
			return addConstant((Sum2)arg);
		}
		if (arg instanceof PowerProduct)
		{
			return addFactor((PowerProduct)arg);
		}
		
		throw new EvalException("Incompatible class: " + arg.getClass());
	}
	
	public Sum addTerm(Fraction term)
	{
		// Changes this directly only if it is unlocked. The result is locked before it is
		// returned, so a caller who adds again gets a fresh copy and earlier results stay as they
		// were.
		Sum result = copyIfLocked();
		
		result.terms.add(term.lock());
		
		return result.lock();
	}
	
	public Sum addConstant(Sum2 sum)
	{
		Sum result = copyIfLocked();
		
		result.constant = result.constant.addSum(sum).lock();
		
		return result.lock();
	}

	public Sum addFactor(PowerProduct factor)
	{
		Sum result = copyIfLocked();
		
		result.constant = result.constant.addTerm(factor).lock();
		
		return result.lock();
	}

	public Sum addSum(Sum sum)
	{
		Sum result = copyIfLocked();
		
		if (result == sum)
		{	// Work on a copy when a sum is added to itself
			result = copy();
		}
		
		result.constant = result.constant.addSum(sum.constant).lock();
		
		// The loop reads sum's list while appending to result's list. The self check above keeps
		// the two lists distinct, which the fail-fast ArrayList iterator requires.
		for (Fraction right: (List<Fraction>)sum.getTerms())
		{
			result.terms.add(right.lock());
		}
		
		return result.lock();
		
	}

	public Sum2 getConstant()
	{
		return constant;
	}

	public List getTerms()
	{
		return terms;
	}
	
	/**
	 * Adds two limit values by kind. Finite plus finite adds the values. A bounded range is
	 * shifted by a finite value or added bound to bound with another range. Any infinity wins over
	 * finite or bounded input.
	 */
	protected LimitValue combine(LimitValue left, LimitValue right, LimitPoint at)
		throws EvalException
	{
		Expr leftValue = left.getValue();
		Expr rightValue = right.getValue();
		
		if (left.isFinite())
		{
			if (right.isFinite())
			{
				return left.add(right);
			}
			if (right.isInfinite())
			{
				return right;
			}
			
			if (right.isLimited())
			{
				return new LimitValue(leftValue.add(right.getLowerLimit()),
					leftValue.add(right.getUpperLimit()));
			}
		}
		else if (left.isInfinite())
		{
			// An infinite left side absorbs a finite or bounded right side.
			if (right.isFinite() || right.isLimited())
			{
				return left;
			}
			
			
			if (right.isInfinite())
			{
				// With two infinities the faster growth wins. Equal growth is combined, and if the
				// combined order differs from the left order, the value is negated.
				Growth leftGrowth = left.getGrowth();
				Growth rightGrowth = right.getGrowth();
				if (leftGrowth != null && rightGrowth != null)
				{
					int compare = leftGrowth.compare(rightGrowth);
					if (compare > 0)
					{
						return left;
					}
					if (compare < 0)
					{
						return right;
					}
					
					Growth combined = leftGrowth.add(rightGrowth);
					if (combined != null)
					{
						if (combined.order() != leftGrowth.order())
						{
							return new LimitValue(leftValue.negate(), combined);
						}
						return new LimitValue(leftValue, combined);
					}
				}
				
				// When growth cannot decide, infinities of the same value stay as they are, and
				// anything else falls through to NaN.
				if (leftValue.isSameValue(rightValue))
				{
					return left;
				}
			}
		}
		else if (left.isLimited())
		{
			if (right.isFinite())
			{
				return new LimitValue(left.getLowerLimit().add(rightValue), left.getUpperLimit().add(rightValue));
			}
			if (right.isInfinite())
			{
				return right;
			}
			
			if (right.isLimited())
			{
				return new LimitValue(left.getLowerLimit().add(right.getLowerLimit()),
					left.getUpperLimit().add(right.getUpperLimit()));
			}
		}
		
		// Any combination not matched above, such as infinities of differing value with no growth
		// to decide between them, gives NaN.
		return LimitValue.NAN;
	}
	
	@Override
	public Expression reciprocal() throws EvalException
	{
		// Collapses the sum into one Fraction first, so that only that Fraction needs a
		// reciprocal.
		return toFraction().reciprocal();
	}

	@Override
	public expr.Expression derivative(Variable variable) throws EvalException
	{
		// Without terms the derivative is the constant's own, and no conversion or simplification
		// is needed.
		if (terms.size() == 0)
		{
			return constant.derivative(variable);
		}
		
		// The constant's derivative becomes a generic Expression so that add2 can accumulate the
		// results of the terms onto it.
		Expression result = PolyUtils.toGeneric(constant.derivative(variable));
		
		expr.Expression next;
		for (Fraction term: (List<Fraction>)terms)
		{
			next = term.derivative(variable);
			// A term's derivative that is still a Fraction is added directly, and any other result
			// is first converted with toGeneric.
			if (next instanceof Fraction)
			{
				result = result.add2((Fraction)next);
			}
			else
			{
				result = result.add2(PolyUtils.toGeneric(next));
			}
		}
		
		return result.simplify();
	}

	@Override
	public RealValue degreeIn(Variable variable)
	{
		// The result is the maximum taken across the constant and every term. The comparison
		// chooses which value calls coerce and which is passed to it.
		RealValue result = constant.degreeIn(variable);
		
		RealValue nextDegree;
		for (Fraction term: (List<Fraction>)terms)
		{
			// We need to find the largest sub product
			// in terms of degree so its degree is
			// the overall degree that we are looking for.
			
			nextDegree = term.degreeIn(variable);
			
			if (nextDegree.compareTo(result) > 0)
			{
				result = result.coerce(nextDegree);
			}
			else
			{
				result = nextDegree.coerce(result);
			}
		}
		
		return result;
	}
	
	@Override
	public Expression subtract(Expression arg)
			throws EvalException
	{
		// Mirrors add2 with the argument negated first. A Sum goes through subtractSum, which
		// negates both its constant and each of its terms.
		if (arg instanceof Sum)
		{
			return subtractSum((Sum)arg);
		}
		if (arg instanceof Fraction)
		{
			return addTerm(((Fraction)arg).negate());
		}
		if (arg instanceof Sum2)
		{
			return addConstant(((Sum2)arg).negate());
		}
		if (arg instanceof PowerProduct)
		{
			return addFactor(((PowerProduct)arg).negate());
		}
		
		throw new EvalException("Incompatible class: " + arg.getClass());
	}

	public Expression divide(Expression arg) throws EvalException
	{
		// Division by a Sum or a Fraction becomes multiplication by its reciprocal. Division by a
		// polynomial part adds that part to every denominator.
		if (arg instanceof Sum || arg instanceof Fraction)
		{
			return multiply(arg.reciprocal());
		}
		
		if (arg instanceof Sum2)
		{
			return divideByConstant((Sum2)arg);
		}
		
		if (arg instanceof PowerProduct)
		{
			return divideByFactor((PowerProduct)arg);
		}
		
		throw new EvalException("Incompatible class: " + arg.getClass());
	}

	public Sum copy()
	{
		// Shares rather than clones: the copy refers to the same constant and term objects but
		// locks each of them. The copy itself stays unlocked, so the next mutator may change it in
		// place.
		Sum result = new Sum();
		
		result.constant = constant.lock();
		for (Fraction term: (List<Fraction>)terms)
		{
			result.terms.add(term.lock());
		}
		
		return result;
	}

	public Sum copyIfLocked()
	{
		// A Sum that has never been locked is returned as it is, and callers then change it
		// directly.
		if (lockCount > 0)
		{
			return copy();
		}
		
		return this;
	}
	
	public Sum lock()
	{
		lockCount++;
		
		return this;
	}

	public Sum negate()
	{
		// Builds a new Sum, so this is never changed, and the result is locked like every
		// mutator's result.
		Sum result = new Sum(constant.negate());
		
		for (int loop = 0;loop < terms.size();loop++)
		{
			Fraction entry = (Fraction)terms.get(loop);
			
			result.terms.add(entry.negate().lock());
		}
		
		return result.lock();
	}
	
	public Fraction toFraction() throws EvalException
	{
		// Without terms the constant simply becomes the numerator, over a denominator made from
		// the single PowerProduct ONE.
		if (terms.size() == 0)
		{
			return new Fraction(constant, new Sum2(
				new PowerProduct(BigIntValue.ONE))).lock();
		}
		
		Fraction term;
		Sum2 multipler;
		// Builds a common denominator. The loop starts from a copy of the first denominator and
		// multiplies in a factor from each later term, based on PolyUtils.lcmOf of the running
		// product and that term's denominator.
		Sum2 multiplicand = ((Fraction)terms.get(0)).denominator.copy();
		for (int loop = 1;loop < terms.size();loop++)
		{
			term = (Fraction)terms.get(loop);
			multipler = PolyUtils.lcmOf(multiplicand, term.denominator);
			// An lcmOf result with terms divides the term's denominator, and only the quotient is
			// multiplied in. An empty result multiplies in the whole denominator.
			if (multipler.termCount() > 0)
			{
				multiplicand = multiplicand.multiplySum(
					PolyUtils.divideWithRemainder(term.denominator, multipler)[0]);
			}
			else
			{
				multiplicand = multiplicand.multiplySum(term.denominator);
			}
		}
		
		// Every numerator below is scaled against this simplified polynomial.
		Sum2 lcm = PolyUtils.toPolynomial(multiplicand.simplify());
		
		Sum2 numerator;
		if (constant.termCount() > 0)
		{
			numerator = constant.multiplySum(lcm);
		}
		else
		{
			numerator = new Sum2();
		}
		
		// With one term the common denominator comes from that term's own denominator, so its
		// numerator is added unchanged instead of being scaled and divided.
		if (terms.size() == 1)
		{
			numerator = numerator.addSum(
				((Fraction)terms.get(0)).numerator);
		}
		else
		{
			for (int loop = 0;loop < terms.size();loop++)
			{
				term = (Fraction)terms.get(loop);
				
				// Each numerator is multiplied by lcm and divided by its own denominator, and only
				// the quotient at index 0 is kept.
				numerator = numerator.addSum(PolyUtils.divideWithRemainder(
					term.numerator.multiplySum(lcm), term.denominator)[0]);
			}
		}
		
		Sum2 converted[] = new Sum2[2];
		converted[0] = PolyUtils.toPolynomial(numerator.simplify());
		converted[1] = lcm;
		// The numerator and denominator are passed together as an array and read back from it when
		// the Fraction is built.
		PolyUtils.normalizeRationalPair(converted);
		
		return new Fraction(converted[0], converted[1]).lock();
	}

	public Sum subtractSum(Sum sum)
	{
		Sum result = copyIfLocked();
		
		// As in addSum, adding to the same unlocked Sum works on a copy so that the loop's list
		// stays distinct.
		if (result == sum)
		{
			result = copy();
		}
		
		result.constant = result.constant.addSum(sum.constant.negate()).lock();
		
		for (Fraction right: (List<Fraction>)sum.getTerms())
		{
			result.terms.add(right.negate().lock());
		}
		
		return result.lock();
	}
	
	public Sum multiplyByTerm(Fraction term) throws EvalException
	{
		Sum result = copyIfLocked();
		
		// Each existing term is multiplied by term and replaced at its index, so the terms keep
		// their order.
		for (int loop = 0;loop < result.terms.size();loop++)
		{
			Fraction entry = (Fraction)result.terms.get(loop);
			
			result.terms.set(loop, entry.multiplyFraction(term).lock());
		}
		
		// A non-empty constant must take part in the product, so it is wrapped as a Fraction,
		// multiplied, and put at index 0 so that it still leads in sign() and format(). The
		// constant is then cleared.
		if (result.constant.termCount () > 0)
		{
			Fraction wrappedConstant = new Fraction(result.constant,
				new Sum2(new PowerProduct())).multiplyFraction(term);
			
			result.terms.add(0, wrappedConstant.lock());
			result.constant = new Sum2().lock();
		}
		
		return result.lock();
	}
	
	public Sum multiplyByConstant(Sum2 sum) throws EvalException
	{
		Sum result = copyIfLocked();
		
		// An empty constant stays empty after multiplication, so it is only multiplied when it has
		// terms.
		if (result.constant.termCount() > 0)
		{
			result.constant = result.constant.multiplySum(sum)
				.lock();
		}
		
		for (int loop = 0;loop < result.terms.size();loop++)
		{
			Fraction entry = (Fraction)result.terms.get(loop);
			
			// The constant multiplies each term's numerator through multiplyNumeratorByRoot, and
			// the denominators are left as they are.
			result.terms.set(loop, entry.multiplyNumeratorByRoot(sum).lock());
		}
		
		return result.lock();
	}
	
	public Sum multiplyByFactor(PowerProduct factor)
	{
		Sum result = copyIfLocked();
		
		// As with multiplyByConstant, only a non-empty constant is multiplied, and each term's
		// numerator takes the factor.
		if (result.constant.termCount() > 0)
		{
			result.constant = result.constant.multiplyTerm(factor)
				.lock();
		}
		
		for (int loop = 0;loop < result.terms.size();loop++)
		{
			Fraction entry = (Fraction)result.terms.get(loop);
			
			result.terms.set(loop, entry.multiplyNumeratorByPoly(factor).lock());
		}
		
		return result.lock();
	}
	
	@Override
	public Expression multiply(Expression arg) throws EvalException
	{
		if (arg instanceof Sum)
		{
			return multiplySum((Sum)arg);
		}
		if (arg instanceof Fraction)
		{
			return multiplyByTerm((Fraction)arg);
		}
		if (arg instanceof Sum2)
		{
			return multiplyByConstant((Sum2)arg);
		}
		if (arg instanceof PowerProduct)
		{
			return multiplyByFactor((PowerProduct)arg);
		}
		
		throw new EvalException("Incompatible class: " + arg.getClass());
	}

	/**
	 * @param sum
	 * @return the product
	 * @throws EvalException 
	 */
	public Sum multiplySum(Sum sum) throws EvalException
	{
		// Distributes: this is multiplied by the argument's constant and then by each of its
		// terms, and every product is added into a fresh Sum. copy() is used each time because the
		// multiply methods change an unlocked Sum in place, which would otherwise change this
		// between the steps. An argument with an empty constant and no terms gives an empty Sum.
		Sum result = new Sum();
		
		if (sum.constant.termCount() > 0)
		{
			result = result.addSum(copy().multiplyByConstant(sum.constant));
		}
		
		for (Fraction term: (List<Fraction>)sum.getTerms())
		{
			result = result.addSum(copy().multiplyByTerm(term));
		}
		
		return result.lock();
	}

	public Sum divideByFactor(PowerProduct other)
	{
		Sum result = copyIfLocked();
		
		// Dividing by a factor multiplies each term's denominator by that factor.
		for (int loop = 0;loop < result.terms.size();loop++)
		{
			Fraction entry = (Fraction)result.terms.get(loop);
			
			result.terms.set(loop, entry.multiplyDenominatorByPoly(other).lock());
		}
		
		// Once divided, the constant cannot stay a bare polynomial. It becomes a Fraction over the
		// factor, placed first so that it leads in sign() and format(), and the constant is
		// emptied.
		if (result.constant.termCount() > 0)
		{
			Fraction wrappedConstant = new Fraction(result.constant,
				new Sum2(other));
							
			result.terms.add(0, wrappedConstant.lock());
			result.constant = new Sum2().lock();
		}

		return result.lock();
	}

	public Sum divideByConstant(Sum2 sum) throws EvalException
	{
		Sum result = copyIfLocked();
		
		// Same scheme as divideByFactor, but each denominator is multiplied by the Sum2 through
		// multiplyDenominatorByRoot.
		for (int loop = 0;loop < result.terms.size();loop++)
		{
			Fraction entry = (Fraction)result.terms.get(loop);
			
			result.terms.set(loop, entry.multiplyDenominatorByRoot(sum).lock());
		}
		
		if (result.constant.termCount() > 0)
		{
			Fraction wrappedConstant = new Fraction(result.constant, sum);
							
			result.terms.add(0, wrappedConstant.lock());
			result.constant = new Sum2().lock();
		}

		return result.lock();
	}

	@Override
	public int sign()
	{
		// The sign is that of the leading part. An empty constant with terms [a, b] takes a's
		// sign, and a sum with no parts at all gives 0.
		if (constant.termCount() > 0)
		{
			return constant.sign();
		}
		if (terms.size() == 0)
		{
			return 0;
		}
		
		return ((Fraction)terms.get(0)).sign();
	}

	@Override
	public int precedence()
	{
		// Two or more parts in total, such as one constant term and one fraction, make the sum
		// print at the sum level, 120. A single part keeps its own precedence.
		if (terms.size() + constant.termCount() > 1)
		{
			return 120;
		}
		if (constant.termCount() == 1)
		{
			return constant.precedence();
		}
		
		return ((Fraction)terms.get(0)).precedence();
	}

	@Override
	public String format(boolean ascii)
	{
		StringBuilder result = new StringBuilder();
		
		if (constant.termCount() > 0)
		{
			result.append(constant.format(ascii));
		}
		
		String text;
		for (Fraction term: (List<Fraction>)terms)
		{
			text = term.format(ascii);
			// A "+" goes between parts unless the term's text already begins with "-". Constant
			// "x" with term "-1/y" gives "x-1/y", and with term "1/y" it gives "x+1/y".
			if (result.length() > 0 && !text.startsWith("-"))
			{
				result.append("+");
			}
			result.append(text);
		}
		
		return result.toString();
	}

	@Override
	public String toString()
	{
		return format(false);
	}

	/**
	 * List.equals compares the terms in order; equalsShallow() below compares sizes first and then uses
	 * ListUtil.sameElements.
	 */
	@Override
	public boolean equalsExactly(Node arg)
	{
		if (arg instanceof Sum)
		{
			Sum sum = (Sum)arg;
			
			// Order matters on both sides: the constants must match exactly, and the term lists
			// must match element by element.
			return constant.equalsExactly(sum.constant)
				 && terms.equals(sum.terms);
		}
		
		return false;
	}

	@Override
	public boolean equalsShallow(Node arg)
	{
		if (arg instanceof Sum)
		{
			Sum sum = (Sum)arg;
			
			// Comparing the sizes first rejects unequal lists before the costlier order-free
			// element match.
			if (terms.size() != sum.terms.size())
			{
				return false;
			}
			
			if (!constant.equalsShallow(sum.constant))
			{
				return false;
			}
			
			return ListUtil.sameElements(terms, sum.terms);
		}
		
		return false;
	}

	@Override
	public Set variables()
	{
		// Collects the union of the variables of the constant and of every term into the set
		// returned by the constant.
		Set result = constant.variables();
		
		for (Fraction term: (List<Fraction>)terms)
		{
			result.addAll(term.variables());
		}
		
		return result;
	}

	@Override
	public Expression substitute(Variable variable, Node value)
		throws EvalException
	{
		// Substitution only happens for polynomial-like values. Any other value leaves the sum
		// returned unchanged.
		if (PolyUtils.isPolynomialLike(value))
		{
			Expression generic = PolyUtils.toGeneric(value);

			// The result starts from the substituted constant, and each substituted term is added
			// to it with add2.
			Expression result = constant.substitute(variable, generic);
			
			for (int loop = 0;loop < terms.size();loop++)
			{
				result = result.add2(((Fraction)terms.get(loop)).substitute(variable, generic));
			}
			
			return result;
		}
		
		return this;
	}

	@Override
	public calc.expr.Expr evaluateNumeric(EvalContext context)
		throws EvalException
	{
		// Numeric evaluation adds the value of every term to the constant's value in list order.
		calc.expr.Expr result = constant.evaluateNumeric(context);
		
		for (Fraction term: (List<Fraction>)terms)
		{
			result = result.add(term.evaluateNumeric(context));
		}
		
		return result;
	}

	@Override
	public expr.Expression simplify() throws EvalException
	{
		if (simplified)
		{
			return this;
		}
		
		// Without terms no denominator is involved, so the constant simplifies on its own.
		// Otherwise the whole sum is first merged into one Fraction.
		if (terms.size() == 0)
		{
			return constant.simplify();
		}
		
		return toFraction().simplify();
	}

	@Override
	public void appendTo(StringBuilder buffer, int precedence)
	{
		boolean first = true;
		
		if (constant.termCount() > 0)
		{
			constant.appendTo(buffer, precedence);
			first = false;
		}
		
		for (Fraction term: (List<Fraction>)terms)
		{
			// Unlike format(), the decision uses term.sign() rather than the text, so a "+" goes
			// before each non-negative term after the first part.
			if (!first && term.sign() >= 0)
			{
				buffer.append("+");
			}
			
			term.appendTo(buffer, precedence);
			
			first = false;
		}
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof Sum)
		{
			// Equality is the order-sensitive equalsExactly.
			return equalsExactly((Sum)other);
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Uses the order-sensitive List hash, in line with the ordered term comparison in
		// equalsExactly.
		return constant.hashCode() ^ terms.hashCode();
	}

	@Override
	public LimitValue evaluateWith(LimitPoint at) throws EvalException
	{
		// The fold starts from the constant's limit value and combines the limit value of each
		// term in list order.
		LimitValue result = constant.evaluateWith(at);
		
		for (Fraction fraction: (List<Fraction>)terms)
		{
			result = combine(result, fraction.evaluateWith(at), at);
			// Once the running value is NaN the loop stops, and the remaining terms are not
			// evaluated.
			if (result.isNaN())
			{
				break;
			}
		}
		
		return result;
	}
}
