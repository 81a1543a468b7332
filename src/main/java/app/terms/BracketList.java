/*
 * Treats a delimited list of Expr terms as one Expr, so arithmetic on the list is done term by
 * term. A scalar operand gives a result list of the same length. Another ItemList operand gives
 * count times the other's count results. Every result passes through withTerms, which copies it
 * into a fresh ArrayList and keeps this list's delimiters. coerceTo wraps a plain Expr as a
 * one-term list, and simplify unwraps a one-term list into its term.
 */
package app.terms;

import java.util.ArrayList;
import java.util.List;

import calc.expr.Expr;
import app.expr2.ListUtil;
import config.Derivation;

public class BracketList extends Expr implements ItemList {
	protected String openDelim;
	protected String closeDelim;
	/**
	 * The List constructors store the caller's list as is, and getTerms returns it directly, so
	 * changes on either side show through.
	 */
	protected List terms;
	public BracketList(Expr term0) {
		this.openDelim = "[";
		this.closeDelim = "]";
		this.terms = new ArrayList();
		this.terms.add(term0);
	}

	/**
	 * Copies the items into a new ArrayList, casting each to Expr, so a non-Expr item throws
	 * ClassCastException and the result does not share the caller's list.
	 */
	protected static BracketList fromItems(List items, String open, String close) {
		List terms = new ArrayList();
		for (Expr t : (List<Expr>)items) {
			terms.add(t);
		}
		return new BracketList(terms, open, close);
	}

	/**
	 * The first term's sign stands for the whole list; an empty list reports 0.
	 */
	public int signum() {
		if (terms.size() > 0)
			return ((Expr)terms.get(0)).signum();
		return 0;
	}

	public int precedence() {
		return 190;
	}

	public boolean isSameValue(Expr other) {
		// Accepts any ItemList, not only a BracketList, and compares term lists through
		// ListUtil.equalLists; delimiters play no part.
		if (other instanceof ItemList) {
			return ListUtil.equalLists(terms, ((ItemList)other).getTerms());
		}
		return false;
	}

	public boolean isApproximate() {
		return false;
	}

	public Expr multiply(Expr other) {
		if (other instanceof ItemList) {
			ItemList list = (ItemList) other;
			// One result per (other term, own term) pair, taken with other's index as the outer
			// loop. [a,b] with [c,d] yields results for (c,a), (c,b), (d,a), (d,b). The same
			// layout is used by pow, divide, add and subtract.
			List out = new ArrayList((count() * list.count()));
			for (Expr o : (List<Expr>)list.getTerms()) {
				for (Expr t : (List<Expr>)terms) {
					Expr mpx = o.coerceTo(t);
					out.add(mpx.multiply(o));
				}
			}
			return withTerms(out);
		} else {
			// Scalar case: one result per own term, so [a,b] with x yields two entries in the same
			// order.
			List out = new ArrayList(count());
			for (Expr t : (List<Expr>)terms) {
				Expr mpx = other.coerceTo(t);
				out.add(mpx.multiply(other));
			}
			return withTerms(out);
		}
	}

	public Expr negate() {
		List out = new ArrayList(count());
		for (Expr t : (List<Expr>)terms) {
			out.add(t.negate());
		}
		return withTerms(out);
	}

	public Expr pow(Expr other) {
		if (other instanceof ItemList) {
			ItemList list = (ItemList) other;
			List out = new ArrayList((count() * list.count()));
			for (Expr o : (List<Expr>)list.getTerms()) {
				for (Expr t : (List<Expr>)terms) {
					Expr mpx = o.coerceTo(t);
					out.add(mpx.pow(o));
				}
			}
			return withTerms(out);
		} else {
			List out = new ArrayList(count());
			for (Expr t : (List<Expr>)terms) {
				Expr mpx = other.coerceTo(t);
				out.add(mpx.pow(other));
			}
			return withTerms(out);
		}
	}

	/**
	 * Only a one-term list collapses, returning its simplified term; longer lists come back
	 * unchanged, with their terms left unsimplified.
	 */
	public Expr simplify() {
		if (count() == 1) {
			return ((Expr)terms.get(0)).simplify();
		}
		return this;
	}

