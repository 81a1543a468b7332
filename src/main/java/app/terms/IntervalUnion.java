/*
 * Holds the set of values allowed for one variable as a list of Interval objects, built from
 * relational constraints such as x < 3 or 2 <= x. addConstraint widens the set: addInterval merges
 * any interval that overlaps or touches the new one. applyConstraint narrows the set by
 * intersecting every interval with the constraint's range. Both map an op to an interval through
 * forwardInterval or backwardInterval, depending on which side holds the variable, and route != to
 * setFromPoint or removePoint. An empty list means no constraint yet, not an empty set, and the
 * list stays unordered until sort is called.
 */
package app.terms;

import eval.GreaterEqual;
import eval.GreaterThan;
import eval.LessOrEqual;
import eval.LessThan;
import eval.NotEqual;
import eval.Node;
import eval.Function;
import eval.Reference;
import eval.RelationalOp;
import eval.Variable;
import eval.EvalContext;
import eval.EvalException;
import eval.Assignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import calc.expr.DoubleValue;
import expr.Expression;

public class IntervalUnion implements Node
{
	/**
	 * Orders by lower bound. When the bounds compare equal or cannot be compared, a closed lower
	 * bound sorts first, so comparing (1,2) with [1,2] gives c = 0 + 1 = 1.
	 */
	protected Comparator ordering = new Comparator() {
		public int compareIntervals(Interval i1, Interval i2)
		{
			int c = 0;
			try {
				c = i1.getLower().compareTo2(i2.getLower());
			} catch (EvalException e) {
				// bounds that cannot be compared count as equal
			}
			if (c == 0) {
				if (i1.isLowerOpen())
					c++;
				if (i2.isLowerOpen())
					c--;
			}
			return c;
		}
		
		public int compare(Object p0, Object p1) {
			return compareIntervals((Interval) p0, (Interval) p1);
		}
	};
	
	protected List intervals = new ArrayList();
	
	public int precedence()
	{
		return 40;
	}

	/**
	 * Never reports a match, and neither does equalsShallow, even when given this same instance.
	 */
	public boolean equalsExactly(Node other)
	{
		return false;
	}

	/**
	 * Used when the variable stands on the right, so the op reads in reverse: 5 > x gives (-inf,
	 * 5) and 5 >= x gives (-inf, 5]. The constructor takes lower, upper, lower-open, upper-open;
	 * NotEqual and unlisted ops give null.
	 */
	protected Interval forwardInterval(RelationalOp op, Comparable p)
	{
		if (op instanceof GreaterThan) {
			return new Interval(DoubleValue.NEG_INFINITY, p, true, true);
		} else if (op instanceof GreaterEqual) {
			return new Interval(DoubleValue.NEG_INFINITY, p, true, false);
		} else if (op instanceof LessThan) {
			return new Interval(p, DoubleValue.POS_INFINITY, true, true);
		} else if (op instanceof LessOrEqual) {
			return new Interval(p, DoubleValue.POS_INFINITY, false, true);
		} else if (op instanceof Assignment) {
			return new Interval(p, p, false, false);
		}
		return null;
	}
	
	/**
	 * Used when the variable stands on the left: x < 5 gives (-inf, 5), x >= 5 gives [5, +inf),
	 * and an Assignment gives the single point [p, p].
	 */
	protected Interval backwardInterval(RelationalOp op, Comparable p)
	{
		if (op instanceof LessThan) {
			return new Interval(DoubleValue.NEG_INFINITY, p, true, true);
		} else if (op instanceof LessOrEqual) {
			return new Interval(DoubleValue.NEG_INFINITY, p, true, false);
		} else if (op instanceof GreaterThan) {
			return new Interval(p, DoubleValue.POS_INFINITY, true, true);
		} else if (op instanceof GreaterEqual) {
			return new Interval(p, DoubleValue.POS_INFINITY, false, true);
		} else if (op instanceof Assignment) {
			return new Interval(p, p, false, false);
		}
		return null;
	}
	
