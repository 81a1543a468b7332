/*
 * Holds a sum as a list of terms and combines it with other expressions by duplicating the list,
 * inserting or multiplying into the copy, and finishing it, so the receiver's list is not altered.
 * Insertion flattens nested sums, merges Sum4 terms sharing a key string, appends Power terms, and
 * converts anything else through a Sum4. Simplification gathers numeric terms into one constant
 * and Power factors into one pending product before rebuilding.
 */
package algebra2;

import java.util.ArrayList;
import java.util.List;

import app.expr2.ListUtil;
import calc.expr.BigIntValue;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import eval.EvalException;
import eval.UnsupportedOpException;
import expr.Expression;

public class Sum3 extends Expr
{
	/**
	 * The list is raw and its elements are cast to Expr when read; its order affects isEqualTo,
	 * hashCode and text output.
	 */
	protected List terms = new ArrayList();

	public Sum3()
	{
	}

	private void addProduct(Power product, boolean positive)
	{
		if (positive) terms.add(product.copy());
		else terms.add(product);
	}
	
	private void mergeVariable(Sum4 variable, boolean add)
	{
		// Matching is by key string only, through a linear scan; the first stored Sum4 with the
		// same key is replaced and the method returns.
		String key = variable.toKeyString();
		
		for (int i = 0; i < terms.size(); i++)
		{
			Expr term = (Expr)terms.get(i);
			
			if (term instanceof Sum4)
			{
				Sum4 find = (Sum4)term;
				if (find.toKeyString().equals(key))
				{
					// The stored term is duplicated rather than changed, because duplicate shares term
					// objects between sums.
					Sum4 dup = (Sum4)find.duplicate();
					calc.expr.Expr coeff = variable.getConstant();
					if (add)
					{
						dup.coefficient = coeff.coerceTo(dup.coefficient).add(coeff);
					}
					else
					{
						dup.coefficient = coeff.coerceTo(dup.coefficient).add(coeff);
					}
					
					terms.set(i, dup.finish());
					return;
				}
			}	
		}

		if (add) terms.add(variable.copy());
		else terms.add(variable);
	}

	@Override
	public int degree()
	{
		if (terms.size() == 0) return 0;
		if (terms.size() == 1) return ((Expr)terms.get(0)).degree();
		
		return 0;
	}

	@Override
	public int precedence()
	{
		// An empty sum prints as 0 and takes atom-level precedence, a single term keeps its own,
		// and a real sum reports 120, the level appendTo passes to its terms.
		if (terms.size() == 0) return 200;
		if (terms.size() == 1) return ((Expr)terms.get(0)).precedence();
		return 120;
	}

	@Override
	public boolean isEqualTo(Expr other)
	{
		if (other instanceof Sum3)
		{
			Sum3 e2 = (Sum3)other;
			return this == other || terms.equals(e2.terms);
		}
		return false;
	}

	@Override
	public boolean isEquivalent(Expr other)
	{
		if (other instanceof Sum3)
		{
			Sum3 e2 = (Sum3)other;
			// Order-insensitive, unlike isEqualTo and hashCode, which follow list order.
			return this == e2 || ListUtil.sameElements(terms, e2.terms);
		}
		return false;
	}

	@Override
	public Expr multiply(Expr factor)
	{
		Sum3 copy = duplicate();
		copy.multiplyTerms(factor);
		return copy.finish();
	}

	
	@Override
	public Expr copy()
	{
		Sum3 out = new Sum3();
		for (Expr term : (List<Expr>)terms) out.terms.add(term.copy());
		return out.finish();
	}

	@Override
	public Expr asExpr()
	{
		return this;
	}

	@Override
	public Expr reciprocal()
	{
		if (terms.size() == 0)
		{
			return Expr.Factory.fromValue(new Fraction(1, 0));
		}
		if (terms.size() == 1)
		{
			return ((Expr)terms.get(0)).reciprocal();
		}
		return new Power(Expr.UNIT, this).finish();
	}

	@Override
	public Expr add(Expr other)
	{
		Sum3 copy = duplicate();
		copy.insertTerm(other, true);		
		return copy.finish();
	}

	void insertTerm(Expr insert, boolean add)
	{
		// Sum4 and Sum3 are tested before Power; any other Expr is turned into a Sum4 by
		// multiplying an empty one, then inserted again through this method.
		if (insert instanceof Sum4)
		{
			mergeVariable((Sum4)insert, add);
		}
		else if (insert instanceof Sum3)
		{
			Sum3 sum = (Sum3)insert;
			for (Expr term : sum.getTerms())
			{
				insertTerm(term, add);
			}
		}
		else if (insert instanceof Power)
		{
			addProduct((Power)insert, add);
		}
		else
		{
			// Convert
			insertTerm(new Sum4().multiply(insert), add);
		}
	}

	/**
	 * The sign of the value of the sum.
	 */
	@Override
	public int signum()
	{
		try
		{
			// The sign comes from full numeric evaluation, and an EvalException is rethrown as an
			// unchecked UnsupportedOpException carrying the same message.
			return evaluate().signum();
		}
		catch (EvalException e)
		{
			throw new UnsupportedOpException(e.getMessage());
		}
	}

	/**
	 * The sum of the conjugates of the terms.
	 */
	@Override
	public Expr conjugate()
	{
		Sum3 out = new Sum3();
		for (Expr term : (List<Expr>)terms) out.terms.add(term.conjugate());
		return out.finish();
	}

	@Override
	public Sum3 duplicate()
	{
		Sum3 copy = new Sum3();
		// Only the list is new; the term objects are shared with this sum.
		copy.terms.addAll(terms);
		return copy;
	}

