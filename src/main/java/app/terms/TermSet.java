/*
 * Represents one Expr made of several items, sorted by ComplexValue.COMPARATOR whenever built from
 * a list, so a collection of values can take part in arithmetic. Each arithmetic method builds a
 * new set: against another ItemList it forms one result per pair of items, otherwise one per item,
 * and the list constructor re-sorts the results. Equality, hashing and both text forms go through
 * the items list, and simplify collapses a one-item set to its item.
 */
package app.terms;

import config.Derivation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.expr2.ListUtil;
import calc.expr.ComplexValue;
import calc.expr.Expr;

public class TermSet extends Expr implements ItemList {
    /**
     * Item order decides signum, equalsValue and both text forms.
     */
    protected List items;

    /**
     * Used by withTerms, so sets built from any list are copied and sorted by the list
     * constructor.
     */
    protected static ItemList of(final List list) {
        return new TermSet(list);
    }

    @Override
    public int signum() {
        // The first item after sorting decides the sign; an empty set reports 0.
        if (this.items.size() > 0) {
            return ((Expr) this.items.get(0)).signum();
        }
        return 0;
    }

    @Override
    public int precedence() {
        return 190;
    }

    /**
     * A single item needs no sorting; coerceTo uses this form to wrap a plain value.
     */
    public TermSet(final Expr expr) {
        (this.items = new ArrayList()).add(expr);
    }

    @Override
    public ItemList withTerms(final List list) {
        return of(list);
    }

    @Override
    public boolean isSameValue(final Expr expr) {
        // Compares with the other list's terms through ListUtil.equalLists, whereas equalsValue
        // uses List.equals.
        return expr instanceof ItemList && ListUtil.equalLists(this.items, ((ItemList)expr).getTerms());
    }

    @Override
    public boolean isApproximate() {
        return false;
    }

    // Operations apply element-wise; with another list, every pair of elements is combined.
    @Override
    public Expr multiply(final Expr expr) {
        // The outer loop runs over the other list and the inner over this set, so a two-item set
        // times a three-item list yields six items before sorting; no duplicates are removed.
        if (expr instanceof ItemList) {
            final ItemList list = (ItemList)expr;
            final ArrayList list2 = new ArrayList(this.count() * list.count());
            final Iterator iterator = list.getTerms().iterator();
            while (iterator.hasNext()) {
                final Expr expr2 = (Expr) iterator.next();
                final Iterator iterator2 = this.items.iterator();
                while (iterator2.hasNext()) {
                    // The other element's coerceTo converts this set's item before the operation,
                    // and that element stays the right-hand operand.
                    list2.add(expr2.coerceTo((Expr) iterator2.next()).multiply(expr2));
                }
            }
            return new TermSet(list2);
        }
        // A non-list operand is combined with each item in turn, giving as many results as items.
        final ArrayList list3 = new ArrayList(this.count());
        final Iterator iterator3 = this.items.iterator();
        while (iterator3.hasNext()) {
            list3.add(expr.coerceTo((Expr) iterator3.next()).multiply(expr));
        }
        return new TermSet(list3);
    }

    @Override
    public Expr negate() {
        final ArrayList list = new ArrayList(this.count());
        final Iterator iterator = this.items.iterator();
        while (iterator.hasNext()) {
            // The negated items are re-sorted by the list constructor.
            list.add(((Expr) iterator.next()).negate());
        }
        return new TermSet(list);
    }

    @Override
    public Expr pow(final Expr expr) {
        // Items are the bases and the other elements the exponents; a two-item base with a
        // two-item exponent list gives four powers.
        if (expr instanceof ItemList) {
            final ItemList list = (ItemList)expr;
            final ArrayList list2 = new ArrayList(this.count() * list.count());
            final Iterator iterator = list.getTerms().iterator();
            while (iterator.hasNext()) {
                final Expr expr2 = (Expr) iterator.next();
                final Iterator iterator2 = this.items.iterator();
                while (iterator2.hasNext()) {
                    list2.add(expr2.coerceTo((Expr) iterator2.next()).pow(expr2));
                }
            }
            return new TermSet(list2);
        }
        final ArrayList list3 = new ArrayList(this.count());
        final Iterator iterator3 = this.items.iterator();
        while (iterator3.hasNext()) {
            list3.add(expr.coerceTo((Expr) iterator3.next()).pow(expr));
        }
        return new TermSet(list3);
    }

    @Override
    public Expr simplify() {
        // A one-item set collapses to its simplified item; larger sets are returned unchanged,
        // with items not simplified.
        if (this.count() == 1) {
            return ((Expr) this.items.get(0)).simplify();
        }
        return this;
    }