	public Expr divide(Expr other) {
		if (other instanceof ItemList) {
			ItemList list = (ItemList) other;
			List out = new ArrayList((count() * list.count()));
			for (Expr o : (List<Expr>)list.getTerms()) {
				for (Expr t : (List<Expr>)terms) {
					Expr mpx = o.coerceTo(t);
					out.add(mpx.divide(o));
				}
			}
			return withTerms(out);
		} else {
			List out = new ArrayList(count());
			for (Expr t : (List<Expr>)terms) {
				Expr mpx = other.coerceTo(t);
				out.add(mpx.divide(other));
			}
			return withTerms(out);
		}
	}

	/**
	 * An ItemList argument is returned as is; any other Expr is wrapped in a new one-term list
	 * with square brackets, whatever this list's own delimiters are.
	 */
	public Expr coerceTo(Expr other) {
		if (other instanceof ItemList) {
			return other;
		}
		return new BracketList(other);
	}

	public String getOpenDelim() {
		return openDelim;
	}

	public Derivation getInfo() {
		return null;
	}

	public String getCloseDelim() {
		return closeDelim;
	}

	/**
	 * The result keeps this list's delimiters, so a list opened with other delimiters keeps them
	 * through arithmetic.
	 */
	public BracketList withTerms(List items) {
		return fromItems(items, openDelim, closeDelim);
	}

	public int count() {
		return terms.size();
	}

	/**
	 * Hashes the terms only, in line with equalsValue and isSameValue, which also ignore
	 * delimiters.
	 */
	public int hashCode() {
		return terms.hashCode();
	}

	public Expr add(Expr other) {
		if (other instanceof ItemList) {
			ItemList list = (ItemList) other;
			List out = new ArrayList((count() * list.count()));
			for (Expr o : (List<Expr>)list.getTerms()) {
				for (Expr t : (List<Expr>)terms) {
					Expr mpx = o.coerceTo(t);
					out.add(mpx.add(o));
				}
			}
			return withTerms(out);
		} else {
			List out = new ArrayList(count());
			for (Expr t : (List<Expr>)terms) {
				Expr mpx = other.coerceTo(t);
				out.add(mpx.add(other));
			}
			return withTerms(out);
		}
	}

	public Expr subtract(Expr other) {
		if (other instanceof ItemList) {
			ItemList list = (ItemList) other;
			List out = new ArrayList((count() * list.count()));
			for (Expr o : (List<Expr>)list.getTerms()) {
				for (Expr t : (List<Expr>)terms) {
					Expr mpx = o.coerceTo(t);
					out.add(mpx.subtract(o));
				}
			}
			return withTerms(out);
		} else {
			List out = new ArrayList(count());
			for (Expr t : (List<Expr>)terms) {
				Expr mpx = other.coerceTo(t);
				out.add(mpx.subtract(other));
			}
			return withTerms(out);
		}
	}

	public boolean equalsValue(Expr other) {
		if (other instanceof ItemList) {
			// Uses the lists' own equals, unlike isSameValue, which goes through
			// ListUtil.equalLists.
			return terms.equals(((ItemList)other).getTerms());
		}
		return false;
	}

	public List getTerms() {
		return terms;
	}

	/**
	 * Separates terms with a bare comma and writes each at precedence 11; outerPrec is not used,
	 * since the delimiters already enclose the content.
	 */
	public void appendTo(StringBuilder str, int outerPrec) {
		str.append(openDelim);
		boolean first = true;
		for (Object arg : terms) {
			Expr e = (Expr) arg;
			if (first == false) {
				str.append(",");
			}
			e.appendTo(str, 11);
			first = false;
		}
		str.append(closeDelim);
	}

	/**
	 * Same layout as appendTo, but with a comma and space between terms, each rendered by its own
	 * format.
	 */
	public String format(boolean verb) {
		StringBuilder str = new StringBuilder();
		str.append(openDelim);
		boolean first = true;
		for (Object arg : terms) {
			Expr e = (Expr) arg;
			if (first == false) {
				str.append(", ");
			}
			str.append(e.format(verb));
			first = false;
		}
		str.append(closeDelim);
		return str.toString();
	}

	public BracketList(List terms) {
		this.openDelim = "[";
		this.closeDelim = "]";
		this.terms = terms;
	}

	public BracketList(List terms, String openDelim, String closeDelim) {
		this.terms = terms;
		this.openDelim = openDelim;
		this.closeDelim = closeDelim;
	}

}