	@Override
	public Expr subtract(Expr other)
	{
		Sum3 copy = duplicate();
		copy.insertTerm(other.negate(), false);		
		return copy.finish();
	}

	public List<Expr> getTerms()
	{
		return terms;
	}

	protected void multiplyTerms(Expr factor)
	{
		for (int i = 0; i < terms.size(); i++)
		{
			Expr before = (Expr)terms.get(i);
			Expr after = before.multiply(factor);
			
			if (after instanceof Sum4)
			{
				terms.set(i, after);
			}
			else if (after instanceof Sum3)
			{
				// Splice the terms of a resulting sum in place of the original term.
				Sum3 afterSum = (Sum3)after;
				// For terms [a, b] where a times the factor gives a sum [c, d], the list becomes
				// [c, d, b] and i advances by one so the loop's increment lands on b; a result
				// with no terms just removes a and leaves i on b.
				terms.remove(i);
				List afterTerms = afterSum.getTerms();
				for (int j = 0; j < afterTerms.size(); j++)
				{
					terms.add(i + j, afterTerms.get(j));
				}
				i += afterTerms.size() - 1;
			}
			else if (after instanceof Power)
			{
				terms.set(i, after);
			}
			else
			{
				terms.set(i, after);
			}
		}		
	}

	public int getTermCount()
	{
		return terms.size(); 
	}

	@Override
	public int hashCode()
	{
		return terms.hashCode();
	}

	@Override
	public calc.expr.Expr evaluate() throws EvalException
	{
		// Starting from zero means an empty sum evaluates to zero; terms are evaluated and added
		// in list order.
		calc.expr.Expr domain = BigIntValue.ZERO;
		for (Expr term : (List<Expr>)terms)
		{
			domain = domain.add(term.evaluate());
		}
		return domain;
	}

	@Override
	public void appendTo(StringBuilder b, int p)
	{
		if (terms.size() == 0)
		{
			b.append("0");
		}
		else if (terms.size() == 1)
		{
			((Expr)terms.get(0)).appendTo(b, p);
		}
		else
		{
			boolean firstTerm = true;
			for (Expr term : (List<Expr>)terms)
			{
				// After the first term, a "+" goes only before terms whose text does not start with "-".
				StringBuilder t = new StringBuilder();
				// Each term is rendered at precedence 120 into its own builder so its first
				// character can be tested; terms x, -y and z give x-y+z.
				term.appendTo(t, 120);
				if (!firstTerm && !(t.length() > 0 && t.charAt(0) == '-'))
				{
					b.append("+");
				}
				b.append(t);
				firstTerm = false;
			}
		}
	}

	@Override
	public String format(boolean wrap)
	{
		if (terms.size() == 0)
		{
			return  "0";
		}
		else if (terms.size() == 1)
		{
			return  ((Expr)terms.get(0)).format(wrap);
		}

		{
			StringBuilder b = new StringBuilder();
			for (Expr term : (List<Expr>)terms)
			{
				String termString = term.format(wrap);
				if (b.length() != 0 && !termString.startsWith("-"))
				{
					b.append("+");
					b.append(termString);
				}				
				else
				{
					b.append(termString);
				}
			}
			return b.toString();
		}
	}

	@Override
	public Expression simplify() throws EvalException
	{
		if (terms.size() == 0)
		{
			return BigIntValue.ZERO;
		}
		else if (terms.size() == 1)
		{
			return ((Expr)terms.get(0)).simplify();
		}

		{
			Sum3 sum = new Sum3();

			calc.expr.Expr constant = BigIntValue.ZERO;
			Power product = null;

			for (Expr term : (List<Expr>)terms)
			{
				// Zero terms are dropped, numeric values accumulate into constant, and every other
				// term becomes a factor through PolyUtils.toFactor.
				Expression simp = term.simplify();

				if (!NumberUtils.isZero(simp))
				{
					if (simp instanceof calc.expr.Expr)
					{
						constant = constant.add((calc.expr.Expr)simp);
					}
					else
					{

						// Convert to factor.
						Expr simpFactor = PolyUtils.toFactor(simp);

						if (simpFactor instanceof Power)
						{
							if (product == null)
							{
								product = (Power)simpFactor;
							}
							else
							{
								// Combine products, simplify.
								Expression combined = product.combineWith((Power)simpFactor).simplify();
								Expr combinedFactor = PolyUtils.toFactor(combined);
								if (combinedFactor instanceof Power)
								{
									product = (Power)combinedFactor;
								}
								else
								{
									sum.insertTerm(combinedFactor, false);
									// The pending product is now part of the inserted term.
									product = null;
									continue;
								}
							}
						}
						else
						{
							// Then combine with previous sum
							sum.insertTerm(simpFactor, false);
						}
					}
				}	
			}

			// The constant and the pending product are inserted only after the loop, so they
			// follow the other terms in the rebuilt sum.
			if (!NumberUtils.isZero(constant))
			{
				sum.insertTerm(PolyUtils.toFactor(constant), false);
			}

			if (product != null)
			{
				sum.insertTerm(product, false);
			}

			if (sum.terms.size() == 0)
			{
				return BigIntValue.ZERO;
			}
			else if (sum.terms.size() == 1)
			{
				return (Expression)sum.terms.get(0);
			}
			else
			{
				return sum.finish();
			}
		}
	}

	public Sum3(Expr ...terms)
	{
		// Terms are appended as given, without merging, flattening or finish.
		for (Expr term : terms)
		{
			this.terms.add(term);
		}
	}
}
