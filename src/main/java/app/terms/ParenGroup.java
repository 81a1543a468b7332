/*
 * Treats a parenthesised, comma-separated group of expressions as one Expression. derivative,
 * simplify and evaluateNumeric turn a one-term group into that term's result. For other counts
 * they map the operation over every term and wrap the results again, evaluateNumeric in a TermSet.
 * The constructor fixes the delimiters and separator.
 */
package app.terms;

import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;

import java.util.ArrayList;
import java.util.List;

import calc.expr.Expr;
import expr.Expression;
import app.expr2.ListUtil;
import limits.LimitPoint;
import limits.LimitValue;

public class ParenGroup implements Expression
{
	protected List terms;
	protected String openDelim;
	protected String closeDelim;
	protected String separator;
	
	/**
	 * Stores the given list without copying, so it stays shared with the caller.
	 */
	public ParenGroup(List terms)
	{
		this.terms = terms;
		this.openDelim = "(";
		this.closeDelim = ")";
		this.separator = ",";
	}

	public LimitValue evaluateWith(LimitPoint pt)
		throws EvalException
	{
		throw new EvalException("Not supported");
	}
	
	public int precedence()
	{
		return 190;
	}

	/**
	 * Compares term lists through ListUtil.equalLists, whereas equals and equalsShallow use
	 * List.equals.
	 */
	public boolean equalsExactly(Node other)
	{
		if (other instanceof ParenGroup) {
			ParenGroup t = (ParenGroup) other;
			return ListUtil.equalLists(terms, t.terms);
		}
		return false;
	}

	public Expression derivative(Variable n) throws EvalException
	{
		if (termCount() == 1) {
			return ((Expression)terms.get(0)).derivative(n);
		}
		List terms2 = new ArrayList(terms.size());
		for (int i = 0; i < terms.size(); i++)
			terms2.add(((Expression)terms.get(i)).derivative(n));
		return new ParenGroup(terms2);
	}
	
	protected boolean termsEqual(ParenGroup other)
	{
		return terms.equals(other.getTerms());
	}
	
	public List getTerms()
	{
		return terms;
	}

	/**
	 * Equality and hashCode both depend on the term list alone, so two groups with equal terms
	 * hash alike.
	 */
	public boolean equals(Object other)
	{
		if (other instanceof ParenGroup) {
			return termsEqual((ParenGroup)other);
		}
		return false;
	}
	
	public int termCount()
	{
		return terms.size();
	}

	public int hashCode()
	{
		return terms.hashCode();
	}
	
	public String toString()
	{
		return format(false);
	}
	
	public ArgumentType type()
	{
		return ArgumentType.Number;
	}

	public void appendTo(StringBuilder str, int outerPrec)
	{
		str.append(openDelim);
		boolean first = true;
		for (Object arg : terms) {
			Expression e = (Expression) arg;
			if (first == false) {
				str.append(separator);
			}
			// Terms are written at precedence 11, and outerPrec is not used, since the parentheses
			// already enclose them.
			e.appendTo(str, 11);
			first = false;
		}
		str.append(closeDelim);
	}

	public boolean equalsShallow(Node other)
	{
		if (other instanceof ParenGroup)
			return termsEqual((ParenGroup)other);
		return false;
	}

	/**
	 * Unlike appendTo, puts a space after each separator, giving (a, b) rather than (a,b).
	 */
	public String format(boolean verb)
	{
		StringBuilder str = new StringBuilder();
		str.append(openDelim);
		boolean first = true;
		for (Object arg : terms) {
			Expression e = (Expression) arg;
			if (first == false) {
				str.append(separator);
				str.append(" ");
			}
			str.append(e.format(verb));
			first = false;
		}
		str.append(closeDelim);
		return str.toString();
	}

	/**
	 * Always returns a new group, even for a single term, unlike simplify and derivative, which
	 * unwrap it.
	 */
	public Expression substitute(Variable n, Node ex) throws EvalException
	{
		List args = new ArrayList(terms.size());
		for (int i = 0; i < terms.size(); i++)
			args.add(((Expression)terms.get(i)).substitute(n, ex));
		return new ParenGroup(args);
	}
	
	public Expression simplify() throws EvalException
	{
		if (termCount() == 1) {
			return ((Expression)terms.get(0)).simplify();
		}
		List terms2 = new ArrayList(terms.size());
		for (int i = 0; i < terms.size(); i++)
			terms2.add(((Expression)terms.get(i)).simplify());
		return new ParenGroup(terms2);
	}
	
	/**
	 * A one-term group evaluates to its term's value, so (x) behaves as x; otherwise the evaluated
	 * values are collected into a TermSet.
	 */
	public Expr evaluateNumeric(EvalContext ctxt) throws EvalException
	{
		if (termCount() == 1) {
			return ((Expression)terms.get(0)).evaluateNumeric(ctxt);
		}
		List terms2 = new ArrayList(terms.size());
		for (int i = 0; i < terms.size(); i++)
			terms2.add(((Expression)terms.get(i)).evaluateNumeric(ctxt));
		return new TermSet(terms2);
	}
}