	public void addInterval(Interval i) throws EvalException
	{
		// An empty union takes the interval as its first member with no comparison.
		if (intervals.size() == 0) {
			intervals.add(i);
			return;
		}
		// merge every interval that overlaps or touches the new one
		for (int idx = 0; idx < intervals.size(); idx++) {
			Interval ex = (Interval) intervals.get(idx);
			// A shared endpoint causes a merge only when one side includes it. For example, (1,3]
			// and (3,5] merge because i contains 3, while (1,3) and (3,5) stay apart, so 3 stays
			// out of the set.
			if (ex.contains(i.getLower()) 
				|| ex.contains(i.getUpper())
				|| i.contains(ex.getLower())
				|| ((!ex.isLowerOpen() || !i.isUpperOpen()) && ex.getLower().compareTo2(i.getUpper()) == 0)
				|| ((!ex.isUpperOpen() || !i.isLowerOpen()) && ex.getUpper().compareTo2(i.getLower()) == 0))
			{
				// The grown interval replaces ex and is checked against the rest, so one new
				// interval can bridge several existing ones; idx-- revisits the slot that the
				// removal shifted.
				i = ex.union(i);
				intervals.remove(idx);
				idx--;
			}
		}
		// The merged interval goes at the end, so insertion order, not value order, decides the
		// list order until sort runs.
		intervals.add(i);
	}
	