    @Override
    public Expr divide(final Expr expr) {
        // Each item is the dividend and each other element the divisor.
        if (expr instanceof ItemList) {
            final ItemList list = (ItemList)expr;
            final ArrayList list2 = new ArrayList(this.count() * list.count());
            final Iterator iterator = list.getTerms().iterator();
            while (iterator.hasNext()) {
                final Expr expr2 = (Expr) iterator.next();
                final Iterator iterator2 = this.items.iterator();
                while (iterator2.hasNext()) {
                    list2.add(expr2.coerceTo((Expr) iterator2.next()).divide(expr2));
                }
            }
            return new TermSet(list2);
        }
        final ArrayList list3 = new ArrayList(this.count());
        final Iterator iterator3 = this.items.iterator();
        while (iterator3.hasNext()) {
            list3.add(expr.coerceTo((Expr) iterator3.next()).divide(expr));
        }
        return new TermSet(list3);
    }

    @Override
    public Expr coerceTo(final Expr expr) {
        // Lists are returned as they are; any other value becomes a one-item set.
        if (expr instanceof ItemList) {
            return expr;
        }
        return new TermSet(expr);
    }

    @Override
    public Derivation getInfo() {
        return null;
    }

    @Override
    public int count() {
        return this.items.size();
    }

    @Override
    public int hashCode() {
        // Derived from items, as equalsValue compares the item lists.
        return this.items.hashCode();
    }

    @Override
    public Expr add(final Expr expr) {
        // Same pairing as multiply: {a,b} plus {c,d} gives a+c, b+c, a+d and b+d before sorting.
        if (expr instanceof ItemList) {
            final ItemList list = (ItemList)expr;
            final ArrayList list2 = new ArrayList(this.count() * list.count());
            final Iterator iterator = list.getTerms().iterator();
            while (iterator.hasNext()) {
                final Expr expr2 = (Expr) iterator.next();
                final Iterator iterator2 = this.items.iterator();
                while (iterator2.hasNext()) {
                    list2.add(expr2.coerceTo((Expr) iterator2.next()).add(expr2));
                }
            }
            return new TermSet(list2);
        }
        final ArrayList list3 = new ArrayList(this.count());
        final Iterator iterator3 = this.items.iterator();
        while (iterator3.hasNext()) {
            list3.add(expr.coerceTo((Expr) iterator3.next()).add(expr));
        }
        return new TermSet(list3);
    }

    @Override
    public Expr subtract(final Expr expr) {
        // Items are the minuends, so {a,b} minus a plain c gives a-c and b-c.
        if (expr instanceof ItemList) {
            final ItemList list = (ItemList)expr;
            final ArrayList list2 = new ArrayList(this.count() * list.count());
            final Iterator iterator = list.getTerms().iterator();
            while (iterator.hasNext()) {
                final Expr expr2 = (Expr) iterator.next();
                final Iterator iterator2 = this.items.iterator();
                while (iterator2.hasNext()) {
                    list2.add(expr2.coerceTo((Expr) iterator2.next()).subtract(expr2));
                }
            }
            return new TermSet(list2);
        }
        final ArrayList list3 = new ArrayList(this.count());
        final Iterator iterator3 = this.items.iterator();
        while (iterator3.hasNext()) {
            list3.add(expr.coerceTo((Expr) iterator3.next()).subtract(expr));
        }
        return new TermSet(list3);
    }

    @Override
    public boolean equalsValue(final Expr expr) {
        // Element-wise List.equals, so item order matters; sets built from a list are sorted
        // first.
        return expr instanceof ItemList && this.items.equals(((ItemList)expr).getTerms());
    }

    @Override
    public List getTerms() {
        return this.items;
    }

    @Override
    public void appendTo(final StringBuilder sb, final int n) {
        // Compact form with a bare comma between items, unlike format, which adds a space after
        // each comma.
        sb.append("{");
        boolean b = true;
        final Iterator iterator = this.items.iterator();
        while (iterator.hasNext()) {
            final Expr expr = (Expr) iterator.next();
            if (!b) {
                sb.append(",");
            }
            expr.appendTo(sb, 11);
            b = false;
        }
        sb.append("}");
    }

    @Override
    public String format(final boolean b) {
        // The flag is passed on to every item's own format.
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        boolean b2 = true;
        final Iterator iterator = this.items.iterator();
        while (iterator.hasNext()) {
            final Expr expr = (Expr) iterator.next();
            if (!b2) {
                sb.append(", ");
            }
            sb.append(expr.format(b));
            b2 = false;
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Copies the caller's list, so later changes to it do not reach the set, then sorts the copy.
     */
    public TermSet(final List list) {
        (this.items = new ArrayList()).addAll(list);
        Collections.sort(this.items, ComplexValue.COMPARATOR);
    }
}
