package app.expr2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import calc.expr.Expr;
import eval.Node;

/**
 * Element-wise comparison of argument and term lists.
 */
public final class ListUtil {
	private ListUtil() {
	}

	/** Same size and each pair of elements, in order, exactly equal. */
	public static boolean equalsExactly(List a, List b) {
		if (a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++)
			if (!((Node)a.get(i)).equalsExactly((Node)b.get(i)))
				return false;
		return true;
	}

	/** Same size and each pair of elements, in order, shallow-equal. */
	public static boolean matchesAll(List a, List b) {
		if (a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++)
			if (!((Node)a.get(i)).equalsShallow((Node)b.get(i)))
				return false;
		return true;
	}

	/** Same size and each pair of elements, in order, of the same value. */
	public static boolean equalLists(List a, List b) {
		if (a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++)
			if (!sameValue(a.get(i), b.get(i)))
				return false;
		return true;
	}

	/** The same elements in any order: each element of a matches a distinct element of b. */
	public static boolean sameElements(List a, List b) {
		if (a.size() != b.size())
			return false;
		List rest = new ArrayList(b);
		for (Object x : a) {
			boolean found = false;
			for (Iterator it = rest.iterator(); it.hasNext();) {
				if (sameValue(x, it.next())) {
					it.remove();
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	/** The same keys, in order, with values of the same value. */
	public static boolean equalMaps(SortedMap a, SortedMap b) {
		if (a.size() != b.size())
			return false;
		Iterator<Map.Entry> ia = a.entrySet().iterator();
		Iterator<Map.Entry> ib = b.entrySet().iterator();
		while (ia.hasNext()) {
			Map.Entry ea = ia.next(), eb = ib.next();
			if (!ea.getKey().equals(eb.getKey()) || !sameValue(ea.getValue(), eb.getValue()))
				return false;
		}
		return true;
	}

	private static boolean sameValue(Object x, Object y) {
		if ((x instanceof Expr) && (y instanceof Expr))
			return ((Expr)x).isSameValue((Expr)y);
		if ((x instanceof Node) && (y instanceof Node))
			return ((Node)x).equalsExactly((Node)y);
		return x == null ? y == null : x.equals(y);
	}
}