	/**
	 * OR semantics: widens the set. Returns false and changes nothing unless one side is exactly n
	 * and the other side is an Comparable of a supported op.
	 */
	public boolean addConstraint(RelationalOp op, Variable n) throws EvalException
	{
		Expression ln = (Expression) op.getLeft();
		Expression rn = (Expression) op.getRight();
		if (ln.equalsExactly(n)) {
			if (rn instanceof Comparable) {
				Comparable p = (Comparable) rn;
				Interval i = backwardInterval(op, p);
				if (i != null) {
					addInterval(i);
					return true;
				} else if (op instanceof NotEqual) {
					setFromPoint(p);
					return true;
				}
			}
		} else if (rn.equalsExactly(n)) {
			if (ln instanceof Comparable) {
				Comparable p = (Comparable) ln;
				Interval i = forwardInterval(op, p);
				if (i != null) {
					addInterval(i);
					return true;
				} else if (op instanceof NotEqual) {
					setFromPoint(p);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Gives the union with every value except p: if an interval already covers p, the result is
	 * the whole line; otherwise the list becomes exactly (-inf, p) and (p, +inf).
	 */
	protected boolean setFromPoint(Comparable p) throws EvalException
	{
		for (int i = 0; i < intervals.size(); i++) {
			Interval t = (Interval) intervals.get(i);
			if (t.contains(p)) {
				// we currently contain it, so we can
				// clear the list and be unconstrained
				intervals.clear();
				t = new Interval(DoubleValue.NEG_INFINITY, DoubleValue.POS_INFINITY, true, true);
				intervals.add(t);
				return true;
			}
		}
		// the point was not yet present. must be a new interval
		intervals.clear();
		Interval a = new Interval(DoubleValue.NEG_INFINITY, p, true, true);
		Interval b = new Interval(p, DoubleValue.POS_INFINITY, true, true);
		intervals.add(a);
		intervals.add(b);
		return true;
	}
	
	public Node substitute(Variable a, Node n)
	{
		// nop
		return this;
	}
	
	public Node simplify()
	{
		return this;
	}
	
	public List getIntervals()
	{
		return intervals;
	}
	
	/**
	 * An empty side counts as unconstrained, so the other operand itself is returned, not a copy.
	 * Otherwise every pair of intervals is intersected and empty pieces are dropped, so [0,5] or
	 * [8,9] with [3,6] gives [3,5].
	 */
	public IntervalUnion intersect(IntervalUnion u) throws EvalException
	{
		if (size() == 0)
			return u;
		if (u.size() == 0)
			return this;
		
		List t = new ArrayList();
		for (Interval i1 : (List<Interval>)intervals) {
			for (Interval i2 : (List<Interval>)u.intervals) {
				Interval out = i1.intersect(i2);
				if (!out.isEmpty())
					t.add(out);
			}
		}
		IntervalUnion isect = new IntervalUnion();
		isect.intervals = t;
		return isect;
	}

	public Reference evaluateNumeric(EvalContext ctxt) throws EvalException
	{
		throw new EvalException("IntervalSet");
	}
	
	/**
	 * Narrows each interval in place, so the list keeps its size; an empty list, meaning no
	 * constraint yet, simply becomes range.
	 */
	public void intersectEach(Interval range) throws EvalException
	{
		if (intervals.size() == 0) {
			intervals.add(range);
			return;
		}
		for (int i = 0; i < intervals.size(); i++) {
			Interval t = (Interval) intervals.get(i);
			t = t.intersect(range);
			intervals.set(i, t);
		}
	}
	
	/**
	 * Casts each argument of f to RelationalOp and applies it in turn. Because &= does not
	 * short-circuit, every call runs even after one returns false, and the result is true only
	 * when all of them applied.
	 */
	public boolean applyConstraints(Function f, Variable n) throws EvalException
	{
		boolean fail = true;
		for (RelationalOp arg : (List<RelationalOp>)f.getArguments())
			fail &= applyConstraint(arg, n);
		return fail;
	}
	
	/**
	 * The AND counterpart of addConstraint: it uses the same side detection and interval mapping,
	 * but intersects instead of merging, and != removes p instead of widening the set. Returns
	 * false without changes when neither side is exactly n or the other side is not Comparable.
	 */
	public boolean applyConstraint(RelationalOp op, Variable n) throws EvalException
	{
		Expression ln = (Expression) op.getLeft();
		Expression rn = (Expression) op.getRight();
		if (ln.equalsExactly(n)) {
			if (rn instanceof Comparable) {
				Comparable p = (Comparable) rn;
				Interval i = backwardInterval(op, p);
				if (i != null) {
					intersectEach(i);
					return true;
				} else if (op instanceof NotEqual) {
					removePoint(p);
					return true;
				}
			}
		} else if (rn.equalsExactly(n)) {
			if (ln instanceof Comparable) {
				Comparable p = (Comparable) ln;
				Interval i = forwardInterval(op, p);
				if (i != null) {
					intersectEach(i);
					return true;
				} else if (op instanceof NotEqual) {
					removePoint(p);
					return true;
				}
			}
		}
		return false;
	}
	
	protected boolean removePoint(Comparable p) throws EvalException
	{
		// newly created interval set: with this one point removed
		if (this.intervals.size() == 0) {
			Interval a = new Interval(DoubleValue.NEG_INFINITY, p, true, true);
			Interval b = new Interval(p, DoubleValue.POS_INFINITY, true, true);
			this.intervals.add(a);
			this.intervals.add(b);
			return true;
		}
		for (int i = 0; i < this.intervals.size(); i++) {
			Interval t = (Interval) this.intervals.get(i);
			if (t.contains(p)) {
				// For example, [3,3] with 3 removed becomes (3,3], which is empty and is therefore
				// dropped.
				if (t.getLower().compareTo2(p) == 0) {
					// the point is the lower bound: open the interval there
					t = new Interval(t.getLower(), t.getUpper(), true, t.isUpperOpen());
					// drop it if nothing is left
					if (!t.isEmpty()) {
						this.intervals.set(i, t);
						continue;
					}
					this.intervals.remove(i);
				} else if (t.getUpper().compareTo2(p) == 0) {
					// the point is the upper bound: open the interval there
					t = new Interval(t.getLower(), t.getUpper(), t.isLowerOpen(), true);
					if (!t.isEmpty()) {
						this.intervals.set(i, t);
						continue;
					}
					this.intervals.remove(i);
				} else {
					// otherwise cut the interval into two at the position of p,
					// with the lower part remaining in place of the original
					Interval a = new Interval(t.getLower(), p, t.isLowerOpen(), true);
					Interval b = new Interval(p, t.getUpper(), true, t.isUpperOpen());
					// For example, [1,5] minus 3 becomes [1,3) in slot i and (3,5] right after it.
					this.intervals.set(i, a);
					this.intervals.add(i+1, b);
					i++; // advance by one to skip the new one on next loop
					continue;
				}
				// Reached only after a removal: undoes the coming increment so the interval that
				// shifted into slot i is still checked.
				i--;
			}
		}
		return true;
	}
	
	public int size()
	{
		return intervals.size();
	}
	
	public void sort()
	{
		Collections.sort(intervals, ordering);
	}
	
	public String toString()
	{
		return format(false);
	}
	
	public ArgumentType type()
	{
		return ArgumentType.Set;
	}
	
	/**
	 * Joins intervals with " or ", each written at precedence 41, one above this node's 40;
	 * outerPrec is not used, and an empty union writes nothing.
	 */
	public void appendTo(StringBuilder str, int outerPrec)
	{
		int start = str.length();
		for (Interval t : (List<Interval>)intervals) {
			if (str.length() > start)
				str.append(" or ");
			t.appendTo(str, 41);
		}
	}
	
	public boolean equalsShallow(Node other)
	{
		return false;
	}
	
	/**
	 * Same joining as appendTo but uses each interval's format; an empty union yields an empty
	 * string.
	 */
	public String format(boolean verb)
	{
		StringBuilder str = new StringBuilder();
		for (Interval t : (List<Interval>)intervals) {
			if (str.length() > 0)
				str.append(" or ");
			str.append(t.format(verb));
		}
		return str.toString();
	}
}
